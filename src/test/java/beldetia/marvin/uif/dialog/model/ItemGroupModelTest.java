package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.manager.ActionManager;
import beldetia.marvin.uif.model.DefaultItem;
import beldetia.marvin.uif.model.DefaultItemGroup;
import beldetia.marvin.uif.model.Separator;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * The item list of the Customize dialog: one menu or tool bar and the moves made on it.
 */
class ItemGroupModelTest {

    /**
     * Builds a group whose ID and name are both the given id, with one plain item per string, in
     * order.
     */
    private static DefaultItemGroup group(String id, String... items) {
        DefaultItemGroup group = new DefaultItemGroup(id, id);
        for (String item : items) {
            group.add(new DefaultItem(item));
        }
        return group;
    }

    /** Showing a shorter menu after a low row of a longer one was selected selects its first row. */
    @Test
    void shorterGroupAfterLowSelection() {
        ItemGroupModel model = new ItemGroupModel(new ActionManager(), group("file", "new", "open", "save", "close"), null);
        // Row 3 ("close") lies past the one row of the group shown next.
        model.getSelectionModel().setSelectionInterval(3, 3);
        model.setGroup(group("help", "about"));
        assertEquals(0, model.getSelectionModel().getMinSelectionIndex());
    }

    /** Of two separators read from a file (no ID, so equal), the selected one moves. */
    @Test
    void selectedSeparatorMoves() {
        DefaultItemGroup file = group("file", "new", "open", "close");
        Separator first = new Separator();
        Separator second = new Separator();
        file.add(first, 1);
        // The group now reads new, separator, open, separator, close, so row 3 is the second
        // separator.
        file.add(second, 3);
        ItemGroupModel model = new ItemGroupModel(new ActionManager(), file, null);
        model.getSelectionModel().setSelectionInterval(3, 3);
        // The first separator equals the second, so the move has to go by the selected row: the
        // one at row 1 must stay put.
        model.getMoveDownAction().actionPerformed(null);
        assertEquals(5, file.getItemCount());
        assertSame(first, file.getItem(1));
        assertEquals("close", file.getItem(3).getID());
        assertSame(second, file.getItem(4));
    }
}

/*
 * Builds a small action registry and shortcut manager by hand and checks that SchemeManagerModel
 * keeps its shortcut list and its remove-shortcut action in step with the category, command and
 * scheme selections. Each test registers every category, command, scheme and shortcut before
 * constructing the model. The first assertion after construction shows that the model starts with
 * the first command of the first category selected. The third constructor argument is left null
 * throughout.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.Category;
import beldetia.marvin.uif.action.manager.ActionManager;
import beldetia.marvin.uif.shortcut.KeyboardShortcut;
import beldetia.marvin.uif.shortcut.ShortcutManager;
import beldetia.marvin.uif.shortcut.ShortcutScheme;

import org.junit.jupiter.api.Test;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.KeyStroke;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The shortcuts tab of the Customize dialog: the shortcut list follows the selected command.
 */
class SchemeManagerModelTest {

    /**
     * Builds a named action with an empty body, so the tests depend only on how it is registered
     * and named.
     */
    private static AbstractAction action(String name) {
        return new AbstractAction(name) {
            public void actionPerformed(ActionEvent e) {
            }
        };
    }

    /**
     * Undo is the only command in Edit and has ctrl Z. Close, in File, has no shortcut. Categories
     * were registered Edit then File, so category row 1 is File.
     */
    @Test
    void switchingCategoryShowsTheShortcutsOfItsFirstCommand() {
        ActionManager registry = new ActionManager();
        registry.registerCategory(new Category("edit", "Edit"));
        registry.registerCategory(new Category("file", "File"));
        registry.register("undo", "edit", action("Undo"));
        registry.register("close", "file", action("Close"));
        ShortcutManager manager = new ShortcutManager();
        ShortcutScheme scheme = new ShortcutScheme("default", "Default");
        manager.addShortcutScheme(scheme);
        scheme.addShortcut("undo", new KeyboardShortcut(KeyStroke.getKeyStroke("ctrl Z")));

        SchemeManagerModel model = new SchemeManagerModel(manager, registry, null);
        // With Edit and Undo selected at construction, the list shows Undo's single ctrl Z
        // shortcut.
        assertEquals(1, model.getShortcutsList().getSize());
        // Row 0 of the command list stays selected when the other category is chosen.
        model.getCategorySelection().setSelectionInterval(1, 1);
        // After the switch, command row 0 means Close, so the shortcut list drops from 1 entry to
        // 0.
        assertEquals(0, model.getActionSelection().getMinSelectionIndex());
        assertEquals(0, model.getShortcutsList().getSize());
    }

    /**
     * Both schemes bind Undo, so the shortcut list has a row 0 whichever scheme is selected. The
     * second scheme is marked non-editable only after its shortcut is added.
     */
    @Test
    void switchingToANonEditableSchemeDisablesRemoveShortcut() {
        ActionManager registry = new ActionManager();
        registry.registerCategory(new Category("edit", "Edit"));
        registry.register("undo", "edit", action("Undo"));
        ShortcutManager manager = new ShortcutManager();
        ShortcutScheme editable = new ShortcutScheme("default", "Default");
        ShortcutScheme locked = new ShortcutScheme("locked", "Locked");
        manager.addShortcutScheme(editable);
        manager.addShortcutScheme(locked);
        editable.addShortcut("undo", new KeyboardShortcut(KeyStroke.getKeyStroke("ctrl Z")));
        locked.addShortcut("undo", new KeyboardShortcut(KeyStroke.getKeyStroke("ctrl U")));
        locked.setEditable(false);

        SchemeManagerModel model = new SchemeManagerModel(manager, registry, null);
        // The test does not assume an order for the scheme list: it looks up the locked scheme's
        // row. With two schemes, 1 - lockedRow is the other row (row 0 gives 1, row 1 gives 0).
        int lockedRow = ((DefaultListModel<?>) model.getSchemesList()).indexOf(locked);
        model.getSchemeSelection().setSelectionInterval(1 - lockedRow, 1 - lockedRow);
        // In the editable scheme, with a shortcut row selected, removal is enabled.
        assertTrue(model.getRemoveShortcutAction().isEnabled());
        // Shortcut row 0 stays selected when the other scheme is chosen.
        model.getSchemeSelection().setSelectionInterval(lockedRow, lockedRow);
        assertEquals(0, model.getShortcutsSelection().getMinSelectionIndex());
        // The selection is unchanged, but the remove action turns off because the chosen scheme is
        // not editable.
        assertFalse(model.getRemoveShortcutAction().isEnabled());
    }
}

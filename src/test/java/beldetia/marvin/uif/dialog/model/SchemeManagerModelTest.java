package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.Category;
import beldetia.marvin.uif.action.manager.ActionManager;
import beldetia.marvin.uif.shortcut.KeyboardShortcut;
import beldetia.marvin.uif.shortcut.ShortcutManager;
import beldetia.marvin.uif.shortcut.ShortcutScheme;

import org.junit.jupiter.api.Test;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The shortcuts tab of the Customize dialog: the shortcut list follows the selected command.
 */
class SchemeManagerModelTest {

    private static AbstractAction action(String name) {
        return new AbstractAction(name) {
            public void actionPerformed(ActionEvent e) {
            }
        };
    }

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
        assertEquals(1, model.getShortcutsList().getSize());
        // Row 0 of the command list stays selected when the other category is chosen.
        model.getCategorySelection().setSelectionInterval(1, 1);
        assertEquals(0, model.getActionSelection().getMinSelectionIndex());
        assertEquals(0, model.getShortcutsList().getSize());
    }
}

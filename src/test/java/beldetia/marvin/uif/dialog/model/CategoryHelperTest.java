/*
 * Registers one category holding two actions in an ActionManager: a stub whose newInstance returns
 * null, and a real AbstractAction. It then checks that CategoryHelper reports the category's
 * display name and lists only the ID backed by a real action.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.Category;
import beldetia.marvin.uif.action.manager.ActionManager;
import beldetia.marvin.uif.action.manager.ActionStub;

import org.junit.jupiter.api.Test;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The categories of the Customize dialog hold only commands that have an action.
 */
class CategoryHelperTest {

    /** A stub whose action is not available (as a plugin the plugin manager does not list). */
    private static class UnavailableStub extends AbstractAction implements ActionStub {
        public Action newInstance() {
            // Returning null, which canReturnNull declares allowed, is the case the helper must
            // skip.
            return null;
        }

        public boolean canReturnNull() {
            return true;
        }

        /**
         * Never run, because the test only reads the registry's structure.
         */
        public void actionPerformed(ActionEvent e) {
        }
    }

    @Test
    void unavailableActionsAreLeftOut() {
        ActionManager registry = new ActionManager();
        registry.registerCategory(new Category("calculation", "Calculations"));
        // The unavailable stub is registered first, so the expected list also shows that leaving
        // it out does not disturb the order of the rest.
        registry.register("plugin.missing", "calculation", new UnavailableStub());
        registry.register("plugin.elemanal", "calculation", new AbstractAction("Elemental Analysis") {
            public void actionPerformed(ActionEvent e) {
            }
        });
        CategoryHelper helper = new CategoryHelper(registry);
        // Index 0 works because "calculation" is the only category registered.
        assertEquals("Calculations", helper.getCategories().get(0).getDisplayName());
        // Only "plugin.elemanal" remains, because "plugin.missing" is dropped.
        assertEquals(List.of("plugin.elemanal"), helper.getActionIDs("calculation"));
    }
}

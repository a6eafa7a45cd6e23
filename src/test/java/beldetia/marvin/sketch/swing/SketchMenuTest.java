package beldetia.marvin.sketch.swing;

import beldetia.license.LicenseHandler;
import beldetia.license.TestLicenses;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.UserSettings;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The editor's menu bar, built as SketchApplication builds it behind the "Marvin Beans" check.
 */
class SketchMenuTest {

    @AfterAll
    static void revoke() {
        LicenseHandler.getInstance().removeAllReadLicenses();
    }

    private static JMenu menu(String name) {
        TestLicenses.grant("Marvin Beans");
        JMenuBar bar = new MSketchPane(new UserSettings()).getJMenuBar();
        JMenu menu = Arrays.stream(bar.getSubElements()).map(m -> (JMenu) m)
                .filter(m -> m.getText().equals(name)).findFirst().get();
        menu.setSelected(true);
        return menu;
    }

    /** Calculations > Elemental Analysis carries the command SketchPanel runs the plugin on. */
    @Test
    void calculationsItemReachesThePlugin() {
        JMenu calculations = menu("Calculations");
        JMenuItem item = (JMenuItem) calculations.getMenuComponent(0);
        assertEquals("Elemental Analysis", item.getText());
        assertEquals('E', item.getMnemonic());
        assertEquals("plugin_elemanal", item.getActionCommand());
    }

    /** Atom > Substitution Count offers the values the action factory makes, not a single item. */
    @Test
    void substitutionCountIsASubmenuOfItsValues() {
        JMenu count = (JMenu) Arrays.stream(menu("Atom").getMenuComponents())
                .filter(c -> c instanceof JMenu && ((JMenu) c).getText().equals("Substitution Count"))
                .findFirst().get();
        count.setSelected(true);
        assertEquals(9, count.getItemCount());
        assertEquals("s*", count.getItem(1).getText());
    }
}

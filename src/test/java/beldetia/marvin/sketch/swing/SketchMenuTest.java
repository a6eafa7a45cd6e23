/*
 * Builds the sketch editor's Swing menu bar and bond popup under a granted "Marvin Beans" test
 * license, and checks their menus, submenus, texts, mnemonics and action commands. It also runs
 * the horizontal bond alignment and the File > Open input handler, and checks their effect on the
 * molecule. Each check builds its own MSketchPane, so no menu state passes from one test to the
 * next.
 */
package beldetia.marvin.sketch.swing;

import beldetia.common.swing.io.input.handler.OpenInputHandler;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.license.TestLicenses;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.uif.action.manager.ContextActionRegistry;
import beldetia.marvin.uif.action.manager.SimpleContext;
import beldetia.struc.DPoint3;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The editor's menu bar, built as SketchApplication builds it behind the "Marvin Beans" check.
 */
class SketchMenuTest {

    @AfterAll
    static void revoke() {
        // Clears the licenses the tests granted, so that later test classes do not start out
        // licensed.
        LicenseHandler.getInstance().removeAllReadLicenses();
    }

    private static JMenu menu(String name) {
        // The grant has to come before the pane is built.
        TestLicenses.grant("Marvin Beans");
        // Each call builds a fresh pane, so one test's selections never reach another test's
        // menus.
        JMenuBar bar = new MSketchPane(new UserSettings()).getJMenuBar();
        // Every top-level element is cast to JMenu, and get() throws NoSuchElementException if no
        // menu has this text.
        JMenu menu = Arrays.stream(bar.getSubElements()).map(m -> (JMenu) m)
                .filter(m -> m.getText().equals(name)).findFirst().get();
        // setSelected(true) fires menuSelected to the menu's MenuListeners, so any items a
        // listener adds when the menu opens are present before the test reads them.
        menu.setSelected(true);
        return menu;
    }

    /** Calculations > Elemental Analysis carries the command SketchPanel runs the plugin on. */
    @Test
    void calculationsItemReachesThePlugin() {
        JMenu calculations = menu("Calculations");
        // Index 0 is the first component, so this also checks that Elemental Analysis heads the
        // menu.
        JMenuItem item = (JMenuItem) calculations.getMenuComponent(0);
        assertEquals("Elemental Analysis", item.getText());
        assertEquals('E', item.getMnemonic());
        assertEquals("plugin_elemanal", item.getActionCommand());
    }

    /** Atom > Substitution Count offers the values the action factory makes, not a single item. */
    @Test
    void substitutionCountIsASubmenuOfItsValues() {
        // Only JMenu children are considered, so a plain item with the same text would not match.
        JMenu count = (JMenu) Arrays.stream(menu("Atom").getMenuComponents())
                .filter(c -> c instanceof JMenu && ((JMenu) c).getText().equals("Substitution Count"))
                .findFirst().get();
        // Selected for the same reason as the top-level menu, so that its value items exist before
        // they are counted.
        count.setSelected(true);
        assertEquals(9, count.getItemCount());
        assertEquals("s*", count.getItem(1).getText());
    }

    /** Atom > Charge, Valence, Map and R-group are submenus of their values, not items of the Atom menu. */
    @Test
    void atomValueListsAreSubmenus() {
        JMenu atom = menu("Atom");
        for (String name : new String[] {"Charge", "Valence", "Map", "R-group"}) {
            assertTrue(Arrays.stream(atom.getMenuComponents())
                    .anyMatch(c -> c instanceof JMenu && ((JMenu) c).getText().equals(name)), name);
        }
        // The value "+1" must sit inside the Charge submenu and never directly in the Atom menu.
        assertTrue(Arrays.stream(atom.getMenuComponents())
                .noneMatch(c -> c instanceof JMenuItem && ((JMenuItem) c).getText().equals("+1")));
    }

    /** The bond popup shows the names of its actions, and Align > Horizontally lays the bond level. */
    @Test
    void bondPopupAndAlignment() {
        TestLicenses.grant("Marvin Beans");
        MSketchPane pane = new MSketchPane(new UserSettings());
        pane.setMol("CCC=O");
        SketchPanel panel = pane.getMolPanel();
        Molecule mol = panel.getEditor().getMol();
        // Bond index 2 of the parsed molecule is the bond that both the popup and the alignment
        // act on.
        MolBond bond = mol.getBond(2);
        SimpleContext context = new SimpleContext();
        // Binding the bond into the context is what makes the popup and the registry actions
        // target it.
        context.bind(bond);
        JPopupMenu popup = panel.getGUIModule().createPopupController("bond", context).getComponent();
        assertEquals("Bond Properties...", ((JMenuItem) popup.getSubElements()[0]).getText());
        assertTrue(Arrays.stream(popup.getSubElements()).allMatch(e -> ((JMenuItem) e).getText() != null));

        // The registry uses the same context, so the action aligns the bound bond. Passing null to
        // actionPerformed supplies no event.
        new ContextActionRegistry(panel.getGUIModule().getActions(), context)
                .getAction("alignToBond.horizontal").actionPerformed(null);
        DPoint3 p1 = bond.getAtom1().getLocation();
        DPoint3 p2 = bond.getAtom2().getLocation();
        // The tolerance absorbs floating-point rounding after the atoms are rotated.
        assertEquals(p1.y, p2.y, 1e-6);
    }

    /** File > Open of a molfile: the molecule read from it, which has no document, reaches the canvas. */
    @Test
    void openedMolfileReachesTheCanvas(@TempDir Path dir) throws Exception {
        TestLicenses.grant("Marvin Beans");
        MSketchPane pane = new MSketchPane(new UserSettings());
        File file = dir.resolve("ethanol.mol").toFile();
        // Writes a real molfile by exporting the imported SMILES, so that the read below takes the
        // molfile path.
        Files.writeString(file.toPath(), MolExporter.exportToFormat(MolImporter.importMol("CCO"), "mol"));
        MolImporter importer = new MolImporter(file.getPath());
        Molecule mol = importer.read();
        // The molecule is keyed at index 0 and arrives with the file's global properties and no
        // document of its own.
        new OpenInputHandler().handleInput(pane.getMolPanel(), Map.of(0, mol), true, file, importer.getGlobalProperties());
        importer.close();
        // "CCO" has three atoms, so this count shows that the opened molecule replaced the empty
        // canvas.
        assertEquals(3, pane.getMol().getAtomCount());
    }
}

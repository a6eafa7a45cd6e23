package beldetia.marvin.sketch.swing.modules.propertyeditor.molecule;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.license.TestLicenses;
import beldetia.marvin.Components;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.sketch.swing.modules.propertyeditor.molecule.uif.MoleculePropertyEditorDialog;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MDoubleArrayProp;
import beldetia.struc.prop.MIntegerArrayProp;
import beldetia.struc.prop.MMoleculeProp;

import com.beldetia.marvin.editor.model.properties.NonVisiblePropertyKey;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import java.awt.Window;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * Structure &gt; Molecule Properties... of the editor.
 */
class MoleculePropertyEditorDialogTest {

    @AfterAll
    static void revoke() {
        LicenseHandler.getInstance().removeAllReadLicenses();
    }

    /** Opens the dialog on the molecule, lets the check look at it, then presses Ok. */
    private static void openAndOk(Molecule mol, Consumer<JTable> check) throws Exception {
        TestLicenses.grant("Marvin Beans");
        MSketchPane pane = new MSketchPane(new UserSettings());
        SwingUtilities.invokeAndWait(() -> {
            new MoleculePropertyEditorDialog(pane.getMolPanel(), mol).showDialog();
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isVisible()) {
                    check.accept(Components.find(w, JTable.class, t -> true));
                    Components.button(w, "Ok").doClick();
                    assertFalse(w.isVisible());
                    w.dispose();
                }
            }
        });
    }

    private static String shown(JTable table, int row) {
        return ((JLabel) table.prepareRenderer(table.getCellRenderer(row, 1), row, 1)).getText();
    }

    /** Integer and double arrays show all their values; they and a molecule are not edited as text and are kept on Ok. */
    @Test
    void arraysAndMoleculesAreShownAndKept() throws Exception {
        Molecule mol = MolImporter.importMol("CCO");
        MProp ints = new MIntegerArrayProp(new int[]{1, 2, 3});
        MProp doubles = new MDoubleArrayProp(new double[]{1.5, 2.5});
        MProp methanol = new MMoleculeProp(MolImporter.importMol("CO"));
        mol.properties().set("ints", ints);
        mol.properties().set("doubles", doubles);
        mol.properties().set("methanol", methanol);
        openAndOk(mol, table -> {
            // rows are sorted by key: doubles, ints, methanol, then the empty row
            assertEquals("1.5 2.5", shown(table, 0));
            assertEquals("1 2 3", shown(table, 1));
            assertFalse(table.editCellAt(0, 1));
            assertFalse(table.editCellAt(1, 1));
            assertFalse(table.editCellAt(2, 1));
        });
        assertSame(ints, mol.properties().get("ints"));
        assertSame(doubles, mol.properties().get("doubles"));
        assertSame(methanol, mol.properties().get("methanol"));
    }

    /** Ok on a molecule that has an analysis box keeps the box's hidden id and closes the dialog. */
    @Test
    void okKeepsTheAnalysisBoxId() throws Exception {
        Molecule mol = MolImporter.importMol("CCO");
        String id = NonVisiblePropertyKey.GRAPHICAL_PROPERTY_MOLECULE_ID.toString();
        mol.setPropertyObject(id, "box1");
        mol.setPropertyObject("name", "ethanol");
        openAndOk(mol, table -> { });
        assertEquals("box1", mol.getPropertyObject(id));
        assertEquals("ethanol", mol.getPropertyObject("name"));
    }
}

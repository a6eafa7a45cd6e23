/*
 * Checks the text cells of the spreadsheet view. A record is stored, and its field accessor is
 * wrapped so that the molecule name and SMILES become fields and three columns can be read into a
 * table row. A cell editor backed by the same storage then asks the accessor, through an info
 * provider, whether each cell may change, and only STOCK accepts new text.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.formats.MolImporter;
import beldetia.marvin.io.fieldaccess.MFieldAccessorWrapper;
import beldetia.marvin.view.MDocStorage;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Text cells of the spreadsheet view: the values the field accessor gives for the columns, and
 * the cell editor, which changes only the fields the accessor lets edit.
 */
class TextCellEditorTest {

    /**
     * Column keys: once enabled on the wrapper, the two keys with $ give the molecule name and the
     * SMILES, and STOCK is the data field of the SDF record.
     */
    private static final String[] KEYS = {"$MolName", "$SMILES", "STOCK"};

    @Test
    void editsOnlyEditableFields() throws Exception {
        Molecule mol = MolImporter.importMol("ethanol\n  test\n\n  3  2  0  0  0  0  0  0  0  0999 V2000\n"
                + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    1.3000    0.7500    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    2.6000    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\nM  END\n>  <STOCK>\n12\n\n$$$$\n");
        MDocStorage ds = new MDocStorage();
        ds.storeMainDoc(new MDocument(mol), 0);
        MFieldAccessorWrapper fa = new MFieldAccessorWrapper(ds.getFieldAccessor());
        fa.setMolNameEnabled(true);
        fa.setSMILESEnabled(true);
        ds.setFieldAccessor(fa);

        MProp[] values = new MProp[KEYS.length];
        fa.getFields(0, mol, KEYS, values);
        String[] row = new String[KEYS.length];
        for (int i = 0; i < row.length; i++) {
            row[i] = values[i].getPropValue().toString().trim();
        }
        assertEquals("ethanol CCO 12", String.join(" ", row));

        JTable table = new JTable(new DefaultTableModel(new Object[][] {row}, KEYS));
        TextCellEditor ce = new TextCellEditor(ds);
        // The provider maps a row and a column to the accessor's editable check for that record's
        // cached molecule and the column's key.
        ce.setInfoProvider((irec, col) -> fa.isEditable(irec,
                (Molecule) ds.getCachedDoc(irec, null).getMainMoleculeGraph(), KEYS[col]));
        table.setDefaultEditor(Object.class, ce);

        // A single click does not start editing, while two clicks on the same cell do.
        assertFalse(table.editCellAt(0, 2, click(table, 1)));
        assertTrue(table.editCellAt(0, 2, click(table, 2)));
        text(table).setText("15");
        assertTrue(ce.stopCellEditing());
        assertEquals("15", table.getValueAt(0, 2));

        // the generated SMILES can be read and copied, not changed
        assertTrue(table.editCellAt(0, 1, click(table, 2)));
        // For the SMILES column the editor opens a text area that cannot be edited, so the cell
        // value stays CCO after stopping, despite the text set.
        assertFalse(text(table).isEditable());
        text(table).setText("C");
        assertTrue(ce.stopCellEditing());
        assertEquals("CCO", table.getValueAt(0, 1));
    }

    private static MouseEvent click(JTable t, int count) {
        return new MouseEvent(t, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, count, false);
    }

    private static JTextArea text(JTable t) {
        // The editor component is a scroll pane around a text area, and this unwraps it to reach
        // the text.
        return (JTextArea) ((JScrollPane) t.getEditorComponent()).getViewport().getView();
    }
}

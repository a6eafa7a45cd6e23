/*
 * Lets a JTable edit Molecule cells with a single MViewPane that is reused for every edited cell.
 * When editing starts, the pane is restyled with the table's and look-and-feel colours and border,
 * and the cell value is placed at its index 0; getCellEditorValue reads that same index back as
 * the edited result.
 */
package beldetia.marvin.beans;

import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellEditor;

@PublicAPI
public class MViewEditor extends AbstractCellEditor implements TableCellEditor {
    
    private static final long serialVersionUID = 1549621132660875966L;

    private MViewPane editorComponent;

    public MViewEditor() {
        editorComponent = new MViewPane();
    }

    public MViewPane getEditorComponent() {
        return editorComponent;
    }

    public int getEditable() {
        return getEditorComponent().getEditable();
    }

    public void setEditable(int editable) {
        getEditorComponent().setEditable(editable);
    }

    /**
     * Reads index 0 of the shared pane, where getTableCellEditorComponent stored the cell's
     * molecule.
     */
    public Object getCellEditorValue() {
        return getEditorComponent().getM(0);
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        MViewPane mviewPane = getEditorComponent();
        setBackgroundColor(table, mviewPane, isSelected, row, column);
        setBorder(table, mviewPane, isSelected, row, column);
        // A cell value that is not a Molecule throws ClassCastException at this cast.
        mviewPane.setM(0, (Molecule)value);
        return editorComponent;
    }

    /**
     * The selection, row and column arguments are not used here; subclasses can override this and
     * setBorder to style cells by state.
     */
    protected void setBackgroundColor(JTable table, MViewPane mviewPane, boolean isSelected, int row, int column) {
        mviewPane.setMolbg(table.getSelectionBackground());
        mviewPane.setForeground(UIManager.getColor("Table.focusCellForeground"));
        mviewPane.setBackground(UIManager.getColor("Table.focusCellBackground"));
    }

    protected void setBorder(JTable table, MViewPane mviewPane, boolean isSelected, int row, int column) {
        mviewPane.setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
    }
}

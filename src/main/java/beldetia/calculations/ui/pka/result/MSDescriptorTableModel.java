/*
 * Lays the descriptors out as a single row with one column per descriptor, so the species line up
 * horizontally. A cell value ignores the row index, and each column header is that descriptor's
 * title.
 */
package beldetia.calculations.ui.pka.result;

import javax.swing.table.AbstractTableModel;

public class MSDescriptorTableModel extends AbstractTableModel {
    MSDescriptor[] descriptors;

    public MSDescriptorTableModel(MSDescriptor[] descriptors) {
        super();
        this.descriptors = descriptors;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    @Override
    public int getColumnCount() {
        return descriptors.length;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return descriptors[columnIndex];
    }

    @Override
    public String getColumnName(int i) {
        return descriptors[i].getTitle();
    }
}

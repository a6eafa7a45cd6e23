/*
 * Lays a flat list out row by row in a grid table model. Subclasses supply the list size and
 * elements, and every cell shares one column class.
 */
package beldetia.marvin.sketch.swing.modules.symbolsdialog.impl;

import javax.swing.table.AbstractTableModel;

abstract class AbstractTableAdapter extends AbstractTableModel {

    private final int columnCount;
    private final Class<?> clazz;

    public AbstractTableAdapter(int columnCount, Class<?> columnClass) {
        this.columnCount = columnCount;
        this.clazz = columnClass;
    }

    protected abstract int getListSize();

    protected abstract Object get(int index);

    @Override
    public int getRowCount() {
        // Rounds up, so 13 items in 6 columns give 12/6+1 = 3 rows, and an empty list gives 0
        // rows.
        return (getListSize() == 0 ? 0 : (getListSize() - 1) / getColumnCount() + 1);
    }

    @Override
    public int getColumnCount() {
        return columnCount;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return clazz;
    }

    /**
     * Maps a flat list index to its cell; with 6 columns, index 13 is row 2, column 1. Indices
     * outside the list give -1.
     */
    public int toModelRow(int index) {
        return isInRange(index) ? index / getColumnCount() : -1;
    }

    public int toModelColumn(int index) {
        return isInRange(index) ? index % getColumnCount() : -1;
    }

    private boolean isInRange(int index) {
        return 0 <= index && index < (getListSize());
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Cells in the last row that lie past the end of the list return null.
        int index = rowIndex * getColumnCount() + columnIndex;
        return index < getListSize() ? get(index) : null;
    }
}

package beldetia.marvin.uif.util.swing;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.AbstractTableModel;

/**
 * Table model over a list model: one row per list element, with the given column names.
 * Subclasses give the cell values of a row, which {@link #getRow(int)} returns.
 */
public abstract class AbstractTableAdapter extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private final ListModel listModel;
	private final String[] columnNames;

	public AbstractTableAdapter(ListModel listModel, String[] columnNames) {
		this.listModel = listModel;
		// Cloned so that later changes to the caller's array cannot rename or add columns.
		this.columnNames = columnNames.clone();
		// The handler turns list events into table events, so the row count always follows the
		// list size.
		listModel.addListDataListener(new ListHandler());
	}

	public int getRowCount() {
		return listModel.getSize();
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public String getColumnName(int column) {
		return columnNames[column];
	}

	/**
	 * @return the list element of the row, or null for a row outside the list
	 */
	public Object getRow(int index) {
		return (index >= 0 && index < listModel.getSize()) ? listModel.getElementAt(index) : null;
	}

	private class ListHandler implements ListDataListener {

		public void intervalAdded(ListDataEvent e) {
			fireTableRowsInserted(e.getIndex0(), e.getIndex1());
		}

		public void intervalRemoved(ListDataEvent e) {
			fireTableRowsDeleted(e.getIndex0(), e.getIndex1());
		}

		public void contentsChanged(ListDataEvent e) {
			// A negative first index means the list did not say which rows changed, so the whole
			// table is refreshed.
			if (e.getIndex0() < 0) {
				fireTableDataChanged();
			} else {
				fireTableRowsUpdated(e.getIndex0(), e.getIndex1());
			}
		}
	}
}

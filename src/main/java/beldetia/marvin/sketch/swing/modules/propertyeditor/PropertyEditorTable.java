package beldetia.marvin.sketch.swing.modules.propertyeditor;

import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Table representation of a set of properties (key-value pairs). The first column contains the property keys,
 * the second one the values. The last row is an empty row for adding a new property.
 */
public abstract class PropertyEditorTable extends JTable {

	private PresentationChooser presentationChooser;
	
	/**
	 * Creates a JTable instance using a defined TableModel for a defined PresentationChooser instance.
	 * @param model TableModel instance
	 * @param pc PresentationChooser instance
	 */
	public PropertyEditorTable(TableModel model, PresentationChooser pc) {
		super(model);
		presentationChooser = pc;
	}

	/** Returns the property context identifier string of the table row with the specified index.*/
	protected abstract String getPropertyContextId(int row);

	@Override
	public void editingStopped(ChangeEvent e) {
		// Captured before super, which ends editing and clears these indices.
		int row = getEditingRow();
		int col = getEditingColumn();
		super.editingStopped(e);

		// Applies after editing either column: an empty key removes its row unless it is the only
		// row. The model must be a DefaultTableModel.
		if (getRowCount() > 1 && (getValueAt(row, 0) == null || getValueAt(row, 0).toString().equals(""))) {
			((DefaultTableModel) getModel()).removeRow(row);
		} else {
			if (col == 0) {
				// if there are equal ids, the ids are renamed
				String newKeyBase = getValueAt(row, col).toString();
				String newKey = newKeyBase;
				boolean match = true;
				int count = 1;

				// Rescans from the top after every rename, so with "a" and "a2" already present a
				// new "a" becomes "a3".
				while (match) {
					match = false;

					for (int i = 0; i < getRowCount() && !match; i++) {
						if (newKey.equals(getValueAt(i, 0)) && i != row) {
							match = true;
							newKey = newKeyBase + ++count;
						}
					}
				}
				setValueAt(newKey, row, 0);
			}
		}
		
		// Keeps exactly one empty row at the end for adding a property.
		if (getValueAt(getRowCount() - 1, 0) != null && !getValueAt(getRowCount() - 1, 0).toString().isEmpty()) {
			((DefaultTableModel) getModel()).addRow(new Object[] { null, null });
		}
	}

	@Override
	public TableCellEditor getCellEditor(int row, int column) {

		TableCellEditor editor = null;
		if (column == 0) {
			editor = presentationChooser.getPropertyKeyEditor();
		} else if (row + 1 != getRowCount()) {
			editor = presentationChooser.getPropertyValueEditor(getPropertyContextId(row));
		}
		return editor;
	}

	@Override
	public TableCellRenderer getCellRenderer(int row, int column) {
		if (column == 0) {
			return presentationChooser.getPropertyKeyRenderer();
		}
		return presentationChooser.getPropertyValueRenderer(getPropertyContextId(row));
	}
	
  
}

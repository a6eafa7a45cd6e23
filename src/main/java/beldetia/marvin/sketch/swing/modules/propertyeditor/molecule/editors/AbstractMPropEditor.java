/*
 * Base of the cell editors that also act as renderers for MProp values; each subclass converts
 * between an MProp and the plain Java value its Swing component shows. Rendering unwraps an MProp
 * and passes the result to one shared DefaultTableCellRenderer. Editing unwraps the cell value
 * into the checkbox or text field. On commit, isValid checks the raw component value before
 * getCellEditorValue wraps it back through fromJavaObject.
 */
package beldetia.marvin.sketch.swing.modules.propertyeditor.molecule.editors;

import beldetia.struc.MProp;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public abstract class AbstractMPropEditor extends DefaultCellEditor implements TableCellRenderer {

	private static final long serialVersionUID = -2312414989045559025L;

	protected AbstractMPropEditor(JCheckBox checkBox) {
		super(checkBox);
	}

	protected AbstractMPropEditor(JTextField textfield) {
		super(textfield);
	}

	/**
	 * Static, so every instance of every subclass renders through this one component.
	 */
	protected static final DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// Values that aren't MProps, such as null, are rendered unchanged.
		Object val = value;
		if (val instanceof MProp) {
			val = getJavaObject((MProp)val);
		}
		return renderer.getTableCellRendererComponent(table, val, isSelected, hasFocus, row, column);
	}

	public boolean isValid(Object cellValue) {
		return true;
	}

	protected abstract Object getJavaObject(MProp value);
	protected abstract MProp fromJavaObject(Object value);
	protected abstract boolean isEditableProperty();

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// The cast expects an MProp or null; each subclass's getJavaObject decides what null turns
		// into.
		return super.getTableCellEditorComponent(table, getJavaObject((MProp)value), isSelected, row, column);
	}

	@Override
	public boolean stopCellEditing() {
		// Returning false keeps the editor open; with the default isValid, every value is
		// accepted.
		if (!isValid(super.getCellEditorValue())) {
			return false;
		}
		return super.stopCellEditing();
	}

	@Override
	public Object getCellEditorValue() {
		return fromJavaObject(super.getCellEditorValue());
	}

	@Override
	public boolean isCellEditable(EventObject e) {
		if (!isEditableProperty()) {
			return false;
		}
		// Mouse events start editing from the first click. Other events, such as key presses,
		// always start editing.
		return e instanceof MouseEvent ? ((MouseEvent)e).getClickCount() >= 1 : true;
	}
}

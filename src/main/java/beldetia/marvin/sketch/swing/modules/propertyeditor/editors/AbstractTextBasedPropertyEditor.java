package beldetia.marvin.sketch.swing.modules.propertyeditor.editors;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public abstract class AbstractTextBasedPropertyEditor extends DefaultCellEditor implements TableCellRenderer, PropertyValidationSupport{

	private static final long serialVersionUID = -1838006656058398587L;
	private final TableCellRenderer defaultTableCellRenderer = new DefaultTableCellRenderer();
	
	public AbstractTextBasedPropertyEditor(){
		super(new JTextField());
	}

	/** {@inheritDoc} */
	@Override
	public boolean isValid(){
		Object value = getCellEditorValue();
		// A null value is checked as an empty string.
		return isValid(value==null? "" : value.toString());
	}
	
	/**
	 * Checks a string as a property value text.
	 * @param text the text representation of the value to be checked.
	 * @return  <code>true</code> if the text is a valid text representation of a
	 * property value, <code>false</code> otherwise.
	 */
	protected abstract boolean isValid(String text);
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column){
		JLabel label = (JLabel)defaultTableCellRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// The value is cast to String, so this renderer needs String or null cell values; invalid
		// text gets a pink background.
		if (!isValid((String)value)){
			label.setBackground(Color.PINK);
		}else{
			label.setBackground(isSelected ? table.getSelectionBackground() : Color.WHITE);
		}
		return label;
	}

}

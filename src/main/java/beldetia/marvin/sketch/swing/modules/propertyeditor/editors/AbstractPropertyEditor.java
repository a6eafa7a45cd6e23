package beldetia.marvin.sketch.swing.modules.propertyeditor.editors;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Base class for tabular property editors.
 * Implements basic editor functionality.
 * 
 */
public abstract class AbstractPropertyEditor extends AbstractCellEditor implements TableCellRenderer, TableCellEditor {
	
	private static final long serialVersionUID = -3865088547502027109L;
	/**
	 * Shared by every subclass instance; each call returns its component ready to paint one cell.
	 */
	protected static final DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
	protected Object value = null;
	protected int row = -1;
	protected int rowHeight = -1;
	protected JTable table = null;
	protected JPanel container = null;

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column){
		// The cell paints the readable text from getUserFriendlyValue, not the raw stored value.
		return renderer.getTableCellRendererComponent(table, getUserFriendlyValue(value), isSelected, hasFocus, row, column);
	}
	
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column){
		this.value = value;
		// The row's height before editing is saved so stopCellEditing and cancelCellEditing can
		// restore it.
		this.rowHeight = table.getRowHeight(row);
		this.row = row;
		this.table = table;
		final Component editor = getEditorComponent(value);
		// The editor stays hidden until the next event-queue pass, so it does not show before the
		// row has grown.
		editor.setVisible(false);
		getContainer().removeAll();
		getContainer().add(editor, BorderLayout.CENTER);
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run() {
				editor.setVisible(true);				
			}
		});
		// The row grows to the editor's preferred height so a tall editor, such as three stacked
		// checkboxes, fits.
		table.setRowHeight(row, editor.getPreferredSize().height+0);
		return getContainer();
	}
	
	protected JPanel getContainer(){
		if (container==null){
			container = new JPanel(new BorderLayout());
			container.setOpaque(false);
		}
		return container;
	}
	
	/**
	 * Returns the editor component corresponding to the given value.
	 * @param value a value stored in a column of the 2nd column of the
	 * table this editor is done for.
	 * @return the editor component which is to be embedded into the table
	 * in order to offer an editing possibility.
	 */
	protected abstract Component getEditorComponent(Object value);
	
	/** {@inheritDoc} */
	@Override
	public Object getCellEditorValue(){
		return value;		
	}
	
	/**
	 * Returns a text corresponding the given value for showing on the user interface.
	 * @param value a value stored in a column of the 2nd column of the
	 * table this editor is done for.
	 * @return a text which corresponds to the given value and can be shown
	 * on the user interface, inside the table cell.
	 */
	protected String getUserFriendlyValue(Object value){
		return value==null ? "" : value.toString();
	}
	
	/** {@inheritDoc} */
	@Override
	public void cancelCellEditing(){
		// The saved height is set first, then replaced by the renderer's height for the value as
		// it was before the edit.
		table.setRowHeight(row, rowHeight);
		table.setRowHeight(row, getTableCellRendererComponent(table, value, true, true, row, 0).getPreferredSize().height);
		super.cancelCellEditing();
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean stopCellEditing(){
		// Only the saved height is restored here; stopping editing is still left to the
		// superclass.
		table.setRowHeight(row, rowHeight);
		return super.stopCellEditing();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isCellEditable(EventObject e){
		if (e instanceof MouseEvent){
			// A single click starts editing, not the default double click.
			return ((MouseEvent)e).getClickCount()>=1;
		}
		return true;
	}
	

}

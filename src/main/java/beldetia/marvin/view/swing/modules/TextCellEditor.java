package beldetia.marvin.view.swing.modules;

import beldetia.marvin.view.MDocStorage;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellEditor;

/**
 * Edits the text of a data field cell in a text area. Editing starts with a double click; the
 * text can be changed only in the fields that the info provider lets edit, the others can be read
 * and copied.
 */
public class TextCellEditor extends AbstractCellEditor implements TableCellEditor {

	private static final long serialVersionUID = 1L;

	/**
	 * Tells whether the field shown in a cell may be changed.
	 */
	public interface InfoProvider {
		/**
		 * @param row the record index
		 * @param col the column index in the table part the editor serves
		 */
		boolean isFieldEditableIn(int row, int col);
	}

	private final MDocStorage docStorage;
	private final JTextArea textArea = new JTextArea();
	private final JScrollPane scrollPane = new JScrollPane(textArea);
	/**
	 * With no provider set, every field is editable.
	 */
	private InfoProvider infoProvider;

	/**
	 * @param ds the storage of the records whose fields are edited
	 */
	public TextCellEditor(MDocStorage ds) {
		docStorage = ds;
		// Word wrapping takes effect only once setLineWrap(true) is set.
		textArea.setWrapStyleWord(true);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
	}

	public void setInfoProvider(InfoProvider p) {
		infoProvider = p;
	}

	/**
	 * Returns if the text lines are wrapped in the editor.
	 */
	public boolean getLineWrap() {
		return textArea.getLineWrap();
	}

	/**
	 * Determines if the text lines are wrapped in the editor.
	 */
	public void setLineWrap(boolean w) {
		textArea.setLineWrap(w);
	}

	public void setFont(Font f) {
		textArea.setFont(f);
	}

	@Override
	public boolean isCellEditable(EventObject ev) {
		// Mouse events start editing only on a double click, so single clicks just select. Key and
		// other events start editing at once.
		return !(ev instanceof MouseEvent) || ((MouseEvent) ev).getClickCount() >= 2;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
			int row, int column) {
		// The view column is converted to the model column so that moved columns still ask about
		// the right field.
		int col = table.convertColumnIndexToModel(column);
		boolean editable;
		// Asked while holding the storage lock, so code that also synchronizes on the storage
		// cannot change it during the query.
		synchronized (docStorage) {
			editable = infoProvider == null || infoProvider.isFieldEditableIn(row, col);
		}
		// A read-only text area still lets the user select and copy the text.
		textArea.setEditable(editable);
		textArea.setText(value != null ? value.toString() : "");
		// Long texts are shown from their beginning, not scrolled to the end.
		textArea.setCaretPosition(0);
		// The scroll pane, not the text area, is the editor component, so long texts can scroll.
		return scrollPane;
	}

	@Override
	public Object getCellEditorValue() {
		return textArea.getText();
	}

	/**
	 * A field that cannot be changed is left as it was.
	 */
	@Override
	public boolean stopCellEditing() {
		if (!textArea.isEditable()) {
			// A read-only cell is cancelled so that its text is never written back to the table
			// model. Editing still ends.
			cancelCellEditing();
			return true;
		}
		return super.stopCellEditing();
	}
}

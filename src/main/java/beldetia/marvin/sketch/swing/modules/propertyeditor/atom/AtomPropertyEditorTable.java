package beldetia.marvin.sketch.swing.modules.propertyeditor.atom;

import beldetia.marvin.sketch.swing.modules.propertyeditor.PresentationChooser;
import beldetia.marvin.sketch.swing.modules.propertyeditor.PropertyEditorTable;

import javax.swing.table.TableModel;

/**
 * <code>PropertyEditorTable</code> for atoms.
 */
public class AtomPropertyEditorTable extends PropertyEditorTable {

	private static final long serialVersionUID = -3209219395484774683L;

	/**
	 * Creates a JTable instance using a defined TableModel for a defined PresentationChooser instance.
	 * @param model TableModel instance
	 * @param pc PresentationChooser instance
	 */
	public AtomPropertyEditorTable(TableModel model, PresentationChooser pc) {
		super(model, pc);
	}

    @Override
    protected String getPropertyContextId(int row) {
        // Reads the key from the model. The placeholder row's null key maps to "", which has no
        // cache entry here, so the default renderer applies.
        return getModel().getValueAt(row, 0) == null ? "" : getModel().getValueAt(row, 0).toString();
    }
}

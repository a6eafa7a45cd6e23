package beldetia.marvin.sketch.swing.modules.propertyeditor.molecule;

import beldetia.marvin.sketch.swing.modules.propertyeditor.PresentationChooser;
import beldetia.marvin.sketch.swing.modules.propertyeditor.PropertyEditorTable;
import beldetia.struc.MProp;
import beldetia.struc.prop.MStringProp;

import javax.swing.table.TableModel;

public class MoleculePropertyEditorTable extends PropertyEditorTable {

	private static final long serialVersionUID = 240334004673621186L;

	public MoleculePropertyEditorTable(TableModel model, PresentationChooser pc) {
		super(model, pc);
	}

	@Override
	protected String getPropertyContextId(int row) {
		// Column 1 holds the MProp value; an empty row falls back to the string type so a string
		// editor is chosen. An array or a collection gets the array id, not the type of its elements.
		MProp value = (MProp)getModel().getValueAt(row, 1);
		return value == null ? new MStringProp("").getPropType() : value.getPropArraySize() >= 0 ? MoleculePropertyPresentationChooser.ARRAY_ID : value.getPropType();
	};

}

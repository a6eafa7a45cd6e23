/*
 * Connects the generic property editor dialog to one molecule. It wraps the target in a
 * MoleculePropertyContainer and builds its table from createTableModel() together with a
 * MoleculePropertyPresentationChooser, which limits editing to string, integer, double and boolean
 * props. It also supplies the window title.
 */
package beldetia.marvin.sketch.swing.modules.propertyeditor.molecule.uif;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.modules.propertyeditor.molecule.MoleculePropertyContainer;
import beldetia.marvin.sketch.swing.modules.propertyeditor.molecule.MoleculePropertyEditorTable;
import beldetia.marvin.sketch.swing.modules.propertyeditor.molecule.MoleculePropertyPresentationChooser;
import beldetia.marvin.sketch.swing.modules.propertyeditor.uif.AbstractPropertyEditorDialog;
import beldetia.struc.Molecule;

import javax.swing.JTable;

/**
 * Dialog for editing the properties of a molecule.
 */
public class MoleculePropertyEditorDialog extends AbstractPropertyEditorDialog {

	public MoleculePropertyEditorDialog(SketchPanel panel, Molecule target) {
		super(panel, new MoleculePropertyContainer(target));
	}

	@Override
	protected JTable createTable() {
		return new MoleculePropertyEditorTable(createTableModel(), new MoleculePropertyPresentationChooser());
	}

	@Override
	protected void setUpReservedProperties(JTable table) {
	}

	@Override
	protected String getTitle() {
		return "Edit properties of the molecule on the canvas";
	}


}

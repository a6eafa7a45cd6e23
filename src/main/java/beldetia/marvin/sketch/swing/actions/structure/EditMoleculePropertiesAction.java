/*
 * Opens the molecule property editor for a target molecule, and the same lookup decides whether
 * the action is enabled. With no selection the target is the whole editor molecule. Otherwise it
 * is the first subgraph whose atoms are all selected, or else the whole molecule if all of its
 * atoms are. When none of these applies the result is null, which disables the action on each
 * sketch change.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.actions.AbstractContextAction;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;

import java.awt.event.ActionEvent;

/**
 * An action to open the molecule property editor dialog.
 */
public class EditMoleculePropertiesAction extends AbstractContextAction {

	private static final long serialVersionUID = -7742660096595527513L;

	/**
	 * An atom counts as selected if its own flag is set or if the main selection graph contains
	 * it. A molecule with no atoms passes.
	 */
	private boolean isAllAtomSelected(MoleculeGraph mol) {

		 for (MolAtom atom : mol.getAtomArray()) {
			 if (!atom.isSelected() && !((SelectionMolecule) getEditor().getSelectionDoc().
					 getMainMoleculeGraph()).contains(atom)) {
				 return false;
			 }
		 }
		 return true;
	}

	private MoleculeGraph getMoleculeForPropertyEditor() {

		if ((SelectionMolecule) getEditor().getSelectionDoc().getMainMoleculeGraph() == null
				|| ((SelectionMolecule) getEditor().getSelectionDoc().getMainMoleculeGraph()).isEmpty()) {
			return getEditor().getMol();
		}

		// Subgraphs are tried first, so a fully selected fragment wins over the whole molecule.
		for (MoleculeGraph mol : getEditor().getMol().getSubGraphs()) {
			if (isAllAtomSelected(mol)) {
				return mol;
			}
		}
		if (isAllAtomSelected(getEditor().getMol())) {
			return getEditor().getMol();
		}

		return null;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getPanel().showMoleculePropertyEditorDialog((Molecule)getMoleculeForPropertyEditor());
	}

	@Override
	public void stateChanged(SketchChangeEvent e) {
		setEnabled(getMoleculeForPropertyEditor() != null);
	}
}

package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.command.RunnableSketchCommand;
import beldetia.marvin.sketch.command.sgroup.data.DeleteDataCommand;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.DataSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Action;

/**
 * Action for deleting the data S-group (data block). If an atom block is selected and it has any component 
 * that has a data S-group attached to it, then the S-group will be deleted on perform. 
 * Otherwise if a data S-group is selected this S-group will be deleted on perform. 
 */
public class DeleteDataAction extends AbstractSelectionAction implements PopupActionProvider {
	
	public DeleteDataAction() {
		/* no-op */
	}

	public DeleteDataAction(SketchPanel panel) {
		super(panel);
		stateChanged();
	}
	
	@Override
	protected void actionPerformed(Object selection) {
		// An empty result means no data S-group touches the selection, so no command is queued and
		// nothing reaches the undo history.
		DataSgroup[] sgroups = getSelectedSgroups(selection);
		if (sgroups.length == 0) {
			return;
		}
		RunnableSketchCommand cmd = new DeleteDataCommand(sgroups);
		getPanel().execute(cmd);
	}

	@Override
	protected Object getSelection() {
		MSelectionDocument selection = this.getSelectionDocument();
		// A non-empty selection narrows the action to the selected atoms; otherwise the whole
		// editor molecule is the target.
		if (!selection.isEmpty()) {
			return selection.getMainMoleculeGraph();
		} else {
			return getEditor().getMol();
		}
	}

	@Override
	protected boolean isEnabledFor(Object o) {
		return hasDataSgroup(o);
	}

	private boolean hasDataSgroup(Object o) {
		if (o == null) {
			return false;
		}
		if (o instanceof DataSgroup) {
			return true;
		}
		// Anything that is not a DataSgroup is assumed to be a MoleculeGraph; another type throws
		// ClassCastException.
		MoleculeGraph graph = (MoleculeGraph) o;
		// The whole molecule is compared by identity, and for it any data S-group in the molecule
		// is enough.
		if (graph == getEditor().getMol()) {
			return getSgroups().length > 0;
		}
		DataSgroup[] sgroups = getSgroups();
		if (sgroups.length == 0) {
			return false;
		}
		
		/* An empty atom block counts as enabled while the molecule
		 * has any data S-group.
		 */
		if (sgroups.length != 0 && graph.getAtomCount() == 0) {
			return true;
		}
		
		// Collects the atoms of every data S-group so each selected atom needs only one hash
		// lookup.
		Set<MolAtom> atoms = new HashSet<MolAtom>();
		for (int i = 0; i < sgroups.length; i++) {
			atoms.addAll(Arrays.asList(sgroups[i].getAtomArray()));
		}
		for (int i = 0; i < graph.getAtomCount(); i++) {
			if (atoms.contains(graph.getAtom(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the data S-groups sharing at least one atom with the selection, in molecule S-group
	 * order, or just the given S-group.
	 */
	private DataSgroup[] getSelectedSgroups(Object object) {
		if (object instanceof DataSgroup) {
			return new DataSgroup[] { (DataSgroup) object };
		}
		
		MoleculeGraph selection = (MoleculeGraph) object;
		
		DataSgroup[] sgroups = this.getSgroups();
		List<DataSgroup> result = new ArrayList<DataSgroup>();
		Set<MolAtom> atoms = new HashSet<MolAtom>(Arrays.asList(selection.getAtomArray()));
		for (int i = 0; i < sgroups.length; i++) {
			if (isSelected(atoms, sgroups[i])) {
				result.add(sgroups[i]);
			}
		}
		return result.toArray(new DataSgroup[result.size()]);
	}

	private boolean isSelected(Set<MolAtom> atoms, DataSgroup dataSgroup) {
		for (int j = 0; j < dataSgroup.getAtomCount(); j++) {
			if (atoms.contains(dataSgroup.getAtom(j))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Data S-groups of the editor molecule in index order; other S-group kinds are skipped. Empty
	 * if there are none.
	 */
	private DataSgroup[] getSgroups() {
		Molecule molecule = getEditor().getMol();
		List<DataSgroup> result = new ArrayList<DataSgroup>();
		for (int i = 0; i < molecule.getSgroupCount(); i++) {
			if (molecule.getSgroup(i) instanceof DataSgroup) {
				result.add((DataSgroup) molecule.getSgroup(i));
			}
		}
		return result.toArray(new DataSgroup[result.size()]);
	}

	@Override
	public Action createLocalInstance(Context context) {
		DataSgroup dataSgroup = lookupDataSgroup(context);
		if (dataSgroup != null) {
			// DataSgroup selected
			if (dataSgroup.getAtomCount() == 0) {
				return createLocalInstance(dataSgroup);
			} else {
				// there is the atom-block highlighted - we have to remove only components with data block
				return createLocalInstance(lookupSelectionDocument(context).getMainMoleculeGraph());
			}
		}
		return null;
	}

}

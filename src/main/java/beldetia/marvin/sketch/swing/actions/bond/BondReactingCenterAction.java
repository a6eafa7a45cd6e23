/*
 * Writes one chosen value into the 0xF000 field of the flags on every selected bond, one
 * BondChangeFlagsCommand per bond, followed by a single historize(true). Each menu entry is set
 * through setValue to one of the values from getValues. isSelected checks an entry only when every
 * selected bond already holds exactly that field value. The action is enabled for any molecule
 * graph with at least one bond, and popups get an instance for the document's main molecule graph.
 */
package beldetia.marvin.sketch.swing.actions.bond;

import beldetia.marvin.sketch.command.RunnableSketchCommand;
import beldetia.marvin.sketch.command.bondchanges.BondChangeFlagsCommand;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionToggleAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.action.manager.EnumeratedAction;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import javax.swing.Action;

/**
 * Action to set the reacting center flags of the selected bonds.
 */
public final class BondReactingCenterAction extends AbstractSelectionToggleAction 
	implements PopupActionProvider, EnumeratedAction<Integer> {

	/**
	 * Value written into bits 0xF000 (61440) of each bond's flags; it stays 0 until setValue is
	 * called.
	 */
	private int type;

	public BondReactingCenterAction() {
	    super(true);
	}
	
	/*
	 * (non-Javadoc)
	 * @see @see beldetia.marvin.uif.action.manager.EnumeratedAction#getValues()
	 */
	@Override
	public Integer[] getValues() {
		// Every value fits the 0xF000 mask: 4096 to 20480 are 0x1000 to 0x5000, and 0 clears the
		// field.
		return new Integer[] {
				4096,
				8192,
				12288,
				16384,
				20480,
				0
				};
	}
	
	/*
	 * (non-Javadoc)
	 * @see @see beldetia.marvin.uif.action.manager.EnumeratedAction#setValue(java.lang.Object)
	 */
    @Override
    public void setValue(Integer value) {
		type = value;
	}
	
	/*
	 * (non-Javadoc)
	 * @see @see beldetia.marvin.sketch.swing.actions.AbstractEditorSelectionToggleAction#actionPerformed(java.lang.Object)
	 */
	@Override
	protected void actionPerformed(Object value) {
		MoleculeGraph molecule = (MoleculeGraph) value;
	    try {
			for (int i = 0; i < molecule.getBondCount(); i++) {
				MolBond bond = molecule.getBond(i);
				// setInt clears bits 0xF000 and ORs in type, keeping every other bit; for example
				// flags 0x3001 with type 0x2000 become 0x2001.
				int flags = BitUtil.setInt(bond.getFlags(), 61440, type);
				RunnableSketchCommand cmd = new BondChangeFlagsCommand(bond, flags, false);
				getPanel().execute(cmd);
			}
	    } finally {
	    	// historize(true) sits in finally, so it runs once after the loop even when a command
	    	// throws.
	    	getEditor().historize(true);
	    }
	}

	/*
	 * (non-Javadoc)
	 * @see @see beldetia.marvin.sketch.swing.actions.AbstractEditorSelectionToggleAction#isSelected(java.lang.Object)
	 */
	@Override
	protected boolean isSelected(Object value) {
		if (!isEnabledFor(value)) {
			return false;
		}
		MoleculeGraph molecule = (MoleculeGraph) value;
		if (molecule.getBondCount() == 0) {
			return false;
		}
		for (int i = 0; i < molecule.getBondCount(); i++) {
			// Example: with type 4096, a bond with flags 0x1002 matches, while 0x3002 masks to
			// 0x3000 and unchecks the entry.
			if (BitUtil.getInt(
					molecule.getBond(i).getFlags(), 61440) != type) {				
				return false;
			}
		}
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see @see beldetia.marvin.sketch.swing.actions.AbstractEditorSelectionAction#getSelection()
	 */
	@Override
	protected Object getSelection() {
	    return getSelectionMolecule();
	}

	/*
	 * (non-Javadoc)
	 * @see @see beldetia.marvin.sketch.swing.actions.AbstractEditorSelectionAction#isEnabledFor(java.lang.Object)
	 */
	@Override
	protected boolean isEnabledFor(Object o) {
		return (o instanceof MoleculeGraph)
				&& ((MoleculeGraph) o).getBondCount() > 0;
	}

	/*
	 * (non-Javadoc)
	 * @see @see beldetia.marvin.uif.action.PopupActionProvider#createLocalInstance(beldetia.marvin.uif.action.Context)
	 */
	public Action createLocalInstance(Context context) {
	    MSelectionDocument document = context.lookup(MSelectionDocument.class);
        if (document == null) {
           return null;
        }
        return createLocalInstance(document.getMainMoleculeGraph());
	}
}

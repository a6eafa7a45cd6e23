/*
 * Writes one value into bits 0xC00 of the flags on every selected bond, through one
 * BondChangeFlagsCommand per bond and a single historize(true) afterwards. setValue stores the
 * value and builds a one-bond SINGLE test molecule carrying it. isAllowed hands that molecule to
 * the editor, and its answer gates enabling, the dynamic menu and popup instances. isSelected
 * checks an entry only when every selected bond already holds exactly its value.
 */
package beldetia.marvin.sketch.swing.actions.bond;

import beldetia.marvin.sketch.command.RunnableSketchCommand;
import beldetia.marvin.sketch.command.bondchanges.BondChangeFlagsCommand;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionToggleAction;
import beldetia.marvin.sketch.tool.BondSM;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.DynamicMenuProvider;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.action.manager.EnumeratedAction;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import javax.swing.Action;

/**
 * Action to set or reset the topology (ring/chain) settings
 * of the selected bonds.
 */
public final class BondTopologyAction extends AbstractSelectionToggleAction 
	implements PopupActionProvider, DynamicMenuProvider, EnumeratedAction<Integer> {

	/**
	 * Shared empty array returned by getMenuItems when the editor refuses the test molecule, so no
	 * array is made per call.
	 */
	private static final Action[] NULL_ACTION = new Action[0];
	
	/**
	 * Test molecule built in setValue; isAllowed passes it to the editor, so permission always
	 * follows the value last given to setValue.
	 */
	private Molecule molecule;
	private int type;
	
	public BondTopologyAction() {
		super(true);
	}

	/*
	 * (non-Javadoc)
	 * @see @see beldetia.marvin.uif.action.manager.EnumeratedAction#setValue(java.lang.Object)
	 */
	public void setValue(Integer value) {
		type = value.intValue();
		// Example: value 1024 gives a test bond with flags SINGLE | 0x400.
		molecule = BondSM.createBondMol(type | MolBond.SINGLE);
	}

	/*
	 * (non-Javadoc)
	 * @see @see beldetia.marvin.uif.action.manager.EnumeratedAction#getValues()
	 */
	@Override
	public Integer[] getValues() {
		// 1024 and 2048 are 0x400 and 0x800, the two bits of mask 0xC00 (3072); 0 clears both.
		return new Integer[] {
				1024,
				2048,
				0 };
	}

	/*
	 * (non-Javadoc)
	 * @see @see beldetia.marvin.sketch.swing.actions.AbstractEditorSelectionToggleAction#actionPerformed(java.lang.Object)
	 */
	@Override
	protected void actionPerformed(Object value) {
		// This local is the selection graph, not the test molecule field of the same name.
		MoleculeGraph molecule = (MoleculeGraph) value;
	    try {
			for (int i = 0; i < molecule.getBondCount(); i++) {
				MolBond bond = molecule.getBond(i);
				// Example: flags 0x802 with type 1024 become 0x402; bits outside 0xC00 are kept.
				int flags = BitUtil.setInt(bond.getFlags(), 3072, type);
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
			// An exact match is needed, so a bond with neither bit set only matches the entry with
			// value 0.
			if (BitUtil.getInt(
					molecule.getBond(i).getFlags(), 3072) != type) {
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
		// isAllowed is evaluated last, so the editor is only consulted for a non-empty molecule
		// graph.
		return (o instanceof MoleculeGraph)
				&& ((MoleculeGraph) o).getBondCount() > 0
				&& isAllowed();
	}

	private boolean isAllowed() {
		return getEditor().isAllowed(molecule);
	}

	/*
	 * (non-Javadoc)
	 * @see @see beldetia.marvin.uif.action.DynamicMenuProvider#getMenuItems()
	 */
	public Action[] getMenuItems() {
		// The dynamic menu gets this action as its single item only while the editor allows the
		// test molecule.
		if (isAllowed()) {
			return new Action[] { this };
		}
		return NULL_ACTION;
	}

	/*
	 * (non-Javadoc)
	 * @see @see beldetia.marvin.uif.action.PopupActionProvider#createLocalInstance(beldetia.marvin.uif.action.Context)
	 */
	public Action createLocalInstance(Context context) {
		// Permission is checked before the context lookup, so a refused value yields null whatever
		// the popup holds.
		if (!isAllowed()) {
			return null;
		}
		MSelectionDocument document = context.lookup(MSelectionDocument.class);
		if (document == null) {
			return null;
		}
		return createLocalInstance(document.getMainMoleculeGraph());
	}
}

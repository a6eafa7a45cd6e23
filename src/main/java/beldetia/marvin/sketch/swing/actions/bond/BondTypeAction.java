/*
 * Sets the bond type and stereo part of the flags on every selected bond to one of the values in
 * VALUES, each through a BondChangeFlagsCommand while history is off, then one historize(true).
 * setValue stores the value and builds a one-bond test molecule with exactly those flags. The
 * editor must allow that molecule for the action to be enabled, listed in the dynamic menu or
 * offered in a popup. isSelected matches each bond's type and its bits 0x30 and 0x1C0 against the
 * rule for the chosen value's position in VALUES. An entry is checked only when every selected
 * bond fits.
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
import beldetia.struc.SelectionMolecule;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.Action;

/**
 * Action for setting bond flags of the selected bond.
 */
public class BondTypeAction extends AbstractSelectionToggleAction 
	implements PopupActionProvider, DynamicMenuProvider, EnumeratedAction<Integer> {
	
	/**
	 * isSelected and isAllowedFor look the chosen value up by its index here, so inserting or
	 * reordering entries changes which rule each value gets.
	 */
	private static final Integer[] VALUES = {
		0, MolBond.SINGLE, MolBond.DOUBLE, MolBond.TRIPLE,
		4, 5, 6,
		7, 9, 17, 33,
		49, 194,
		258
	 };
	
	/**
	 * Test molecule built in setValue with exactly the chosen flags and checked by isAllowed.
	 */
	private Molecule mol;
	private int type;
	
	public BondTypeAction() {
		super(true);
	}
	
	/*
	 * (non-Javadoc)
	 * @see @see beldetia.marvin.uif.action.manager.EnumeratedAction#getValues()
	 */
	@Override
	public Integer[] getValues() {
		// A copy is returned so callers cannot change the array that the index lookups rely on.
		return VALUES.clone();
	}
	
	public void setValue(Integer value) {
		type = value.intValue();
		mol = BondSM.createBondMol(type);
	}

	/*
	 * (non-Javadoc)
	 * @see @see beldetia.marvin.uif.action.PopupActionProvider#createLocalInstance(beldetia.marvin.uif.action.Context)
	 */
	public Action createLocalInstance(Context context) {
	    MSelectionDocument selection = context.lookup(MSelectionDocument.class);
        if (selection != null && isAllowed()) {
            return createLocalInstance(selection.getMainMoleculeGraph());
        }
        return null;
	}

	/*
	 * (non-Javadoc)
	 * @see @see beldetia.marvin.uif.action.DynamicMenuProvider#getMenuItems()
	 */
	public Action[] getMenuItems() {
		if (isAllowed()) {
			return new Action[] { this };
		}
		return new Action[0];
	}

	protected void setBondFlagForAll(MoleculeGraph molecule, int flag, boolean keepStereo2Care) {
		// Historizing is off while commands run and is restored in finally before the single
		// historize(true), even if a command throws.
		boolean historizeEnabled = 
	        getEditor().setHistorizeEnabled(false);
		// The bonds are copied into a list before any command runs, so the loop walks a fixed
		// snapshot of them.
		ArrayList<MolBond> bondList = new ArrayList<MolBond>();
		for (MolBond b : molecule.getBondArray()) {
			bondList.add(b);
		}
	    try {
    		for (MolBond b : bondList) {
    			setBondFlag(b, flag, keepStereo2Care);
    		}
	    } finally {
	    	getEditor().setHistorizeEnabled(historizeEnabled);
	    	getEditor().historize(true);
	    }
	}
	
	/**
	 * Set the bond flag for the given bond. This action is not using 
	 * the modification of the model directly, commands should be
	 * used instead.
	 */
	protected void setBondFlag(MolBond bond, int flag, boolean keepStereo2Care) {
		int newFlags = bond.getFlags() & 0xBFFFFC00; // clear the low 10 bits and bit 30
        newFlags |= flag;
        // Example: old flags 0x40000232 with flag 2 mask to 0 and become 2; with keepStereo2Care
        // the 0x200 bit is copied back, giving 0x202.
        if(keepStereo2Care) newFlags |= bond.getFlags() & 0x200; 
        RunnableSketchCommand cmd = new BondChangeFlagsCommand(bond, newFlags, true);
        getPanel().execute(cmd);  
	}

	protected boolean isSelected(MolBond bond, int stereo1, int stereo2) {
		// A type not found in VALUES gives -1 and falls to the default, which returns false.
		int pos = Arrays.asList(VALUES).indexOf(type);
		switch (pos) {
	    // Positions 0 to 8 need both stereo parts to be zero and the exact bond type.
	    case 0: return (stereo1 == 0) && (stereo2 == 0) && (bond.getType() == 0);
		case 1: return (stereo1 == 0) && (stereo2 == 0) && (bond.getType() == MolBond.SINGLE);
		case 2: return (stereo1 == 0) && (stereo2 == 0) && (bond.getType() == MolBond.DOUBLE);
		case 3: return (stereo1 == 0) && (stereo2 == 0) && (bond.getType() == MolBond.TRIPLE);
		case 4: return (stereo1 == 0) && (stereo2 == 0) && (bond.getType() == 4);
		case 5: return (stereo1 == 0) && (stereo2 == 0) && (bond.getType() == 5);
		case 6: return (stereo1 == 0) && (stereo2 == 0) && (bond.getType() == 6);
		case 7: return (stereo1 == 0) && (stereo2 == 0) && (bond.getType() == 7);
		case 8: return (stereo1 == 0) && (stereo2 == 0) && (bond.getType() == 9);	
		// Positions 9 to 11 test only stereo1 on a SINGLE bond and ignore stereo2.
		case 9: return (stereo1 == 16) && (bond.getType() == MolBond.SINGLE);
		case 10: return (stereo1 == 32) && (bond.getType() == MolBond.SINGLE);
		case 11: return (stereo1 == 48) && (bond.getType() == MolBond.SINGLE);
		case 12: return (stereo2 == 192) && (bond.getType() == MolBond.DOUBLE);
		// Example on a DOUBLE bond: stereo2 0xC0 (192) matches position 12, while 0x140 is not 192
		// and has 0x100 set, so it matches position 13.
		case 13: return (stereo2 != 192 && ( (stereo2 & 0x100) != 0) ) && (bond.getType() == MolBond.DOUBLE);
		default: return false;
		}
	}
	
	@Override
	protected boolean isSelected(Object value) {
		if (value == null || !isEnabledFor(value)) {
			return false;
		}
		MoleculeGraph molecule = (MoleculeGraph) value;
		if (molecule.getBondCount() == 0) {
			return false;
		}
		for (int i = 0; i < molecule.getBondCount(); i++) {
			MolBond bond = molecule.getBond(i);
			// stereo1 takes the bits of 0x30 and stereo2 the bits of 0x1C0.
			if (!isSelected(bond, 
					bond.getFlags() & 0x30,
					bond.getFlags() & 0x1c0)) {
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
        boolean allowedForObject = true;
        if (o instanceof SelectionMolecule && ((SelectionMolecule)o).getBondCount() > 0) {
            allowedForObject = isAllowedFor(((SelectionMolecule)o).getBond(0));
        }
		// Requires an editor, permission for the test molecule and for the first selected bond,
		// and at least one bond.
		return getEditor() != null && isAllowed() 
		        && allowedForObject
		        && o != null && ((MoleculeGraph) o).getBondCount() > 0;
	}

	private boolean isAllowed() {
		return getEditor() != null && getEditor().isAllowed(mol);
	}
	
	private boolean isAllowedFor(Object o){
        // Positions 9 and 10 (values 17 and 33) are refused whenever the editor reports a molecule
        // dimension of 3, whatever the bond.
        if (Arrays.asList(VALUES).indexOf(type) == 9 || Arrays.asList(VALUES).indexOf(type) == 10){
            if (getEditor().getMolDim()==3){
                return false;
            }
        }
	    if (o instanceof MolBond){
	        SelectionMolecule sm = new SelectionMolecule();
	        sm.add((MolBond)o);
	        return getEditor() != null && getEditor().isAllowed(sm);
	    }
	    return isAllowed();
	}
		
	/*
	 * (non-Javadoc)
	 * @see @see beldetia.marvin.sketch.swing.actions.AbstractEditorSelectionAction#actionPerformed(java.lang.Object)
	 */
	@Override
	protected void actionPerformed(Object value) {
	    // keepStereo2Care is false only for SINGLE and 6, so those two values drop the 0x200 bit
	    // and every other value keeps it from the old flags.
	    setBondFlagForAll((MoleculeGraph) value, type, type != MolBond.SINGLE && type != 6);
	}
}

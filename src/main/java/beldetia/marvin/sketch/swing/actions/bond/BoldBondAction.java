/*
 * Toggles a flag bit on every bond of the current selection, writing the flags directly onto the
 * bond objects and then recording one history step. The direction is decided once per run: if
 * every selected bond already reports bold, all are cleared, otherwise all are set. Enabling needs
 * the editor to allow a one-bond SINGLE test molecule carrying the same bit and, for a non-empty
 * selection, its first bond alone. Setting the bit can also reset the bond type, ungroup the
 * bond's S-group and recheck both atoms' valences.
 */
package beldetia.marvin.sketch.swing.actions.bond;

import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionToggleAction;
import beldetia.marvin.sketch.tool.BondSM;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;

import javax.swing.Action;

/**
 * Action to toggle the bold flag of the selected bonds.
 */
public class BoldBondAction extends AbstractSelectionToggleAction 
        implements PopupActionProvider {

	public BoldBondAction() {
	    super(false);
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

	/**
	 * Set the bold flag for all bonds in the molecule.
	 * @see #setBondFlag(MolBond, boolean)
	 */
	protected void setBondFlagForAll(MoleculeGraph molecule) {
		// Historizing is switched off so the per-bond writes are not historized one by one; the
		// old setting is restored in finally and historize(true) then runs once, even if a bond
		// update throws.
		boolean historizeEnabled = 
	        getEditor().setHistorizeEnabled(false);
	    try {
    		// A fully bold selection becomes unbold, and a mixed or unbold one becomes fully bold.
    		boolean toBold = !isSelected(molecule);
    		for (int i = 0; i < molecule.getBondCount(); i++) {
    			setBondFlag(molecule.getBond(i), toBold);
    		}
	    } finally {
	    	getEditor().setHistorizeEnabled(historizeEnabled);
	    	getEditor().historize(true);
	    }
	}
	
	/**
	 * Set the bold flag to the given bond.
	 * This action does not use the command mechanism, the flags
	 * are written on the bond object directly.
	 */
	protected void setBondFlag(MolBond bond, boolean toBold) {
 		int pflags = bond.getFlags();
 		// pt holds the low four bits, pstereo the bits of 0x230 (0x200 and 0x30), and ptopo the
 		// bits of 0xC00.
 		int pt = pflags & 0xF;
 		int pstereo = pflags & 0x230;
 		int ptopo = pflags & 0xc00;
 		// A bond that is already bold is left untouched when setting.
 		if (toBold && !bond.isBold()) {
			// Only a flag word equal to SINGLE, DOUBLE or 4 with no other bit keeps its type and
			// just gets the bit ORed in.
			if (pflags == MolBond.SINGLE 
			        || pflags == MolBond.DOUBLE
			        || pflags == 4) {
				bond.setFlags(
				        bond.getFlags() | 0x40000000);
			} else {
			    // Any other bond is first ungrouped from its S-group, then gets a new flag word
			    // that keeps none of its other bits.
			    SgroupUtilShadow.ungroupSgroupOf(bond, getEditor().getContext());
				// Example: flags 0x14 give pt 4, pstereo 16 and ptopo 0, so the new flags are 4 |
				// 0x40000000; any other combination becomes SINGLE | 0x40000000.
				if ((pt == 4) 
				     && (pstereo == 16) 
				     && (ptopo == 0)) {
					bond.setFlags(
					        4 | 0x40000000);
				} else {
					bond.setFlags(MolBond.SINGLE | 0x40000000);
				}
		 	}
			// The parent's valence check options are replaced only when its valence checking is
			// enabled, and this happens before both atoms are checked.
			if(bond.getParent()!=null && bond.getParent().isValenceCheckEnabled()){
			    bond.getParent().setValenceCheckOptions(new ValenceCheckOptions.Builder()
	                .setLocalAromaticChecking(false).setTraditionalNitrogenAllowed(true)
	                .build());
			}
			MolAtom a1 = bond.getAtom1();
			MolAtom a2 = bond.getAtom2();
			a1.valenceCheck();
			a2.valenceCheck();
		} else if (!toBold) {
			// Clearing keeps only the low four bits, so stereo, topology and the bit set above are
			// dropped; for example 0x40000012 becomes 2.
			bond.setFlags(pt);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see @see beldetia.marvin.sketch.swing.actions.AbstractEditorSelectionToggleAction#isSelected(java.lang.Object)
	 */
	@Override
	protected boolean isSelected(Object o) {
	    // A null selection counts as not bold.
	    if (o == null) {
	        return false;
	    }
	    MoleculeGraph mg = (MoleculeGraph) o;
		int n = mg.getBondCount();
		// An empty graph yields true because no bond fails the test.
		for (int i = 0; i < n; i++) {
			MolBond bond = mg.getBond(i);
			if (!bond.isBold()) {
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
        // Only the first bond of a SelectionMolecule is tested on its own; other graph types skip
        // this test.
        if (o instanceof SelectionMolecule && ((SelectionMolecule)o).getBondCount() > 0) {
            allowedForObject = isAllowedFor(((SelectionMolecule)o).getBond(0));
        }
	    // The bond count check disables the action when nothing with bonds is selected.
	    return o != null && isAllowed()
	            && allowedForObject
	            && ((MoleculeGraph) o).getBondCount() > 0;
	}

    private boolean isAllowed() {
        // A new test molecule with the same bits used when setting is built on each call and
        // passed to the editor's permission check.
        Molecule mol = BondSM.createBondMol(MolBond.SINGLE | 0x40000000);
        return getEditor() != null && getEditor().isAllowed(mol);
    }

    /**
     * A bond is checked by wrapping it alone in a new SelectionMolecule; any other object falls
     * back to the test molecule.
     */
    private boolean isAllowedFor(Object o){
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
	    setBondFlagForAll((MoleculeGraph) value);
	    // Refreshes the panel's controls after the flags were written directly on the bonds.
	    getPanel().updateControls();
	}
}

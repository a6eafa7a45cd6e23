/*
 * Toggle action that flips every bond of the selection molecule between hashed and plain. If all
 * bonds are already hashed it clears them, otherwise it hashes them all. The whole batch goes into
 * a single history step. Whether the action is enabled depends on the editor accepting a sample
 * hashed bond and, for a selection, its first bond.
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

public class HashedBondAction extends AbstractSelectionToggleAction implements PopupActionProvider {


	private static final long serialVersionUID = -8457165788232947537L;

	public HashedBondAction() {
		super(false);
	}

	@Override
	public Action createLocalInstance(final Context context) {
		final MSelectionDocument selection = context.lookup(MSelectionDocument.class);
		if (selection == null || !isAllowed()) {
			return null;
		} 
		return createLocalInstance(selection.getMainMoleculeGraph());
	}
	
	/**
	 * History recording is switched off during the loop and the previous setting restored in
	 * finally, so the whole batch is recorded once by historize(true), even if a bond update
	 * throws.
	 */
	protected void setBondFlagForAll(final MoleculeGraph molecule) {
		final boolean historizeEnabled = getEditor().setHistorizeEnabled(false);
		try {
			// An empty graph counts as all-hashed, so toHashed is false and nothing changes.
			final boolean toHashed = ! isSelected(molecule);
			for (int i = 0; i < molecule.getBondCount(); ++i) {
				setBondFlag(molecule.getBond(i), toHashed);
			}
		} finally {
			getEditor().setHistorizeEnabled(historizeEnabled);
			getEditor().historize(true);
		}
	}

	/**
	 * Bonds already hashed are left alone when hashing; unhashing keeps only the low four type
	 * bits, dropping the stereo and topology parts.
	 */
	protected void setBondFlag(final MolBond bond, final boolean toHashed) {
		final int pflags  = bond.getFlags(); 
		// bond type, stereo and topology parts of the flags
		final int pt      = (pflags & 0xf);
		final int pstereo = (pflags & 0x230);
		final int ptopo   = (pflags & 0xc00);
		if (toHashed && !bond.isHashed()) {
			// Flags exactly 1, 2 or 4 keep their value with 0x80000000 ORed in, for example 2
			// becomes 0x80000002.
			if (pflags == 1 || pflags == 2 || pflags == 4) {
				bond.setFlags(0x80000000 | pflags);
			}
			else {
				// Any other bond first leaves its Sgroup, then becomes 0x80000004 only when type
				// is 4 with stereo 32 and no topology bits; everything else becomes 0x80000001.
				SgroupUtilShadow.ungroupSgroupOf(bond, getEditor().getContext());
				if (pt == 4 && pstereo == 32 && ptopo == 0) {
					bond.setFlags(0x80000004);
				}
				else {
					bond.setFlags(0x80000001);
				}
			}
			// Valence checking is reconfigured only on a parent that already has it enabled,
			// before both end atoms are rechecked.
			if (bond.getParent() != null && bond.getParent().isValenceCheckEnabled()) {
				bond.getParent().setValenceCheckOptions(
						new ValenceCheckOptions.Builder()
						.setLocalAromaticChecking(false)
						.setTraditionalNitrogenAllowed(true)
						.build()
				);
			}
			MolAtom atom1 = bond.getAtom1();
			MolAtom atom2 = bond.getAtom2();
			atom1.valenceCheck();
			atom2.valenceCheck();
		} else if (!toHashed) {
			bond.setFlags(pt);
		}
	}

	/**
	 * Asks the editor whether a probe molecule built from a 0x80000001 bond is allowed; false when
	 * no editor is attached.
	 */
	private boolean isAllowed() {
		final Molecule mol = BondSM.createBondMol(0x80000001);
		return getEditor() != null && getEditor().isAllowed(mol);
	}
	
	/**
	 * Non-bond selections fall back to the general probe check.
	 */
	private boolean isAllowedFor(final Object selection) {
		if (selection instanceof MolBond) {
			SelectionMolecule sm = new SelectionMolecule();
			sm.add((MolBond) selection);
			return getEditor() != null && getEditor().isAllowed(sm);
		}
		return isAllowed();
	}
	

	@Override
	protected boolean isSelected(final Object selection) {
		// A non-null selection is assumed to be a MoleculeGraph; the first plain bond ends the
		// scan.
		if (selection == null) {
			return false;
		}
		MoleculeGraph mg = (MoleculeGraph) selection;
		final int n = mg.getBondCount();
		for (int i = 0; i < n; ++i) {
			MolBond bond = mg.getBond(i);
			if( !bond.isHashed() ) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected Object getSelection() {
		return getSelectionMolecule();
	}

	@Override
	protected void actionPerformed(final Object selection) {
		setBondFlagForAll((MoleculeGraph) selection);
		getPanel().updateControls();
	}
	
	@Override
	protected boolean isEnabledFor(final Object selection) {
	    boolean allowedForObject = true;
	    // Only the first bond of a SelectionMolecule is tested against the editor, so later bonds
	    // do not affect enablement.
	    if (selection instanceof SelectionMolecule) {
	        if (((SelectionMolecule)selection).getBondCount() > 0) {
	            allowedForObject = isAllowedFor(((SelectionMolecule)selection).getBond(0));
	        }
	    }
	    // The selection must also be non-null and contain at least one bond.
	    return selection != null && isAllowed() && allowedForObject && ((MoleculeGraph) selection).getBondCount() > 0;
	}
}

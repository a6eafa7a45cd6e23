/*
 * Toggles bit 512 (0x200) in the flags of the selected bonds whose type is not SINGLE, 9 or 6;
 * bonds of those three types are left as they are. isSelected treats the selection as set only
 * when every applicable bond already carries the bit. actionPerformed moves all applicable bonds
 * to the opposite of that state, one BondChangeFlagsCommand each, then historizes once. The action
 * is enabled when at least one bond in the graph is applicable.
 */
package beldetia.marvin.sketch.swing.actions.bond;

import beldetia.marvin.sketch.command.RunnableSketchCommand;
import beldetia.marvin.sketch.command.bondchanges.BondChangeFlagsCommand;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionToggleAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import javax.swing.Action;

/**
 * Action to toggle the stereo search flag of the selected bonds.
 * Bonds of the types it does not apply to are left unchanged.
 */
public class BondStereoSearchAction extends AbstractSelectionToggleAction 
        implements PopupActionProvider {
    
    /**
     * Unlike the no-argument constructor, this one calls stateChanged right after the panel is
     * set.
     */
    public BondStereoSearchAction(SketchPanel panel) {
        super(panel, false);
        stateChanged();
    }
    
    public BondStereoSearchAction() {
        super(false);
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

    @Override
    protected void actionPerformed(Object value) {
        try {
            MoleculeGraph molecule = (MoleculeGraph) value;
            // Read once before any bond changes, so every applicable bond gets the same new value.
            boolean selected = isSelected(value);
            for (int i = 0; i < molecule.getBondCount(); i++) {
                MolBond bond = molecule.getBond(i);
                if (isEnabledFor(bond)){
                    // Example: if every applicable bond has bit 512, selected is true and the bit
                    // is cleared on each; if any lacks it, the bit is set on all.
                    int flags = BitUtil.set(bond.getFlags(),
                            512, !selected);
                    RunnableSketchCommand cmd = new BondChangeFlagsCommand(bond, flags, false);
                    getPanel().execute(cmd);
                }
            }
        } finally {
            // historize(true) runs in finally, once, even when a command throws.
            getEditor().historize(true);
        }
    }

    @Override
    protected boolean isSelected(Object value) {
        // A graph with no applicable bond is never reported as selected.
        if (!isEnabledFor(value)) {
            return false;
        }
        MoleculeGraph molecule = (MoleculeGraph) value;
        if (molecule.getBondCount() == 0) {
            return false;
        }
        for (int i = 0; i < molecule.getBondCount(); i++) {
            // Non-applicable bonds are skipped, so a SINGLE bond without the bit next to a DOUBLE
            // bond with it still counts as selected.
            if (isEnabledFor(molecule.getBond(i))
                && !BitUtil.isSet(
                        molecule.getBond(i).getFlags(),
                        512)) {           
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
    protected boolean isEnabledFor(Object o) {
        if (!(o instanceof MoleculeGraph)) {
            return false;
        }
        MoleculeGraph molecule = (MoleculeGraph) o;
        // Stops at the first applicable bond; an empty graph gives false.
        for (int i = 0; i < molecule.getBondCount(); i++) {
            MolBond bond = molecule.getBond(i);
            if (isEnabledFor(bond)){
                return true;
            }
        }
        return false;
    }
    
    /**
     * Calls made with a MolBond argument resolve to this private overload at compile time, while
     * Object arguments go to the override above.
     */
    private boolean isEnabledFor(MolBond bond){
        return bond.getType() != MolBond.SINGLE
            && bond.getType() != 9
            && bond.getType() != 6;
            
    }
}

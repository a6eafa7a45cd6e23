/*
 * Branches the selected atom. actionPerformed wraps the atom in a BranchAtomCommand and hands it
 * to the panel to execute. isEnabledFor allows only a present atom that is not an R-group or lone
 * pair and that MoleculeRelatedUtilities reports as branchable.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.command.DefaultCallableSketchCommand;
import beldetia.marvin.sketch.command.atomchanges.BranchAtomCommand;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolAtom;

import javax.swing.Action;

public class BranchAtomAction extends AbstractSelectionAction implements PopupActionProvider {

    public BranchAtomAction() {
    }

    public BranchAtomAction(SketchPanel panel) {
        super(panel);
        // Computes the initial enabled state as soon as the panel is attached.
        stateChanged();
    }

    @Override
    protected void actionPerformed(Object o) {
        MolAtom atom = (MolAtom)o;
        DefaultCallableSketchCommand cmd = new BranchAtomCommand(atom,
                getEditor(), getPanel());
        getPanel().execute(cmd);
    }

    @Override
    protected Object getSelection() {
        return getSelectedAtom(false);
    }

    @Override
    protected boolean isEnabledFor(Object o) {
        MolAtom atom = (MolAtom)o;
        // Short-circuit order keeps the null test ahead of the helper calls that receive the atom.
        return atom != null && !isRGroup(atom)
                && !isLP(atom) && MoleculeRelatedUtilities.isBranchable(atom);
    }

    @Override
    public Action createLocalInstance(Context context) {
        MolAtom atom = lookupAtom(context, false);
        // No popup item when the context holds no atom.
        return atom != null ? createLocalInstance(atom) : null;
    }
}

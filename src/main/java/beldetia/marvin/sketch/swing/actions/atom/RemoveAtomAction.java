/*
 * Popup and menu action that deletes the selected atom by running a RemoveAtomCommand on the
 * sketch panel. It is enabled only when the selection is a MolAtom, and popup copies are created
 * only when the context resolves to an atom.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.command.RemoveAtomCommand;
import beldetia.marvin.sketch.command.RunnableSketchCommand;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolAtom;

import javax.swing.Action;

public class RemoveAtomAction
    extends AbstractSelectionAction implements PopupActionProvider {
    
    public RemoveAtomAction() {}

    public RemoveAtomAction(SketchPanel panel) {
        super(panel);
        // Refreshes the inherited state now that the panel is known.
        stateChanged();
    }   

    protected Object getSelection() {
        return getSelectedAtom(false);
    }

    protected boolean isEnabledFor(Object o) {
        // The `instanceof` test also fails for null, so an empty selection disables the action.
        return o instanceof MolAtom;
    }

    protected void actionPerformed(Object selection) {
        MolAtom atom = (MolAtom)selection;
        RunnableSketchCommand cmd = new RemoveAtomCommand(atom);
        getPanel().execute(cmd);
    }

    public Action createLocalInstance(Context ctx) {
        MolAtom atom = lookupAtom(ctx, false);
        if (atom != null) {
            return createLocalInstance(atom);
        }
        // No atom under the popup context means no menu entry is offered.
        return null;
    }
}

/*
 * Removes an atom's S-group attachment point by running an SgroupAttachmentPointCommand with the
 * RemoveAttachment strategy. It is enabled only for an atom contained in some S-group of the
 * editor's current molecule, and popup copies are offered only when the context yields an atom
 * that passes that test.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.command.CallableSketchCommand;
import beldetia.marvin.sketch.command.sgroup.attachment.SgroupAttachmentPointCommand;
import beldetia.marvin.sketch.command.sgroup.attachment.SgroupAttachmentStrategy;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolAtom;

import javax.swing.Action;

/**
 * Action that removes an attachment point from an S-Group.
 * 
 */
public class RemoveSgroupAttachmentPointAction 
    extends AbstractSelectionAction implements PopupActionProvider {

    public RemoveSgroupAttachmentPointAction() {
    }

    public RemoveSgroupAttachmentPointAction(SketchPanel panel) {
        super(panel);
    }

    public Action createLocalInstance(Context ctx) {
        MolAtom atom = lookupAtom(ctx, false);
        if (atom != null) {
            // The per-context copy is created only if this atom passes `isEnabledFor`.
            return createLocalInstanceIfEnabled(atom);
        }
        return null;
    }

    protected Object getSelection() {
        return getSelectedAtom(false);
    }

    protected void actionPerformed(Object selection) {
        // The removal strategy object tells the shared attachment-point command to remove instead
        // of add.
        SgroupAttachmentStrategy removeStrategy = new SgroupAttachmentStrategy.RemoveAttachment();
        CallableSketchCommand cmd = new SgroupAttachmentPointCommand((MolAtom)selection, removeStrategy);
        getPanel().execute(cmd);
    }

    protected boolean isEnabledFor(Object o) {
        // A null selection is allowed through the cast and rejected on the next line; a selection
        // that is not a MolAtom would fail the cast instead.
        MolAtom atom = (MolAtom)o;
        // Looks up the containing S-group in the editor's molecule at call time, so enablement
        // follows edits made after the action was created.
        return atom != null && getEditor().getMol().findSgroupContaining(atom) != null;
    }
}

/*
 * Offers a command that adds an Sgroup attachment point at the selected atom. The framework takes
 * the atom from getSelection and checks it with isEnabledFor. When invoked, actionPerformed wraps
 * the atom in an SgroupAttachmentPointCommand with the add strategy and hands it to the panel to
 * execute.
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
 * Adds a nonexisting attachment point to selected atom.
 *
 */
public class AddSgroupAttachmentPointAction extends AbstractSelectionAction implements PopupActionProvider {

    public AddSgroupAttachmentPointAction() {
    }

    public AddSgroupAttachmentPointAction(SketchPanel panel) {
        super(panel);
    }

    /**
     * A new add strategy is built for each call, and the change goes through the panel's execute
     * instead of touching the molecule directly.
     */
    protected void actionPerformed(Object selection) {
        SgroupAttachmentStrategy addStrategy = new SgroupAttachmentStrategy.AddAttachment();
        CallableSketchCommand cmd = new SgroupAttachmentPointCommand((MolAtom) selection, addStrategy);
        getPanel().execute(cmd);
    }

    protected Object getSelection() {
        return getSelectedAtom(false);
    }

    protected boolean isEnabledFor(Object o) {
        MolAtom atom = (MolAtom) o;
        // Enabled only when an atom is given and the edited molecule has an Sgroup containing it,
        // so an atom outside every Sgroup gets no entry.
        return atom != null && getEditor().getMol().findSgroupContaining(atom) != null;
    }

    public Action createLocalInstance(Context context) {
        MolAtom atom = lookupAtom(context, false);
        // Returns null when the popup context holds no atom, so no item is shown; otherwise it
        // creates an instance only if enabled for that atom.
        return atom != null ? createLocalInstanceIfEnabled(atom) : null;
    }
}

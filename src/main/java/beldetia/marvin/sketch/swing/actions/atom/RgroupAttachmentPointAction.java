/*
 * Popup and menu action that adds an R-group attachment point to the selected atom with an
 * AddRgroupAttachmentPointCommand. It is enabled only for an atom that is not already an
 * attachment point and from which BondDrawing allows a bond.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.command.CallableSketchCommand;
import beldetia.marvin.sketch.command.sgroup.attachment.AddRgroupAttachmentPointCommand;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.sketch.util.validation.BondDrawing;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolAtom;

import javax.swing.Action;

public class RgroupAttachmentPointAction extends AbstractSelectionAction
    implements PopupActionProvider {

    public RgroupAttachmentPointAction() {}

    public RgroupAttachmentPointAction(SketchPanel panel) {
        super(panel);
        // Refreshes the inherited state now that the panel is known.
        stateChanged();
    }    

    protected void actionPerformed(Object o) {
        CallableSketchCommand cmd =
            new AddRgroupAttachmentPointCommand((MolAtom)o);
        getPanel().execute(cmd);
    }

    protected Object getSelection() {
        return getSelectedAtom(false);
    }

    protected boolean isEnabledFor(Object o) {
        // A null selection passes the cast and is rejected by the null check below.
        MolAtom atom = (MolAtom)o;
        // All three conditions must hold: a present atom, no existing attachment point, and bond
        // drawing allowed from it.
        return atom != null && !isRgroupAttachmentPoint(atom)
            && BondDrawing.isAllowedFrom(atom);
    }

    public Action createLocalInstance(Context ctx) {
        MolAtom atom = lookupAtom(ctx, false);
        if (atom != null) {
            // Unlike the removal action, this copy is created without first testing
            // `isEnabledFor`.
            return createLocalInstance(atom);
        }
        return null;
    }
}

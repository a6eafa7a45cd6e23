/*
 * Opens the licenses view for the sketch panel by handing each event to a common license action.
 * As a popup provider it offers itself only when the context's selection document exists and is
 * empty.
 */
package beldetia.marvin.sketch.swing.actions.help;

import beldetia.marvin.common.swing.action.help.CommonLicenseAction;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * The Licenses action.
 */
public class LicensesAction extends AbstractSketchAction implements PopupActionProvider{

    /**
     * Execute the action.
     */
    public void actionPerformed(ActionEvent event){
        // A fresh delegate per event picks up the panel current at click time.
        CommonLicenseAction licenseAction = new CommonLicenseAction(getPanel());
        licenseAction.actionPerformed(event);
    }

    public Action createLocalInstance(Context context) {
        MSelectionDocument selectionDoc = lookupSelectionDocument(context);
        // A null return means no local instance is offered.
        return selectionDoc!=null && selectionDoc.isEmpty() ? this : null;
    }
}

/*
 * Opens help contents for the sketch panel by handing each event to a common help action. As a
 * popup provider it offers itself only when the context's selection document exists and is empty.
 */
package beldetia.marvin.sketch.swing.actions.help;

import beldetia.marvin.common.swing.action.help.CommonHelpAction;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * The Help action.
 *
 *
 */

public class HelpAction extends AbstractSketchAction implements PopupActionProvider{

    /**
     * Execute the action.
     */
    public void actionPerformed(ActionEvent event){
        // Built per event, so the delegate always gets the panel that is current at click time.
        CommonHelpAction helpAction = new CommonHelpAction(getPanel());
        helpAction.actionPerformed(event);
    }

    public Action createLocalInstance(Context context) {
        MSelectionDocument selectionDoc = lookupSelectionDocument(context);
        // When no selection document is found, or something is selected, no local instance is
        // given.
        return selectionDoc!=null && selectionDoc.isEmpty() ? this : null;
    }
}

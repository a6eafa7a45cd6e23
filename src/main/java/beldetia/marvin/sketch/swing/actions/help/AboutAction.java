/*
 * Shows the about dialog for the sketch panel by handing each event to a common about action. As a
 * popup provider it offers itself only when the context holds a selection document and that
 * document is empty.
 */
package beldetia.marvin.sketch.swing.actions.help;

import beldetia.marvin.common.swing.action.help.CommonAboutAction;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * The About action.
 *
 *
 */

public class AboutAction extends AbstractSketchAction implements PopupActionProvider{

    /**
     * Execute the action.
     *
     * @param e The action event.
     */
    public void actionPerformed(ActionEvent e){
        // A new delegate is built for each event, so it wraps whatever getPanel returns at click
        // time.
        CommonAboutAction aboutAction = new CommonAboutAction(getPanel());
        aboutAction.actionPerformed(e);
    }

    public Action createLocalInstance(Context context) {
        MSelectionDocument selectionDoc = lookupSelectionDocument(context);
        // A null return means no local instance is offered.
        return selectionDoc!=null && selectionDoc.isEmpty() ? this : null;
    }
}

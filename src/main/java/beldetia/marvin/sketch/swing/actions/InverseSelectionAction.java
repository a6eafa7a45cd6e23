/*
 * Swing action that inverts the selection through the panel's doInverseSelection, and appears in
 * popups only when a non-empty selection document can be found in the popup's context.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class InverseSelectionAction extends AbstractSketchAction implements PopupActionProvider {

    private static final long serialVersionUID = -4196632304519212008L;

    public InverseSelectionAction() {
        
    }
    
    public InverseSelectionAction(SketchPanel panel) {
        super(panel);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The panel carries out the inversion; this action holds no selection state.
        getPanel().doInverseSelection();
    }

    public Action createLocalInstance(Context context) {
        // The document comes from the popup context, not from the panel.
        MSelectionDocument document = lookupSelectionDocument(context);
        // Offered in the popup only when the selection document exists and is not empty; otherwise it
        // is hidden.
        return document != null && !document.isEmpty() ? this : null;
    }
}

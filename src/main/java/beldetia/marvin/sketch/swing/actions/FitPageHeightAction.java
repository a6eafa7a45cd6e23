/*
 * Swing action that forwards every firing to the attached SketchPanel's doFitPageHeight, keeping
 * no state of its own beyond what AbstractPageAction holds.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

public final class FitPageHeightAction extends AbstractPageAction {

    private static final long serialVersionUID = 941558546520396769L;

    public FitPageHeightAction() {
        
    }
    public FitPageHeightAction(SketchPanel panel) {
        super(panel);
    }

    public void actionPerformed(ActionEvent e) {
        // The event is ignored; the panel decides how the page is scaled.
        getPanel().doFitPageHeight();
        
    }



}

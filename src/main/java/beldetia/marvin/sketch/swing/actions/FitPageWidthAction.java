/*
 * Swing action that forwards every firing to the attached SketchPanel's doFitPageWidth, the
 * width-based counterpart of FitPageHeightAction.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

public final class FitPageWidthAction extends AbstractPageAction {

    private static final long serialVersionUID = 1411570579705449410L;
    
    public FitPageWidthAction() {
        
    }

    public FitPageWidthAction(SketchPanel panel) {
        super(panel);
    }

    public void actionPerformed(ActionEvent e) {
        // Nothing in the ActionEvent is read; the panel does all the fitting.
        getPanel().doFitPageWidth();

    }
}

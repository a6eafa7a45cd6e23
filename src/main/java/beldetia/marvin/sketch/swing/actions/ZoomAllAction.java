package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * {@link SketchAction} that zoom and scales the molecule.
 */
public class ZoomAllAction extends AbstractSketchAction {

    private static final long serialVersionUID = -2593213049200120110L;


    /**
     * Creates a new instance of ZoomAllAction
     */
    public ZoomAllAction() {
    }

    /**
     * Creates a new instance of ZoomAllAction.
     */
    public ZoomAllAction(SketchPanel sketchPanel) {
        super(sketchPanel);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // History recording is turned off so the zoom and scroll are not recorded step by step;
        // the old flag is kept.
        boolean oldHist = getPanel().getEditor().setHistorizeEnabled(false);

        try {
            getPanel().scaleAndScrollToMolecule();
        } finally {
            // Restored in finally so a failure cannot leave history recording off.
            getPanel().getEditor().setHistorizeEnabled(oldHist);
            // Records a single history entry after the previous flag is restored.
            getPanel().getEditor().historize(false);
            getPanel().updateCanvas();
        }

    }
}

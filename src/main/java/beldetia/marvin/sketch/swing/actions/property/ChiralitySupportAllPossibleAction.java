package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * Property action that sets the chirality support to "all possible" stereoparities.
 */
public class ChiralitySupportAllPossibleAction extends AbstractChiralitySupportAction {
    /**
     * Passes chirality support level 3 to the base action, the level this class stands for.
     */
    public ChiralitySupportAllPossibleAction() {
        super(3);
    }
    public ChiralitySupportAllPossibleAction(SketchPanel panel) {
        super(panel, 3);
    }
}

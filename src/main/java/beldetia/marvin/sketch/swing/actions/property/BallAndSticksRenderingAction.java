package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * The rendering action for the "Ball and sticks" rendering style.
 */
public class BallAndSticksRenderingAction extends AbstractRenderModeAction {

    /**
     * Ball-and-sticks variant of the render-mode action; style handling is left to the base class.
     */
    public BallAndSticksRenderingAction(SketchPanel panel) {
        super(panel, RenderingStyle.BALLSTICK);
    }

    public BallAndSticksRenderingAction() {
        super(RenderingStyle.BALLSTICK);
    }
}

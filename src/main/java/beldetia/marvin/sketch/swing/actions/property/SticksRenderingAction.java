/*
 * Binds RenderingStyle.STICKS to the render-mode action base, with or without a sketch panel, and
 * adds nothing else.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * The rendering action for the sticks style.
 */
public class SticksRenderingAction extends AbstractRenderModeAction {

    public SticksRenderingAction(SketchPanel panel) {
        super(panel, RenderingStyle.STICKS);
    }

    public SticksRenderingAction() {
        super(RenderingStyle.STICKS);
    }
}

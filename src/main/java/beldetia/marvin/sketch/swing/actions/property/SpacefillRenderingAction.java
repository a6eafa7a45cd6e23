/*
 * Binds RenderingStyle.SPACEFILL to the shared render-mode action base; the two constructors pass
 * it with and without a sketch panel.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * The rendering action for the spacefill style.
 */
public class SpacefillRenderingAction extends AbstractRenderModeAction {

    public SpacefillRenderingAction(SketchPanel panel) {
        super(panel, RenderingStyle.SPACEFILL);
    }

    public SpacefillRenderingAction() {
        super(RenderingStyle.SPACEFILL);
    }
}

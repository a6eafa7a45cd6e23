/*
 * Binds RenderingStyle.WIREFRAME to the shared render-mode action base; the two constructors pass
 * it with and without a sketch panel.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * Action associated with the wireframe render mode.
 */
public class WireframeRenderingAction extends AbstractRenderModeAction {

    public WireframeRenderingAction(SketchPanel panel) {
        super(panel, RenderingStyle.WIREFRAME);
    }

    public WireframeRenderingAction() {
        super(RenderingStyle.WIREFRAME);
    }
}

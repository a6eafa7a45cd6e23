/*
 * Sketch-mode action for rectangles: each created RectangleSM gets a new MRectangle plus the
 * canvas painter's paint settings and transformations.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.graphicalobject.RectangleSM;
import beldetia.struc.graphics.MRectangle;

public class InsertRectangleAction extends AbstractGraphicsAction {
	private static final long serialVersionUID = 6899345213651196651L;

	public InsertRectangleAction() {
		super();
	}

	public InsertRectangleAction(SketchPanel panel) {
		super(panel);
	}

	/** {@inheritDoc} */
	@Override
	protected EditorTool createSketchMode() {
		return new RectangleSM(getEditor(), getPanel(), new MRectangle(), getCanvas().getPainter().getPaintSettings(), getCanvas().getPainter().getTransformations());
	}
}

/*
 * Sketch-mode action for lines: each created LineSM starts from a new empty MPolyline, with the
 * canvas painter's paint settings and transformations.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.graphicalobject.LineSM;
import beldetia.struc.graphics.MPolyline;

public class InsertLineAction extends AbstractGraphicsAction {
	private static final long serialVersionUID = -7698450389240601940L;
	
	public InsertLineAction() {
		super();
	}

	public InsertLineAction(SketchPanel panel) {
		super(panel);
	}

	/** {@inheritDoc} */
	@Override
	protected EditorTool createSketchMode() {
		return new LineSM(getEditor(), getPanel(), new MPolyline(), false, getCanvas().getPainter().getPaintSettings(), getCanvas().getPainter().getTransformations());
	}
}

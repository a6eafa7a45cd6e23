/*
 * Sketch-mode action for rounded rectangles: it creates a RoundedRectangleSM from the canvas
 * painter's paint settings and transformations, and its selected state uses the exact tool-class
 * test.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.graphicalobject.RoundedRectangleSM;

public class InsertRoundedRectangleAction extends AbstractGraphicsAction {
	private static final long serialVersionUID = 5230829365774892340L;
	
	public InsertRoundedRectangleAction() {
		super();
	}

	public InsertRoundedRectangleAction(SketchPanel panel) {
		super(panel);
	}

	/** {@inheritDoc} */
	@Override
	protected EditorTool createSketchMode() {
		return new RoundedRectangleSM(getEditor(), getPanel(), getCanvas().getPainter().getPaintSettings(), getCanvas().getPainter().getTransformations());
	}
}

/*
 * Sketch-mode action for ellipses: it creates an EllipseSM from the canvas painter's paint
 * settings and transformations and is selected while that tool class is current.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.graphicalobject.EllipseSM;

public class InsertEllipseAction extends AbstractGraphicsAction {
	private static final long serialVersionUID = 6981466014174321321L;
	
	public InsertEllipseAction() {
		super();
	}

	public InsertEllipseAction(SketchPanel panel) {
		super(panel);
	}

	/** {@inheritDoc} */
	@Override
	protected EditorTool createSketchMode() {
		return new EllipseSM(getEditor(), getPanel(), getCanvas().getPainter().getPaintSettings(), getCanvas().getPainter().getTransformations());
	}
}

/*
 * Sketch-mode action for polylines: it creates a PolylineSM from the canvas painter's paint
 * settings and transformations and is selected while that tool class is current.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.graphicalobject.PolylineSM;

public class InsertPolyLineAction extends AbstractGraphicsAction {
	private static final long serialVersionUID = -1200879059651373831L;
	
	public InsertPolyLineAction() {
		super();
	}

	public InsertPolyLineAction(SketchPanel panel) {
		super(panel);
	}

	/** {@inheritDoc} */
	@Override
	protected EditorTool createSketchMode() {
		return new PolylineSM(getEditor(), getPanel(), getCanvas().getPainter().getPaintSettings(), getCanvas().getPainter().getTransformations());
	}
}

/*
 * Sketch-mode action whose tool is an EFlowSM, built with the literal 2 and the canvas painter's
 * paint settings and transformations; it is selected only while the panel's tool is exactly an
 * EFlowSM.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.graphicalobject.EFlowSM;

public class InsertElectronFlow2Action extends AbstractGraphicsAction {
	private static final long serialVersionUID = -6687934093613923184L;

	public InsertElectronFlow2Action() {
		super();
	}

	public InsertElectronFlow2Action(SketchPanel panel) {
		super(panel);
	}

	/** {@inheritDoc} */
	@Override
	protected EditorTool createSketchMode() {
		return new EFlowSM(getEditor(), getPanel(), 2, getCanvas().getPainter().getPaintSettings(), getCanvas().getPainter().getTransformations());
	}
}

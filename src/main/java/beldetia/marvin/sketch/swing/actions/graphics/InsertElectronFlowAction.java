/*
 * Sketch-mode action whose tool is an EFlow1SM, a different class from EFlowSM, so the exact class
 * test keeps it apart from the other electron-flow action.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.graphicalobject.EFlow1SM;

public class InsertElectronFlowAction extends AbstractGraphicsAction {
	private static final long serialVersionUID = 6041001954998865983L;

	public InsertElectronFlowAction() {
		super();
	}

	public InsertElectronFlowAction(SketchPanel panel) {
		super(panel);
	}

	/** {@inheritDoc} */
	@Override
	protected EditorTool createSketchMode() {
		return new EFlow1SM(getEditor(), getPanel(), getCanvas().getPainter().getPaintSettings(), getCanvas().getPainter().getTransformations());
	}
}

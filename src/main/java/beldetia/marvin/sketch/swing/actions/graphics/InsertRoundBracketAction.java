/*
 * Bracket tool action for round brackets, creating a BracketSM of kind "ROUND"; it is selected
 * only when the current bracket's type matches this tool's.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.graphicalobject.BracketSM;

public class InsertRoundBracketAction extends AbstractInsertBracketAction {
	private static final String ROUND     = "ROUND";
	private static final long serialVersionUID = -5720917633241592559L;


	public InsertRoundBracketAction() {
		super();
	}

	public InsertRoundBracketAction(SketchPanel panel) {
		super(panel);
	}

	/** {@inheritDoc} */
	@Override
	protected EditorTool createSketchMode() {
		return new BracketSM(getEditor(), getPanel(), getCanvas().getPainter().getPaintSettings(), getCanvas().getPainter().getTransformations(), ROUND);
	}
}

/*
 * Bracket tool action for square brackets, creating a BracketSM of kind "SQUARE"; it is selected
 * only when the current bracket's type matches this tool's.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.graphicalobject.BracketSM;

public class InsertSquareBracketAction extends AbstractInsertBracketAction {
	private static final String SQUARE     = "SQUARE";
	private static final long serialVersionUID = 9203302731617413458L;

	public InsertSquareBracketAction() {
		super();
	}

	public InsertSquareBracketAction(SketchPanel panel) {
		super(panel);
	}

	/** {@inheritDoc} */
	@Override
	protected EditorTool createSketchMode() {
		return new BracketSM(getEditor(), getPanel(), getCanvas().getPainter().getPaintSettings(), getCanvas().getPainter().getTransformations(), SQUARE);
	}
}

/*
 * Bracket tool action for chevrons, creating a BracketSM of kind "CHEVRONS" from the canvas
 * painter's paint settings and transformations; its selected state also compares bracket types.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.graphicalobject.BracketSM;

public class InsertChevronsAction extends AbstractInsertBracketAction {
	private static final String CHEVRONS   = "CHEVRONS"; 
	private static final long serialVersionUID = -6121712423530791051L;

	public InsertChevronsAction() {
		super();
	}

	public InsertChevronsAction(SketchPanel panel) {
		super(panel);
	}

	/** {@inheritDoc} */
	@Override
	protected EditorTool createSketchMode() {
		return new BracketSM(getEditor(), getPanel(), getCanvas().getPainter().getPaintSettings(), getCanvas().getPainter().getTransformations(), CHEVRONS);
	}
}

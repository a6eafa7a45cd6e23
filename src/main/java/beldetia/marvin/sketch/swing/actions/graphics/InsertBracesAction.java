/*
 * Bracket tool action for braces: it builds a BracketSM with the canvas painter's paint settings
 * and transformations and the bracket kind "BRACES"; selection matching comes from
 * AbstractInsertBracketAction.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.graphicalobject.BracketSM;

public class InsertBracesAction extends AbstractInsertBracketAction {
	private static final String BRACES    = "BRACES";
	private static final long serialVersionUID = -1391964621384200371L;
	
	public InsertBracesAction()	{
		super();
	}
	
	public InsertBracesAction(SketchPanel panel) {
		super(panel);
	}

	/** {@inheritDoc} */
	@Override
	protected EditorTool createSketchMode() {
		// The painter is fetched once and supplies both the settings and the transformations.
		MolPainter painter = getCanvas().getPainter();
		return new BracketSM(getEditor(), getPanel(), painter.getPaintSettings(), painter.getTransformations(), BRACES);
	}
}

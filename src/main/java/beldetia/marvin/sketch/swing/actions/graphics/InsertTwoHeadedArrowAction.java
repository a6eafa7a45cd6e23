/*
 * Sketch-mode action that draws arrows with the fixed Resonance representation through the same
 * ArrowSM tool class that InsertArrowAction uses. Because selection compares only the tool class,
 * this action also reports selected while an ArrowSM from InsertArrowAction is the panel's tool.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.graphicselement.arrow.ArrowRepresentation;
import beldetia.marvin.paint.internal.graphicselement.arrow.ArrowRepresentationFactory;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.graphicalobject.arrow.ArrowSM;

public class InsertTwoHeadedArrowAction extends AbstractGraphicsAction {
	private static final long serialVersionUID = -2242103363552524781L;
	
	public InsertTwoHeadedArrowAction() {
		super();
	}
	
	public InsertTwoHeadedArrowAction(SketchPanel panel) {
		super(panel);
	}

	/** {@inheritDoc} */
	@Override
	protected EditorTool createSketchMode() {
		MolPainterTransformations transformations = getPanel().getCanvas().getPainter().getTransformations();
		// The flag is read when the tool is created; this class has no stateChanged override, so
		// an existing tool keeps the value it was built with.
		boolean automaticReactionCalculation = getPanel().isAutomaticReactionEnabled();
		ArrowRepresentation arrowRepresentation = ArrowRepresentationFactory.createFor(InsertArrowAction.Type.Resonance);
		return new ArrowSM(getEditor(), getPanel(), arrowRepresentation, transformations, automaticReactionCalculation);
	}
}

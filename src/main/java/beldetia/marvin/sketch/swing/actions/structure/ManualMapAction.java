/*
 * Switches the sketch into a mode that draws regular arrows, which are used to map atoms by hand.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.graphicselement.arrow.ArrowRepresentation;
import beldetia.marvin.paint.internal.graphicselement.arrow.ArrowRepresentationFactory;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;
import beldetia.marvin.sketch.swing.actions.graphics.InsertArrowAction;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.graphicalobject.arrow.ArrowSM;

/**
 * Action for switching to an arrow sketch mode drawing regular arrows,
 * used for manual atom mapping.
 */
public final class ManualMapAction extends AbstractSketchModeAction {
	public ManualMapAction() {
	}

	public ManualMapAction(SketchPanel panel) {
		super(panel);
	}


	@Override
	protected EditorTool createSketchMode() {
		// A new tool is built each time the mode is created. It takes the painter's current
		// transformations and the panel's automatic-reaction setting. The flag is passed as a
		// plain boolean, so a later change to the panel setting does not reach a tool that already
		// exists.
		MolPainterTransformations transformations = getPanel().getCanvas().getPainter().getTransformations();
		boolean automaticReactionCalculation = getPanel().isAutomaticReactionEnabled();
		ArrowRepresentation arrowRepresentation = ArrowRepresentationFactory.createFor(InsertArrowAction.Type.Regular);
		return new ArrowSM(getEditor(), this.getPanel(), arrowRepresentation, transformations, automaticReactionCalculation);
	}

}

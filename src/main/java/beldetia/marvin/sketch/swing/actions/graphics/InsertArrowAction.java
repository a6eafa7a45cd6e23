/*
 * Sketch-mode action that draws arrows. The chosen arrow kind is kept as the name of a Type
 * constant and is only turned into an ArrowRepresentation when the ArrowSM tool is created. On
 * each sketch change it copies the panel's automatic reaction flag into an existing ArrowSM, and
 * into any ArrowSM created later.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.graphicselement.arrow.ArrowRepresentation;
import beldetia.marvin.paint.internal.graphicselement.arrow.ArrowRepresentationFactory;
import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.graphicalobject.arrow.ArrowSM;
import beldetia.marvin.uif.action.manager.EnumeratedAction;

import java.util.ArrayList;
import java.util.List;

public class InsertArrowAction extends AbstractSketchModeAction implements EnumeratedAction<String> {
	public static enum Type {
		Regular,
		GrRetrosynthetic,
		GrEquilibrium,
		Resonance,
		Curved,
		Dashed,
		Crossed
	}
	
	/**
	 * Must be the exact name of a Type constant, such as "Curved"; any other string makes
	 * Type.valueOf throw IllegalArgumentException when the tool is created.
	 */
	private String type;
	/**
	 * Cached copy of the panel flag, refreshed in stateChanged and passed to each new ArrowSM.
	 */
	private boolean automaticReactionCalculation= true;
	
	public InsertArrowAction(SketchPanel panel) {
		super(panel);
		setValue(Type.Regular.toString());
	}
	
	public InsertArrowAction() {
		setValue(Type.Regular.toString());
	}
	
	@Override
	public String[] getValues() {
		// Names come out in declaration order, so "Regular" is first and "Crossed" is last.
		List<String> vals = new ArrayList<String>(Type.values().length);
		for (Type t : Type.values()) {
			vals.add(t.toString());
		}
		return vals.toArray(new String[0]);
	}

	@Override
	public void setValue(String value) {
		this.type = value;
	}
	
	@Override
	public void stateChanged(SketchChangeEvent e) {
		// The flag is stored before the tool is updated, so a tool created later gets the same
		// value.
		automaticReactionCalculation = getPanel().isAutomaticReactionEnabled();
		if (getSketchMode() != null && getSketchMode() instanceof ArrowSM) {
			((ArrowSM)getSketchMode()).setAutomaticReactionCalculation(automaticReactionCalculation);
		}
		super.stateChanged(e);
	}

	/** {@inheritDoc} */
	@Override
	protected EditorTool createSketchMode() {
		MolPainterTransformations transformations = getPanel().getCanvas().getPainter().getTransformations();
		// Example: type "Dashed" resolves to Type.Dashed, and the factory gives that
		// representation.
		ArrowRepresentation arrowRepresentation = ArrowRepresentationFactory.createFor(Type.valueOf(type));
		return new ArrowSM(getEditor(), getPanel(), arrowRepresentation, transformations, automaticReactionCalculation);
	}
}

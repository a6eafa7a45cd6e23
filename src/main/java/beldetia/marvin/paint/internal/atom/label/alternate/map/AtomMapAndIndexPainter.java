/*
 * Decides whether an atom needs a mapping or index label and, if it does, paints it through a
 * freshly built chain of angle provider, position calculator, graphics context and AtomMapPainter.
 * Graphics and the mapping context are supplied through chainable setters. Both must be set before
 * paintFor, or its null checks fail. After that, the same instance can be reused for many atoms.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.map;

import beldetia.marvin.paint.internal.GraphicsConfigurator;
import beldetia.marvin.paint.internal.atom.label.Angles;
import beldetia.marvin.paint.internal.atom.label.LabelPositionCalculator;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.position.AtomMappingAngleProvider;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.position.AtomMappingPositionCalculator;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state.AtomIndexStateChecker;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state.AtomMappingStateChecker;
import beldetia.marvin.paint.internal.atom.label.alternate.map.paint.AtomMapPainter;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;
import beldetia.struc.MolAtom;

import com.google.common.base.Preconditions;

import java.awt.Graphics2D;

/**
 * Paints atom index and atom map for an {@link beldetia.struc.MolAtom}.
 *
 */
public class AtomMapAndIndexPainter {

	private final GlobalPainterContext painterContext;
	private Graphics2D graphics;
	private AtomMappingPainterContext context;

	public AtomMapAndIndexPainter(GlobalPainterContext painterContext) {
		this.painterContext = painterContext;
	}

	public AtomMapAndIndexPainter graphics(Graphics2D graphics) {
		this.graphics = graphics;
		return this;
	}

	public AtomMapAndIndexPainter context(AtomMappingPainterContext context) {
		this.context = context;
		return this;
	}

	public void paintFor(MolAtom atom) {
		// Preconditions.checkNotNull throws NullPointerException with the given message, so a
		// missing setter call shows up here rather than deep inside the painting code.
		Preconditions.checkNotNull(atom, "'atom' must be not null!");
		Preconditions.checkNotNull(graphics, "'graphics' must be not null!");
		Preconditions.checkNotNull(context, "'context' must be not null!");
		AtomMappingStateChecker mapStateChecker = context.getAtomMappingStateChecker();
		AtomIndexStateChecker indexStateChecker = context.getAtomIndexStateChecker();
		// A label is painted if the atom has a nonzero reaction stereo value or if either checker
		// reports it visible. If none of these holds, nothing is drawn.
		if(atom.getReactionStereo() != 0 ||
				indexStateChecker.isVisibleFor(atom) ||
				mapStateChecker.isVisibleFor(atom)) {
			paintFor(new LabelingSubject(atom));
		}
	}

	private void paintFor(LabelingSubject labelingSubject) {
		// Each call builds its own provider, calculator and contexts, so no state carries over
		// between atoms except the shared painter and mapping contexts.
		AtomMappingAngleProvider angleProvider = new AtomMappingAngleProvider(labelingSubject, Angles.ANGLE_45.asRadian());
		LabelPositionCalculator mappingLabelPositionCalculator = new AtomMappingPositionCalculator(this.context, angleProvider);
		AtomMappingGraphicsContext context =  new AtomMappingGraphicsContext(labelingSubject, this.context, mappingLabelPositionCalculator, painterContext);
		GraphicsConfigurator graphicsConfigurator = new GraphicsConfigurator(graphics);
		AtomMapPainter painter = new AtomMapPainter(painterContext, graphicsConfigurator, context);
		painter.paintTo(labelingSubject);
	}

}

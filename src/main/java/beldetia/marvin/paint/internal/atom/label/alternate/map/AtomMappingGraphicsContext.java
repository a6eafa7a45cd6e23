/*
 * Gathers what drawing one atom's map label needs. The text and its bounds come from the painter
 * context, the centre from the position calculator applied to the labelled subject, and the
 * transformations from the global painter context. Nothing is cached, so each getter recomputes
 * its value on every call.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.map;

import beldetia.marvin.paint.internal.GraphicsContext;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.atom.label.LabelPositionCalculator;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * The atom map label of one atom as it is drawn: its text, place, and the small font it is written
 * in.
 */
public class AtomMappingGraphicsContext implements GraphicsContext {

    private final LabelingSubject labelingSubject;
    private final AtomMappingPainterContext context;
    private final LabelPositionCalculator positionCalculator;
    private final GlobalPainterContext painterContext;

    public AtomMappingGraphicsContext(LabelingSubject labelingSubject, AtomMappingPainterContext context,
            LabelPositionCalculator positionCalculator, GlobalPainterContext painterContext) {
        this.labelingSubject = labelingSubject;
        this.context = context;
        this.positionCalculator = positionCalculator;
        this.painterContext = painterContext;
    }

    @Override
    public void setup(Graphics2D graphics) {
        // The label bounds are measured in the small font, so drawing in the same font keeps the
        // drawn text inside the measured box.
        graphics.setFont(context.getFontSettings().getSmallFont());
    }

    public String getLabelText() {
        return context.getLabelText();
    }

    public Rectangle2D getLabelTextBounds() {
        return context.getLabelTextBounds();
    }

    /** @return the centre of the label */
    public Point2D getPosition() {
        // Runs the calculator again on each call, so a caller that needs the centre more than once
        // should keep the result.
        return positionCalculator.getPosition(labelingSubject);
    }

    /**
     * These are passed along when the drawn label's rectangle is registered.
     */
    public MolPainterTransformations getTransformations() {
        return painterContext.getTransformations();
    }
}

package beldetia.marvin.paint.internal.atom.label.alternate.stereo.paint;

import beldetia.marvin.paint.internal.atom.label.AtomLabelPainter;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.alternate.stereo.calculation.position.StereoPainterAtomLabelPositionCalculator;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * Paints the stereo (R/S, M/P) label of an atom beside its label, with the font and colour set on
 * the given graphics, and reserves its place in the label register.
 */
public class StereoPainter extends AtomLabelPainter {

    private final Graphics2D graphics;
    private final StereoPainterAtomLabelPositionCalculator positionCalculator;
    private final String label;

    public StereoPainter(GlobalPainterContext painterContext, Graphics2D graphics,
            StereoPainterAtomLabelPositionCalculator positionCalculator, String label) {
        super(painterContext);
        this.graphics = graphics;
        this.positionCalculator = positionCalculator;
        this.label = label;
    }

    @Override
    public void paintTo(LabelingSubject atom) {
        // The same rectangle is drawn into and registered, so the painted text and the reserved
        // place agree.
        Rectangle2D rectangle = positionCalculator.getAlignedRectangle();
        FontMetrics fontMetrics = graphics.getFontMetrics();
        // The text is centred in the rectangle measured for the placement; its baseline lies the
        // descent above the bottom of that rectangle.
        double textWidth = fontMetrics.getStringBounds(label, graphics).getWidth();
        float x = (float) (rectangle.getCenterX() - textWidth / 2);
        // E.g. a bottom edge of 50 and a descent of 3 put the baseline at 47.
        float y = (float) (rectangle.getMaxY() - fontMetrics.getDescent());
        graphics.drawString(label, x, y);
        // The graphics is not disposed here, since the caller created it and keeps using it.
        painterContext.getLabelRegister().registerRectangle(atom, rectangle, positionCalculator.getTransformations());
    }
}

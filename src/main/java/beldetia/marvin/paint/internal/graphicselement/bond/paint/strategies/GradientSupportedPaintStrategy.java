package beldetia.marvin.paint.internal.graphicselement.bond.paint.strategies;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Point2D;

/**
 * {@link PaintStrategy} for graphics that can fill with any paint, gradients included.
 */
public class GradientSupportedPaintStrategy implements PaintStrategy {

    @Override
    public void execute(Graphics graphics, Shape shape, Point2D[] tips, Paint paint) {
        Graphics2D g2d = (Graphics2D) graphics;
        // The previous paint is restored, so later drawing on the same graphics keeps it.
        Paint oldPaint = g2d.getPaint();
        g2d.setPaint(paint);
        g2d.fill(shape);
        g2d.setPaint(oldPaint);
    }
}

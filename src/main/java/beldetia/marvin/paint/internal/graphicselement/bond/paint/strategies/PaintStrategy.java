package beldetia.marvin.paint.internal.graphicselement.bond.paint.strategies;

import java.awt.Graphics;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Point2D;

/**
 * Strategy which can fill a shape with specific paint using the given {@link Graphics} object.
 *
 */
public interface PaintStrategy {

    /**
     * Fill the shape specified by the given coordinate with the given paint
     * using the given Graphics.
     *
     * @param graphics graphics to be used for drawing
     * @param shape    shape to fill
     * @param tips     tips to know where the bond is located
     * @param paint    paint to use for drawing
     */
    void execute(Graphics graphics, Shape shape, Point2D[] tips, Paint paint);
}

/*
 * Fills a bond shape with two flat colors where gradients cannot be used: a gradient paint is
 * reduced to its first and last colors, and any other paint fills the shape unchanged. The drawing
 * happens on a copy of the graphics, which is disposed at the end.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.paint.strategies;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

/**
 * {@link PaintStrategy} implementation for the cases where gradient type
 * can not be used, like for EMF, PDF and SVG images.
 *
 */
public class GradientUnsupportedPaintStrategy implements PaintStrategy {

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute(Graphics graphics, Shape shape, Point2D[] tips, Paint paint) {
        // Working on a copy keeps the clip set in fillInhomogenBond and the changed paint from
        // reaching the caller's graphics.
        Graphics2D g2d = (Graphics2D) graphics.create();

        if (paint instanceof GradientPaint) {
            GradientPaint gradientPaint = (GradientPaint) paint;
            Color c1 = gradientPaint.getColor1();
            Color c2 = gradientPaint.getColor2();
            fillInhomogenBond(shape, tips, g2d, c1, c2);
        } else if (paint instanceof LinearGradientPaint) {
            Color[] colors = ((LinearGradientPaint) paint).getColors();
            Color c1 = colors[0];
            // Any middle stops of the linear gradient are dropped.
            Color c2 = colors[colors.length - 1];
            fillInhomogenBond(shape, tips, g2d, c1, c2);
        } else {
            g2d.setPaint(paint);
            g2d.fill(shape);
        }

        g2d.dispose();
    }

    private void fillInhomogenBond(Shape shape, Point2D[] tips, Graphics2D g2d, Color c1, Color c2) {
        double distance = tips[0].distance(tips[1]);

        g2d.setPaint(c2);
        g2d.fill(shape);

        double r = distance / 2.0;
        g2d.setPaint(c1);
        // The circle sits on the first tip with a radius of half the tip distance. For tips (0,0)
        // and (10,0), r is 5, so only the first half of the bond is repainted in c1.
        Shape ellipse = new Ellipse2D.Double(tips[0].getX() - r, tips[0].getY() - r, 2 * r, 2 * r);

        g2d.clip(ellipse);
        g2d.fill(shape);
    }

}

package beldetia.marvin.geom;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * An ellipse given by its center, its two semi-axes and the rotation of its first axis. Its
 * outline is handed out flattened to line segments with the default flatness.
 */
public class EllipticalArc implements Shape {

    private final Shape shape;
    private double defaultFlatness = 1d;

    /**
     * @param x the x of the center
     * @param y the y of the center
     * @param a the semi-axis along the rotated x direction
     * @param b the other semi-axis
     * @param phi the rotation in radians
     */
    public EllipticalArc(double x, double y, double a, double b, double phi) {
        // Ellipse2D takes the corner and full size of the bounding box, so the center is moved
        // back by a and b. For example, center (10, 5) with a = 4, b = 2 gives the box (6, 3, 8,
        // 4).
        Ellipse2D e = new Ellipse2D.Double(x - a, y - b, 2 * a, 2 * b);
        // Rotating about the center keeps (x, y) fixed. All the Shape methods below answer for
        // this rotated outline, not for the upright ellipse.
        shape = AffineTransform.getRotateInstance(phi, x, y).createTransformedShape(e);
    }

    /**
     * Sets the flatness used by {@link #getPathIterator(AffineTransform)}.
     */
    public void setDefaultFlatness(double flatness) {
        defaultFlatness = flatness;
    }

    @Override
    public Rectangle getBounds() {
        return shape.getBounds();
    }

    @Override
    public Rectangle2D getBounds2D() {
        return shape.getBounds2D();
    }

    @Override
    public boolean contains(double x, double y) {
        return shape.contains(x, y);
    }

    @Override
    public boolean contains(Point2D p) {
        return shape.contains(p);
    }

    @Override
    public boolean intersects(double x, double y, double w, double h) {
        return shape.intersects(x, y, w, h);
    }

    @Override
    public boolean intersects(Rectangle2D r) {
        return shape.intersects(r);
    }

    @Override
    public boolean contains(double x, double y, double w, double h) {
        return shape.contains(x, y, w, h);
    }

    @Override
    public boolean contains(Rectangle2D r) {
        return shape.contains(r);
    }

    @Override
    public PathIterator getPathIterator(AffineTransform at) {
        // Passing the flatness always flattens the outline, so this iterator gives line segments
        // only and never curves.
        return shape.getPathIterator(at, defaultFlatness);
    }

    @Override
    public PathIterator getPathIterator(AffineTransform at, double flatness) {
        return shape.getPathIterator(at, flatness);
    }
}

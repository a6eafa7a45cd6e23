package beldetia.calculations.clean.fixers.util;

import java.awt.geom.Point2D;

/**
 * A vector of the plane, used by the 2D clean fixers for directions and displacements between
 * atom locations.
 */
public class Vector2D extends Point2D.Double {

    /**
     * Point2D.Double is serializable, so this class is too.
     */
    private static final long serialVersionUID = 1L;

    public Vector2D(double x, double y) {
        super(x, y);
    }

    /** The vector pointing from the origin to the point. */
    public Vector2D(Point2D p) {
        super(p.getX(), p.getY());
    }

    /** The vector pointing from the first point to the second. */
    public Vector2D(Point2D from, Point2D to) {
        super(to.getX() - from.getX(), to.getY() - from.getY());
    }

    public double length() {
        return Math.hypot(x, y);
    }

    /**
     * Changes this vector in place.
     */
    public void multiply(double s) {
        x *= s;
        y *= s;
    }

    public static double dotProduct(Vector2D v1, Vector2D v2) {
        return v1.x * v2.x + v1.y * v2.y;
    }

    /**
     * @return the counterclockwise angle that turns the direction of v1 to that of v2, in [0, 2π)
     */
    public static double getAngle(Vector2D v1, Vector2D v2) {
        // atan2 of the cross and dot products lies in (-π, π]. For v1=(1,0), v2=(0,-1) it gives
        // -π/2, shifted to 3π/2. A zero vector gives 0.
        double a = Math.atan2(v1.x * v2.y - v1.y * v2.x, dotProduct(v1, v2));
        return a < 0 ? a + 2 * Math.PI : a;
    }
}

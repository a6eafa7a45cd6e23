package beldetia.marvin.util;

import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Plane geometry helpers on AWT shapes, lines and points.
 */
public final class GeometryUtils {

    /** Flatness used when curved outlines are turned into line segments. */
    private static final double FLATNESS = 0.01;

    private GeometryUtils() {
    }

    /**
     * @return the angle (0..pi) at vertex p between the directions to a and to b
     */
    public static double getAngleAt(Point2D p, Point2D a, Point2D b) {
        double ux = a.getX() - p.getX();
        double uy = a.getY() - p.getY();
        double vx = b.getX() - p.getX();
        double vy = b.getY() - p.getY();
        // atan2 of the cross and dot products gives the signed angle in -pi..pi; abs drops the
        // turning direction.
        return Math.abs(Math.atan2(ux * vy - uy * vx, ux * vx + uy * vy));
    }

    /**
     * @return the angle by which the line has to be rotated about its first point to point along
     *         the positive x axis
     */
    public static double getTheta(Line2D line) {
        // Negated because atan2 gives the line's own direction; rotating by its opposite brings it
        // onto the x axis.
        return -Math.atan2(line.getY2() - line.getY1(), line.getX2() - line.getX1());
    }

    /**
     * @return the points where the line segment crosses the outline of the shape, ordered by
     *         their distance from the first point of the line
     */
    public static List<Point2D> intersection(Shape shape, Line2D line) {
        final List<Point2D> result = new ArrayList<Point2D>();
        double[] c = new double[6];
        double startX = 0;
        double startY = 0;
        double lastX = 0;
        double lastY = 0;
        // The flatness turns curves into straight steps, so only move, line and close segments
        // arrive here.
        for (PathIterator it = shape.getPathIterator(null, FLATNESS); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            if (type == PathIterator.SEG_MOVETO) {
                startX = lastX = c[0];
                startY = lastY = c[1];
                continue;
            }
            // A close segment carries no coordinates; it runs back to the last move point.
            double x = type == PathIterator.SEG_CLOSE ? startX : c[0];
            double y = type == PathIterator.SEG_CLOSE ? startY : c[1];
            Point2D p = crossing(line, lastX, lastY, x, y);
            if (p != null) {
                result.add(p);
            }
            lastX = x;
            lastY = y;
        }
        final Point2D from = line.getP1();
        result.sort((p, q) -> Double.compare(from.distanceSq(p), from.distanceSq(q)));
        return result;
    }

    private static Point2D crossing(Line2D line, double x3, double y3, double x4, double y4) {
        double x1 = line.getX1();
        double y1 = line.getY1();
        double dx = line.getX2() - x1;
        double dy = line.getY2() - y1;
        double ex = x4 - x3;
        double ey = y4 - y3;
        double d = dx * ey - dy * ex;
        // Parallel or collinear edges give no crossing, even where they overlap.
        if (d == 0) {
            return null;
        }
        double t = ((x3 - x1) * ey - (y3 - y1) * ex) / d;
        double u = ((x3 - x1) * dy - (y3 - y1) * dx) / d;
        // t runs along the line and u along the edge; both must be within 0..1. A crossing at a
        // vertex shared by two edges is found once for each edge.
        if (t < 0 || t > 1 || u < 0 || u > 1) {
            return null;
        }
        return new Point2D.Double(x1 + t * dx, y1 + t * dy);
    }
}

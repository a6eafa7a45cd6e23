/*
 * Closed polygon over an array of points with a movable start offset. get, getFirst, getLast and
 * the iterator index vertices relative to start and wrap past the array end, while getAbsolute,
 * getPrevious and getNext use plain array order. The constructor keeps the given array and the
 * points are mutable. Callers that transform points in place therefore work on copy(), which
 * duplicates each point and resets start to 0. The class also offers regularity checks with
 * relative tolerances, the axis-aligned bounding box, the signed area and the centroid.
 */
package beldetia.marvin.geom;

import beldetia.marvin.util.GeometryUtils;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class Polygon implements Iterable<Point2D> {

    /**
     * Offset added to relative indices in get; new instances, including copies, start at 0.
     */
    private int start = 0;
    /**
     * The array passed in is kept as is, so changes to its points show through this polygon.
     */
    private Point2D[] vertices;

    /**
     * Deep copy; the new polygon starts at 0, not at the source's start.
     */
    public Polygon(final Polygon polygon) {
        this(polygon.copy().vertices);
    }

    public Polygon(final Point2D[] vertices) {
        if (vertices == null || vertices.length == 0) {
            throw new IllegalArgumentException();
        }
        this.vertices = vertices;
    }

    int getNumOfSides() {
        return vertices.length;
    }

    /**
     * Checks whether the polygon is regular.
     * @return true, if so
     */
    public boolean isRegular() {
        // Both checks use relative tolerances, 2% for angles and 3% for sides, so slightly
        // distorted polygons still count as regular.
        return isEquiAngular() && isEquiLateral();
    }

    /**
     * Compares the angle at each vertex, measured against its array neighbours, with a reference
     * angle. For a hexagon, 360 / 6 = 60 degrees gives π − π/3 = 2π/3.
     */
    private boolean isEquiAngular() {
        // interior angle of a regular n-gon
        final double refAngle = Math.PI - Math.toRadians(360 / getNumOfSides());
        for (final Point2D p : vertices) {
            final double angle = GeometryUtils.getAngleAt(p, getPrevious(p), getNext(p));
            if (Math.abs(angle - refAngle) / refAngle > .02d) {
                return false;
            }
        }
        return true;
    }

    /**
     * Averages the side lengths, then fails if any side differs from the average by 3% or more of
     * that side's own length. Example: sides 10, 10, 10 and 10.6 average 10.15, and the last side
     * is off by 0.45 / 10.6 ≈ 4.2%, so the check fails.
     */
    private boolean isEquiLateral() {
        final double[] sides = new double[vertices.length];
        double avg = 0;
        int i = 0;
        for (final Point2D p : vertices) {
            final double d = p.distance(getNext(p));
            sides[i++] = d;
            avg += d;
        }
        avg /= vertices.length;

        double maxDiff = Double.MIN_VALUE;
        for (final double side : sides) {
            final double diff = Math.abs((side - avg) / side);
            maxDiff = Math.max(maxDiff, diff);
        }
        return maxDiff < .03d;
    }

    /**
     * Sets the relative start vertex by which the index of the returned vertices will be based on.
     * @param start relative offset
     */
    public void setStart(int start) {
        // start must be an array index from 0 to n − 1.
        if (inOutOfBounds(start)) {
            throw new IllegalArgumentException("Illegal start position: " + start);
        }
        this.start = start;
    }

    public Polygon copy() {
        final Point2D[] newV = new Point2D[vertices.length];
        int i = 0;
        for (final Point2D p : vertices) {
            newV[i++] = new Point2D.Double(p.getX(), p.getY());
        }
        return new Polygon(newV);
    }

    private boolean inOutOfBounds(int index) {
        return index < 0 || index >= vertices.length;
    }

    /**
     * Centres the bounding box on the origin, then looks at the vertices in quadrant 3 (x < 0, y >
     * 0, which is bottom left with y pointing down). Among those it picks the one whose atan(y/x)
     * is closest to π/4. The counter follows array order, so the index passed to setStart is
     * absolute, not relative to the old start. It stays 0 when no vertex lies in quadrant 3.
     */
    void setStartToBottomLeft() {
        final Rectangle2D bounds = getBounds();
        final AffineTransform tr = AffineTransform.getTranslateInstance(
                -bounds.getCenterX(), -bounds.getCenterY()
        );
        int i = 0;
        double minD = Double.MAX_VALUE;
        final double d45 = Math.PI / 4;
        int minI = 0;
        for (final Point2D p : vertices) {
            final Point2D t = tr.transform(p, null);
            final int quadrant = getQuadrant(t);
            if (quadrant != 3) {
                i++;
                continue;
            }
            final double rad = Math.atan(t.getY() / t.getX());
            final double d = Math.abs(rad - d45);
            if (d < minD) {
                minD = d;
                minI = i;
            }
            i++;
        }
        setStart(minI);
    }

    /**
     * Only y axis inverted.
     */
    private int getQuadrant(final Point2D p) {
        if (p.getX() >= 0) {
            return p.getY() >= 0 ? 4 : 1;
        } else {
            return p.getY() > 0 ? 3 : 2;
        }
    }

    public Rectangle2D getBounds() {
        double minX = Double.MAX_VALUE;
        // -Double.MAX_VALUE is the most negative double, which any coordinate exceeds;
        // Double.MIN_VALUE would be the smallest positive value instead.
        double maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (final Point2D p : vertices) {
            maxX = Math.max(p.getX(), maxX);
            minX = Math.min(p.getX(), minX);
            maxY = Math.max(p.getY(), maxY);
            minY = Math.min(p.getY(), minY);
        }
        return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
    }

    /**
     * relative must lie from 0 to n − 1, and the resulting array index wraps at most once.
     */
    public Point2D get(final int relative) {
        if (inOutOfBounds(relative)) {
            throw new IllegalArgumentException("Invalid relative index: " + relative);
        }
        return vertices[getAbsoluteIndex(relative)];
    }

    Point2D getAbsolute(final int index) {
        if (inOutOfBounds(index)) { throw new IllegalArgumentException(); }
        return vertices[index];
    }

    public Point2D getFirst() {
        return get(0);
    }

    public Point2D getLast() {
        return get(vertices.length - 1);
    }

    /**
     * Returns the previous vertex of the polygon.
     *
     * @param p the vertex from which to step to the previous one
     * @return the previous vertex or null if the vertex does not belong to the vertices of the polygon
     */
    public Point2D getPrevious(Point2D p) {
        // Matches by identity, so an equal but distinct point gives null. Neighbours follow array
        // order and ignore start.
        for (int i = 0; i < vertices.length; i++) {
            if (vertices[i] == p) {
                return i == 0 ? vertices[vertices.length - 1] : vertices[i - 1];
            }
        }
        return null;
    }

    public Point2D getNext(Point2D p) {
        for (int i = 0; i < vertices.length; i++) {
            if (vertices[i] == p) {
                return i == vertices.length - 1 ? vertices[0] : vertices[i + 1];
            }
        }
        return null;
    }

    /**
     * A single subtraction is enough because start and relative are each below n. Example: n = 5,
     * start 3 and relative 4 give 7 − 5 = 2.
     */
    private int getAbsoluteIndex(int relative) {
        if (start + relative > vertices.length - 1) {
            return start + relative - vertices.length;
        } else {
            return start + relative;
        }
    }

    @Override
    public Iterator<Point2D> iterator() {
        // Walks relative indices 0 to n − 1 through get, so iteration begins at the start vertex
        // and visits each vertex once.
        return new Iterator<Point2D>() {
            int current;

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean hasNext() {
                return current < vertices.length;
            }

            @Override
            public Point2D next() {
                if (!hasNext()) { throw new NoSuchElementException(); }
                return Polygon.this.get(current++);
            }
        };
    }

    /**
     * Computes the shoelace centroid: over the edges it sums (xi + xj) times the cross term, then
     * divides by 6 times the signed area. Winding direction flips the signs of both the sums and
     * the area, so the result does not depend on it. Cycling the start does not change the result
     * either. A zero-area polygon gives infinite or NaN coordinates.
     */
    public Point2D getCentreOfGravity() {
        double cx = 0;
        double cy = 0;
        double area = area();
        final int n = vertices.length;
        for(int i = 0; i < n; i++) {
            final int j = (i+1) % n;
            final Point2D pi = get(i);
            final Point2D pj = get(j);
            final double factor = pi.getX() * pj.getY() - pj.getX() * pi.getY();
            cx += (pi.getX() + pj.getX()) * factor;
            cy += (pi.getY() + pj.getY()) * factor;
        }
        area *= 6;
        final double factor = 1 / area;
        cx *= factor;
        cy *= factor;
        return new Point2D.Double(cx, cy);
    }

    /**
     * Signed shoelace area, positive or negative by winding direction. Example: (0,0), (1,0),
     * (1,1), (0,1) sum to 0 + 1 + 1 + 0 = 2, so the area is 1.
     */
    private double area() {
        int n = vertices.length;
        double area = 0;
        for (int i = 0; i < n; i++) {
            final int j = (i + 1) % n;
            final Point2D pi = get(i);
            final Point2D pj = get(j);
            area += pi.getX() * pj.getY();
            area -= pj.getX() * pi.getY();
        }
        area /= 2;
        return area;
    }
}

package beldetia.struc;

import com.beldetia.common.annotations.PublicAPI;

import java.awt.geom.Point2D;
import java.io.Serializable;

/**
 * A point or vector in three-dimensional space with double precision coordinates.
 */
@PublicAPI
public class DPoint3 implements Serializable, Cloneable {

    private static final long serialVersionUID = 2457311040361525263L;

    /** The null vector. Callers must not modify it. */
    public static final DPoint3 ZERO_VECTOR = new DPoint3();

    /** Tolerance of {@link #isCollinear(DPoint3, DPoint3, DPoint3)} (sine of the angle). */
    private static final double COLLINEAR_TOLERANCE = 1e-6;

    public double x;
    public double y;
    public double z;

    public DPoint3() {
    }

    public DPoint3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public DPoint3(DPoint3 p) {
        this(p.x, p.y, p.z);
    }

    /**
     * Sets the coordinates.
     */
    public void set(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Copies the coordinates of another point.
     */
    public void set(DPoint3 p) {
        set(p.x, p.y, p.z);
    }

    /**
     * Adds a vector to this one.
     */
    public void add(DPoint3 p) {
        x += p.x;
        y += p.y;
        z += p.z;
    }

    /**
     * Subtracts a vector from this one.
     */
    public void subtract(DPoint3 p) {
        x -= p.x;
        y -= p.y;
        z -= p.z;
    }

    /**
     * Multiplies the coordinates by a factor.
     */
    public void scale(double f) {
        x *= f;
        y *= f;
        z *= f;
    }

    /**
     * @return the length of the vector
     */
    public double length() {
        return Math.sqrt(lengthSquare());
    }

    /**
     * @return the square of the length of the vector
     */
    public double lengthSquare() {
        return x * x + y * y + z * z;
    }

    /**
     * @return the distance from another point
     */
    public double distance(DPoint3 p) {
        double dx = p.x - x, dy = p.y - y, dz = p.z - z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * @return the distance from another point in the xy plane
     */
    public double distance2D(DPoint3 p) {
        double dx = p.x - x, dy = p.y - y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * @return the angle of the vector pointing from this point to (px, py) in the xy plane,
     * measured from the x axis, in radians (-pi..pi]
     */
    public double angle2D(double px, double py) {
        // atan2 gives 0 when both differences are zero.
        return Math.atan2(py - y, px - x);
    }

    /**
     * @return the angle between this vector and another one, in radians (0..pi)
     */
    public double angle3D(DPoint3 v) {
        // A zero-length vector on either side gives angle 0.
        double l = Math.sqrt(lengthSquare() * v.lengthSquare());
        if (l == 0) {
            return 0;
        }
        double c = scalar(this, v) / l;
        // Clamped because rounding can push the cosine just past 1 or -1, where acos returns NaN.
        return Math.acos(Math.max(-1, Math.min(1, c)));
    }

    /**
     * Rounds the coordinates to the given number of decimal digits.
     */
    public void roundTo(int digits) {
        // Negative digits round to tens and beyond: roundTo(2) turns 1.2345 into 1.23, roundTo(-1)
        // turns 47 into 50.
        double f = Math.pow(10, digits);
        x = Math.round(x * f) / f;
        y = Math.round(y * f) / f;
        z = Math.round(z * f) / f;
    }

    /**
     * @return the x and y coordinates as a 2D point
     */
    public Point2D.Double toPoint2D() {
        return new Point2D.Double(x, y);
    }

    /**
     * @return the sum of two vectors
     */
    public static DPoint3 add(DPoint3 a, DPoint3 b) {
        return new DPoint3(a.x + b.x, a.y + b.y, a.z + b.z);
    }

    /**
     * @return the difference a - b
     */
    public static DPoint3 subtract(DPoint3 a, DPoint3 b) {
        return new DPoint3(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    /**
     * @return the cross product a x b
     */
    public static DPoint3 cross(DPoint3 a, DPoint3 b) {
        return new DPoint3(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }

    /**
     * @return the scalar (dot) product of two vectors
     */
    public static double scalar(DPoint3 a, DPoint3 b) {
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }

    /**
     * @return true if the three points lie on one line
     */
    public static boolean isCollinear(DPoint3 a, DPoint3 b, DPoint3 c) {
        DPoint3 u = subtract(b, a);
        DPoint3 v = subtract(c, a);
        // |u x v| equals |u||v| times the sine of the angle, so the test is sin <= 1e-6 whatever
        // the scale. If a coincides with b or c, both sides are 0 and the result is true.
        double l = Math.sqrt(u.lengthSquare() * v.lengthSquare());
        return cross(u, v).length() <= COLLINEAR_TOLERANCE * l;
    }

    @Override
    public DPoint3 clone() {
        // Returns a new point through the copy constructor rather than Object.clone.
        return new DPoint3(this);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DPoint3)) {
            return false;
        }
        DPoint3 p = (DPoint3) o;
        // Exact comparison: -0.0 equals 0.0, and a point with a NaN coordinate equals nothing,
        // itself included.
        return x == p.x && y == p.y && z == p.z;
    }

    @Override
    public int hashCode() {
        // adding 0.0 turns -0.0 into 0.0, which equals() treats as the same
        return Double.hashCode(x + 0.0) * 961 + Double.hashCode(y + 0.0) * 31 + Double.hashCode(z + 0.0);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}

/*
 * Computes an ellipse for a polygon: the major and minor axes and a rotation angle. It tries a
 * regular case, then a compressed case, then a general search over bounding boxes, and scales the
 * axes by per-case correction factors. Each case fills the shared params array and calls a
 * setCorrectionFor method, which sets majorCorrection and minorCorrection for applyCorrection to
 * use afterwards. Detection and correction methods are package-private and overridable, so
 * polygon-specific classes can change them. Searches rotate copies, which leaves the given
 * polygon's points untouched.
 */
package beldetia.marvin.geom;

import beldetia.marvin.util.GeometryUtils;

import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultEllipseParameters {

    private final Logger LOG = LoggerFactory.getLogger(DefaultEllipseParameters.class.getName());

    private final Polygon polygon;
    /**
     * Multipliers used by applyCorrection; the case that matched sets them.
     */
    private double majorCorrection = 1;
    private double minorCorrection = 1;
    /**
     * Name of the matched case, used only in the debug log.
     */
    private transient String shapeFormType;

    /**
     * Package-private; EllipseParametersFactory creates instances and picks a class by vertex
     * count.
     */
    DefaultEllipseParameters(final Polygon poly) {
        polygon = poly;
    }

    /**
     * Gets the parameters of the ellipse.
     *
     * @return an array containing at position:
     *          0 the major axis of the ellipse,
     *          1 the minor axis of the ellipse,
     *          2 the angle of rotation in radian.
     */
    public double[] getEllipseParameters() {
        // Order matters here. A regular polygon never reaches the compressed test, and
        // handleGeneral runs only when neither earlier case matched. logParams runs before
        // applyCorrection, so it logs the raw axes next to their corrected products.
        final double[] params = new double[3];
        if (handleRegular(params)) {
            shapeFormType = "REGULAR";
        } else if (handleCompressed(params)) {
            shapeFormType = "COMPRESSED";
        } else {
            handleGeneral(params);
            shapeFormType = "GENERAL";
        }
        logParams(params);
        applyCorrection(params);
        return params;
    }

    /**
     * Tries every vertex as the start on a fresh copy, rotated by the line from vertex 0 to vertex
     * 2. On the first match it stores the negated rotation as the angle and sets corrections from
     * the filled axes. With isCompressedAcrossVertices as written in this class, the result is
     * always false.
     */
    private boolean handleCompressed(double[] params) {
        for (int i = 0; i < polygon.getNumOfSides(); i++) {
            Polygon v = polygon.copy();
            v.setStart(i);
            double theta = rotateTo(v, true);

            if (isCompressedAcrossVertices(v, params)) {
                params[2] = -theta;
                setCorrectionForAxisAcrossVertices(params[0], params[1]);
                return true;
            }

        }
        return false;
    }

    /**
     * Rotates the given polygon in place.
     *
     * @param v the polygon to rotate
     * @param vertical if true the polygon will be rotated by
     *  taking the first and third vertex, otherwise the first and second vertex
     * @return theta the angle by which the polygon is rotated
     */
    private double rotateTo(final Polygon v, final boolean vertical) {
        final Point2D origo = v.get(0);
        final Point2D other = vertical ? v.get(2) : v.get(1);
        final double theta = GeometryUtils.getTheta(new Line2D.Double(origo, other));
        // The transforms apply right to left: vertex 0 moves to the origin, rotates by theta, then
        // moves back. The rotation therefore pivots on vertex 0, which stays fixed.
        final AffineTransform tr = AffineTransform.getTranslateInstance(origo.getX(), origo.getY());
        tr.concatenate(AffineTransform.getRotateInstance(theta));
        tr.concatenate(AffineTransform.getTranslateInstance(-origo.getX(), -origo.getY()));
        // Walks the vertices in start-relative order and overwrites each point in place, so
        // callers pass copies.
        for (Point2D p : v) {
            tr.transform(p, p);
        }
        return theta;
    }

    /**
     * Returns false in this class, so handleCompressed matches only where an override fills params
     * and returns true.
     */
    boolean isCompressedAcrossVertices(Polygon polygon, double[] params) {
        return false;
    }

    void setCorrectionForAxisAcrossVertices(double w, double h) { }

    /**
     * Both axes are set to twice the distance from vertex 0 to the centroid, with no rotation.
     * Example: a distance of 5 gives axes of 10, and with factor .38 applyCorrection yields 10 *
     * .38 / 2 = 1.9.
     */
    private boolean handleRegular(double[] params) {
        if (!polygon.isRegular()) {
            return false;
        }
        params[0] = 2 * polygon.get(0).distance(polygon.getCentreOfGravity());
        params[1] = params[0];
        params[2] = 0;
        setCorrectionForRegular(params[0], params[1]);
        return true;
    }

    void setCorrectionForRegular(double w, double h) {
        setCorrections(.38, .38);
    }

    /**
     * Scales, then halves, turning the full axis lengths set by the cases into corrected
     * half-lengths.
     */
    private void applyCorrection(final double[] params) {
        params[0] = (majorCorrection * params[0]) / 2;
        params[1] = (minorCorrection * params[1]) / 2;
    }

    boolean isVertical(Point2D p1, Point2D p2) {
        return isRelativeDifferenceLessThan(p1.getX(), p2.getX(), .01);
    }

    /**
     * The difference is relative to v2. For example, 100 against 100.5 gives 0.5 / 100.5 ≈ 0.005,
     * which is below .01. A v2 of zero makes the quotient infinite or NaN, so the result is false.
     */
    boolean isRelativeDifferenceLessThan(double v1, double v2, final double threshold) {
        return Math.abs(v1 - v2) / Math.abs(v2) < threshold;
    }

    boolean isHorizontal(Point2D p1, Point2D p2) {
        return isRelativeDifferenceLessThan(p1.getY(), p2.getY(), .01);
    }

    /**
     * For each start vertex, rotates a copy by the getTheta angle of its vertex-0 to vertex-2 line
     * and measures the bounding box. The longer side is taken as the major axis, and π/2 is added
     * to the angle when the box is taller than wide. The start with the largest major axis wins
     * and keeps its minor side and negated angle. At least three vertices are needed because
     * rotateTo reads vertex 2.
     */
    private void handleGeneral(final double[] params) {
        double majorAxis = Double.MIN_VALUE;
        double minorAxis = Double.MAX_VALUE;
        double theta = Double.MIN_VALUE;

        for (int i = 0; i < polygon.getNumOfSides(); i++) {
            Polygon v = polygon.copy();
            v.setStart(i);
            double tht = rotateTo(v, true);
            Rectangle2D b = v.getBounds();
            tht = b.getWidth() > b.getHeight() ? tht : Math.PI / 2 + tht;
            double w = Math.max(b.getWidth(), b.getHeight());
            double h = Math.min(b.getWidth(), b.getHeight());
            if (w > majorAxis) {
                majorAxis = w;
                minorAxis = h;
                theta = -tht;
            }
        }

        params[0] = majorAxis;
        params[1] = minorAxis;
        params[2] = theta;
        setCorrectionForGeneral(params[0], params[1]);
    }

    void setCorrectionForGeneral(double w, double h) {
        setCorrections(.40, .40);
    }

    void setCorrections(final double major, final double minor) {
        majorCorrection = major;
        minorCorrection = minor;
    }

    private void logParams(double[] params) {
        // Ratio of the uncorrected axes; it is infinite or NaN when the minor axis is zero.
        final double ratio = params[0] / params[1];
        LOG.debug("{}" +
                        "\n major: {} * {} = {}" +
                        " \n minor: {} * {} = {}" +
                        "\n theta: {}, ratio: {}"
                , shapeFormType
                , params[0], majorCorrection, params[0] * majorCorrection
                , params[1], minorCorrection, params[1] * minorCorrection
                , params[2], ratio
        );
    }
}

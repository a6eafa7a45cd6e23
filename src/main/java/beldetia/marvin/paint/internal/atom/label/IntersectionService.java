package beldetia.marvin.paint.internal.atom.label;

import beldetia.marvin.util.GeometryUtils;
import beldetia.struc.DPoint3;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Class for the intersection point calculation of angle (expressed in radian) and the edge of
 * a given rectangle.
 */
public class IntersectionService {

    /**
     * Calculate intersection point of a predefined area and the bounding ellipse of the area.
     * Area is defined with rectangle, the bounding ellipse is inscribed in the rectangle.
     * <p>
     * Different from the {@link IntersectionService#getIntersectionOfAreaAtAngleWithBoundingBox}
     * method returns a point that is on the edge of the bounding ellipse of received rectangle.
     * </p>
     *
     * @param rectangle Rectangle which is the area of the calculation.
     * @param angle     Predefined angle.
     * @return The intersection point of the ellipse of the rectangle and the line starting from
     * the center of the rectangle at the given angle, or the center if there is none.
     */
    public Point2D getIntersectionOfAreaAtAngleWithBoundingEllipse(Rectangle2D rectangle,
                                                                   double angle) {
        Line2D.Double lineFromCenter = createLineOfAngle(rectangle, angle);
        Shape boundingEllipse = getBoundingEllipse(rectangle);
        return getIntersectionPoint(lineFromCenter, boundingEllipse);
    }

    /**
     * Calculate intersection point of a predefined area and of a rectangle.
     * Area is defined with a rectangle.
     * <p>
     * Different from the method
     * {@link IntersectionService#getIntersectionOfAreaAtAngleWithBoundingEllipse}
     * method returns a point that is on the edge of received rectangle.
     * </p>
     *
     * @return the point which is on the edge of a predefined area defined as rectangle
     * and the intersection point of the line represented by the center of the rectangle and
     * the angle was received.
     */
    public Point2D getIntersectionOfAreaAtAngleWithBoundingBox(Rectangle2D rectangle,
                                                               double angle) {
        Line2D.Double lineFromCenter = createLineOfAngle(rectangle, angle);
        return getIntersectionPoint(lineFromCenter, rectangle);
    }

    /**
     * Only the first intersection reported is used; with no intersection the line start, the
     * rectangle centre, is returned.
     */
    private Point2D getIntersectionPoint(Line2D.Double line, Shape boundingEllipse) {
        List<Point2D> intersections = GeometryUtils.intersection(boundingEllipse, line);

        if (intersections.isEmpty()) {

            return new Point2D.Double(line.x1, line.y1);

        } else {

            // The point is copied so the caller never holds the instance from the intersection
            // list.
            Point2D one = intersections.get(0);
            return new Point2D.Double(one.getX(), one.getY());
        }
    }

    private Shape getBoundingEllipse(Rectangle2D rectangle) {
        double x = rectangle.getX();
        double y = rectangle.getY();
        double width = rectangle.getWidth();
        double height = rectangle.getHeight();
        return new Ellipse2D.Double(x, y, width, height);
    }

    private Line2D.Double createLineOfAngle(Rectangle2D rectangle, double angle) {
        DPoint3 start = new DPoint3(rectangle.getCenterX(), rectangle.getCenterY(), 0);
        DPoint3 end = start.clone();
        end.add(getRelativeScaledEndPoint(angle));

        return new Line2D.Double(start.toPoint2D(), end.toPoint2D());
    }

    private DPoint3 getRelativeScaledEndPoint(double angle) {
        DPoint3 p = getRelativeEndPoint(angle);
        // Scaling by 1000 makes the ray reach well beyond the label rectangle so the shape edge is
        // crossed.
        p.scale(1000);
        return p;
    }

    /**
     * Builds a direction with |x| = 1 and a slope taken from tan. Near 90 and 270 degrees y
     * becomes very large, which still points almost straight up or down.
     */
    private DPoint3 getRelativeEndPoint(double angle) {
        Quadrants quadrantByAngle = Angles.getQuadrantByAngle(angle);

        double x = 0;
        double y = 0;

        // screen y axis points downwards, hence the sign changes
        switch (quadrantByAngle) {
            case I:
                y = -Math.tan(angle);
                x = 1;
                break;
            case II:
                y = -Math.tan(Math.PI - angle);
                x = -1;
                break;
            case III:
                y = Math.tan(Math.PI + angle);
                x = -1;
                break;
            case IV:
                y = Math.tan(-angle);
                x = 1;
        }

        // Values smaller than 1e-7 are snapped to zero so horizontal angles yield an exactly
        // horizontal ray.
        y = corrigateY(y);

        return new DPoint3(x, y, 0);
    }

    private final double corrigateY(double y) {
        final double epsilon = 0.0000001;
        if (Math.abs(y) < epsilon) {
            y = 0;
        }
        return y;
    }
}

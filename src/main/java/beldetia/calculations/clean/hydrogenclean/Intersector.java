package beldetia.calculations.clean.hydrogenclean;

import beldetia.struc.DPoint3;

final class Intersector {
    private static final double epsilon;

    static {
        // Tolerance in coordinate units for both the inside-circle and at-centre tests.
        epsilon = 1e-4;
    }

    private Intersector() {
        throw new AssertionError();
    }

    /**
     * By calling this method we calculate the sector which is the extension of the line segment on the
     * circle's side. The method doesn't detect when the two points of the line segment is on the opposite
     * sides of the circle.
     */
    static Sector calculateIntersection(Circle circle, Segment segment) {
        DPoint3[] sectorSidePoints = calcSidePointsFromDistance(circle, segment);

        if (sectorSidePoints == null) {
            return null;
        }

        Segment vector1 = new Segment(circle.getCenter(), sectorSidePoints[0]);
        Segment vector2 = new Segment(circle.getCenter(), sectorSidePoints[1]);

        double angle1 = Calculator.calcAngle(vector1);
        double angle2 = Calculator.calcAngle(vector2);

        // Center of the circle is equal with an end point of the vector
        if (Double.isNaN(angle1)) {
            // calcAngle gives NaN when a side point coincides with the centre, so the sector
            // collapses to the other direction.
            return new Sector(angle2, angle2);
        }
        if (Double.isNaN(angle2)) {
            return new Sector(angle1, angle1);
        }

        double maxAngle = Math.max(angle1, angle2), minAngle = Math.min(angle1, angle2);
        // A span above π is taken to cross angle 0, so the sector runs from the larger angle
        // through 0 to the smaller.
        if (maxAngle - minAngle > Math.PI) {
            return new Sector(maxAngle, minAngle);
        } else {
            return new Sector(minAngle, maxAngle);
        }
    }

    private static DPoint3[] calcSidePointsFromDistance(Circle circle, Segment segment) {
        DPoint3[] sectorSidePoints = new DPoint3[2];
        // The epsilon lets points just on the circle count as inside.
        boolean point1Inside = circle.getCenter().distance2D(segment.getEndPoint1()) < circle.getRadius() + epsilon;
        boolean point2Inside = circle.getCenter().distance2D(segment.getEndPoint2()) < circle.getRadius() + epsilon;
        boolean point1Center = circle.getCenter().distance2D(segment.getEndPoint1()) < epsilon;
        boolean point2Center = circle.getCenter().distance2D(segment.getEndPoint2()) < epsilon;

        // Both points are inside the circle
        if (point1Inside && point2Inside) {
            sectorSidePoints[0] = segment.getEndPoint1();
            sectorSidePoints[1] = segment.getEndPoint2();
            return sectorSidePoints;
        }

        // Only the first point is inside the circle
        if (point1Inside) {
            // An endpoint at the centre has no direction, so the other endpoint's direction is
            // used.
            if (point1Center) {
                sectorSidePoints[0] = segment.getEndPoint2();
                sectorSidePoints[1] = segment.getEndPoint2();
            } else {
                sectorSidePoints[0] = segment.getEndPoint1();
                sectorSidePoints[1] = segment.getEndPoint1();
            }
            return sectorSidePoints;
        }

        // Only the second point is inside the circle
        if (point2Inside) {
            if (point2Center) {
                sectorSidePoints[0] = segment.getEndPoint1();
                sectorSidePoints[1] = segment.getEndPoint1();
            } else {
                sectorSidePoints[0] = segment.getEndPoint2();
                sectorSidePoints[1] = segment.getEndPoint2();
            }
            return sectorSidePoints;
        }

        // There is no intersection
        return null;
    }

    public static class Calculator {
        /**
         * Calculates the angle of the vector between [0,2PI]
         */
        public static double calcAngle(Segment vector) {

            DPoint3 endPoint1 = vector.getEndPoint1();
            DPoint3 endPoint2 = vector.getEndPoint2();

            // A vertical vector gives an infinite tangent and atan of ±π/2; with the x test below,
            // straight up gives π/2 and straight down gives 3π/2.
            double tangent = (endPoint2.y - endPoint1.y) / (endPoint2.x - endPoint1.x);
            double arcTangent = Math.atan(tangent);

            if (arcTangent < 0) {
                // atan gives values in (-π/2, π/2); these shifts move them into the correct
                // quadrant in [0, 2π). For example, (-1, -1) gives π/4 + π = 5π/4.
                if (endPoint1.x <= endPoint2.x) {
                    arcTangent += 2 * Math.PI;
                } else {
                    arcTangent += Math.PI;
                }
            } else {
                if (!(endPoint1.x <= endPoint2.x)) {
                    arcTangent += Math.PI;
                }
            }

            return arcTangent;
        }
    }
}

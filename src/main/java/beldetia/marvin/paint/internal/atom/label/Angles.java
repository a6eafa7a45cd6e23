package beldetia.marvin.paint.internal.atom.label;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

/**
 * Constants must stay in ascending 15-degree order: ordinal() drives
 * counterClockwiseValuesBeginWith.
 */
@SuppressWarnings("unused")
public enum Angles {
    ANGLE_0(0.),
    ANGLE_15(0.2617993877991494),
    ANGLE_30(0.5235987755982988),
    ANGLE_45(Math.PI / 4),
    ANGLE_60(1.0471975511965976),
    ANGLE_75(1.3089969389957472),
    ANGLE_90(Math.PI / 2),

    ANGLE_105(1.832595714594046),
    ANGLE_120(2.0943951023931953),
    ANGLE_135(2.356194490192345),
    ANGLE_150(2.6179938779914944),
    ANGLE_165(2.8797932657906435),
    ANGLE_180(Math.PI),
    ANGLE_195(3.4033920413889427),
    ANGLE_210(3.665191429188092),
    ANGLE_225(3.9269908169872414),
    ANGLE_240(4.1887902047863905),
    ANGLE_255(4.4505895925855405),
    ANGLE_270(3 * Math.PI / 2),
    ANGLE_285(4.974188368183839),
    ANGLE_300(5.235987755982989),
    ANGLE_315(5.497787143782138),
    ANGLE_330(5.759586531581287),
    ANGLE_345(6.021385919380436),
    ANGLE_360(2 * Math.PI);

    private final double value;

    Angles(double value) {
        this.value = value;
    }

    public double asRadian() {
        return value;
    }

    public double asOppositeRadian() {
        return -value;
    }

    /**
     * Rotates the enum order so it starts at subjectAngle, e.g. ANGLE_345 gives ANGLE_345,
     * ANGLE_360, ANGLE_0, ANGLE_15 and so on. Both ANGLE_0 and ANGLE_360 are always included.
     */
    public static ImmutableList<Angles> counterClockwiseValuesBeginWith(Angles subjectAngle) {
        Preconditions.checkNotNull(subjectAngle, "subjectAngle must be not null!");
        ImmutableList.Builder<Angles> angles = ImmutableList.builder();

        Angles[] enumValues = Angles.values();

        for (int i = subjectAngle.ordinal(); i <= enumValues.length - 1; i++) {
            angles.add(enumValues[i]);
        }

        for (int i = 0; i < subjectAngle.ordinal(); i++) {
            angles.add(enumValues[i]);
        }

        return angles.build();
    }

    /**
     * Calculate angle between two points with a center of measurement.
     * <p>
     * The center of measurement is not the origin, but the third parameter: fixedX and fixedY.
     * Origin point of the y axis is the left-top corner of the panel.
     * </p>
     *
     * @param point1X first point x coordinate
     * @param point1Y first point y coordinate
     * @param point2X second point x coordinate
     * @param point2Y second point y coordinate
     * @param fixedX  fixed point x coordinate
     * @param fixedY  fixed point y coordinate
     * @return angle between received points with a center of fixed point
     */
    public static double angleBetweenTwoPointsWithFixedPoint(double point1X, double point1Y,
                                                             double point2X, double point2Y,
                                                             double fixedX, double fixedY) {
        // The y difference is flipped (fixed minus point) because screen y grows downwards, giving
        // mathematical counter-clockwise angles.
        double angle1 = Math.atan2(fixedY - point1Y, point1X - fixedX);
        double angle2 = Math.atan2(fixedY - point2Y, point2X - fixedX);

        return normalizeAngle(angle1 - angle2);
    }

    /**
     * Maps any finite angle into [0, 2*PI] by steps of 2*PI; 2*PI itself is kept, not turned into
     * 0. NaN is passed through. Very large magnitudes mean deep recursion, and infinity never
     * terminates.
     */
    public static double normalizeAngle(double subjectAngleAsRadian) {
        if (Double.isNaN(subjectAngleAsRadian)) {
            return subjectAngleAsRadian;
        }

        if (subjectAngleAsRadian >= Angles.ANGLE_0.asRadian()) {

            if (subjectAngleAsRadian > Angles.ANGLE_360.asRadian()) {

                return normalizeAngle(subjectAngleAsRadian - Angles.ANGLE_360
                    .asRadian());

            } else {

                return subjectAngleAsRadian;
            }

        } else {

            return normalizeAngle(subjectAngleAsRadian + Angles.ANGLE_360
                .asRadian());
        }
    }

    public static Quadrants getQuadrantByAngle(double angleInRadian) {
        double normalizedDegree = normalizeAngle(angleInRadian);
        return getQuadrants(normalizedDegree);
    }

    private static Quadrants getQuadrants(double normalizedAngle) {

        if (normalizedAngle <= ANGLE_90.asRadian()) {

            return Quadrants.I;

        } else if (normalizedAngle > ANGLE_90.asRadian()
            && normalizedAngle <= ANGLE_180.asRadian()) {

            return Quadrants.II;

        } else if (normalizedAngle > ANGLE_180.asRadian()
            && normalizedAngle <= ANGLE_270.asRadian()) {

            return Quadrants.III;

        } else if (normalizedAngle > ANGLE_270.asRadian()
            && normalizedAngle <= ANGLE_360.asRadian()) {

            return Quadrants.IV;

        } else return Quadrants.IV;

    }
}

package beldetia.marvin.sketch;

import beldetia.struc.DPoint3;

/**
 * Context class for rotation tool.
 */
public class RotationContext {

    /**
     * The state is static, so every rotation in the program shares a single begin point and
     * center.
     */
    private static DPoint3 begin;
    private static DPoint3 center;

    /**
     * Returns the angle difference between a previous point and a new point from the perspective of center
     * and turns the previous point by the returned angle, so the rounding remainder is kept.
     */
    public static double getAngleAndSetBegin(DPoint3 point) {
        // setCenter must be called after setBegin and before this method, because setBegin resets
        // the center to null.
        double angle = getAngle(center, begin, point);
        double dx = begin.x - center.x;
        double dy = begin.y - center.y;
        begin = new DPoint3(center.x + dx * Math.cos(angle) - dy * Math.sin(angle),
                center.y + dx * Math.sin(angle) + dy * Math.cos(angle), begin.z);
        return angle;
    }

    /**
     * Sets begin point of a rotation.
     */
    public static void setBegin(DPoint3 beginPoint) {
        begin = beginPoint;
        center = null;
    }

    /**
     * Sets center point of a rotation.
     */
    public static void setCenter(DPoint3 centerPoint) {
        center = centerPoint;
    }

    private static double getAngle(DPoint3 center, DPoint3 begin, DPoint3 end) {
        double comp1 = Math.atan2(end.y - center.y, end.x - center.x);
        double comp2 = Math.atan2(begin.y - center.y, begin.x - center.x);
        double rad = comp1 - comp2;
        // The angle is rounded to whole degrees and shifted into 0 to 359. For example, minus 30.4
        // degrees becomes 330, which is then returned in radians.
        double deg = Math.round(Math.toDegrees(rad));
        if (deg < 0) {
            deg += 360;
        }

        return Math.toRadians(deg);
    }
}

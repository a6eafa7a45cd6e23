package beldetia.common.util;

/**
 * Distances and angles of points given as {x, y, z} arrays. Angles are in degrees.
 */
public final class GeomCalc {

    private GeomCalc() {
    }

    public static double distance(double[] a, double[] b) {
        return distance(a[0], a[1], a[2], b[0], b[1], b[2]);
    }

    public static double distance(double x1, double y1, double z1, double x2, double y2, double z2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double dz = z2 - z1;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * @return the angle a1-a2-a3 at a2, 0..180 degrees
     */
    public static double angle(double[] a1, double[] a2, double[] a3) {
        double[] u = diff(a1, a2);
        double[] v = diff(a3, a2);
        // atan2 of the cross-product norm and the dot product stays accurate near 0 and 180
        // degrees. The norm is never negative, so the result stays in 0..180. A point equal to a2
        // gives 0.
        return Math.toDegrees(Math.atan2(norm(cross(u, v)), dot(u, v)));
    }

    /**
     * @return the torsion angle a1-a2-a3-a4 around the a2-a3 axis, -180..180 degrees (positive
     *         when a1 has to turn clockwise, looking from a2 to a3, to eclipse a4)
     */
    public static double dihedral(double[] a1, double[] a2, double[] a3, double[] a4) {
        double[] b1 = diff(a2, a1);
        double[] b2 = diff(a3, a2);
        double[] b3 = diff(a4, a3);
        double[] n1 = cross(b1, b2);
        double[] n2 = cross(b2, b3);
        // Dividing by the length of b2 gives the sine term the same scale, the product of the two
        // normal lengths, as dot(n1, n2). If a2 equals a3 this is 0/0 and the result is NaN.
        double y = dot(cross(n1, n2), b2) / norm(b2);
        return Math.toDegrees(Math.atan2(y, dot(n1, n2)));
    }

    private static double[] diff(double[] a, double[] b) {
        return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double[] cross(double[] u, double[] v) {
        return new double[] {u[1] * v[2] - u[2] * v[1], u[2] * v[0] - u[0] * v[2], u[0] * v[1] - u[1] * v[0]};
    }

    private static double dot(double[] u, double[] v) {
        return u[0] * v[0] + u[1] * v[1] + u[2] * v[2];
    }

    private static double norm(double[] u) {
        return Math.sqrt(dot(u, u));
    }
}

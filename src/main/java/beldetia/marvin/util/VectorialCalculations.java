package beldetia.marvin.util;

/**
 * Operations on 3D vectors given as double arrays. The result arrays may be the same as the
 * operands.
 */
public final class VectorialCalculations {

    private VectorialCalculations() {
    }

    /** Multiplies v by s in place. */
    public static void mul(double[] v, double s) {
        // Scales every element of v, unlike dot3D, which reads only the first three.
        for (int i = 0; i < v.length; i++) {
            v[i] *= s;
        }
    }

    /** r = a - b. */
    public static void minusVec(double[] a, double[] b, double[] r) {
        // Loops over r.length, so a and b must be at least as long as r.
        for (int i = 0; i < r.length; i++) {
            r[i] = a[i] - b[i];
        }
    }

    /** r = a + b. */
    public static void plusVec(double[] a, double[] b, double[] r) {
        for (int i = 0; i < r.length; i++) {
            r[i] = a[i] + b[i];
        }
    }

    /** r = a x b (cross product). */
    public static void getVector3D(double[] a, double[] b, double[] r) {
        // Computed into locals before r is written, so r may be the same array as a or b.
        double x = a[1] * b[2] - a[2] * b[1];
        double y = a[2] * b[0] - a[0] * b[2];
        double z = a[0] * b[1] - a[1] * b[0];
        r[0] = x;
        r[1] = y;
        r[2] = z;
    }

    /** Scales v to unit length in place (a zero vector stays zero). */
    public static void normalize(double[] v) {
        // A zero vector is left as it is rather than divided by zero into NaN. For example, (3, 4,
        // 0) has length 5 and becomes (0.6, 0.8, 0).
        double l = Math.sqrt(dot3D(v, v));
        if (l > 0) {
            mul(v, 1.0 / l);
        }
    }

    /** @return the squared distance of the points a and b */
    public static double getDistSq(double[] a, double[] b) {
        double dx = a[0] - b[0];
        double dy = a[1] - b[1];
        double dz = a[2] - b[2];
        // No square root, so compare the result with a squared threshold.
        return dx * dx + dy * dy + dz * dz;
    }

    /** @return the dot product of a and b */
    public static double dot3D(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }
}

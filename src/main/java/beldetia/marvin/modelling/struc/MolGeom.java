package beldetia.marvin.modelling.struc;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Vector helpers on 3D coordinates stored in double arrays.
 */
public class MolGeom {

    private MolGeom() {
    }

    /**
     * Returns a new array of the same length, so changes to the copy do not reach the original.
     */
    public static double[] arrayCopy(double[] a) {
        return a.clone();
    }

    /** Copies src into dst. */
    public static void arrayCopy(double[] src, double[] dst) {
        // Copies only the shorter length and never throws on a size mismatch: extra source values
        // are dropped, and extra target slots keep their values.
        System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length));
    }

    /**
     * Only the first three components are read, so longer arrays are treated as 3D. Example:
     * (1,2,3)·(4,5,6) = 32.
     */
    public static double dot3D(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    /**
     * Example: (3,4,0) has length 5.
     */
    public static double getLength(double[] v) {
        return Math.sqrt(dot3D(v, v));
    }

    /** out = a - b */
    public static void minusVec(double[] a, double[] b, double[] out) {
        // out may be the same array as a or b, since each component is read before it is written.
        for (int i = 0; i < 3; i++) {
            out[i] = a[i] - b[i];
        }
    }

    /** out = a + b */
    public static void plusVec(double[] a, double[] b, double[] out) {
        for (int i = 0; i < 3; i++) {
            out[i] = a[i] + b[i];
        }
    }

    /** Multiplies v by s in place. */
    public static void mul(double[] v, double s) {
        // Unlike the 3D helpers, this scales every element of the array.
        for (int i = 0; i < v.length; i++) {
            v[i] *= s;
        }
    }

    /** Scales v to unit length in place; a zero vector stays zero. */
    public static void normalize(double[] v) {
        double l = getLength(v);
        if (l > 0) {
            mul(v, 1 / l);
        }
    }

    /**
     * Projection of the point p onto the plane through the origin with the (not necessarily unit)
     * normal n: out = p - (p.n / n.n) n.
     */
    public static void parallelToPlaneUnnormalized(double[] p, double[] out, double[] n) {
        double nn = dot3D(n, n);
        // A zero normal gives f = 0, so out = p. Example: p = (1,2,3), n = (0,0,2) gives nn = 4, f
        // = 6/4 = 1.5 and out = (1,2,0).
        double f = nn == 0 ? 0 : dot3D(p, n) / nn;
        for (int i = 0; i < 3; i++) {
            out[i] = p[i] - f * n[i];
        }
    }

    /**
     * There is one row per atom, in atom index order.
     */
    public static double[][] getCoordniates(Molecule m) {
        double[][] c = new double[m.getAtomCount()][3];
        for (int i = 0; i < c.length; i++) {
            MolAtom a = m.getAtom(i);
            c[i][0] = a.getX();
            c[i][1] = a.getY();
            c[i][2] = a.getZ();
        }
        return c;
    }

    public static double[] getCenter(double[][] c) {
        double[] center = new double[3];
        for (double[] p : c) {
            // Summing into center itself works because plusVec is component-wise.
            plusVec(center, p, center);
        }
        // With no points the origin is returned, not NaN from dividing by zero.
        if (c.length > 0) {
            mul(center, 1.0 / c.length);
        }
        return center;
    }

    /**
     * Rotates the points by theta (radians) about the axis through (cx, cy, cz) with direction
     * (ax, ay, az), by Rodrigues' formula. Returns new arrays.
     */
    public static double[][] rot(double[][] c, double theta, double cx, double cy, double cz,
                                 double ax, double ay, double az) {
        double[] k = {ax, ay, az};
        normalize(k);
        double cos = Math.cos(theta), sin = Math.sin(theta);
        double[][] r = new double[c.length][3];
        for (int i = 0; i < c.length; i++) {
            // Shift so the axis passes through the origin; the centre is added back after
            // rotating.
            double[] v = {c[i][0] - cx, c[i][1] - cy, c[i][2] - cz};
            double kv = dot3D(k, v);
            double[] kxv = {k[1] * v[2] - k[2] * v[1], k[2] * v[0] - k[0] * v[2], k[0] * v[1] - k[1] * v[0]};
            for (int j = 0; j < 3; j++) {
                // Example: theta = 90°, k = z, v = (1,0,0) gives cos 0, sin 1, k×v = (0,1,0), k·v
                // = 0 and a result of (0,1,0).
                r[i][j] = v[j] * cos + kxv[j] * sin + k[j] * kv * (1 - cos);
            }
            r[i][0] += cx;
            r[i][1] += cy;
            r[i][2] += cz;
        }
        return r;
    }
}

package beldetia.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Moves a target molecule onto a pattern molecule by the least squares superposition of
 * matching atoms: target atom hit[i] is fitted onto pattern atom i (a negative entry leaves pattern
 * atom i out). Two-dimensional molecules are rotated in their plane only, so their drawing is never
 * mirrored; others are rotated in space (quaternion method). The error is the root mean square
 * distance of the fitted atoms.
 */
public class MolAligner {

    private Molecule pattern;
    private Molecule target;
    /**
     * NaN until the first calculate; a calculate that throws leaves the previous value.
     */
    private double error = Double.NaN;
    /** The fitted rotation (row major) and the two centroids. */
    private final double[] rot = new double[9];
    /**
     * The rotation and centroids stay zero until calculate, so align() without a prior calculate
     * puts every atom at the origin.
     */
    private final double[] patternCenter = new double[3];
    private final double[] targetCenter = new double[3];

    public MolAligner() {
    }

    public MolAligner(Molecule pattern, Molecule target) {
        this.pattern = pattern;
        this.target = target;
    }

    public void setPatternMolecule(Molecule pattern) {
        this.pattern = pattern;
    }

    public void setTargetMolecule(Molecule target) {
        this.target = target;
    }

    /**
     * @return the root mean square distance of the fitted atoms after the last calculation
     */
    public double getError() {
        return error;
    }

    /**
     * Calculates the superposition and moves the target.
     *
     * @throws IllegalArgumentException if no atom pair is given
     */
    public void align(int[] hit) {
        calculate(hit);
        align();
    }

    /**
     * Moves every atom of the target by the superposition calculated last.
     */
    public void align() {
        // Moves every target atom, not only matched ones, using the rotation and centroids of the
        // last calculate.
        for (int i = 0; i < target.getAtomCount(); i++) {
            MolAtom a = target.getAtom(i);
            double[] p = transform(a.getX(), a.getY(), a.getZ());
            a.setXYZ(p[0], p[1], p[2]);
        }
    }

    /**
     * Calculates the superposition of the target on the pattern without moving anything.
     *
     * @param hit for each pattern atom the index of the matching target atom, or a negative value
     * @throws IllegalArgumentException if no atom pair is given
     */
    public void calculate(int[] hit) {
        int n = 0;
        // Reset on each call because add() accumulates into them.
        java.util.Arrays.fill(patternCenter, 0);
        java.util.Arrays.fill(targetCenter, 0);
        // Entries beyond the pattern's atom count are ignored; a short hit leaves the remaining
        // pattern atoms out. hit[i] must be a valid target atom index.
        for (int i = 0; i < hit.length && i < pattern.getAtomCount(); i++) {
            if (hit[i] >= 0) {
                add(patternCenter, pattern.getAtom(i));
                add(targetCenter, target.getAtom(hit[i]));
                n++;
            }
        }
        if (n == 0) {
            // Thrown before the division by n, with the centroids left at zero.
            throw new IllegalArgumentException("No matching atoms to align");
        }
        for (int k = 0; k < 3; k++) {
            patternCenter[k] /= n;
            targetCenter[k] /= n;
        }
        // correlation matrix of the centred coordinates: s[j][k] = sum of target_j * pattern_k
        double[][] s = new double[3][3];
        for (int i = 0; i < hit.length && i < pattern.getAtomCount(); i++) {
            if (hit[i] >= 0) {
                double[] p = centred(pattern.getAtom(i), patternCenter);
                double[] t = centred(target.getAtom(hit[i]), targetCenter);
                for (int j = 0; j < 3; j++) {
                    for (int k = 0; k < 3; k++) {
                        s[j][k] += t[j] * p[k];
                    }
                }
            }
        }
        if (pattern.getDim() == 2 && target.getDim() == 2) {
            // phi maximises cos*(sxx+syy) + sin*(sxy-syx), the overlap of pattern and rotated
            // target. Example: target (±1,0) onto pattern (0,±1) gives sxy = 2 and all else 0, so
            // phi = 90 degrees. When both sums are zero, phi is 0.
            double phi = Math.atan2(s[0][1] - s[1][0], s[0][0] + s[1][1]);
            double c = Math.cos(phi);
            double si = Math.sin(phi);
            setRotation(new double[] {c, -si, 0, si, c, 0, 0, 0, 1});
        } else {
            // Unless both molecules are 2D, the fit is a full rotation in space.
            setRotation(quaternionRotation(s));
        }
        // Measured after the fit, so it is the deviation align() leaves.
        double sum = 0;
        for (int i = 0; i < hit.length && i < pattern.getAtomCount(); i++) {
            if (hit[i] >= 0) {
                MolAtom t = target.getAtom(hit[i]);
                MolAtom p = pattern.getAtom(i);
                double[] q = transform(t.getX(), t.getY(), t.getZ());
                double dx = q[0] - p.getX();
                double dy = q[1] - p.getY();
                double dz = q[2] - p.getZ();
                sum += dx * dx + dy * dy + dz * dz;
            }
        }
        error = Math.sqrt(sum / n);
    }

    private void setRotation(double[] r) {
        System.arraycopy(r, 0, rot, 0, 9);
    }

    private double[] transform(double x, double y, double z) {
        // The target centroid goes to the origin, is rotated, then moved to the pattern centroid,
        // so the matched centroids coincide.
        double[] v = {x - targetCenter[0], y - targetCenter[1], z - targetCenter[2]};
        double[] r = new double[3];
        for (int j = 0; j < 3; j++) {
            r[j] = rot[3 * j] * v[0] + rot[3 * j + 1] * v[1] + rot[3 * j + 2] * v[2] + patternCenter[j];
        }
        return r;
    }

    private static void add(double[] c, MolAtom a) {
        c[0] += a.getX();
        c[1] += a.getY();
        c[2] += a.getZ();
    }

    private static double[] centred(MolAtom a, double[] c) {
        return new double[] {a.getX() - c[0], a.getY() - c[1], a.getZ() - c[2]};
    }

    /**
     * The rotation that best turns the target vectors onto the pattern vectors: the unit
     * quaternion is the eigenvector of the largest eigenvalue of Horn's 4x4 matrix.
     */
    private static double[] quaternionRotation(double[][] s) {
        double sxx = s[0][0], sxy = s[0][1], sxz = s[0][2];
        double syx = s[1][0], syy = s[1][1], syz = s[1][2];
        double szx = s[2][0], szy = s[2][1], szz = s[2][2];
        // Symmetric, so the Jacobi iteration applies; the eigenvector of its largest eigenvalue is
        // the best rotation's quaternion.
        double[][] n = {
            {sxx + syy + szz, syz - szy, szx - sxz, sxy - syx},
            {syz - szy, sxx - syy - szz, sxy + syx, szx + sxz},
            {szx - sxz, sxy + syx, -sxx + syy - szz, syz + szy},
            {sxy - syx, szx + sxz, syz + szy, -sxx - syy + szz}};
        double[] q = largestEigenvector(n);
        // Each matrix entry is quadratic in q, so q and -q give the same rotation and the
        // eigenvector's sign does not matter.
        double w = q[0], x = q[1], y = q[2], z = q[3];
        return new double[] {
            w * w + x * x - y * y - z * z, 2 * (x * y - w * z), 2 * (x * z + w * y),
            2 * (x * y + w * z), w * w - x * x + y * y - z * z, 2 * (y * z - w * x),
            2 * (x * z - w * y), 2 * (y * z + w * x), w * w - x * x - y * y + z * z};
    }

    /**
     * Jacobi eigenvalue iteration of a symmetric matrix (changed in place).
     *
     * @return the unit eigenvector of the largest eigenvalue
     */
    private static double[] largestEigenvector(double[][] a) {
        int n = a.length;
        double[][] v = new double[n][n];
        for (int i = 0; i < n; i++) {
            v[i][i] = 1;
        }
        // At most 100 sweeps bound the time if the off-diagonal sum never falls below the
        // threshold.
        for (int sweep = 0; sweep < 100; sweep++) {
            double off = 0;
            for (int p = 0; p < n; p++) {
                for (int q = p + 1; q < n; q++) {
                    off += a[p][q] * a[p][q];
                }
            }
            // 1e-22 on the squared sum means off-diagonal entries of about 1e-11.
            if (off < 1e-22) {
                break;
            }
            for (int p = 0; p < n; p++) {
                for (int q = p + 1; q < n; q++) {
                    // Skipping zero entries also avoids dividing by zero in theta.
                    if (a[p][q] == 0) {
                        continue;
                    }
                    double theta = (a[q][q] - a[p][p]) / (2 * a[p][q]);
                    // t is the smaller root of t^2 + 2*theta*t - 1 = 0, so |t| <= 1 and the angle
                    // stays within 45 degrees.
                    double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
                    if (theta == 0) {
                        // signum(0) is 0, which would give no rotation; equal diagonal entries
                        // need 45 degrees, that is t = 1.
                        t = 1;
                    }
                    double c = 1 / Math.sqrt(t * t + 1);
                    double sn = t * c;
                    // Columns, then rows: a becomes J^T a J and stays symmetric, while v collects
                    // the rotations, so its columns become the eigenvectors.
                    for (int k = 0; k < n; k++) {
                        double akp = a[k][p];
                        double akq = a[k][q];
                        a[k][p] = c * akp - sn * akq;
                        a[k][q] = sn * akp + c * akq;
                    }
                    for (int k = 0; k < n; k++) {
                        double apk = a[p][k];
                        double aqk = a[q][k];
                        a[p][k] = c * apk - sn * aqk;
                        a[q][k] = sn * apk + c * aqk;
                    }
                    for (int k = 0; k < n; k++) {
                        double vkp = v[k][p];
                        double vkq = v[k][q];
                        v[k][p] = c * vkp - sn * vkq;
                        v[k][q] = sn * vkp + c * vkq;
                    }
                }
            }
        }
        // After convergence the diagonal holds the eigenvalues, and the column of v at the largest
        // one is its eigenvector.
        int best = 0;
        for (int i = 1; i < n; i++) {
            if (a[i][i] > a[best][best]) {
                best = i;
            }
        }
        double[] e = new double[n];
        double norm = 0;
        for (int i = 0; i < n; i++) {
            e[i] = v[i][best];
            norm += e[i] * e[i];
        }
        // v is orthogonal, so this norm is near 1; dividing removes rounding drift.
        norm = Math.sqrt(norm);
        for (int i = 0; i < n; i++) {
            e[i] /= norm;
        }
        return e;
    }
}

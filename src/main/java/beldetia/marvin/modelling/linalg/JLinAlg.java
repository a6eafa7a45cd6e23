package beldetia.marvin.modelling.linalg;

import java.util.BitSet;

/**
 * Small dense linear algebra helpers for the modelling code: vector products and the
 * diagonalization of symmetric 3x3 (or larger) matrices.
 */
public class JLinAlg {

    /** Matrix type bit: only the lower triangle is set, the matrix is symmetric. */
    public static final int SYMMETRIC = 1;

    private JLinAlg() {
    }

    public static double VDot(double[] a, double[] b) {
        double s = 0;
        // Only the first min(a.length, b.length) components are multiplied, so the extra entries
        // of a longer vector are ignored and an empty vector gives 0.
        int n = Math.min(a.length, b.length);
        for (int i = 0; i < n; i++) {
            s += a[i] * b[i];
        }
        return s;
    }

    public static double VLength(double[] v) {
        return Math.sqrt(VDot(v, v));
    }

    /**
     * Unit vector of the n components of v that start at offset; written into out when it is not
     * null. A zero vector gives a zero vector.
     */
    public static double[] VectUnit(int n, double[] v, int offset, double[] out) {
        // A given out array is overwritten and must have at least n entries.
        if (out == null) {
            out = new double[n];
        }
        double len = 0;
        for (int i = 0; i < n; i++) {
            len += v[offset + i] * v[offset + i];
        }
        len = Math.sqrt(len);
        for (int i = 0; i < n; i++) {
            // A zero vector would divide by zero here, so it gives zeros instead of NaN.
            out[i] = len == 0 ? 0 : v[offset + i] / len;
        }
        return out;
    }

    /**
     * Product of the matrix and the vector.
     */
    public static double[] mVMultiply(Matrix m, double[] v) {
        double[] r = new double[m.rows];
        for (int i = 0; i < m.rows; i++) {
            double s = 0;
            // Entries of v past the column count are ignored, and a short v acts as if padded with
            // zeros. The result always has m.rows entries.
            for (int j = 0; j < m.cols && j < v.length; j++) {
                s += m.a[i][j] * v[j];
            }
            r[i] = s;
        }
        return r;
    }

    /**
     * Dense matrix. After {@link #diagonalize()} the eigenvalues are in {@link #aREW} in increasing
     * order and the rows of {@link #aREV} are the matching unit eigenvectors, so multiplying a
     * vector by aREV gives its components along the principal axes.
     */
    public static class Matrix {

        final int rows;
        final int cols;
        final double[][] a;
        private final boolean symmetric;

        /** Eigenvalues, increasing. */
        public double[] aREW;

        /** Eigenvectors as rows. */
        public Matrix aREV;

        public Matrix(double[][] values) {
            rows = values.length;
            // An empty array gives a 0x0 matrix. Only the first row's length is used: longer rows
            // are cut off and shorter rows make arraycopy throw.
            cols = rows == 0 ? 0 : values[0].length;
            a = new double[rows][cols];
            for (int i = 0; i < rows; i++) {
                System.arraycopy(values[i], 0, a[i], 0, cols);
            }
            symmetric = false;
        }

        /**
         * @param type bit {@link #SYMMETRIC}: only the lower triangle is set
         */
        public Matrix(int rows, int cols, BitSet type) {
            this.rows = rows;
            this.cols = cols;
            a = new double[rows][cols];
            symmetric = type != null && type.get(SYMMETRIC);
        }

        public int getRowCount() {
            return rows;
        }

        public double getElement(int i, int j) {
            return a[i][j];
        }

        public void setElement(int i, int j, double v) {
            a[i][j] = v;
        }

        /**
         * Same as {@link #diagonalize()}; the arguments are kept for the callers that pass the
         * first row and column of the block (always 0 here).
         */
        public void diagonalize(int row, int col) {
            // row and col are not read.
            diagonalize();
        }

        /**
         * Jacobi diagonalization of the symmetric matrix (the lower triangle is used).
         */
        public void diagonalize() {
            // The matrix is taken as square with size rows. Only the leading rows x rows block is
            // read.
            int n = rows;
            double[][] s = new double[n][n];
            double[][] v = new double[n][n];
            for (int i = 0; i < n; i++) {
                for (int j = 0; j <= i; j++) {
                    // For a symmetric type only the lower triangle a[i][j] with j <= i is read;
                    // otherwise the two halves are averaged. Either way the rotations work on an
                    // exactly symmetric copy.
                    s[j][i] = symmetric ? a[i][j] : 0.5 * (a[i][j] + a[j][i]);
                    s[i][j] = s[j][i];
                }
                v[i][i] = 1;
            }
            // At most 100 sweeps. Without convergence the current diagonal is still reported as
            // the eigenvalues.
            for (int sweep = 0; sweep < 100; sweep++) {
                double off = 0;
                for (int p = 0; p < n; p++) {
                    for (int q = p + 1; q < n; q++) {
                        off += s[p][q] * s[p][q];
                    }
                }
                // The threshold is absolute: the sum of squared off-diagonal elements, not scaled
                // by the size of the entries.
                if (off < 1e-24) {
                    break;
                }
                for (int p = 0; p < n; p++) {
                    for (int q = p + 1; q < n; q++) {
                        // Skipping zero elements also avoids the division by zero in theta.
                        if (s[p][q] == 0) {
                            continue;
                        }
                        double theta = (s[q][q] - s[p][p]) / (2 * s[p][q]);
                        // t is the root of t^2 + 2 theta t - 1 = 0 with |t| <= 1, which makes the
                        // new s[p][q] zero with a rotation of at most 45 degrees. Example: equal
                        // diagonal and s[p][q] = 1 give theta = 0, t = 1, c = sn = 0.707.
                        double t = Math.signum(theta == 0 ? 1 : theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
                        double c = 1 / Math.sqrt(t * t + 1);
                        double sn = t * c;
                        for (int k = 0; k < n; k++) {
                            double x = s[k][p], y = s[k][q];
                            s[k][p] = c * x - sn * y;
                            s[k][q] = sn * x + c * y;
                        }
                        for (int k = 0; k < n; k++) {
                            double x = s[p][k], y = s[q][k];
                            s[p][k] = c * x - sn * y;
                            s[q][k] = sn * x + c * y;
                        }
                        // v collects the same rotations, so its columns end as the eigenvectors of
                        // the starting matrix.
                        for (int k = 0; k < n; k++) {
                            double x = v[k][p], y = v[k][q];
                            v[k][p] = c * x - sn * y;
                            v[k][q] = sn * x + c * y;
                        }
                    }
                }
            }
            Integer[] order = new Integer[n];
            for (int i = 0; i < n; i++) {
                order[i] = i;
            }
            // Arrays.sort on objects is stable, so equal eigenvalues keep their index order.
            java.util.Arrays.sort(order, (x, y) -> Double.compare(s[x][x], s[y][y]));
            aREW = new double[n];
            aREV = new Matrix(n, n, null);
            for (int i = 0; i < n; i++) {
                aREW[i] = s[order[i]][order[i]];
                for (int k = 0; k < n; k++) {
                    // Column order[i] of v becomes row i of aREV.
                    aREV.a[i][k] = v[k][order[i]];
                }
            }
        }
    }
}

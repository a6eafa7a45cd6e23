package beldetia.calculations.training;

/**
 * Least squares fitting of the experimental values on the descriptor matrix by singular value
 * decomposition (one-sided Jacobi rotations). Descriptor columns that are zero in every row carry
 * no information: their coefficient is NaN and they are left out of the covariance matrix, as
 * {@link SVDTrainingResult#getFilter()} and the prediction algorithms expect. Singular values
 * below a relative tolerance are dropped, which gives the minimum norm solution for collinear
 * descriptors.
 */
public class SVDFitting implements FittingAlgorithm<SVDTrainingResult> {

    /**
     * Relative cutoff: a singular value at most TOLERANCE times the largest counts as zero, e.g.
     * with a largest of 5 everything up to 5e-10 is dropped.
     */
    private static final double TOLERANCE = 1e-10;

    private DescriptorMatrix matrix;

    private double[] values;

    private volatile float progress = 0f;

    public void setDescriptorMatrix(final DescriptorMatrix matrix) {
        this.matrix = matrix;
    }

    public void setExperimentalValues(final double[] values) {
        this.values = values;
    }

    public float getProgress() {
        return progress;
    }

    public SVDTrainingResult getResult() {
        progress = 0f;
        // Only the first min(rows, values) observations are fitted; extra rows or extra values
        // never enter the fit.
        final int n = Math.min(matrix.getRowCount(), values.length);
        final int cols = matrix.getColumnCount();
        // columns used in the fit
        final boolean[] used = new boolean[cols];
        // p counts the columns that are nonzero in at least one fitted row, and it sizes b, v and
        // the covariance matrix.
        int p = 0;
        for (int i = 0; i < n; i++) {
            final double[] row = matrix.getRow(i);
            for (int j = 0; j < cols; j++) {
                if (!used[j] && row[j] != 0.0) {
                    used[j] = true;
                    p++;
                }
            }
        }
        // colIndex maps reduced column k to its original column in ascending order, e.g. used {F,
        // T, F, T} gives {1, 3}.
        final int[] colIndex = new int[p];
        for (int j = 0, k = 0; j < cols; j++) {
            if (used[j]) {
                colIndex[k++] = j;
            }
        }
        // u starts as the reduced n x p design matrix and becomes U * S
        final double[][] u = new double[n][p];
        for (int i = 0; i < n; i++) {
            final double[] row = matrix.getRow(i);
            for (int k = 0; k < p; k++) {
                u[i][k] = row[colIndex[k]];
            }
        }
        // v starts as the identity so that after jacobi it holds the product of all rotations.
        final double[][] v = new double[p][p];
        for (int k = 0; k < p; k++) {
            v[k][k] = 1.0;
        }
        jacobi(u, v, n, p);
        progress = 0.8f;

        // After jacobi the columns of u are orthogonal, so their norms are the singular values.
        final double[] s = new double[p];
        double sMax = 0;
        for (int k = 0; k < p; k++) {
            double norm = 0;
            for (int i = 0; i < n; i++) {
                norm += u[i][k] * u[i][k];
            }
            s[k] = Math.sqrt(norm);
            sMax = Math.max(sMax, s[k]);
        }
        // b = V * S^-1 * U^T * y, with U = u / s
        final double[] b = new double[p];
        final double[][] cov = new double[p][p];
        for (int k = 0; k < p; k++) {
            // A dropped direction adds nothing to b or cov, which gives the minimum norm solution;
            // if every s is zero, b stays all zero.
            if (s[k] <= TOLERANCE * sMax || s[k] == 0) {
                continue;
            }
            double uy = 0;
            for (int i = 0; i < n; i++) {
                uy += u[i][k] * values[i];
            }
            // u holds U * S, so U^T y / s = (u^T y) / s^2
            final double f = uy / (s[k] * s[k]);
            final double inv2 = 1.0 / (s[k] * s[k]);
            for (int j = 0; j < p; j++) {
                b[j] += v[j][k] * f;
                for (int l = 0; l < p; l++) {
                    // cov = V S^-2 V^T over the kept directions: the coefficient covariance in
                    // units of the error variance, indexed by reduced column.
                    cov[j][l] += v[j][k] * v[l][k] * inv2;
                }
            }
        }
        // Unused columns keep NaN, so they can be told apart from a fitted zero coefficient.
        final double[] coefficient = new double[cols];
        for (int j = 0; j < cols; j++) {
            coefficient[j] = Double.NaN;
        }
        for (int k = 0; k < p; k++) {
            coefficient[colIndex[k]] = b[k];
        }
        double rss = 0;
        for (int i = 0; i < n; i++) {
            final double[] row = matrix.getRow(i);
            double pred = 0;
            for (int k = 0; k < p; k++) {
                pred += row[colIndex[k]] * b[k];
            }
            rss += (values[i] - pred) * (values[i] - pred);
        }
        final SVDTrainingResult result = new SVDTrainingResult(coefficient);
        result.setMatrix(cov);
        // Degrees of freedom are n - p, e.g. n 10, p 3 and rss 14 give sqrt(2), about 1.41; with n
        // <= p the error is NaN.
        result.setStandardError(n > p ? Math.sqrt(rss / (n - p)) : Double.NaN);
        progress = 1f;
        return result;
    }

    /**
     * One-sided Jacobi: rotates column pairs of a until they are orthogonal, accumulating the
     * rotations in v, so that a = U * S and the original matrix is a * v^T.
     */
    private void jacobi(final double[][] a, final double[][] v, final int n, final int p) {
        // At most 60 sweeps; the loop stops earlier once every column pair is orthogonal to a
        // relative 1e-12.
        for (int sweep = 0; sweep < 60; sweep++) {
            double off = 0;
            for (int j = 0; j < p - 1; j++) {
                for (int k = j + 1; k < p; k++) {
                    double alpha = 0, beta = 0, gamma = 0;
                    for (int i = 0; i < n; i++) {
                        alpha += a[i][j] * a[i][j];
                        beta += a[i][k] * a[i][k];
                        gamma += a[i][j] * a[i][k];
                    }
                    // Pairs that are already orthogonal are not rotated and do not raise off.
                    if (gamma == 0 || Math.abs(gamma) <= 1e-15 * Math.sqrt(alpha * beta)) {
                        continue;
                    }
                    off = Math.max(off, Math.abs(gamma) / Math.sqrt(alpha * beta));
                    // The rotation zeroes the inner product of columns j and k; t is the smaller
                    // root, so |t| <= 1 and the angle is at most 45 degrees.
                    final double zeta = (beta - alpha) / (2 * gamma);
                    final double t = Math.signum(zeta == 0 ? 1 : zeta) / (Math.abs(zeta) + Math.sqrt(1 + zeta * zeta));
                    final double c = 1 / Math.sqrt(1 + t * t);
                    final double sn = c * t;
                    for (int i = 0; i < n; i++) {
                        final double x = a[i][j], y = a[i][k];
                        a[i][j] = c * x - sn * y;
                        a[i][k] = sn * x + c * y;
                    }
                    // The same rotation on v keeps the original matrix equal to a * v^T.
                    for (int i = 0; i < p; i++) {
                        final double x = v[i][j], y = v[i][k];
                        v[i][j] = c * x - sn * y;
                        v[i][k] = sn * x + c * y;
                    }
                }
            }
            // Sweep index 3 gives 0.3; from the tenth sweep on, progress stays at 0.75.
            progress = (float) Math.min(0.75, 0.75 * (sweep + 1) / 10.0);
            if (off < 1e-12) {
                break;
            }
        }
    }

    /**
     * Half width of the prediction interval of a predicted value at the given confidence level:
     * z * se * sqrt(1 + x' C x), where C is the covariance matrix of the fit (in units of the
     * error variance) and z the two-sided normal quantile.
     *
     * @param coefs the (filtered) descriptor vector of the predicted item
     * @param se the standard error of the fit
     * @param cov the covariance matrix of the fitted coefficients
     * @param confL the confidence level, e.g. 0.95
     */
    public static double calcPredictionError(double[] coefs, double se, double[][] cov, double confL) {
        double q = 0;
        // If the lengths differ, only the leading block is used.
        final int p = Math.min(coefs.length, cov.length);
        for (int i = 0; i < p; i++) {
            for (int j = 0; j < p; j++) {
                q += coefs[i] * cov[i][j] * coefs[j];
            }
        }
        // For confL 0.95 the quantile is taken at 0.975, about 1.96; a confL outside (-1, 1) gives
        // NaN.
        return normalQuantile(0.5 + confL / 2) * se * Math.sqrt(1 + q);
    }

    /**
     * Inverse of the standard normal distribution function (rational approximation of P. J.
     * Acklam, relative error below 1.2e-9).
     */
    private static double normalQuantile(double p) {
        final double[] a = {-3.969683028665376e+01, 2.209460984245205e+02, -2.759285104469687e+02,
                1.383577518672690e+02, -3.066479806614716e+01, 2.506628277459239e+00};
        final double[] b = {-5.447609879822406e+01, 1.615858368580409e+02, -1.556989798598866e+02,
                6.680131188771972e+01, -1.328068155288572e+01};
        final double[] c = {-7.784894002430293e-03, -3.223964580411365e-01, -2.400758277161838e+00,
                -2.549732539343734e+00, 4.374664141464968e+00, 2.938163982698783e+00};
        final double[] d = {7.784695709041462e-03, 3.224671290700398e-01, 2.445134137142996e+00,
                3.754408661907416e+00};
        // Only the open interval (0, 1) has a finite quantile.
        if (p <= 0 || p >= 1) {
            return Double.NaN;
        }
        // The lower tail uses a rational function of sqrt(-2 ln p); the upper tail follows by
        // symmetry.
        if (p < 0.02425) {
            final double q = Math.sqrt(-2 * Math.log(p));
            return (((((c[0] * q + c[1]) * q + c[2]) * q + c[3]) * q + c[4]) * q + c[5])
                    / ((((d[0] * q + d[1]) * q + d[2]) * q + d[3]) * q + 1);
        }
        if (p > 1 - 0.02425) {
            return -normalQuantile(1 - p);
        }
        // The central region uses a rational function of r = q^2 times q, so the result is odd in
        // q and is 0 at p 0.5.
        final double q = p - 0.5;
        final double r = q * q;
        return (((((a[0] * r + a[1]) * r + a[2]) * r + a[3]) * r + a[4]) * r + a[5]) * q
                / (((((b[0] * r + b[1]) * r + b[2]) * r + b[3]) * r + b[4]) * r + 1);
    }
}

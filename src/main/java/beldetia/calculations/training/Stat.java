package beldetia.calculations.training;

/**
 * Statistical Utility class, contains many statistics related static methods.
 */
public class Stat {

    public static double pearsonR2(double[] x, double[] y) {
        double xMean = mean(x);

        double sSD = 0;
        double preSS = 0;
        for (int i = 0; i < x.length; i++) {
            sSD += (x[i] - xMean) * (x[i] - xMean);
            preSS += (y[i] - x[i]) * (y[i] - x[i]);
        }

        // The denominator uses only x, and the residuals are y minus x, so x and y are not
        // interchangeable. If every x equals its mean, sSD is zero and the result is infinite or
        // NaN.
        double r2 = 1 - preSS / sSD;
        return r2;
    }

    public static double pearsonR(double[] x, double[] y) {
        double meanX = mean(x);
        double meanY = mean(y);

        return pearsonR(x, meanX, y, meanY);
    }

    public static double pearsonR(double[] x, double meanX, double[] y, double meanY) {
        // The denominator multiplies the two values from variance, which are standard deviations,
        // and both use sample (n - 1) scaling like covariance.
        return covariance(x, meanX, y, meanY)
            / (variance(x, meanX) * variance(y, meanY));
    }

    /**
     * Covariance of the two vectors. Vectors should be of same length. It is assumed that you are dealing with sample data.
     */
    public static double covariance(double[] v1, double[] v2) {
        return covariance(v1, mean(v1), v2, mean(v2));
    }

    /**
     * Covariance of the two vectors. Vectors should be of same length. It is assumed that you are dealing with sample data.
     * @param mean1 the mean of the first vector
     * @param mean2 the mean of the second vector
     */
    public static double covariance(double[] v1, double mean1, double[] v2, double mean2) {
        // Only the first min(length) pairs are summed, but the means passed in may come from the
        // full vectors.
        int l = Math.min(v1.length, v2.length);
        double res = 0;
        for (int i = 0; i < l; i++) {
            res += ((v1[i] - mean1) * (v2[i] - mean2));
        }
        // Sample covariance divides by n - 1. A single pair gives 0 / 0, which is NaN.
        res /= (l - 1.0);
        return res;
    }

    /**
     * Scales the vector with subtracting the mean and dividing with the standard deviation of the vector. The values of the vector
     * will be changed.
     */
    public static void autoScale(double[] v, double mean, double var) {
        // NaN is the marker for "compute it here", so a caller can supply either value or neither.
        if (Double.isNaN(mean)) {
            mean = mean(v);
        }
        if (Double.isNaN(var)) {
            var = variance(v, mean);
        }
        // A constant vector would otherwise be divided by zero. With var set to 1 it is only
        // centred, for example {3, 3} becomes {0, 0}.
        if (var == 0) {
            var = 1;
        }

        for (int i = 0; i < v.length; i++) {
            v[i] = (v[i] - mean) / var;
        }
    }

    /**
     * Scales the vector with subtracting the mean and dividing with the standard deviation of the vector. The values of the vector
     * will be changed.
     */
    public static void autoScale(double[] v) {
        autoScale(v, Double.NaN, Double.NaN);
    }

    /**
     * Centralizes the vector with subtracting the mean of the vector. The values of the vector will be changed.
     */
    public static void central(double[] v) {
        double m = mean(v);
        for (int i = 0; i < v.length; i++) {
            v[i] -= m;
        }
    }

    /**
     * Scales the vector by dividing with the standard deviation of the vector. The values of the vector
     * will be changed.
     *
     * @param mean
     *            the mean of the vector
     */
    public static void scale(double[] v, double mean) {
        // There is no zero guard here, so a constant vector becomes NaN or infinite values.
        double s = variance(v, mean);
        for (int i = 0; i < v.length; i++) {
            v[i] /= s;
        }
    }

    /**
     * Standard deviation of the vector. It is assumed that you are dealing with sample data.
     */
    public static double variance(double[] v) {
        return variance(v, Double.NaN);
    }

    /**
     * Standard deviation of the vector. It is assumed that you are dealing with sample data.
     * @param mean
     *            the mean of the vector
     */
    public static double variance(double[] v, double mean) {
        // A single value has no spread, so it returns 0 instead of dividing by n - 1 = 0.
        if (v.length == 1) {
            return 0;
        } else if (v.length == 0) {
            throw new UnsupportedOperationException("Calculating variance of a zero length vector.");
        }
        if (Double.isNaN(mean)) {
            mean = mean(v);
        }
        double s = 0;
        for (int i = 0; i < v.length; i++) {
            s += (v[i] - mean) * (v[i] - mean);
        }
        //Minus 1 because we are dealing with sample data.
        s /= (v.length - 1.0);

        // The method returns the square root, which is the standard deviation despite the method's
        // name. For example, {1, 3} gives sqrt(2 / 1) ≈ 1.414.
        return Math.sqrt(s);
    }

    public static double mean(double[] v) {
        if (v.length == 0) {
            throw new UnsupportedOperationException("Calculating mean of a zero length vector.");
        }
        double r = 0;
        for (int i = 0; i < v.length; i++) {
            r += v[i];
        }

        r /= (double) v.length;

        return r;
    }

    public static double rMSDev(double[] x, double[] y) {
        double sD = 0;
        for (int i = 0; i < x.length; i++) {
            sD += (x[i] - y[i]) * (x[i] - y[i]);
        }
        // The division is by the length of x. If y is shorter, indexing throws, and if x is empty
        // the result is NaN.
        sD = Math.sqrt(sD / x.length);
        return sD;
    }

    /**
     * Dot product.
     */
    public static double multiply(double[] vec1, double[] vec2) {
        return multiply(vec1, vec2, false);
    }

    /**
     * Dot product. The shorter vector is padded with zeros.
     * @param ignoreNaN true if pairwise products that are NaN should be skipped; otherwise pairs with a zero
     *            are skipped and the summation stops once the result is NaN
     */
    public static double multiply(double[] vec1, double[] vec2, boolean ignoreNaN) {
        double[] fitted1 = vec1;
        double[] fitted2 = vec2;
        if (vec1.length < vec2.length) {
            fitted1 = fitToSize(vec1, vec2.length);
        } else if (vec2.length < vec1.length) {
            fitted2 = fitToSize(vec2, vec1.length);
        }

        double multiplication = 0;
        for (int i = 0; i < fitted1.length; i++) {
            double mul = fitted1[i] * fitted2[i];
            // Without ignoreNaN, pairs containing a zero are skipped, so 0 * NaN or 0 * infinity
            // never enters the sum. For example, {0, 2} · {NaN, 3} gives 6.
            boolean skip = ignoreNaN ? Double.isNaN(mul) : ((fitted1[i] == 0) || (fitted2[i] == 0));
            if (!(skip)) {
                multiplication += mul;
            }
            // A NaN sum can never recover, so the loop stops early.
            if (!ignoreNaN && Double.isNaN(multiplication)) {
                return multiplication;
            }
        }
        return multiplication;
    }

    /**
     * Multiplies a vector by a scalar.
     */
    public static double[] multiply(double[] vector, double scalar) {
        double[] result = new double[vector.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = vector[i] * scalar;
        }
        return result;
    }

    /**
     * Sum of two vectors.
     */
    public static double[] sum(double[] vec1, double[] vec2) {
        // The result takes vec1's length, and vec2 must be at least as long.
        double[] result = new double[vec1.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = vec1[i] + vec2[i];
        }
        return result;
    }

    /**
     * The new array is zero-padded. For example, {1, 2} fitted to length 4 becomes {1, 2, 0, 0}.
     * The input is returned as is when it is already long enough.
     */
    private static double[] fitToSize(double[] vec, int length) {
        if (vec.length >= length) {
            return vec;
        }
        double[] tmpVec = new double[length];
        System.arraycopy(vec, 0, tmpVec, 0, vec.length);
        return tmpVec;
    }

    public static double calcPredictionError(double[] coefs, double se, double confL, double[][] cov) {
        // The argument order differs from the SVDFitting call, with confL and cov swapped.
        return SVDFitting.calcPredictionError(coefs, se, cov, confL);
    }
}

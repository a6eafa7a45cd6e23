package beldetia.marvin.modelling.linalg;

/**
 * Minimizes a function of many variables with its gradient (limited memory BFGS with a
 * backtracking line search). The run stops when the root mean square of the gradient drops below
 * the limit, when the function is cancelled, or after the step limit. The variables are those of
 * the function itself: the array that {@link FunctionToMinimize#getVariables()} returns is
 * changed in place and handed back with {@link FunctionToMinimize#setVariables(double[])} before
 * each evaluation, so a function that works from its own array (MPOptimizer) sees every move.
 */
public class GradientOptimization {

    /**
     * A function to minimize: the optimizer sets the variables, then reads the value and the
     * gradient at them.
     */
    public interface FunctionToMinimize {

        /** Sets the variables; returns false when the function cannot be evaluated there. */
        boolean setVariables(double[] variables);

        double getFunctionValue();

        double[] getFunctionGradient();

        /** @return the current variables; the optimizer changes this array in place */
        double[] getVariables();

        boolean isCancelled();

        /** Progress output, may be empty. */
        void print();

        void print(String comment);
    }

    /**
     * Thrown when the function gives no finite value at the start point.
     */
    public static class GradientOptimizationException extends Exception {

        private static final long serialVersionUID = 1L;

        public GradientOptimizationException(String message) {
            super(message);
        }
    }

    /**
     * Number of (s, y) pairs kept; they form a ring in which head is the slot written next.
     */
    private static final int MEMORY = 8;

    private final FunctionToMinimize function;
    private double gradientRMSLimit = 0.01;
    private int maxSteps = 2000;
    private boolean converged;

    public GradientOptimization(FunctionToMinimize function) {
        this.function = function;
    }

    public void setGradientRMSLimit(double limit) {
        gradientRMSLimit = limit;
    }

    public void setMaxSteps(int steps) {
        maxSteps = steps;
    }

    public boolean isOptimizationConverged() {
        return converged;
    }

    /**
     * Runs the minimization; the function is left at the lowest point found.
     */
    public void run() throws GradientOptimizationException {
        converged = false;
        double[] x = function.getVariables();
        int n = x.length;
        // The function is evaluated at its own current variables first; this return value is
        // ignored.
        function.setVariables(x);
        double fx = function.getFunctionValue();
        if (Double.isNaN(fx) || Double.isInfinite(fx)) {
            throw new GradientOptimizationException("The function has no finite value at the start point.");
        }
        // Copied so that later evaluations cannot change the stored gradient through a shared
        // array.
        double[] g = function.getFunctionGradient().clone();
        double[][] s = new double[MEMORY][n];
        double[][] y = new double[MEMORY][n];
        double[] rho = new double[MEMORY];
        double[] alpha = new double[MEMORY];
        int stored = 0;
        int head = 0;
        double[] d = new double[n];
        double[] x0 = new double[n];
        for (int step = 0; step < maxSteps; step++) {
            // Convergence is checked before every step; converged is set only here and by the
            // stationary-point exit.
            if (rms(g) < gradientRMSLimit) {
                converged = true;
                break;
            }
            if (function.isCancelled()) {
                break;
            }
            // two loop recursion: d = -H g
            for (int i = 0; i < n; i++) {
                d[i] = -g[i];
            }
            for (int k = 0; k < stored; k++) {
                // Newest pair first: with head 0, k = 0 uses slot 7.
                int j = (head - 1 - k + MEMORY) % MEMORY;
                alpha[j] = rho[j] * dot(s[j], d);
                for (int i = 0; i < n; i++) {
                    d[i] -= alpha[j] * y[j][i];
                }
            }
            if (stored > 0) {
                int j = (head - 1 + MEMORY) % MEMORY;
                // Scales the start matrix by s·y / y·y of the newest pair.
                double gamma = dot(s[j], y[j]) / dot(y[j], y[j]);
                for (int i = 0; i < n; i++) {
                    d[i] *= gamma;
                }
            } else {
                // first step: move no variable by more than 0.1
                double max = 0;
                for (int i = 0; i < n; i++) {
                    max = Math.max(max, Math.abs(d[i]));
                }
                // E.g. a largest component of 2 scales the whole direction by 0.05.
                if (max > 0.1) {
                    for (int i = 0; i < n; i++) {
                        d[i] *= 0.1 / max;
                    }
                }
            }
            // Second loop goes from the oldest pair back to the newest.
            for (int k = stored - 1; k >= 0; k--) {
                int j = (head - 1 - k + MEMORY) % MEMORY;
                double beta = rho[j] * dot(y[j], d);
                for (int i = 0; i < n; i++) {
                    d[i] += (alpha[j] - beta) * s[j][i];
                }
            }
            double slope = dot(g, d);
            if (slope >= 0) {
                // not a descent direction: restart from steepest descent
                stored = 0;
                for (int i = 0; i < n; i++) {
                    d[i] = -g[i];
                }
                slope = dot(g, d);
            }
            System.arraycopy(x, 0, x0, 0, n);
            double t = 1;
            double fnew = fx;
            boolean accepted = false;
            // Backtracking: t is halved up to 40 times, down to 0.5^39, about 1.8e-12; a point is
            // accepted when its value is not NaN and falls by at least 1e-4 of the predicted
            // decrease.
            for (int k = 0; k < 40 && !accepted; k++) {
                for (int i = 0; i < n; i++) {
                    x[i] = x0[i] + t * d[i];
                }
                // A point the function refuses counts as a failed trial, and t is halved.
                if (function.setVariables(x)) {
                    fnew = function.getFunctionValue();
                    accepted = !Double.isNaN(fnew) && fnew <= fx + 1e-4 * t * slope;
                }
                if (!accepted) {
                    t *= 0.5;
                }
            }
            if (!accepted) {
                // The start point is restored and evaluated again, so the function's state matches
                // x.
                System.arraycopy(x0, 0, x, 0, n);
                function.setVariables(x);
                function.getFunctionValue();
                // Steepest descent found no decrease: stop, and count it converged when the
                // gradient RMS is within ten times the limit.
                if (stored == 0) {
                    // no decrease along the gradient either: a (numerical) stationary point
                    converged = rms(g) < 10 * gradientRMSLimit;
                    break;
                }
                // With history, the history is dropped and the next step retries along the plain
                // gradient.
                stored = 0;
                continue;
            }
            double[] gnew = function.getFunctionGradient();
            for (int i = 0; i < n; i++) {
                s[head][i] = x[i] - x0[i];
                y[head][i] = gnew[i] - g[i];
            }
            double sy = dot(s[head], y[head]);
            // A pair is kept only with positive curvature s·y above 1e-12, which keeps rho finite;
            // otherwise its slot is reused next time.
            if (sy > 1e-12) {
                rho[head] = 1 / sy;
                head = (head + 1) % MEMORY;
                stored = Math.min(stored + 1, MEMORY);
            }
            // The new gradient is copied into g for the same reason the first one was cloned.
            System.arraycopy(gnew, 0, g, 0, n);
            fx = fnew;
        }
    }

    private static double dot(double[] a, double[] b) {
        double s = 0;
        for (int i = 0; i < a.length; i++) {
            s += a[i] * b[i];
        }
        return s;
    }

    private static double rms(double[] g) {
        return g.length == 0 ? 0 : Math.sqrt(dot(g, g) / g.length);
    }
}

package beldetia.calculations;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.struc.Molecule;

abstract class FunctionArea implements GradientOptimization.FunctionToMinimize {

    double sign = 1;
    double[] variables = new double[3];
    double[] gradient = new double[3];

    // Smooth switching function: 1 for f < 0, decreasing piecewise
    // polynomially to 0 at f = t, and 0 beyond.
    static double scale(double f, double t) {
     // Negative input means fully inside the limit, weight 1. Pieces join at t/4 and 3t/4; at f =
     // t/2 the result is 0.5.
     if(f < 0)
      return 1;
     double res = 0;
     double a = (16 / (3 * t * t * t)) * f * f * f;
     if (f >= 0 && f < t / 4)
      res = 1 - a;
     else if (f >= t / 4 && f < 0.75 * t)
      res = a - 8 / (t * t) * f * f + 2 / t * f + 5d / 6;
     else if (f >= 0.75 * t && f < t)
      res = -a + 16 / (t * t) * f * f - 16 / t * f + 16d / 3;
     // Rounding can push the last piece slightly negative; clamp to 0 and report only clearly
     // negative values.
     if(res < 0) {
         if(res < -1.0E-12) {
             System.err.println("[INFO] scale < 0 scale=");
         }
         res = 0;
        }
     return res;
    }

    public abstract Molecule outputAsMol();

    /**
     * Derivative of scale with respect to f; clamped so it is never positive, matching a
     * non-increasing scale.
     */
    static double scaleGrad(double f, double t) {
     double res = 0;
     double a = (16 / (t * t * t)) * f * f;
     if (f < 0)
      res = 0;
     else if (f >= 0 && f < t / 4)
      res = -a;
     else if (f >= t / 4 && f < 0.75 * t)
      res = a - a * t / f + 2 / t;
     else if (f >= 0.75 * t && f < t)
      res = -a + 2 * a * t / f - 16 / t;
     if (res > 0)
      res = 0;
     return res;
    }

    public boolean isCancelled() {
        return false;
    }

    /**
     *  Returns the current values of the variables.
     */
    public double[] getVariables() {
        return variables;
    }

    /**
     *  This function is for printing. Don't has to implement
     */
    public void print() {
    }

    /**
     *  This function is for printing. Don't has to implement
     */
    public void print(String str) {
    }

    /**
     *  Default method for returning the numeric derivates at the current
     *  variables, using central differences.
     *
     *  @param ret Filled with the derivative values on output.
     */
    public double[] getNumericDerivate(double[] ret) {
       // Central difference step; each variable is moved by plus and minus this amount and then
       // restored.
       double small = 1.0E-5;
       double c, e1, e2;
       for (int i = 0; i < ret.length; i++) {
         c = variables[i];
         variables[i] += small;
         // setVariables must be called after every change, since function values come from the
         // rebuilt state, not the array alone.
         setVariables(variables);
         e1 = getFunctionValue();
         variables[i] = c - small;
         setVariables(variables);
         e2 = getFunctionValue();
         ret[i] = (e1 - e2) / (2 * small);
         // Restores the original value and state so the next coordinate starts from the unchanged
         // point.
         variables[i] = c;
         setVariables(variables);
       }
       return ret;
     }

    /**
     *  Sets the type of the optimalisation. If true getFunction
     *  is used for maximum, if false for minimum. Default is minimum
     *
     */
    void setMax(boolean b) {
        if (b) {
            // Negates function values so that a minimiser finds the maximum.
            sign = -1;
        } else {
            sign = 1;
        }
    }

    /**
     *  Gets the sign which is multyplied the getFunctionValue()
     *  with. Default is 1. (minimum).
     *  -1 if getFunction is incerted for maximum.
     *  Sign have to be multiplied with the values of function, gradient
     *  members.
     *
     */
    public double getSign() {
        return sign;
    }

}; // FunctionArea

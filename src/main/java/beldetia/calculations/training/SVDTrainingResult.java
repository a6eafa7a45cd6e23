/*
 * Holds a coefficient array plus an optional matrix, standard error and a bit filter of the usable
 * coefficients. Only the coefficients are set by the constructor; the matrix stays null and the
 * standard error zero until their setters run.
 */
package beldetia.calculations.training;

import java.util.BitSet;

public class SVDTrainingResult {
        private double[] coefficient;
        private double[][] matrix;
        private double standardError;
        private BitSet filter;

        public SVDTrainingResult(double[] coef) {
            coefficient = coef;
        }

        public double[] getCoefficient() {
            return coefficient;
        }

        public void setCoefficient(double[] coefficient) {
            this.coefficient = coefficient;
        }

        public double[][] getMatrix() {
            return matrix;
        }

        public void setMatrix(double[][] matrix) {
            this.matrix = matrix;
        }

        public double getStandardError() {
            return standardError;
        }

        public void setStandardError(double standardError) {
            this.standardError = standardError;
        }
        
        // Marks the coefficients that are not NaN.
        public BitSet getFilter() {
            // Built on the first call and cached, so a later setCoefficient does not change it;
            // for example, {1.0, NaN, 2.0} sets bits 0 and 2.
            if (filter == null) {
                filter = new BitSet(coefficient.length);
                for (int i = 0; i < coefficient.length; i++) {
                    if (!Double.isNaN(coefficient[i])) {
                        filter.set(i);
                    }
                }
            }
            return filter;
        }
    }

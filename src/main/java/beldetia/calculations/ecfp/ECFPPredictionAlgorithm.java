/*
 * Linear predictor over a descriptor vector: setCoefficients copies the weights in, and predict
 * combines them with the descriptors through JLinAlg.VDot and adds the last coefficient as a
 * constant term.
 */
package beldetia.calculations.ecfp;

import beldetia.calculations.training.PredictionAlgorithm;
import beldetia.marvin.modelling.linalg.JLinAlg;

public class ECFPPredictionAlgorithm implements PredictionAlgorithm<double[]> {

    private double[] coefficients;

    @Override
    public double predict(double[] descriptors) {
        // An empty descriptor vector yields NaN instead of a score; setCoefficients must have been
        // called before a non-empty vector is passed.
        if (descriptors.length > 0) {
            return JLinAlg.VDot(coefficients, descriptors) + coefficients[coefficients.length - 1];
        } else {
            return Double.NaN;
        }
    }

    @Override
    public void setCoefficients(double[] results) {
        // The copy keeps later changes to the caller's array from altering the model.
        coefficients = new double[results.length];
        System.arraycopy(results, 0, coefficients, 0, results.length);
    }

    public double[] getCoefficients() {
        return coefficients;
    }

    @Override
    public float getProgress() {
        return -1.0f;
    }

}

package beldetia.calculations.training;

/**
 * Contains the current coefficients of the training and predicts result on impact of an atom on an
 * observation using the supplied coefficients.
 * 
 * 
 */
public class AtomicContributionBasedPredictionAlgorithm implements
        PredictionAlgorithm<SVDTrainingResult> {

    protected SVDTrainingResult result = null;

    protected double[] descriptors;

    private double confL = 0.95;

    /**
     * no effect, progress considered unknown
     */
    public float getProgress() {
        return -1f;
    }

    public void setCoefficients(final SVDTrainingResult result) {
        this.result = result;
    }

    public double predict(final double[] descriptors) {
        // The filtered copy is kept so getStandardError can use it later. The product below uses
        // the descriptors as given.
        this.descriptors = filter(descriptors);
        return Stat.multiply(descriptors, result.getCoefficient(), true);
    }

    public double predictStandardError(double[] descriptors) {
        // Returns NaN when nothing has been predicted yet or the training result has no matrix.
        if (descriptors == null || result.getMatrix() == null) {
            return Double.NaN;
        }

        return Stat.calcPredictionError(descriptors, result.getStandardError(), confL, result.getMatrix());
    }

    /*
     * gives back standard error of prediction for the last molecule 
     */
    public double getStandardError() {
        return predictStandardError(descriptors);
    }

    /**
     * Keeps only the descriptor entries whose coefficient is not NaN, packed into an array as long
     * as the matrix. For example, coefficients {a, NaN, b} turn descriptors {1, 2, 3} into {1, 3}.
     * With no matrix the descriptor passes through unchanged.
     */
    protected double[] filter(double[] descriptor) {
       
        if (result.getMatrix() == null) {
            return descriptor;
        }
       
        double[] filtered = new double[result.getMatrix().length];
        int index = 0;
        for (int i = 0; i < result.getCoefficient().length; i++) {
            if (!Double.isNaN(result.getCoefficient()[i])) {
                filtered[index++] = descriptor[i];
            }
        }
        return filtered;
    }
    
    

}

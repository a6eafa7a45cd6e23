package beldetia.calculations.training;

/**
 * Fitting algorithm used to fit the coefficients Training data is gathered from molecules (one
 * molecule per observation) The output is called an "observation-vector", thus a training
 * vector/observation has to be softly modeled with doubles
 * 
 * 
 * @param <T> result of the fitting
 */
public interface FittingAlgorithm<T> {

    /**
     * Sets a given matrix as the observation matrix
     * 
     * @param matrix observationMatrix
     */
    public void setDescriptorMatrix(final DescriptorMatrix matrix);

    /**
     * Sets the experimental values to be trained
     * 
     * @param values
     */
    public void setExperimentalValues(final double[] values);

    /**
     * Gets the current result
     * 
     * @return current training result
     */
    public T getResult();

    /**
     * Gets the progress of the training
     * 
     * @return progress of training
     */
    public float getProgress();
}

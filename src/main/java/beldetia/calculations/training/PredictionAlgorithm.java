package beldetia.calculations.training;

/**
 * Coefficients must be set with setCoefficients before predict uses them.
 */
public interface PredictionAlgorithm<CT> {
    /**
     * Predicts the value based on the descriptors given as a parameter.
     *
     * @param descriptors the descriptors of the item.
     * @return the calculated value.
     */
    public double predict (double[] descriptors);
    
    /**
     * Sets the result of the fitting process that is needed to predict 
     * the effect of provided descriptors on the target value.
     *
     * @param result the result of the fitting process.
     */
    public void setCoefficients(CT result);
    
    /**
     * Get progress ratio of the predict calculation.
     *
     * @return the actual progress ratio of the total.
     */
    public float getProgress();
}

package beldetia.calculations.training;

/**
 * Interface for objects that process the prediction results.
 *
 * @param <TT> the type of the processed items.
 */
public interface Postprocessor<TT> {
    /**
     * Calculates processed prediction results.
     *
     * @param item the predicted item.
     * @param value the predicted value.
     * @return the processed prediction result.
     */
    public double postprocess(TT item, double value);
}

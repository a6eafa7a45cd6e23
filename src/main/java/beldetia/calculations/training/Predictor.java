package beldetia.calculations.training;

/**
 * Interface of a prediction based on a certain activity distribution.
 *
 * @param <TT> the type of the items.
 * @param <CT> the type of the model.
 */
public interface Predictor<TT, CT> {

    /**
     * Sets the result of the fitting process that is needed to predict the
     * effect of provided descriptors on the target value.
     * 
     * @param results the model.
     */
    public void setTrainingResults(CT results);

    /**
     * Calculates the property value based on the fitted parameters set by
     * calling the setTrainingResults method.
     *
     * @param item the item will be predicted.
     * @return the value of the property.
     * @see #setTrainingResults(Object)
     */
    public double predict(TT item);

    /**
     * Sets whether or not to produce predictions only for objects which have
     * trainables.
     *
     * @param predictOnlyTrainables whether or not to produce predictions only
     *            for objects which have trainables.
     * @see #isPredictOnlyTrainables() isPredictOnlyTrainables
     */
    public void setPredictOnlyTrainables(boolean predictOnlyTrainables);

    /**
     * Returns whether or not to produce predictions only for objects which have
     * trainables.
     *
     * @return whether or not to produce predictions only for objects which have
     *         trainables. The default is <code>false</code> which means that
     *         predictions are made even if there are no identified trainables.
     * @see #setPredictOnlyTrainables(boolean) setPredictOnlyTrainables
     */
    public boolean isPredictOnlyTrainables();
}

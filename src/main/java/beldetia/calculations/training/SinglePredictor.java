/*
 * Predicts one value per item. An optional preprocessor rewrites the item, the model turns it into
 * descriptors, and the algorithm scores them using coefficients supplied through
 * setTrainingResults. An optional postprocessor then adjusts the score.
 */
package beldetia.calculations.training;

public class SinglePredictor<TT, CT> implements Predictor<TT, CT> {

    protected boolean predictOnlyTrainables = false;
    protected final TrainingModel<TT> model;
    protected final PredictionAlgorithm<CT> algorithm;
    protected Preprocessor<TT> preprocessor;
    protected Postprocessor<TT> postprocessor;

    public SinglePredictor(PredictionAlgorithm<CT> algorithm, TrainingModel<TT> model) {
        this.model = model;
        this.algorithm = algorithm;
    }

    @Override
    public void setTrainingResults(CT results) {
        algorithm.setCoefficients(results);
    }

    @Override
    public double predict(TT item) {
        TT preprocessed = (preprocessor == null) ? item : preprocessor.preprocess(item);
        // predictOnlyTrainables is passed inverted as the model's trainable argument, so the
        // default false passes true.
        double result = algorithm.predict(model.getDescriptors(preprocessed, !predictOnlyTrainables));
        // The postprocessor receives the preprocessed item, not the original one.
        return (postprocessor == null) ? result : postprocessor.postprocess(preprocessed, result);
    }

    @Override
    public void setPredictOnlyTrainables(boolean predictOnlyTrainables) {
        this.predictOnlyTrainables = predictOnlyTrainables;
    }

    @Override
    public boolean isPredictOnlyTrainables() {
        return predictOnlyTrainables;
    }

}

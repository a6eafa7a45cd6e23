package beldetia.calculations.training;

import java.beans.PropertyChangeSupport;

/**
 * Predictor with future mechanism. Every predict is managed as a 
 * long running task. Repeating the same predict query, restart the task.
 *  
 *
 * @param <TT> the type of the items.
 * @param <CT> the type of the model.
 */
public class FuturePredictor<TT, CT> 
extends FutureCalculation<Double> implements Predictor<TT, CT> {

    /**
     * Represent the long running process of the molecule prediction as a task.
     *
     * @param <TT> the type of the items.
     * @param <CT> the type of the model.
     */
    protected static class Prediction<TT, CT> implements LongRunningTask<Double> {
        /**
         * When true, an item with no descriptors gives NaN instead of a call to the algorithm.
         */
        protected boolean predictOnlytrainables = false;
        protected final PropertyChangeSupport propertyChangeSupport = 
            new PropertyChangeSupport(this); 
        protected final PredictionAlgorithm<CT> algorithm;
        protected final TrainingModel<TT> model;
        protected TT item = null;
        protected CT trainingResults = null;

        /**
         * Creates a new prediction task withthe given prediction algorithm 
         * and descriptor model.
         * 
         * @param algorithm the prediction algorithm.
         * @param model the descriptor model.
         */
        public Prediction(final PredictionAlgorithm <CT> algorithm,
                          final TrainingModel <TT> model) {
            this.algorithm = algorithm;
            this.model = model;
        }

        /**
         * Coefficients are pushed into the algorithm on every call, so a changed trainingResults
         * takes effect on the next predict.
         */
        public Double call() throws Exception {
            algorithm.setCoefficients(trainingResults);
            // The flag is passed inverted: full descriptor generation is requested only when
            // predictOnlytrainables is false.
            final double[] descriptors = model.getDescriptors(item, 
                    !predictOnlytrainables);
            return  predictOnlytrainables && descriptors.length == 0 
                    ? Double.NaN : algorithm.predict(descriptors);
        }

        public float getProgress() {
            return algorithm.getProgress();
        }
    }

    protected Preprocessor<TT> preprocessor = null;
    protected Postprocessor <TT> postprocessor = null;
    
    /**
     * Construct a predictor for the given prediction algorithm and 
     * for descriptor model.
     * 
     * @param algorithm the prediction algorithm which processes 
     * the training results with descriptors.
     * @param model the descriptor model.
     */
    public FuturePredictor(final PredictionAlgorithm <CT> algorithm,
                           final TrainingModel <TT> model) {
        // Each predictor owns one Prediction task, whose item and trainingResults fields are
        // overwritten per call.
        this(new Prediction<TT, CT>(algorithm, model));
    }
    
    /**
     * Creates a new predictor with the long running task for computation.
     * 
     * @param prediction the long running prediction task.
     */
    protected FuturePredictor(final Prediction <TT, CT> prediction) {
        longRunningTask = prediction;
    }
    
    /**
     * The item is stored in the shared task before waiting, so concurrent predict calls on one
     * instance overwrite each other's item.
     */
    public double predict(final TT item) { 
        // prediction algorithm can get result without data change.
        result = null; 
        final TT preprocessedItem;
        if (preprocessor != null) {
            preprocessedItem = preprocessor.preprocess(item);
        }  else {
            preprocessedItem = item;
        }
        ((Prediction <TT, CT>) longRunningTask).item = preprocessedItem;
        // Unboxing fails with a NullPointerException if getAndWait returns null after a failed or
        // interrupted run.
        double result = getAndWait();
        if (postprocessor != null) {
            // The postprocessor gets the preprocessed item, not the caller's original item.
            result = postprocessor.postprocess(preprocessedItem, result);
        }
        return result;
    }

    /**
     * Takes effect at the next predict, when call() passes the results to setCoefficients.
     */
    public void setTrainingResults(final CT results) {
        ((Prediction <TT, CT>) longRunningTask).trainingResults = results;
    }

    /**
     * Set which preprocessor to use to process an object before sending it to 
     * the prediction process. No preprocessing will take place if null value
     * is used.
     *
     * @param preprocessor the preprocessor to use.
     */
    public void setPreprocessor(final Preprocessor<TT> preprocessor) {
        this.preprocessor = preprocessor;
    }

    /**
     * Get the current preprocessor.
     *
     * @return the preprocessor currently in use. This method may return null.
     * @see #setPreprocessor(beldetia.calculations.training.Preprocessor)
     */
    public Preprocessor<TT> getPreprocessor() {
        return this.preprocessor;
    }

    /**
     * Set which posprocessor to use for the object prediction result.
     * No posprocessing will take place if null value is used.
     *
     * @param posprocessor the posprocessor to use.
     */
    public void setPosprocessor(final Postprocessor<TT> posprocessor) {
            this.postprocessor = posprocessor;
    }

    /**
     * Gets the posprocessor which is used for the object prediction result.
     *
     * @return the posprocessor which is used for the object prediction result. 
     * This method may return null.
     */
    public Postprocessor<TT> getPostprocessor() {
            return this.postprocessor;
    }
    
    /** 
     * Returns the prediction algorithm used to predict the data.
     * @return the prediction algorithm. 
     */
    public PredictionAlgorithm <CT> getPredictionAlgorithm() {
        return ((Prediction<TT, CT>) longRunningTask).algorithm;
    }
    
    @Override
    public void setPredictOnlyTrainables(final boolean predictOnlyTrainables) {
        ((Prediction <TT, CT>) longRunningTask).predictOnlytrainables = 
                predictOnlyTrainables;
    }

    @Override
    public boolean isPredictOnlyTrainables() {
        return ((Prediction <TT, CT>) longRunningTask).predictOnlytrainables;
    }
}

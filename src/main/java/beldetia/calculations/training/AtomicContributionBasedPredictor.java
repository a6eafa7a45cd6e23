/*
 * Turns a molecule into a whole-molecule value or into per-atom increments, using one shared
 * prediction object plus an optional preprocessor and postprocessor. Each entry point first
 * preprocesses the molecule (by default with AtomicContributionBasedPreProcessor, installed by the
 * constructor). It then runs the nested prediction and passes the raw value, together with the
 * preprocessed molecule, to the postprocessor if one is set. The nested prediction holds state
 * that the calls share: the per-atom descriptor rows, the training results and the standard error
 * from the last call. Per-atom increments hand the stored training results to the algorithm, so
 * setTrainingResults has to run first.
 */
package beldetia.calculations.training;

import beldetia.calculations.pka.Ionizer;
import beldetia.struc.Molecule;

/**
 * A predictor looks for the impact of an atom on the given predicted value. For example a predictor
 * used for logP prediction has to examine those molecular descriptor values carefully that contains
 * information on the atom type and linear combine those values that correspond to the given atom
 * impacting the prediction.
 * 
 * The predictor also does any pre/postprocessing is required.
 * 
 * 
 */
public class AtomicContributionBasedPredictor implements Predictor<Molecule, SVDTrainingResult> {

    /**
     * Adds per-atom descriptor rows and the last standard error to the generic prediction. The
     * model, algorithm, trainingResults, item and predictOnlytrainables it uses are inherited from
     * the base class.
     */
    protected static class AtomicContributionBasedPrediction extends
            FuturePredictor.Prediction<Molecule, SVDTrainingResult> {

        /**
         * Holds one descriptor row per atom, indexed by atom index; it stays null until
         * createDescriptors runs.
         */
        protected double[][] atomicDescriptors;
        
        /**
         * Stays NaN until call() succeeds with a non-NaN result.
         */
        protected double stdError = Double.NaN;

        public AtomicContributionBasedPrediction(PredictionAlgorithm<SVDTrainingResult> algorithm,
                TrainingModel<Molecule> model) {
            super(algorithm, model);
        }

        /**
         * The second argument is the negation of predictOnlytrainables. The cast requires the
         * model to be an AtomicContributionBasedTrainingModel; any other model throws
         * ClassCastException.
         */
        protected void createDescriptors(Molecule molecule, Ionizer ionizer) {
            atomicDescriptors = ((AtomicContributionBasedTrainingModel) model)
                    .getDescriptorsByAtomId(molecule, !predictOnlytrainables, ionizer);
        }

        /**
         * Returns NaN when descriptors have never been built. Coefficients are pushed to the
         * algorithm on every call, so results set after the last call are still used. An atomIndex
         * beyond the descriptor rows throws ArrayIndexOutOfBoundsException.
         */
        protected double getIncrementOf(int atomIndex) {
            if (atomicDescriptors == null) {
                return Double.NaN;
            }
            algorithm.setCoefficients(trainingResults);
            return algorithm.predict(atomicDescriptors[atomIndex]);
        }

        @Override
        public Double call() throws Exception {
            Double result = super.call();
            // The error is taken from the descriptors that the algorithm kept from its last
            // predict call, and a NaN result keeps the error NaN. The cast requires an
            // AtomicContributionBasedPredictionAlgorithm.
            stdError = Double.isNaN(result) ? Double.NaN : ((AtomicContributionBasedPredictionAlgorithm)algorithm).getStandardError();
            return result;
        }

        protected Double getStandardError() {
            return stdError;
        }
    }

    /**
     * Shared by every method here, so its descriptors and standard error always describe the most
     * recent call.
     */
    protected final AtomicContributionBasedPrediction prediction;

    protected Preprocessor<Molecule> preprocessor = null;

    protected AtomicContributionBasedPostProcessor postprocessor = null;

    public AtomicContributionBasedPredictor() {
        this(new AtomicContributionBasedPrediction(new AtomicContributionBasedPredictionAlgorithm(),
                new AtomicContributionBasedTrainingModel()));
    }

    protected AtomicContributionBasedPredictor(final AtomicContributionBasedPrediction prediction) {
        this.prediction = prediction;
        // Subclasses that pass their own prediction still get the default preprocessor unless they
        // replace it through setPreprocessor.
        setPreprocessor(new AtomicContributionBasedPreProcessor());
    }

    protected double predictAtomicIncrement(final Molecule item, final Ionizer ionizer,
            final int index, final boolean reset) {

        // The molecule is preprocessed on every call, even when reset is false, because the
        // postprocessor needs the preprocessed molecule.
        final Molecule preprocessedItem = preprocessor == null ? item : preprocessor
                .preprocess(item);
        // With reset false the descriptors from an earlier call are reused. Callers can then build
        // them once for a molecule and query atom after atom, but index must then refer to that
        // earlier molecule's atoms.
        if (reset) {
            prediction.createDescriptors(preprocessedItem, ionizer);
        }

        double result = prediction.getIncrementOf(index);

        if (postprocessor != null) {
            result = postprocessor.postprocess(preprocessedItem, index, result);
        }
        
        return result;
    }

    public double[] predictAtomicIncrements(final Molecule item) {

        final Molecule preprocessedItem = preprocessor == null ? item : preprocessor
                .preprocess(item);
        // Descriptors are always rebuilt here, with no ionizer.
        prediction.createDescriptors(preprocessedItem, null);

        // The array has one slot per atom of the preprocessed copy, and each slot is filled from
        // the descriptors of that copy.
        final double[] result = new double[preprocessedItem.getAtomCount()];
        for (int i = 0; i < preprocessedItem.getAtomCount(); i++) {
            result[i] = prediction.getIncrementOf(i);
            
            if (postprocessor != null) {
                result[i] = postprocessor.postprocess(preprocessedItem, i, result[i]);
            }
        }
        
        return result;
    }

    public void setTrainingResults(SVDTrainingResult results) {
        // Only stored at this point; getIncrementOf hands these results to the algorithm on its
        // next call.
        prediction.trainingResults = results;
    }

    /**
     * Runs the shared prediction on the current thread. If call() throws, NaN is returned. If the
     * postprocessor throws, the value already returned by call() is kept.
     */
    public double predict(final Molecule item) {
        Molecule preprocessedItem;
        
        if (preprocessor != null) {
            preprocessedItem = preprocessor.preprocess(item);
        } else {
            preprocessedItem = item;
        }
        
        prediction.item = preprocessedItem;
        double result = Double.NaN;
        try {
            result = prediction.call();

            if (postprocessor != null) {
                result = postprocessor.postprocess(preprocessedItem, result);
            }
        } catch (Exception e) {
        }

        return result;
    }

    public void setPreprocessor(final Preprocessor<Molecule> preprocessor) {
        this.preprocessor = preprocessor;
    }

    public Preprocessor<Molecule> getPreprocessor() {
        return preprocessor;
    }

    /**
     * Takes only the atom-based postprocessor type, because the per-atom methods need its
     * postprocess overload that takes an atom index.
     */
    public void setPosprocessor(final AtomicContributionBasedPostProcessor postprocessor) {
        this.postprocessor = postprocessor;
    }

    public Postprocessor<Molecule> getPostprocessor() {
        return postprocessor;
    }

    public PredictionAlgorithm<SVDTrainingResult> getPredictionAlgorithm() {
        return prediction.algorithm;
    }

    public void setPredictOnlyTrainables(boolean predictOnlyTrainables) {
        // Read by createDescriptors, so the new value takes effect the next time descriptors are
        // built.
        prediction.predictOnlytrainables = predictOnlyTrainables;
    }

    public boolean isPredictOnlyTrainables() {
        return prediction.predictOnlytrainables;
    }

    /*
     * this method gives back the prediction results (first element of both array, and result of predict method).
     * Also gives back standard error with confidence intervall 0.95.
     */
    public double[] predictWithError(Molecule item) {

        double result = predict(item);
        // Read right after predict, because call() stores the error for that prediction. It is NaN
        // whenever the prediction is NaN.
        double stdError = prediction.getStandardError();      

        return new double[] { result, stdError };
    }

}

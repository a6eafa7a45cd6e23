/*
 * Runs leave-one-out cross validation. Each added item becomes a descriptor row with its
 * experimental value. For every row, a fresh trainer is fitted on all the other rows and then
 * predicts the row that was left out. The task runs inside a FutureCalculation, and getPrediction
 * and validate wait on it; validate scores the predictions against the experimental values with
 * Pearson R². Rows are handled in batches of threads. Thread i uses the i-th fitting algorithm,
 * training model and prediction algorithm, so each list needs at least one entry per thread.
 */
package beldetia.calculations.training;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * General crossvalidator class. Does a k-fold crossvalidation. Currently k=N (N = the number of
 * molecules in the trainingset) is generally impossible to change the trainingset and the way it's
 * split up.
 * 
 * 
 * @param <TT>
 */
public class CrossValidator<TT, CT> implements Validator<TT> {

    /**
     * Adapts the task to FutureCalculation and exposes the matrix, value list and first model that
     * the task shares with the validator's add method.
     */
    protected static class CrossValidationCalculation<TT, CT> extends FutureCalculation<double[]> {

        protected CrossValidationCalculation(CrossValidationTask<TT, CT> task) {
            super();
            longRunningTask = task;
        }

        public CrossValidationTask<TT, CT> getTask() {
            return (CrossValidationTask<TT, CT>) longRunningTask;
        }

        protected TrainingModel<TT> getModel() {
            // Only the first model turns items into descriptors; the per-thread models are used
            // only for training.
            return getTask().trainingModels.get(0);
        }

        protected DescriptorMatrix getMatrix() {
            return getTask().descriptorMatrix;
        }

        protected List<Double> getList() {
            return getTask().experimentalValues;
        }

        protected double[] getExperimentalValues() {
            final List<Double> list = getList();
            // Copies the values in insertion order, which matches the matrix rows and the indices
            // of the prediction array.
            final double[] result = new double[list.size()];
            for (int i = 0; i < result.length; ++i) {
                result[i] = list.get(i);
            }

            return result;
        }
    }

    protected static class CrossValidationTask<TT, CT> implements LongRunningTask<double[]> {

        protected final List<FittingAlgorithm<CT>> fittingAlgorithms;

        protected final List<TrainingModel<TT>> trainingModels;

        protected final DescriptorMatrix descriptorMatrix;

        protected final List<PredictionAlgorithm<CT>> predictionAlgorithms;

        protected final List<Double> experimentalValues = new ArrayList<Double>();

        /**
         * Set to the total row count when call() starts, and used as the denominator for progress.
         */
        protected int iteration = 0;

        /**
         * Counts rows dispatched to threads; it is -1 before call() begins.
         */
        protected int counter = -1;

        protected int threadCount = 1;

        public CrossValidationTask(List<FittingAlgorithm<CT>> fittingAlgorithms,
                List<TrainingModel<TT>> trainingModels,
                DescriptorMatrix descriptorMatrix,
                List<PredictionAlgorithm<CT>> predictionAlgorithms) {

            this.fittingAlgorithms = fittingAlgorithms;
            this.trainingModels = trainingModels;
            this.descriptorMatrix = descriptorMatrix;
            this.predictionAlgorithms = predictionAlgorithms;

            // One thread per fitting algorithm, or 1 when no list is given.
            this.threadCount = fittingAlgorithms == null ? 1 : fittingAlgorithms.size();
        }

        /**
         * Finds the number of rows (=molecules), then predicts the value for each molecule one by
         * one using a trainingset containing one less element.
         * 
         * @return array of predicted experimental values
         */
        public double[] call() throws Exception {

            final double[] predictedValues = new double[descriptorMatrix.getRowCount()];
            iteration = predictedValues.length;

            counter = 0;
            // Runs batches one after another. Example: with 10 rows and 3 fitting algorithms,
            // batches hold 3, 3, 3 and 1 rows, and each batch is joined before the next one
            // starts, so no two running threads share an algorithm index.
            while (counter < descriptorMatrix.getRowCount()) {

                // The list of threads to use for this step
                final int tCount = Math.min(threadCount, predictedValues.length - counter);
                // Limited to the rows that remain, so the last batch holds no empty thread slots.
                final Thread[] threads = new Thread[tCount];

                for (int i = 0; i < threads.length && counter < descriptorMatrix.getRowCount(); ++i) {

                    final int threadIndex = i;
                    // Captures the current row in a final local, because counter keeps changing
                    // after the thread starts and the anonymous Runnable needs a fixed value.
                    final int rowCount = counter;

                    threads[i] = new Thread(new Runnable() {

                        public void run() {
                            // Each thread writes only its own slot of the array.
                            predictedValues[rowCount] = getPredictedValue(rowCount, threadIndex);
                        }
                    });
                    threads[i].start();
                    // Incremented as each thread starts, so progress counts rows started, not rows
                    // finished.
                    counter++;
                }

                for (int i = 0; i < threads.length; i++) {
                    try {
                        // An interrupted join is ignored and the loop moves on to the next thread.
                        threads[i].join();
                    } catch (InterruptedException e) {
                    }
                }
            }
            return predictedValues;
        }

        protected double getPredictedValue(final int rowIndex, final int threadIndex) {

            // Each row gets a fresh trainer over a new in-memory matrix, so no state carries over
            // between held-out rows.
            final FullMatrix matrixWrapper = new FullMatrix(descriptorMatrix.getColumnCount());

            double prediction = Double.NaN;

            FutureTrainer<TT, CT> trainer = new FutureTrainer<TT, CT>(fittingAlgorithms
                    .get(threadIndex), trainingModels.get(threadIndex), matrixWrapper);

            final PredictionAlgorithm<CT> predictionAlgorithm = predictionAlgorithms
                    .get(threadIndex);

            // wrapper is a "view" to the original matrix
            final MatrixWrapper filteredMatrix = new MatrixWrapper(descriptorMatrix);
            final List<Double> filteredValues = new ArrayList<Double>();
            // Copies the values so that removing one entry leaves the shared list untouched.
            filteredValues.addAll(experimentalValues);

            // removes one row from the matrix
            final double[] descriptors = filteredMatrix.getRow(rowIndex);
            // Hides the held-out row in the view; its descriptors were read just before hiding it.
            filteredMatrix.setState(rowIndex, false);
            // An int argument selects List.remove by position, which drops the held-out row's
            // value and keeps the values aligned with the filtered rows.
            filteredValues.remove(rowIndex);

            try {

                // Add all matrix values except the chosen row
                for (int j = 0; j < filteredMatrix.getRowCount(); ++j) {
                    trainer.add(filteredMatrix.getRow(j), filteredValues.get(j));
                }

                // Set the trained coefficients and then predict
                final CT coeff = trainer.getResults();
                predictionAlgorithm.setCoefficients(coeff);
                // Predicts the held-out row from the coefficients trained without it.
                prediction = predictionAlgorithm.predict(descriptors);

            } catch (Exception e) {
                // In case of learning/prediction exception just keep NaN.
            }

            // Stays NaN when training or prediction throws.
            return prediction;
        }

        /**
         * Compute cross validation progress
         */
        public float getProgress() {
            // Reaches 1.0 once every row has been dispatched. Before call() starts this divides -1
            // by 0, which gives negative infinity.
            return counter / (float) iteration;
        }
    }

    protected CrossValidationCalculation<TT, CT> crossValidation;

    protected CrossValidator(List<FittingAlgorithm<CT>> fittingAlgorithms,
            List<TrainingModel<TT>> trainingModels,
            DescriptorMatrix descriptorMatrix,
            List<PredictionAlgorithm<CT>> predictionAlgorithms) {
        this(new CrossValidationTask<TT, CT>(fittingAlgorithms,
                trainingModels,
                descriptorMatrix,
                predictionAlgorithms));
    }

    protected CrossValidator(CrossValidationTask<TT, CT> task) {
        crossValidation = new CrossValidationCalculation<TT, CT>(task);
    }

    /**
     * @inheritDoc
     */
    public boolean add(final TT data, final double experimentalValue) {
        // Descriptors come from the first training model, with false as the second argument. An
        // empty descriptor array rejects the item and leaves the matrix and the value list
        // unchanged.
        final double[] descriptors = crossValidation.getModel().getDescriptors(data, false);

        if (descriptors.length > 0) {
            // Appends at the current row count, which keeps row i paired with list entry i.
            crossValidation.getMatrix().insertRow(crossValidation.getMatrix().getRowCount(), descriptors);
            crossValidation.getList().add(experimentalValue);
            return true;
        }

        return false;
    }

    /**
     * Waits for the cross validation and gives back the predicted values
     * 
     * @return predicted values
     */
    public double[] getPrediction() {
        // Blocks until the task finishes, then returns one prediction per row.
        return crossValidation.getAndWait();
    }

    /**
     * @inheritDoc
     */
    public double validate() {
        double[] prediction = getPrediction();

        // A missing prediction array gives NaN instead of a score.
        if (prediction == null) {
            return Double.NaN;
        }

        // Squared Pearson correlation between the experimental values and the leave-one-out
        // predictions; getQ2 returns this same number.
        return Stat.pearsonR2(crossValidation.getExperimentalValues(), prediction);
    }

    /**
     * Get Q2 value (same as validate())
     * @return q2 value
     */
    public double getQ2() {
        return validate();
    }

    /**
     * Gets the progress of the cross validation
     */
    public float getProgress() {
        return crossValidation.getProgress();
    }

    // from calculation interface
    public boolean isCancelled() {
        return crossValidation.isCancelled();
    }

    public void cancel() {
        crossValidation.cancel();
    }

    public boolean isDone() {
        return crossValidation.isDone();
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        crossValidation.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        crossValidation.addPropertyChangeListener(propertyName, listener);
    }

    public PropertyChangeListener[] getPropertyChangeListeners() {
        return crossValidation.getPropertyChangeListeners();
    }

    public PropertyChangeListener[] getPropertyChangeListeners(String propertyName) {
        return crossValidation.getPropertyChangeListeners(propertyName);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        crossValidation.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        crossValidation.removePropertyChangeListener(propertyName, listener);
    }

}

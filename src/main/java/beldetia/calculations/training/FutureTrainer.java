package beldetia.calculations.training;

import java.util.ArrayList;
import java.util.List;

/**
 * Trainer which can add a new item to the template fitting data during the 
 * fitting calculation.
 * 
 *
 * @param <TT> the type of the items.
 * @param <CT> CT the type of the model.
 *
 * @see Trainer
 */
public class FutureTrainer<TT, CT> extends FutureCalculation <CT> 
                                   implements Trainer<TT, CT> {

    /**
     * Task which represents the long running fitting process.
     *
     * @param <CT> the type of the model.
     */
    protected static class FittingCalculation<CT> 
                           implements LongRunningTask <CT>{
        
        /**
         * Row i of matrix pairs with experimentalValues.get(i). Both are appended together only
         * when insertRow succeeds.
         */
        protected final FittingAlgorithm <CT>algorithm; 
        protected final DescriptorMatrix matrix;
        protected final List<Double> experimentalValues = 
                new ArrayList<Double>();
        
        public FittingCalculation(final FittingAlgorithm <CT> algorithm,
                                  final DescriptorMatrix matrix) {
            this.algorithm = algorithm; 
            this.matrix = matrix;
        }
        
        @Override
        public CT call() throws Exception {
            // Copies the values at call time, so values added later belong only to a later run.
            synchronized (matrix) {
                final double[] val = new double[experimentalValues.size()];
                for (int i = 0; i < val.length; i++) {
                    val[i] = experimentalValues.get(i);
                }
                algorithm.setExperimentalValues(val);
                algorithm.setDescriptorMatrix(matrix);
                return algorithm.getResult();
            }
        }
        
        public float getProgress() {
            return algorithm.getProgress();
        }
    }

    /** 
     * Model for descriptor generation. 
     */
    protected final TrainingModel <TT> model;
    
    /**
     *  Storage Format for the descriptors.
     */
    protected final DescriptorMatrix descriptorMatrix;
    
    /**
     * Preprocessor which processes the new data before its descriptors 
     * are calculated.
     */
    protected Preprocessor<TT> preprocessor = null;
    
    /**
     * Construct a trainer for the given algorithm and training model.
     * 
     * @param algorithm the fitting algorithm to use.
     * @param model the training model used to build the descriptors.
     * @param descriptorMatrix storage format for the descriptors.
     */
    public FutureTrainer(final FittingAlgorithm <CT> algorithm, 
                         final TrainingModel <TT> model, 
                         final DescriptorMatrix descriptorMatrix) {
        this.model = model;
        this.descriptorMatrix = descriptorMatrix;
        longRunningTask =  
            new FittingCalculation<CT>(algorithm, descriptorMatrix);
    }
    
    /**
     * The row is always appended at the end. Rejected descriptors, with the wrong length, add no
     * value and keep the old result.
     */
    public void add(final TT data, final double value) {
        final TT processedData;
        if (preprocessor != null) {
            processedData = preprocessor.preprocess(data);
        } else {
            processedData = data;
        }
        synchronized (descriptorMatrix) {
            if (descriptorMatrix.insertRow(descriptorMatrix.getRowCount(), 
                    model.getDescriptors(processedData, false))) {
                // Clears the cached future so the next getResults refits with the new row.
                result = null; // if we already have a future computed
                ((FittingCalculation <CT>) longRunningTask).
                        experimentalValues.add(value);
            }
        }
    }

    /**
     * Set which preprocessor to use to process the data before its descriptors
     * are calculated. No preprocessing will take place if null value 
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
     *
     * @see #setPreprocessor(beldetia.calculations.training.Preprocessor)
     */
    public Preprocessor<TT> getPreprocessor() {
        return preprocessor;
    }

    /**
     * Starts fitting if no valid future exists, then blocks. Returns null if the run failed or was
     * interrupted.
     */
    public CT getResults() {
        return this.getAndWait();
    }
    
    /**
     * Returns false when descriptors.length does not match the matrix column count, and then
     * nothing is stored.
     */
    public boolean add(double[] descriptors, double value) {
        synchronized (descriptorMatrix) {
            if (descriptorMatrix.insertRow(
                descriptorMatrix.getRowCount(), descriptors)) {
                result = null;
                ((FittingCalculation <CT>) longRunningTask).
                experimentalValues.add(value);
                return true;
            }
            return false;
        }
    }
}

package beldetia.calculations.training;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps any futurePredictor to realize multithread predictions.
 *  
 *
 * @param <TT> the type of the items.
 * @param <CT> the type of the model.
 */
public class ParallelPredictor<TT, CT> implements Predictor<TT,CT> {
    
    /**
     * One predictor per parallel slot. predictAll uses at most this many threads at a time.
     */
    protected final List<Predictor<TT, CT>> predictors;
    
    /**
     * Construct a parallel predictor for the given algorithm and training model.
     *
     * @param algorithm the prediction algorithm to use.
     * @param models descriptor model for every parallel prediction process.
     */
    public ParallelPredictor(final PredictionAlgorithm <CT> algorithm, 
                             final TrainingModel <TT>[] models) {
        predictors = new ArrayList<Predictor<TT, CT>>(models.length);
        for (int i = 0; i < models.length; i++) {
            predictors.add(new FuturePredictor<TT, CT>(algorithm, models[i]));
        }
    }

    /**
     * Construct a parallel predictor from the given predictors.
     *
     * @param predictors an array of predictors.
     */
    public ParallelPredictor(final Predictor<TT, CT>[] predictors) {
        this.predictors = new ArrayList<Predictor<TT, CT>>(predictors.length);
        for (int i = 0; i < predictors.length; i++) {
            this.predictors.add(predictors[i]);
        }
    }

    /**
     * Construct a parallel predictor from the given predictors.
     *
     * @param predictors a list of predictors.
     */
    public ParallelPredictor(final List<Predictor<TT, CT>> predictors) {
        this.predictors = predictors;
    }
    
    public void setTrainingResults(final CT results) {
        for (Predictor<TT, CT> predictor : predictors) {
            predictor.setTrainingResults(results);
        }
    }
    
    /**
     * The single-item form always uses the first predictor and throws if the list is empty.
     */
    public double predict(final TT item) {
        return predictors.get(0).predict(item);
    }
    
    public double[] predict(final TT... item) {
        return predictAll(item);
    }
    
    /**
     * It starts a separate thread to predict every item up to the 
     * maximal thread number. Rest of the items will be predicted after 
     * these threads finish their job.
     * 
     * @param item the item will be predicted.
     * @return the predicted results.
     */
    
    protected double[] predictAll(final TT... item) {
        // Items are processed in batches of predictors.size(). Each batch is joined before the
        // next starts, so no predictor handles two items at once. For example, 5 items with 2
        // predictors run as batches of 2, 2 and 1.
        final double[] result = new double[item.length];
        int count = 0;
        while (count < result.length) {
            final int threadCount = Math.min(predictors.size(),
                    result.length - count);
            final Thread threads[] = new Thread[threadCount];
            for (int i = 0; i < threads.length; i++) {
                final int innerIndex = i;
                // Copies the loop values into finals, since the anonymous Runnable can only
                // capture effectively final locals.
                final int outerIndex = count;
                threads[i] = new Thread(new Runnable() {
                    public void run() {
                        try {
                            result[outerIndex] = 
                                    predictors.get(innerIndex).predict(
                                            item[outerIndex]);
                        } catch (Exception e) {
                            // A failing prediction yields NaN for that item instead of aborting
                            // the whole batch.
                            result[outerIndex] = Double.NaN;
                        }
                    }
                });
                threads[i].start();
                count++;
            }
            for (int i = 0; i < threads.length; i++) {
                try {
                    // An interrupt is swallowed, and that thread's result may not be written yet
                    // when the loop continues.
                    threads[i].join();
                } catch (InterruptedException e) {
                }
            }
        }
        return result;
    }

    /**
     * Returns the maximal parallel count of this estimator.
     * @return the maximal parallel count of this estimator.
     */
    public int getThreadCount() {
        return predictors.size();
    }

    @Override
    public void setPredictOnlyTrainables(final boolean predictOnlyTrainables) { 
        for (int i = 0; i < predictors.size(); i++) {
            predictors.get(i).setPredictOnlyTrainables(predictOnlyTrainables);
        }
    }

    @Override
    public boolean isPredictOnlyTrainables() {
        // Reports only the first predictor's flag, and the setter keeps all of them equal.
        return predictors.get(0).isPredictOnlyTrainables();
    }
}

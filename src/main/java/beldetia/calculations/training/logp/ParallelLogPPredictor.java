package beldetia.calculations.training.logp;

import beldetia.calculations.training.ParallelPredictor;
import beldetia.calculations.training.SVDTrainingResult;
import beldetia.struc.Molecule;

/**
 * Parallel implementation of LogPPredictor interface.
 */
public class ParallelLogPPredictor extends
        ParallelPredictor<Molecule, SVDTrainingResult> implements LogPPredictor {

    /**
     * Default constructor setting number of threads to #CPU cores Currently
     * every thread will create its own LogPredictor instance
     */
    public ParallelLogPPredictor() {
        this(Runtime.getRuntime().availableProcessors());
    }

    /**
     * Constructor setting the number of threads to the given value
     */
    public ParallelLogPPredictor(int threads) {
        this(LogPPredictor.MethodType.TRUE, threads);
    }

    /**
     * Constructor setting the method type and the number of threads
     */
    public ParallelLogPPredictor(MethodType mtype, int threads) {
        // Builds one predictor per thread, so each thread uses its own instance.
        this(createPredictors(mtype, threads));
    }

    /**
     * Constructor for directly setting up predictors.
     */
    public ParallelLogPPredictor(LogPPredictor[] logPreds) {
        super(logPreds);
    }

    @Override
    public void setPH(double pH) {
        for (int i = 0; i < predictors.size(); i++) {
            ((LogPPredictor) predictors.get(i)).setPH(pH);
        }

    }

    @Override
    public void setWeightOfMethods(double wVG, double wKLOP, double wPHYS,
            double wUSER) {
        for (int i = 0; i < predictors.size(); i++) {
            ((LogPPredictor) predictors.get(i)).setWeightOfMethods(wVG, wKLOP,
                    wPHYS, wUSER);
        }

    }

    @Override
    public void setCloridIonConcentration(double anion) {
        for (int i = 0; i < predictors.size(); i++) {
            ((LogPPredictor) predictors.get(i))
                    .setCloridIonConcentration(anion);
        }

    }

    @Override
    public void setNaKIonConcentration(double kation) {
        for (int i = 0; i < predictors.size(); i++) {
            ((LogPPredictor) predictors.get(i)).setNaKIonConcentration(kation);
        }

    }

    @Override
    public void setLogPMethod(MethodType mtype) {
        for (int i = 0; i < predictors.size(); i++) {
            ((LogPPredictor) predictors.get(i)).setLogPMethod(mtype);
        }

    }

    /**
     * Static method for creating predictors which will be passed to the base
     * class constructor
     * 
     * @param mtype
     *            the type of method with which the predictors will work
     * @param threads
     *            the number of threads
     * @return the array of predictors
     */
    private static LogPPredictor[] createPredictors(MethodType mtype,
            int threads) {
        LogPPredictor logPreds[] = new LogPPredictor[threads];

        for (int i = 0; i < logPreds.length; i++) {
            logPreds[i] = new LogPPredictorImpl(mtype);
        }

        return logPreds;
    }

    @Override
    public double[] predictAtomicIncrements(Molecule item) {
        // Single-item calls always use only the first predictor.
        return ((LogPPredictor) predictors.get(0)).predictAtomicIncrements(item);
    }

    @Override
    public double[][] predictAtomicIncrements(final Molecule... item) {

        final double[][] result = new double[item.length][];

        int count = 0;

        while (count < result.length) {
            // calculate how many threads we need
            // this may vary so we calculate this in every step
            int threadCount = Math.min(predictors.size(), result.length - count);

            // instantiate the threads
            Thread[] threads = new Thread[threadCount];

            // initialize and start the threads
            for (int i = 0; i < threads.length; i++) {
                final int innerIndex = i;
                // Copied into a final local so the thread keeps its own result slot. count moves
                // on before the thread runs.
                final int outerIndex = count;
                threads[i] = new Thread(new Runnable() {

                    public void run() {

                        result[outerIndex] = ((LogPPredictor) predictors
                                .get(innerIndex))
                                .predictAtomicIncrements(item[outerIndex]);

                    }

                });
                threads[i].start();
                count++;
            }

            // join the threads
            for (int i = 0; i < threads.length; i++) {
                try {
                    // All threads of a batch are joined before the next batch starts, which lets
                    // the next batch reuse the same predictors. If a join is interrupted, that is
                    // ignored, and the next batch can start while the old thread is still running.
                    threads[i].join();
                } catch (InterruptedException e) {
                    // ignore
                }
            }

        }

        // An empty input gives an empty array without starting any threads.
        return result;

    }

    @Override
    public int getThreadCount() {
        return predictors.size();
    }

    @Override
    public double[] predictStructuralIncrement(final Molecule... item) {

        // instantiate as many results as many items we got
        final double[] result = new double[item.length];

        // initialize a counter on our loop to track how many items we processed
        int count = 0;

        // we use the while loop because the threadCount may vary and we have a
        // for loop inside this one
        while (count < result.length) {
            // calculate how many threads we need
            // this may vary so we calculate this in every step
            int threadCount = Math.min(predictors.size(), result.length - count);

            // instantiate the threads
            Thread[] threads = new Thread[threadCount];

            // initialize and start the threads
            for (int i = 0; i < threads.length; i++) {
                final int innerIndex = i;
                final int outerIndex = count;
                threads[i] = new Thread(new Runnable() {

                    public void run() {

                        // This cast needs every predictor to be a LogPPredictorImpl. The array
                        // constructor accepts any LogPPredictor, so another kind would throw
                        // ClassCastException inside the thread, and that slot would be left at 0.
                        result[outerIndex] = ((LogPPredictorImpl) predictors
                                .get(innerIndex))
                                .predictStructuralIncrement(item[outerIndex]);

                    }

                });
                threads[i].start();
                count++;
            }

            // join the threads
            for (int i = 0; i < threads.length; i++) {
                try {
                    threads[i].join();
                } catch (InterruptedException e) {
                    // ignore
                }
            }

        }

        return result;

    }

    @Override
    public void setOnlyZwitterIonsConvertToMajorForm(boolean aOnlyZwitterIons) {
        for (int i = 0; i < predictors.size(); i++) {
            if (predictors.get(i) instanceof LogPPredictor) {
                ((LogPPredictor) predictors.get(i))
                        .setOnlyZwitterIonsConvertToMajorForm(aOnlyZwitterIons);
            }
        }
    }

    /**
     * Like single-item increments, this uses only the first predictor.
     */
    @Override
    public double[] predictWithError(Molecule item) {
        return ((LogPPredictor) predictors.get(0)).predictWithError(item);
    }
}

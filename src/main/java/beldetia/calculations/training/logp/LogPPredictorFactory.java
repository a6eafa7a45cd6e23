/*
 * Builds LogPPredictor instances, defaulting the method type to TRUE and the thread count to the
 * number of available processors. Every overload ends in the two-argument method, which picks the
 * parallel implementation only when more than one thread is requested.
 */
package beldetia.calculations.training.logp;

public class LogPPredictorFactory {

    public static LogPPredictor createLogPPredictor() {
        return createLogPPredictor(Runtime.getRuntime().availableProcessors());
    }

    public static LogPPredictor createLogPPredictor(LogPPredictor.MethodType type) {
        return createLogPPredictor(type, Runtime.getRuntime().availableProcessors());
    }

    public static LogPPredictor createLogPPredictor(int threadCount) {
        return createLogPPredictor(LogPPredictor.MethodType.TRUE, threadCount);
    }

    /**
     * Creates a logP predictor; a parallel one if the thread count is greater than 1.
     */
    public static LogPPredictor createLogPPredictor(LogPPredictor.MethodType type, int threadCount) {
        // A thread count of 1, 0 or a negative number yields the single-threaded
        // LogPPredictorImpl.
        if (threadCount > 1) {
            return new ParallelLogPPredictor(type, threadCount);
        } else {
            return new LogPPredictorImpl(type);
        }
    }

}

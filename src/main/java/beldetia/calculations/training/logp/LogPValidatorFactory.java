package beldetia.calculations.training.logp;

public class LogPValidatorFactory {
    /**
     * Returns a cross validator that uses as many threads as many CPU cores
     * found by the runtime.
     */
    public static LogPCrossValidator createLogPCrossValidator() {
        // With no argument, the thread count follows the number of CPU cores the runtime reports.
        return createLogPCrossValidator(Runtime.getRuntime()
                .availableProcessors());
    }

    /**
     * Returns a cross validator that uses the given number of threads
     * 
     * @param threads
     *            the number of threads
     */
    public static LogPCrossValidator createLogPCrossValidator(int threads) {
        return new LogPCrossValidator(threads);
    }
}

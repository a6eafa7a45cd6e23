package beldetia.marvin.modelling.util;

/**
 * Cancels when a time limit has passed since the last reset.
 */
public class TimeoutCancellerImpl implements Canceller {

    private final long timeLimit;
    private long start;

    /**
     * @param timeLimit the time limit in milliseconds
     */
    public TimeoutCancellerImpl(long timeLimit) {
        this.timeLimit = timeLimit;
        // Counting starts at construction.
        reset();
    }

    @Override
    public boolean isCancelled() {
        // The comparison is strict, so with a limit of 0 nothing is cancelled within the
        // millisecond of the reset. It uses the wall clock.
        return System.currentTimeMillis() - start > timeLimit;
    }

    @Override
    public void reset() {
        start = System.currentTimeMillis();
    }
}

package beldetia.marvin.modelling.util;

/**
 * Tells a long calculation when to stop.
 */
public interface Canceller {

    /** @return true when the calculation should stop */
    boolean isCancelled();

    /** Starts over: the calculation may go on again. */
    void reset();
}

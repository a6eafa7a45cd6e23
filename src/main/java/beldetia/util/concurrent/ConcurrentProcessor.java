package beldetia.util.concurrent;

import java.util.concurrent.ExecutionException;

/**
 * Runs work units on the input elements of an {@link InputProducer} and hands back the results in
 * input order.
 */
public interface ConcurrentProcessor {

    /**
     * Starts the processing.
     */
    void start() throws ExecutionException;

    /**
     * Returns true if there is one more result.
     */
    boolean hasNext() throws InterruptedException, ExecutionException;

    /**
     * Returns the next result, in input order; the work unit's failure comes as an
     * ExecutionException.
     */
    Object getNext() throws InterruptedException, ExecutionException;

    /**
     * Stops the worker threads and drops the results not yet taken.
     */
    void cleanup();
}

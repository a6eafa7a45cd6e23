package beldetia.util.concurrent;

import java.util.concurrent.ExecutionException;

/**
 * Produces the input elements of a concurrent run, one at a time, in the order the results are
 * expected.
 */
public interface InputProducer {

    /**
     * Returns true if there is one more input element.
     */
    boolean hasNext() throws InterruptedException, ExecutionException;

    /**
     * Returns the next input element.
     */
    Object getNext() throws InterruptedException, ExecutionException;
}

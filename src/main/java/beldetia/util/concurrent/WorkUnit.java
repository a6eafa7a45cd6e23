package beldetia.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * A piece of work run by a {@link ConcurrentProcessor}: it gets one input element and its
 * {@link #call()} returns the result for it.
 */
public interface WorkUnit extends Callable<Object> {

    /**
     * Sets the input element that the next {@link #call()} works on.
     */
    void setInput(Object obj) throws ExecutionException;
}

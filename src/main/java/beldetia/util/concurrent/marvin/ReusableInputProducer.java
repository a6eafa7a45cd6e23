package beldetia.util.concurrent.marvin;

import beldetia.util.concurrent.InputProducer;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Hands out a pool of reusable input objects without end: an object handed back by
 * {@link #reuse(Object)} is given out again, and a new one is made by {@link #createInput()} when
 * the pool is empty.
 */
public abstract class ReusableInputProducer implements InputProducer {

    /**
     * ArrayDeque does not accept null, which is why null inputs are skipped here and in reuse.
     */
    private final Deque<Object> pool = new ArrayDeque<Object>();

    public ReusableInputProducer(Object[] inputs) {
        for (int i = 0; i < inputs.length; i++) {
            if (inputs[i] != null) {
                pool.add(inputs[i]);
            }
        }
    }

    /**
     * Creates a new input object when none is left in the pool.
     */
    protected abstract Object createInput();

    public boolean hasNext() {
        // Never ends: inside a CompositeInputProducer the other producers decide when the input
        // ends.
        return true;
    }

    /**
     * getNext and reuse share one lock, so objects can be handed back from other threads.
     */
    public synchronized Object getNext() {
        // Objects are taken from the head and handed back to the tail, so they are reused in FIFO
        // order.
        return pool.isEmpty() ? createInput() : pool.poll();
    }

    /**
     * Puts an input object back in the pool.
     */
    public synchronized void reuse(Object input) {
        if (input != null) {
            pool.add(input);
        }
    }
}

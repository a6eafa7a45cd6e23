package beldetia.util.concurrent.marvin;

import beldetia.util.concurrent.InputProducer;

import java.util.concurrent.ExecutionException;

/**
 * Composes the elements of several input producers: each input element is an Object[] holding the
 * next element of every producer, in producer order. Input ends when any producer is exhausted.
 */
public class CompositeInputProducer implements InputProducer {

    /**
     * Starts empty, so a producer made with the no-argument constructor has no input instead of
     * failing on null.
     */
    protected InputProducer[] inputProducers = new InputProducer[0];

    public CompositeInputProducer() {
    }

    public CompositeInputProducer(InputProducer[] inputProducers) {
        setInputProducers(inputProducers);
    }

    protected void setInputProducers(InputProducer[] inputProducers) {
        this.inputProducers = inputProducers;
    }

    public boolean hasNext() throws InterruptedException, ExecutionException {
        // The first exhausted producer ends the input; the producers after it are not asked.
        for (int i = 0; i < inputProducers.length; i++) {
            if (!inputProducers[i].hasNext()) {
                return false;
            }
        }
        // With no producers there is no input, instead of endless empty arrays.
        return inputProducers.length > 0;
    }

    /**
     * Takes one element from every producer, so call it only after hasNext returned true.
     */
    public Object getNext() throws InterruptedException, ExecutionException {
        Object[] next = new Object[inputProducers.length];
        for (int i = 0; i < next.length; i++) {
            next[i] = inputProducers[i].getNext();
        }
        return next;
    }
}

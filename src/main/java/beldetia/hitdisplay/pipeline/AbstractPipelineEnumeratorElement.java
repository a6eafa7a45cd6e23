package beldetia.hitdisplay.pipeline;

/**
 * A pipeline element that makes any number of elements (none too) from each element of its
 * source; subclasses load them one by one.
 *
 * @param <T> the element type
 */
public abstract class AbstractPipelineEnumeratorElement<T> extends AbstractPipeLineElement<T> {

    /** The source element the current elements are made from. */
    protected T baseHit;

    /**
     * The element that hasNext fetched ahead, held until getNext hands it out.
     */
    private T loaded;

    /**
     * @return the next element, taking new source elements as needed, or null at the end
     */
    protected abstract T loadNextElement();

    @Override
    public T getNext() {
        // Clearing the held element keeps it from being returned twice.
        T e = loaded != null ? loaded : loadNextElement();
        loaded = null;
        return e;
    }

    @Override
    public boolean hasNext() {
        // Repeated calls load at most one element ahead.
        if (loaded == null) {
            loaded = loadNextElement();
        }
        // The end is a null from loadNextElement, so null can never be a real element.
        return loaded != null;
    }
}

package beldetia.hitdisplay.pipeline;

/**
 * An element of a pull pipeline: it takes its elements from the element attached before it and
 * hands on what it makes of them.
 *
 * @param <T> the element type
 */
public abstract class AbstractPipeLineElement<T> {

    /** The element before this one, set by {@link #attach}. */
    protected AbstractPipeLineElement<T> source;

    /**
     * @return the next element, or null when there is no more
     */
    public abstract T getNext();

    /**
     * @return whether a further element may come
     */
    public abstract boolean hasNext();

    /**
     * Puts this element after the given one.
     *
     * @param source the element before this one
     * @return this element, the new end of the pipeline
     */
    public AbstractPipeLineElement<T> attach(AbstractPipeLineElement<T> source) {
        // Replaces any earlier source; source stays null until this is called. Because this
        // element is returned, pipelines chain as c.attach(b.attach(a)), with a feeding b and b
        // feeding c.
        this.source = source;
        return this;
    }
}

package beldetia.hitdisplay.pipeline;

/**
 * Pipeline head that yields its single element on the first getNext and null afterwards; hasNext
 * turns false once that element is taken.
 */
public class PipeLineSource<T> extends AbstractPipeLineElement<T> {

    private boolean blocked;
    private T firstElement;

    public PipeLineSource(T firstElement) {
        this.firstElement = firstElement;
        this.blocked = false;
    }

    @Override
    public final T getNext() {
        if (blocked) {
            return null;
        }
        blocked = true;
        return firstElement;
    }

    @Override
    public final boolean hasNext() {
        return !blocked;
    }
}

package beldetia.marvin.uif.util;

/**
 * This interface extends the <code>Cloneable</code> interface by introducing the general <code>clone()</code> method from <code>Object</code>.
 *
 * @param <T>   The declared class of the class implementing the <code>PublicCloneable</code> interface.
 */
public interface PublicCloneable<T> extends Cloneable {
    /**
     * Clones itself returning a clone of the implementing class.
     *
     * @return  The clone of the implementing class.
     */
    public T clone();
}

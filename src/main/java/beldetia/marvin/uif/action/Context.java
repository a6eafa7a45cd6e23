package beldetia.marvin.uif.action;

import java.util.Collection;

/**
 * The objects a popup menu was opened on, looked up by type.
 */
public interface Context extends Cloneable {

    /**
     * @return the first bound object of the given type, or null
     */
    public <E> E lookup(Class<E> clazz);

    /**
     * @return every bound object of the given type, in binding order
     */
    public <E> Collection<E> lookupAll(Class<E> clazz);

    /**
     * Public and returning Context, narrowing the protected Object.clone.
     */
    public Context clone();
}

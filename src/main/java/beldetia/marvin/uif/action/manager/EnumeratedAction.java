package beldetia.marvin.uif.action.manager;

/**
 * Enumerated action interface that is used to bind enumerated values
 * to actions.
 * These actions must have a no arg constructor and a setValue(T value)
 * @param <T> The type of the value which the action handles.
 */
public interface EnumeratedAction<T> {

    /**
     *
     * @return the possible values that can be passed to this action
     * in their natural order. Developers must override
     * this method to return all values the action defines.
     */
    T[] getValues();

    /**
     * Sets the new value.
     * @param value the new value
     */
    void setValue(T value);
}

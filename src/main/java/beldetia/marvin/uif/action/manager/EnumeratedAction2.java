package beldetia.marvin.uif.action.manager;

import javax.swing.Action;

/**
 * Enumerated action interface that is used to bind enumerated values
 * to actions.
 * These actions must have a no arg constructor and a setValue(T value)
 * @param <T> The type of the value which the action handles.
 */
public interface EnumeratedAction2<T extends Enum<T>> extends Action {

    /**
     * @return enum type of the value which the action handles.
     */
    Class<T> getType();

    /**
     * Sets the new value.
     * @param value the new value
     */
    void setValue(T value);
}

package beldetia.marvin.uif.util.bean;

import java.beans.PropertyChangeListener;

/**
 * An object whose bound properties can be observed through property change listeners.
 */
public interface Observable {

    /**
     * Listeners are told of changes to the bound properties of this object.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener);

    public void removePropertyChangeListener(PropertyChangeListener listener);
}

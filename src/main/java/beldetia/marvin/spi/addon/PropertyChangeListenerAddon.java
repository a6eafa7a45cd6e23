package beldetia.marvin.spi.addon;

import java.beans.PropertyChangeListener;

/**
 * A MarvinAddon that provides a property change listener.
 */
public interface PropertyChangeListenerAddon extends MarvinAddon{
    
    /**
     * @return the propertyChangeListener
     */
    public PropertyChangeListener getPropertyChangeListener();
   
}

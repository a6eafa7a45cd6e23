/*
 * Creates a PropertyChangeSupport for the bean only when the first non-null listener is
 * registered, and routes every add, remove and fire through it, so a bean nobody observes carries
 * no support object and its fires are dropped. Registering and unregistering are synchronized on
 * the bean, while firing reads the field once without locking.
 */
package beldetia.marvin.uif.util.bean;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;

/**
 * Base class of the observable beans: keeps the property change listeners and fires the changes.
 * The listeners are neither serialized nor carried into a clone.
 */
public abstract class Model implements Observable, Serializable {

    private static final long serialVersionUID = 0L;

    /**
     * Null until the first listener is added, so every method checks for null before using it.
     */
    private transient PropertyChangeSupport changeSupport;

    @Override
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        if (listener == null) {
            return;
        }
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        changeSupport.addPropertyChangeListener(listener);
    }

    @Override
    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        if (listener != null && changeSupport != null) {
            changeSupport.removePropertyChangeListener(listener);
        }
    }

    public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        if (listener == null) {
            return;
        }
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public synchronized void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        if (listener != null && changeSupport != null) {
            changeSupport.removePropertyChangeListener(propertyName, listener);
        }
    }

    public synchronized PropertyChangeListener[] getPropertyChangeListeners() {
        // Returns a fresh empty array, not null, when no listener was ever added.
        return changeSupport == null ? new PropertyChangeListener[0] : changeSupport.getPropertyChangeListeners();
    }

    /**
     * Fires unless old and new value are equal and not null; a null property name tells that any
     * property may have changed.
     */
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        // The field is read into a local so the null check and the fire use the same object, since
        // firing takes no lock; listeners therefore run without the bean's monitor held.
        PropertyChangeSupport support = changeSupport;
        if (support != null) {
            support.firePropertyChange(propertyName, oldValue, newValue);
        }
    }

    protected void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
        // Values are boxed so the equality check applies; for example, firing false over false
        // sends nothing.
        firePropertyChange(propertyName, Boolean.valueOf(oldValue), Boolean.valueOf(newValue));
    }

    protected void firePropertyChange(String propertyName, int oldValue, int newValue) {
        firePropertyChange(propertyName, Integer.valueOf(oldValue), Integer.valueOf(newValue));
    }

    /**
     * Shallow copy without the listeners; subclasses must implement Cloneable.
     */
    @Override
    public Object clone() {
        try {
            Model result = (Model) super.clone();
            // super.clone copies the field, so without this line the clone would share the
            // original's listeners and fire to them.
            result.changeSupport = null;
            return result;
        } catch (CloneNotSupportedException e) {
            // This is reached only when a subclass does not implement Cloneable; wrapping the
            // exception unchecked means clone needs no throws clause.
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Property change listener that forwards events to propertyChanged only while both the weakly held
 * target and source are still reachable. propertyChange is final, so subclasses cannot skip that
 * check, and a collected target also detaches the listener through getTarget.
 */
package beldetia.marvin.uif.util.listener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public abstract class WeakPropertyChangeListener extends AbstractWeakListener implements PropertyChangeListener {

    public WeakPropertyChangeListener(final Object target, final Object source) {
        super(target, source, PropertyChangeListener.class);
    }

    protected abstract void propertyChanged(Object target, Object source, PropertyChangeEvent e);

    public final void propertyChange(final PropertyChangeEvent evt) {
        final Object target = this.getTarget();
        final Object source = this.getSource();
        if (target != null && source != null) {
            this.propertyChanged(target, source, evt);
        }
    }
}

/*
 * Property change listener bound to an Action source: it casts the source to Action for subclasses
 * and detaches by calling removePropertyChangeListener on the Action directly instead of by
 * reflection.
 */
package beldetia.marvin.uif.util.listener;

import java.beans.PropertyChangeEvent;

import javax.swing.Action;

public abstract class ActionPropertyChangeListener extends WeakPropertyChangeListener {

    public ActionPropertyChangeListener(final Object c, final Action a) {
        super(c, a);
    }

    protected void propertyChanged(final Object target, final Object source, final PropertyChangeEvent e) {
        actionPropertyChanged(target, (Action) source, e);
    }

    protected abstract void actionPropertyChanged(Object target, Action source, PropertyChangeEvent e);

    /**
     * Unlike the base version, this leaves the weak references set.
     */
    public void removeListener() {
        final Action source = (Action) getSource();
        if (source != null) {
            source.removePropertyChangeListener(this);
        }
    }

}

package beldetia.marvin.sketch.swing.modules.symbolsdialog.impl;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A {@link ListDataListener} that ignores every event; subclasses override what they need.
 */
abstract class ListDataAdapter implements ListDataListener {

    /**
     * Every method is empty, so a subclass overrides only the events it needs.
     */
    @Override
    public void intervalAdded(ListDataEvent e) {
    }

    @Override
    public void intervalRemoved(ListDataEvent e) {
    }

    @Override
    public void contentsChanged(ListDataEvent e) {
    }
}

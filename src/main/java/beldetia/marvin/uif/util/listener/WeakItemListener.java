/*
 * Item listener that passes each event to the subclass hook together with the live target and the
 * source; events after the target is collected are dropped, and the source passed on may be null.
 */
package beldetia.marvin.uif.util.listener;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public abstract class WeakItemListener extends AbstractWeakListener implements ItemListener {

    public WeakItemListener(Object target, Object source) {
        super(target, source, ItemListener.class);
    }

    protected abstract void itemStateChanged(Object target, Object source, ItemEvent e);

    public void itemStateChanged(ItemEvent e) {
        final Object target = this.getTarget();
        if (target != null) {
            this.itemStateChanged(target, getSource(), e);
        }
    }
}

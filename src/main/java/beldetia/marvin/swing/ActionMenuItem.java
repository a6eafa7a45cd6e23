/*
 * Provides a menu item driven by an Action, plus the static helpers init and propertyChange that
 * the check-box and radio menu items share. The item does not listen itself. It registers an
 * ActionPropertyChangeListener that holds it only through a weak reference, so the action's
 * listener list does not keep a discarded item reachable. When such an item is collected, its
 * reference lands in a shared queue. The next listener construction drains that queue and removes
 * each stale listener from its action, and a listener that fires after its item is gone removes
 * itself.
 */
package beldetia.marvin.swing;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * {@code JMenuItem} wrapper for {@code javax.swing.Action}.
 *
 */
public class ActionMenuItem extends JMenuItem implements MActionComponent {

    private static final long serialVersionUID = 2939865755214258229L;

    /**
     * Transient and therefore false until readObject completes; the instance propertyChange
     * ignores events until then.
     */
    private transient boolean notInReadObject = true;
    private transient Action action = null;
    private transient Object target;
    /**
     * Not transient: default serialization writes the listener and, through it, the item and
     * action.
     */
    private PropertyChangeListener listener;

    /**
     * Constructor
     *
     * @param  action   the javax.swing.Action for which we need a
     *                  menu item
     */
    public ActionMenuItem(Action action) {
        this(action, null);
    }

    ActionMenuItem(Action action, Object target) {
        super((String) action.getValue(Action.NAME));
        init(this, action);
        // The listener object is kept so removeFromAction can unregister exactly this instance.
        listener = new ActionPropertyChangeListener(this, action);
        action.addPropertyChangeListener(listener);
        this.action = action;
        this.target = target;
    }

    /**
     * MActionComponent implementation
     */
    public Object getCurrentTarget() {
        return target;
    }

    /**
     * MActionComponent implementation
     */
    public void removeFromAction() {
        action.removePropertyChangeListener(listener);
    }

    public void propertyChange(PropertyChangeEvent ev) {
        if (!notInReadObject) return;

        propertyChange(this, ev);
    }

    /**
     * Unlike ActionButton.init this also copies the accelerator and small icon, each only when
     * present, so absent values keep the item's defaults.
     */
    static void init(JMenuItem item, Action action) {
        item.setActionCommand((String) action.getValue(Action.ACTION_COMMAND_KEY));
        KeyStroke accel = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
        if (accel != null) item.setAccelerator(accel);

        Integer mnemo = (Integer) action.getValue(Action.MNEMONIC_KEY);
        if (mnemo != null) item.setMnemonic(mnemo.intValue());

        Icon icon = (Icon) action.getValue(Action.SMALL_ICON);
        if (icon != null) item.setIcon(icon);
        item.setEnabled(action.isEnabled());
        Object selectedValue = action.getValue("selected");

        // True only for a Boolean TRUE value; null or any other type leaves the item unselected.
        item.setSelected(selectedValue != null
            && selectedValue instanceof Boolean
            && ((Boolean) selectedValue).booleanValue());

        item.addActionListener(action);
    }

    /**
     * Follows four keys: NAME, "selected", "enabled" and the mnemonic key; any other property is
     * ignored. The two Boolean keys treat a missing or non-Boolean value as false.
     */
    static void propertyChange(JMenuItem item, PropertyChangeEvent ev) {
        String key = ev. getPropertyName();
        Object newValue = ev.getNewValue();
        if (key.equals(Action.NAME)) {
            try {
                item.setText((String) newValue);
            } catch (NullPointerException ex) {
                handleNullPointerException(item, "setText('" + (String)newValue + "')");
            }
        } else if (key.equals("selected")) {
            boolean selected = newValue instanceof Boolean
                ? ((Boolean) newValue).booleanValue()
                : false;
            item.setSelected(selected);
        } else if (key.equals("enabled")) {
            boolean enabled = newValue instanceof Boolean
                ? ((Boolean) newValue).booleanValue()
                : false;
            item.setEnabled(enabled);
        } else if (key.equals(Action.MNEMONIC_KEY)) {
            try {
                // Unboxing a null Integer throws NullPointerException, which is caught and logged,
                // so the old mnemonic stays.
                item.setMnemonic(((Integer) newValue).intValue());
            } catch (NullPointerException ex) {
                // A null mnemonic is logged as null.
                handleNullPointerException(item, "setMnemonic('" + newValue + "')");
            }
        }
    }

    /**
     * Prints the class name without its package and the hash code in hexadecimal. For example, an
     * ActionMenuItem whose hashCode is 255 appears as ActionMenuItem@ff, followed by '.' and the
     * where text.
     */
    private static void handleNullPointerException(Object component, String where) {
        String clname = component.getClass().getName();
        int k = clname.lastIndexOf('.');
        if (k >= 0) clname = clname.substring(k + 1);
        System.err.println("ActionMenuItem.propertyChange: NullPointerException catched at "
                + clname + '@' + Integer.toString(component.hashCode(), 16)
                + '.' + where);
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(0); // version
        oos.defaultWriteObject();
        oos.writeObject(action);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        byte version = ois.readByte();
        // Only version 0 is accepted; a larger header byte fails with IOException before any field
        // is read.
        if (version > 0)
            throw new IOException("Cannot deserialize menu item with future version (" + version + ")");

        ois.defaultReadObject();
        this.action = (Action) ois.readObject();

        notInReadObject = true;
    }

    /**
     * Weakly bound bridge that forwards the action's property events to one menu item.
     */
    private static class ActionPropertyChangeListener implements PropertyChangeListener, Serializable {

        /**
         * One queue is shared by all listeners, so constructing any new listener cleans up after
         * items that others lost.
         */
        private static ReferenceQueue queue;

        private transient OwnedWeakReference target;
        private Action action;
        /**
         * Lazily creates the queue under the class lock so concurrent first calls share one
         * instance.
         */
        private static ReferenceQueue getQueue() {
            synchronized (ActionPropertyChangeListener.class) {
                if (queue == null) queue = new ReferenceQueue();
            }
            return queue;
        }

        public ActionPropertyChangeListener(JMenuItem menuItem, Action action) {
            setTarget(menuItem);
            this.action = action;
        }

        public final void propertyChange(PropertyChangeEvent e) {
            JMenuItem target = getTarget();
            // A cleared reference means the item was collected, so the listener unregisters itself
            // from its action instead of forwarding.
            if (target == null) {
                getAction().removePropertyChangeListener(this);
            } else {
                actionPropertyChanged(target, e);
            }
        }

        /**
         * @deprecated use actionPropertyChanged(JMenuItem, PropertyChangeEvent) instead.
         */
        @Deprecated
        protected void actionPropertyChanged(JMenuItem target, Action action, PropertyChangeEvent e) {
            actionPropertyChanged(target, e);
        }

        protected void actionPropertyChanged(JMenuItem target, PropertyChangeEvent e) {
            ActionMenuItem.propertyChange(target, e);
        }

        /**
         * Drains every enqueued reference first, removing each dead item's listener from its
         * action. It then wraps the new item in a reference that the queue receives once the item
         * is collected.
         */
        private void setTarget(JMenuItem menuItem) {
            ReferenceQueue queue = getQueue();
            OwnedWeakReference ref;
            while ((ref = (OwnedWeakReference) queue.poll()) != null) {
                ActionPropertyChangeListener oldPCL = ref.getOwner();
                Action oldAction = oldPCL.getAction();
                if (oldAction != null) oldAction.removePropertyChangeListener(oldPCL);
            }
            target = new OwnedWeakReference(menuItem, queue, this);
        }

        public JMenuItem getTarget() {
            // Null when no item was restored on deserialization.
            if (target == null) return null;
            return (JMenuItem) target.get();
        }

        public Action getAction() {
            return action;
        }

        /**
         * The weak reference is transient, so the item is written as a strong reference and
         * rewrapped on reading.
         */
        private void writeObject(ObjectOutputStream oos) throws IOException {
            oos.defaultWriteObject();
            oos.writeObject(getTarget());
        }

        private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
            ois.defaultReadObject();
            JMenuItem target = (JMenuItem) ois.readObject();
            // A null item leaves target null, so getTarget returns null and the first event
            // unregisters the listener.
            if (target != null) setTarget(target);
        }
    }

    /**
     * Carries the listener that created it, so a reference polled from the queue leads back to the
     * listener to remove.
     */
    private static class OwnedWeakReference extends WeakReference
    {
        private ActionMenuItem.ActionPropertyChangeListener owner;

        OwnedWeakReference(Object target, ReferenceQueue queue, ActionMenuItem.ActionPropertyChangeListener owner) {
            super(target, queue);
            this.owner = owner;
        }

        public ActionMenuItem.ActionPropertyChangeListener getOwner() {
            return owner;
        }
    }

}

/*
 * Check-box menu item driven by an Action. It is set up through ActionMenuItem.init and updated
 * through ActionMenuItem.propertyChange, so it also follows NAME and mnemonic changes. An optional
 * target object given at construction is reported by getCurrentTarget. It stays registered on the
 * action until removeFromAction, and serialization stores the transient action after a version
 * byte that readObject checks.
 */
package beldetia.marvin.swing;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

/**
 * JMenuItem wrapper for javax.swing.Action
 */
public class ActionCheckBoxMenuItem extends JCheckBoxMenuItem implements PropertyChangeListener, MActionComponent
{
    private static final long serialVersionUID = 7947549730058920376L;
    private transient Action action = null;
    /**
     * Set only by the package-private constructor; transient, so it is null after deserialization.
     */
    private transient Object target;
    
    /**
     * Constructor
     *
     * @param  action   the javax.swing.Action for which we need a
     *                  menu item
     */
    public ActionCheckBoxMenuItem(Action action) {
        this(action, null);
    }

    ActionCheckBoxMenuItem(Action action, Object target) {
        super((String)action.getValue(Action.NAME));
        ActionMenuItem.init(this, action);
        action.addPropertyChangeListener(this);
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
        action.removePropertyChangeListener(this);
    }

    /**
     * Unlike the other wrappers it has no read-in-progress flag and forwards every event.
     */
    public void propertyChange(PropertyChangeEvent ev) {
        ActionMenuItem.propertyChange(this, ev);
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(0); // version
        oos.defaultWriteObject();
        oos.writeObject(action);
    }
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        byte version = ois.readByte();
        // Only version 0 is accepted; a higher byte means the stream uses a newer layout.
        if (version > 0)
            throw new IOException("Cannot deserialize menu item with future version (" + version + ")");

        ois.defaultReadObject();
        action = (Action)ois.readObject();
    }
}

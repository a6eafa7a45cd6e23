/*
 * Radio-button menu item bound to an Action through ActionMenuItem.init and
 * ActionMenuItem.propertyChange, so it tracks name, selection, enabled state and mnemonic. It
 * registers itself directly as the action's listener and stays there until removeFromAction. An
 * optional target from the package-private constructor is reported by getCurrentTarget.
 * Serialization stores the transient action after a version byte that readObject checks.
 */
package beldetia.marvin.swing;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.Action;
import javax.swing.JRadioButtonMenuItem;

/**
 * JMenuItem wrapper for javax.swing.Action
 */
public class ActionRadioButtonMenuItem extends JRadioButtonMenuItem implements PropertyChangeListener, MActionComponent
{
    private static final long serialVersionUID = 5384729187647889557L;
    /**
     * Transient, so it reads false after deserialization until readObject sets it; events in that
     * window are dropped.
     */
    private transient boolean notInReadObject = true;
    private transient Action action = null;
    private transient Object target;
    
    /**
     * Constructor
     *
     * @param  action   the javax.swing.Action for which we need a
     *                  menu item
     */
    public ActionRadioButtonMenuItem(Action action) {
        this(action, null);
    }

    ActionRadioButtonMenuItem(Action action, Object target) {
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

    public void propertyChange(PropertyChangeEvent ev) {
        if (!notInReadObject) return;

        ActionMenuItem.propertyChange(this, ev);
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(0); // version
        oos.defaultWriteObject();
        oos.writeObject(action);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        byte version = ois.readByte();
        // Rejects any header byte above 0.
        if (version > 0)
            throw new IOException("Cannot deserialize menu item with future version (" + version + ")");

        ois.defaultReadObject();
        action = (Action)ois.readObject();
        notInReadObject = true;
    }
}

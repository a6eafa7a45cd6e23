/*
 * Check-box counterpart of ActionButton. It reuses ActionButton.init to copy the action's state
 * and wire clicks, and ActionButton.propertyChange to follow "selected" and "enabled" changes. The
 * box stays registered as the action's listener until removeFromAction is called. Serialization
 * writes the transient action after a one-byte header.
 */
package beldetia.marvin.swing;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.Action;
import javax.swing.JCheckBox;

/**
 * AbstractButton wrapper for javax.swing.Action
 */
public class ActionCheckBox extends JCheckBox implements PropertyChangeListener, MActionComponent {
	private static final long serialVersionUID = 6131344149171552165L;
	/**
	 * False after deserialization until readObject sets it, so events arriving in between are
	 * dropped.
	 */
	private transient boolean notInReadObject = true;
    
    /**
     * Constructor
     *
     * @param  action   the javax.swing.Action for which we need a
     *                     item
     */
    public ActionCheckBox(Action action) {
        super((String)action.getValue(Action.NAME));
        ActionButton.init(this, action);
        action.addPropertyChangeListener(this);
    
        this.action = action;
    }
    
    /**
     * MActionComponent implementation
     */
    public Object getCurrentTarget() {
        // No target is tracked for check boxes.
        return null;
    }
    /**
     * MActionComponent implementation
     */
    public void removeFromAction() {
        action.removePropertyChangeListener(this);
    }
    
    private transient Action action;
    
    /**
     * PropertyChangeListener implementation
     */
    public void propertyChange(PropertyChangeEvent ev) {
        if(!notInReadObject) return;
        
        ActionButton.propertyChange(this, ev);
    }
    
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Header byte; readObject skips it without checking its value.
        oos.writeByte(0); // version

        oos.defaultWriteObject();

        oos.writeObject(action);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.readByte(); // version

        ois.defaultReadObject();
        action = (Action)ois.readObject();

        notInReadObject = true;
    }

}

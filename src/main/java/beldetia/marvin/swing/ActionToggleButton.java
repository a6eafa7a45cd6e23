/*
 * Toggle button mirroring an Action. ActionButton.init copies the action's command, mnemonic,
 * enabled state and selected state, and forwards clicks to the action. ActionButton.propertyChange
 * keeps selection and enabled state in step. The button listens to the action until
 * removeFromAction, and the transient action is serialized by hand after a one-byte header.
 */
package beldetia.marvin.swing;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.Action;
import javax.swing.JToggleButton;

/**
 * AbstractButton wrapper for javax.swing.Action
 */
public class ActionToggleButton extends JToggleButton implements PropertyChangeListener, MActionComponent {
    private static final long serialVersionUID = -5185314081498476700L;
    /**
     * Left false by deserialization until readObject ends, which mutes propertyChange meanwhile.
     */
    private transient boolean notInReadObject = true;
    
    /**
     * Constructor
     *
     * @param  action   the javax.swing.Action for which we need a
     *                     item
     */
    public ActionToggleButton(Action action) {
        super((String)action.getValue(Action.NAME));
        ActionButton.init(this, action);
        action.addPropertyChangeListener(this);
    
        this.action = action;
    }
    
    /**
     * MActionComponent implementation
     */
    public Object getCurrentTarget() {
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
        oos.writeByte(0); // version

        oos.defaultWriteObject();

        oos.writeObject(action);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        // The header byte is read and ignored.
        ois.readByte(); // version

        ois.defaultReadObject();
        action = (Action)ois.readObject();

        notInReadObject = true;
    }

}

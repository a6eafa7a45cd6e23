/*
 * Builds a push button that mirrors a Swing Action. The constructor copies the action's name,
 * command, mnemonic, enabled state and selected state onto the button. It then makes the action
 * the click handler and the button the action's property listener. Later "selected" and "enabled"
 * changes reach the button through the static propertyChange helper, which the check box and
 * toggle button share along with init. removeFromAction detaches the listener, and the transient
 * action is written by hand during serialization.
 */
package beldetia.marvin.swing;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;

/**
 * AbstractButton wrapper for javax.swing.Action
 */
public class ActionButton extends JButton implements PropertyChangeListener, MActionComponent {
	private static final long serialVersionUID = 2230794873504101456L;
	/**
	 * Transient, so deserialization leaves it false until readObject finishes and sets it true;
	 * propertyChange ignores events while it is false.
	 */
	private transient boolean notInReadObject = true;
    
    /**
     * Constructor
     *
     * @param  action   the javax.swing.Action for which we need a
     *                     button
     */
    public ActionButton(Action action) {
        // The name is cast to String, so a non-String NAME value throws ClassCastException before
        // any wiring happens.
        super((String)action.getValue(Action.NAME));
        init(this, action);
        action.addPropertyChangeListener(this);
    
        this.action = action;
    }
    
    /**
     * MActionComponent implementation
     */
    public Object getCurrentTarget() {
        // Buttons track no target; only the menu items built with one return it.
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
        
        propertyChange(this, ev);
    }
    
    /**
     * Shared with ActionCheckBox and ActionToggleButton. A missing mnemonic leaves the button's
     * default. A "selected" value counts as true only when it is Boolean TRUE, so null or a String
     * gives an unselected button.
     */
    static void init(AbstractButton button, Action action) {
        button.setActionCommand((String)action.getValue(Action.ACTION_COMMAND_KEY));
        
        Integer mnemo = (Integer)action.getValue(Action.MNEMONIC_KEY);
        if(mnemo != null)
            button.setMnemonic(mnemo.intValue());
        button.setEnabled(action.isEnabled());
        Object selectedValue = action.getValue("selected");

        button.setSelected(selectedValue != null 
            && selectedValue instanceof Boolean
            && ((Boolean)selectedValue).booleanValue());

        // Clicks go straight to the action's actionPerformed.
        button.addActionListener(action);
    }
    
    
    /**
     * Only "selected" and "enabled" are mirrored; other keys such as NAME are ignored here. A null
     * or non-Boolean new value maps to false, so enabled set to the String "yes" disables the
     * button.
     */
    static void propertyChange(AbstractButton button, PropertyChangeEvent ev) {
        String key = ev.getPropertyName();
        if(key.equals("selected")) {
            Object newValue = ev.getNewValue();
            boolean selected = newValue instanceof Boolean
                ? ((Boolean)newValue).booleanValue()
                : false;
            button.setSelected(selected);
        } else if(key.equals("enabled")) {
            Object newValue = ev.getNewValue();
            boolean enabled = newValue instanceof Boolean
                ? ((Boolean)newValue).booleanValue()
                : false;
            button.setEnabled(enabled);
        }
    }
    
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Header byte written ahead of the default fields; readObject reads and discards it.
        oos.writeByte(0); // version

        oos.defaultWriteObject();

        // Written by hand because the field is transient; readObject reads it back in the same
        // order.
        oos.writeObject(action);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.readByte(); // version

        ois.defaultReadObject();
        action = (Action)ois.readObject();

        notInReadObject = true;
    }

}

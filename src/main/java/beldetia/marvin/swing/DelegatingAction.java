package beldetia.marvin.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.event.EventListenerList;

/**
 * An action that hands each event on to the action listeners registered on it. The event passed
 * on has this action as its source and the action command of this action, if it has one.
 */
public class DelegatingAction extends AbstractAction {
    private static final long serialVersionUID = -3188417733164539640L;

    /**
     * EventListenerList does not check for duplicates: a listener added twice is called twice per
     * event.
     */
    private final EventListenerList delegates = new EventListenerList();

    /**
     * Without a command, forwarded events keep the command of the incoming event.
     */
    public DelegatingAction() {
    }

    /**
     * Creates an action with the given action command and name.
     */
    public DelegatingAction(String command, String name) {
        super(name);
        // This command replaces the command of every event passed on.
        putValue(ACTION_COMMAND_KEY, command);
    }

    public void addActionListener(ActionListener l) {
        delegates.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l) {
        delegates.remove(ActionListener.class, l);
    }

    public ActionListener[] getActionListeners() {
        return delegates.getListeners(ActionListener.class);
    }

    public void actionPerformed(ActionEvent ev) {
        // The listeners are copied first, so adding or removing one during dispatch affects only
        // later events.
        ActionListener[] listeners = getActionListeners();
        if (listeners.length == 0) {
            return;
        }
        Object cmd = getValue(ACTION_COMMAND_KEY);
        // The source is this action rather than the button, so listeners see the action.
        ActionEvent e = new ActionEvent(this, ev.getID(),
                cmd != null ? cmd.toString() : ev.getActionCommand(), ev.getWhen(), ev.getModifiers());
        for (ActionListener l : listeners) {
            l.actionPerformed(e);
        }
    }
}

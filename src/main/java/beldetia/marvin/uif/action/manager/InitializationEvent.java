/*
 * Event that carries, along with its source, the ID of an action that has just been initialized.
 */
package beldetia.marvin.uif.action.manager;

import java.util.EventObject;

public class InitializationEvent extends EventObject {

    private String actionID;

    public InitializationEvent(final Object source, final String id) {
        super(source);
        this.actionID = id;
    }

    public String getActionID() {
        return actionID;
    }
}

package beldetia.marvin.uif.action;

import java.util.EventObject;

/**
 * Tells that an action was registered in or removed from an {@link ActionRegistry}.
 */
public class RegistryEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String actionID;

    public RegistryEvent(ActionRegistry source, String actionID) {
        super(source);
        this.actionID = actionID;
    }

    public ActionRegistry getRegistry() {
        // The constructor takes only an ActionRegistry as source, so this cast cannot fail for an
        // event built here.
        return (ActionRegistry) getSource();
    }

    public String getActionID() {
        return actionID;
    }
}

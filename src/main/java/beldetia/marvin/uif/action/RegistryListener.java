package beldetia.marvin.uif.action;

import java.util.EventListener;

/**
 * Receives the registrations and removals of actions.
 */
public interface RegistryListener extends EventListener {

    /**
     * ActionManager also sends this when an ID is registered again.
     */
    public void actionRegistered(RegistryEvent e);

    public void actionRemoved(RegistryEvent e);
}

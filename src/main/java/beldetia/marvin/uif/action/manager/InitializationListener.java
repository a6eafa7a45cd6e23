package beldetia.marvin.uif.action.manager;

import java.util.EventListener;

/**
 * Told when an {@link ActionManager} has replaced an {@link ActionStub} with the real action.
 */
public interface InitializationListener extends EventListener {

    /**
     * Called after the manager has put the real action in the stub's place.
     */
    public void actionInitialized(InitializationEvent e);
}

package beldetia.marvin.uif.controller.support;

import java.util.EventListener;

/**
 * Told when the controller a factory would create for an item has changed, e.g. because its
 * action was registered again.
 */
public interface FactoryListener extends EventListener {

    /**
     * Controllers already made for this item no longer match what the factory would now create.
     */
    public void controllerChanged(String itemID);
}

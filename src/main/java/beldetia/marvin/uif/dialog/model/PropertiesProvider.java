package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.model.Item;

/**
 * Gives the display properties an item is shown with.
 */
public interface PropertiesProvider {

    /**
     * Must not return null, because ItemRenderer uses the result without checking.
     */
    public DisplayProperties getProperties(Item item);
}

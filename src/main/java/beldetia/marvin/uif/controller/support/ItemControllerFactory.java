package beldetia.marvin.uif.controller.support;

import beldetia.marvin.uif.model.Item;

/**
 * Creates the controllers of the items of a menu or toolbar.
 */
public interface ItemControllerFactory {

    /**
     * @return the controller, or null if the item cannot be shown
     */
    public MenuItemController createMenuController(Item item);

    /**
     * @return the controller, or null if the item cannot be shown
     */
    public ToolBarItemController createToolBarController(Item item);

    /**
     * Listeners learn which items need new controllers. A null controller from the create methods
     * leaves the item out.
     */
    public void addFactoryListener(FactoryListener listener);

    public void removeFactoryListener(FactoryListener listener);
}

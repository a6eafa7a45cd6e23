package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.controller.impl.binding.BindingManager;
import beldetia.marvin.uif.controller.support.ItemControllerFactory;
import beldetia.marvin.uif.controller.support.MenuItemController;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;

import javax.swing.JMenuBar;

/**
 * Simple implementation for the <code>MenuBarController</code> interface.
 *
 */
class MenuBarControllerImpl extends AbstractTopLevelController<MenuItemController, JMenuBar> {
    
    /**
     * Creates a new menu bar controller.
     *
     * @param itemGroup
     *            the top-level menu bar group.
     * @param manager
     *            the default property manager.
     * @param factory
     *            the factory that creates the sub menus.
     */
    public MenuBarControllerImpl(
            ItemGroup itemGroup,
            BindingManager manager,
            ItemControllerFactory factory) {
        // The superclass reads its icon and mnemonic settings from the GUI defaults before this
        // constructor's own code runs.
        super(itemGroup, factory, manager);
        
        //Initialize the view
        updateBindings();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public JMenuBar getComponent() {
        return getContainer();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected JMenuBar createContainer() {
        // getMenuFactory() returns null until the builder calls setMenuFactory, so the container
        // must not be created before that.
        return getMenuFactory().createMenuBar();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void fillContainer(
            MenuItemController controller) {
        controller.fill(getComponent());
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected MenuItemController createController(Item command) {
        return createMenuController(command);
    }
    
}

package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.RegistryEvent;
import beldetia.marvin.uif.action.RegistryListener;
import beldetia.marvin.uif.action.support.WeakRegistryListener;
import beldetia.marvin.uif.component.ButtonFactory;
import beldetia.marvin.uif.component.DefaultButtonFactory;
import beldetia.marvin.uif.component.DefaultMenuFactory;
import beldetia.marvin.uif.component.MenuFactory;
import beldetia.marvin.uif.controller.impl.binding.BindingManager;
import beldetia.marvin.uif.controller.impl.binding.BindingProvider;
import beldetia.marvin.uif.controller.impl.item.ItemFactory;
import beldetia.marvin.uif.controller.support.FactoryListener;
import beldetia.marvin.uif.controller.support.ItemControllerFactory;
import beldetia.marvin.uif.controller.support.MenuItemController;
import beldetia.marvin.uif.controller.support.SeparatorController;
import beldetia.marvin.uif.controller.support.ToolBarItemController;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.util.swing.NullAction;

import javax.swing.Action;
import javax.swing.event.EventListenerList;

/**
 * {@link ItemControllerFactory} implementation to be used with {@link ItemController} or
 * {@link TopLevelController} interfaces.
 * <p/>
 * Menu buttons controllers (that are not separators) should be related
 * to a group to keep track of the {@link Action} objects.
 * Top level controllers also need the help of a similar object.
 *
 */
public class DefaultControllerFactory implements ItemControllerFactory, RegistryListener {
    private ItemFactory factory;
    private BindingManager manager;
    private ActionRegistry registry;
    private MenuFactory menuFactory;
    private ButtonFactory buttonFactory;
    private RegistryListener listener;
    private EventListenerList listenerList;
    private boolean lazyMenus;
    
    /**
     * Creates a new controller factory instance.
     *
     * @param registry the registry that provides the {@link Action} objects
     * @param faceName the type of associated GUI objects
     */
    public DefaultControllerFactory(ActionRegistry registry, String faceName) {
        // Uses the shared default button and menu factories.
        this(registry, faceName, DefaultButtonFactory.getInstance(), DefaultMenuFactory.getInstance());
    }
    
    /**
     * Creates a new controller factory instance.
     *
     * @param registry the registry that provides the {@link Action} objects
     * @param faceName the type of associated GUI objects
     * @param buttonFactory the factory creates buttons and toolbars
     * @param menuFactory the factory creates menu related components
     */
    public DefaultControllerFactory(ActionRegistry registry, String faceName, ButtonFactory buttonFactory, MenuFactory menuFactory) {
        this.lazyMenus = true;
        this.registry = registry;
        this.menuFactory = menuFactory;
        this.buttonFactory = buttonFactory;
        this.manager = new BindingManager(registry, faceName);
        this.factory = new ItemFactory(manager, menuFactory, buttonFactory);
        this.listenerList = new EventListenerList();
        // The weak wrapper keeps the registry from holding this factory alive. It is only
        // registered with the registry while at least one factory listener exists.
        this.listener = new WeakRegistryListener(this, registry);
    }
    
    //Backup plan instead of throwing exception...
    private Action createDummy(Item command) {
        //Name, icon, description are not set
        Action result = new NullAction(null);
        // The dummy action carries only the item ID as its action command, so a menu can still be
        // built for a group whose action is not registered.
        result.putValue(Action.ACTION_COMMAND_KEY, command.getID());
        return result;
    }
    
    /**
     * Returns the binding manager used for the related controller objects created
     * by this factory.
     *
     * @return the used binding manager
     */
    public BindingManager getBindingManager() {
        return manager;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public MenuItemController createMenuController(Item command) {
        if (command.isSeparator()) {
            return new SeparatorController();
        }
        if (command instanceof ItemGroup) {
            return createMenu(command);
        }
        return createMenuItem(command);
    }
    
    private MenuItemController createMenuItem(Item command) {
        // A plain item without a registered action produces null instead of a controller; callers
        // must handle the null.
        Action action = registry.getAction(command.getID());
        if (action != null) {
            return factory.createController(action, command.getDisplayProperties());
        }
        return null;
    }
    
    private MenuController createMenu(Item command) {
        ItemGroup group = (ItemGroup) command;
        Action action = registry.getAction(command.getID());
        // A group gets a dummy action when none is registered, so its submenu is still shown.
        if (action == null) {
            action = createDummy(command);
        }
        MenuController result = new MenuController(group, this, createBindingProvider(command.getDisplayProperties(), action), menuFactory);
        // Lazy menus load their actions only when displayed, not on every registry or model
        // change.
        result.setLazyUpdate(lazyMenus);
        return result;
    }
    
    private BindingProvider createBindingProvider(DisplayProperties properties, Action action) {
        return manager.createProvider(action, properties);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ToolBarItemController createToolBarController(Item command) {
        if (command.isSeparator()) {
            return new SeparatorController();
        }
        Action action = registry.getAction(command.getID());
        if (action != null) {
            return factory.createToolBarController(action, command.getDisplayProperties());
        }
        return null;
    }
    
    /**
     * Sets the button factory used by the new created controller instances.
     * <p/>
     * The component factory instances are only for presentation purpose for the component related controllers.
     *
     * @param buttonFactory new button factory that is used for creating components
     */
    public void setButtonFactory(ButtonFactory buttonFactory) {
        this.buttonFactory = buttonFactory;
        // Pushes the new factory into the item factory, so controllers created after this use it.
        reconfigureFactory();
    }
    
    /**
     * Sets the menu factory used by the new created controller instances.
     * <p/>
     * The component factory instances are only for presentation purpose for the component related controllers.
     *
     * @param menuFactory new menu factory that is used for creating components
     */
    public void setMenuFactory(MenuFactory menuFactory) {
        this.menuFactory = menuFactory;
        reconfigureFactory();
    }
    
    private void reconfigureFactory() {
        factory.setButtonFactory(buttonFactory);
        factory.setMenuFactory(menuFactory);
    }
    
    private void fireFactoryChanged(String itemID) {
        FactoryListener[] listeners = listenerList.getListeners(FactoryListener.class);
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].controllerChanged(itemID);
        }
    }
    
    /**
     * Returns whether the menu controllers created by this factory are lazy implementations.
     * <p/>
     * Lazy menus do not load all the related {@link Action} objects when there were
     * changes in the registry or list model but only when it is displayed.
     *
     * @return true if lazy menu controllers are created, false otherwise
     */
    public boolean getUseLazyMenus() {
        return lazyMenus;
    }
    
    /**
     * Sets whether the menu controllers created by this factory are lazy implementations.
     * <p/>
     * Lazy menus do not load all the related {@link Action} objects when there were
     * changes in the registry or list model but only when it is displayed.
     *
     * @param value true if lazy menu controllers should be created, false otherwise
     */
    public void setUseLazyMenus(boolean value) {
        lazyMenus = value;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void addFactoryListener(FactoryListener listener) {
        listenerList.add(FactoryListener.class, listener);
        // The registry listener is attached when the first factory listener is added and removed
        // when the last one is removed, so an unused factory receives no registry events.
        if (listenerList.getListenerCount(FactoryListener.class) == 1) {
            registry.addRegistryListener(this.listener);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void removeFactoryListener(FactoryListener listener) {
        listenerList.remove(FactoryListener.class, listener);
        if (listenerList.getListenerCount(FactoryListener.class) == 0) {
            registry.removeRegistryListener(this.listener);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void actionRegistered(RegistryEvent e) {
        // Adding or removing an action notifies listeners with that action's ID, so dependent
        // controllers can be rebuilt.
        fireFactoryChanged(e.getActionID());
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void actionRemoved(RegistryEvent e) {
        fireFactoryChanged(e.getActionID());
    }
}

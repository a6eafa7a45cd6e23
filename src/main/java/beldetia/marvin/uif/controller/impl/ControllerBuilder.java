package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.component.ButtonFactory;
import beldetia.marvin.uif.component.DefaultButtonFactory;
import beldetia.marvin.uif.component.DefaultMenuFactory;
import beldetia.marvin.uif.component.MenuFactory;
import beldetia.marvin.uif.controller.Factory;
import beldetia.marvin.uif.controller.StyledController;
import beldetia.marvin.uif.controller.TopLevelController;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ToolBarGroup;

import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * Class that is intended for creating controller implementations depending on the reason of use.
 * <p/>
 * This factory is not thread safe but can be used for creating multiple controller instances.
 * <p/>
 *
 * @see beldetia.marvin.uif.controller.StyledController
 *
 */
public final class ControllerBuilder implements Factory {
    private ActionRegistry registry;
    private ButtonFactory buttonFactory;
    private MenuFactory menuFactory;
    
    /**
     * Creates a new controller builder from the default UI factory instances.
     */
    public ControllerBuilder() {
        // The no-argument constructor leaves the registry null; setRegistry must be called before
        // any controller is created.
        this.buttonFactory = DefaultButtonFactory.getInstance();
        this.menuFactory = DefaultMenuFactory.getInstance();
    }
    
    /**
     * Creates a new controller builder instance.
     * <p/>
     * Any parameter may be null if will be set later or if they are intended to be not used.
     * <p/>
     * The registry is used for resolving IDs and getting names, labels, descriptions, icons and UI behaviors.
     * It is necessary to use the same registry instance both for the related component and the controller instance
     * that handles the similar objects.
     *
     * @param registry the registry that is used for controller implementations
     * @param buttonFactory the factory that will create button components
     * @param menuFactory the factory that will create menu components
     */
    public ControllerBuilder(ActionRegistry registry, ButtonFactory buttonFactory, MenuFactory menuFactory) {
        this.registry = registry;
        this.buttonFactory = buttonFactory;
        this.menuFactory = menuFactory;
    }
    
    /** {@inheritDoc} */
    @Override
    public void setRegistry(ActionRegistry registry) {
        this.registry = registry;
    }
    
    /**
     * Returns current button factory.
     *
     * @return the button factory
     */
    public ButtonFactory getButtonFactory() {
        return buttonFactory;
    }
    
    /** {@inheritDoc} */
    @Override
    public void setButtonFactory(ButtonFactory factory) {
        this.buttonFactory = factory;
    }
    
    /**
     * Returns current menu factory.
     *
     * @return the menu factory
     */
    public MenuFactory getMenuFactory() {
        return menuFactory;
    }
    
    /** {@inheritDoc} */
    @Override
    public void setMenuFactory(MenuFactory factory) {
        this.menuFactory = factory;
    }
    
    /** {@inheritDoc} */
    @Override
    public TopLevelController<JMenuBar> createMenuBar(ItemGroup group) {
        // The face name picks the resource scope; menu bars use "menu", popups "popup" and
        // toolbars "toolbar".
        return createMenuBar(group, "menu");
    }
    
    /* (non-Javadoc)
     * @see #createMenuBar(beldetia.marvin.uif.model.ItemGroup)
     */
    public TopLevelController<JMenuBar> createMenuBar(ItemGroup group, String faceName) {
        // Each controller gets a new factory and therefore its own binding manager.
        DefaultControllerFactory factory = createFactory(faceName);
        MenuBarControllerImpl controller = new MenuBarControllerImpl(group, factory.getBindingManager(), factory);
        configure(controller);
        return controller;
    }
    
    /** {@inheritDoc} */
    @Override
    public TopLevelController<JPopupMenu> createPopup(ItemGroup group) {
        return createPopup(group, true);
    }
    
    /**
     * Creates a new pop-up dialog controller.
     *
     * @param group a group representing the pop-up menu
     * @param disposeOnClose Should this controller take care of disposing the last active content when the pop-up gets
     *        unreachable
     * @return new pop-up controller instance
     */
    public TopLevelController<JPopupMenu> createPopup(ItemGroup group, boolean disposeOnClose) {
        return createPopup(group, "popup", disposeOnClose);
    }
    
    /**
     * Creates a new pop-up dialog controller.
     *
     * @param group a group representing the pop-up menu
     * @return new pop-up controller instance
     */
    public TopLevelController<JPopupMenu> createPopup(ItemGroup group, String faceName) {
        return createPopup(group, faceName, true);
    }
    
    /**
     * Creates a new pop-up dialog controller.
     *
     * @param group a group representing the pop-up menu
     * @param disposeOnClose Should this controller take care of disposing the last active content when the pop-up gets
     *        unreachable
     * @return new pop-up controller instance
     */
    public TopLevelController<JPopupMenu> createPopup(ItemGroup group, String faceName, boolean disposeOnClose) {
        DefaultControllerFactory factory = createFactory(faceName);
        // Popup menus turn off the lazy menus that createFactory enables, so their submenus load
        // their actions right away rather than when first displayed.
        factory.setUseLazyMenus(false);
        PopupControllerImpl controller = new PopupControllerImpl(group, factory.getBindingManager(), factory, disposeOnClose);
        configure(controller);
        return controller;
    }
    
    /** {@inheritDoc} */
    @Override
    public StyledController<JToolBar> createToolBar(ToolBarGroup group) {
        return createToolBar(group, "toolbar");
    }
    
    /**
     * Creates a new tool bar controller.
     *
     * @param group a group representing the menu bar.
     * @param faceName the name scope of the resources used for the controller
     * @return new tool bar controller instance
     */
    public StyledController<JToolBar> createToolBar(ToolBarGroup group, String faceName) {
        DefaultControllerFactory factory = createFactory(faceName);
        ToolBarControllerImpl controller = new ToolBarControllerImpl(group, factory.getBindingManager(), factory);
        configure(controller);
        return controller;
    }
    
    /**
     * The registry and component factories are read when this is called, so setters only affect
     * controllers built afterwards.
     */
    private DefaultControllerFactory createFactory(String faceName) {
        //Bindings are not shared between controllers
        DefaultControllerFactory result = new DefaultControllerFactory(registry, faceName, buttonFactory, menuFactory);
        result.setUseLazyMenus(true);
        return result;
    }
    
    /**
     * The controller receives the same button and menu factories that were passed to its item
     * factory.
     */
    private void configure(AbstractTopLevelController<?, ?> controller) {
        controller.setButtonFactory(buttonFactory);
        controller.setMenuFactory(menuFactory);
    }
}

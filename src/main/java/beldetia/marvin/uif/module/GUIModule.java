package beldetia.marvin.uif.module;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.Category;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.GUIDefaults;
import beldetia.marvin.uif.action.manager.ActionMapAdapter;
import beldetia.marvin.uif.action.manager.ContextActionRegistry;
import beldetia.marvin.uif.action.manager.SimpleContext;
import beldetia.marvin.uif.component.ButtonFactory;
import beldetia.marvin.uif.component.MenuFactory;
import beldetia.marvin.uif.controller.Factory;
import beldetia.marvin.uif.controller.StyledController;
import beldetia.marvin.uif.controller.TopLevelController;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.RegistryEvent;
import beldetia.marvin.uif.model.RegistryListener;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.module.support.ShortcutBinding;
import beldetia.marvin.uif.shortcut.ShortcutManager;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.bean.Model;
import beldetia.marvin.uif.util.listener.AbstractWeakListener;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Complex, interactive gui component. Instances of class provide access to all model elements of a top component.
 * <p>
 * Besides repackaging existing model elements a module also provides shortcut binding for their associated actions and
 * user customisation for existing gui elements and shortcuts.
 */
public class GUIModule extends Model {

    private static final Logger LOG = LoggerFactory.getLogger(GUIModule.class.getName());

    /**
     * Property to control icon visibility of menu items.
     * 
     * @see GUIModule#isShowIcons()
     */
    public static final String PROPERTY_SHOW_ICONS = "showIcons";

    /**
     * Property to control mnemonic visibility of menu items.
     * 
     * @see GUIModule#isShowMnemonic()
     */
    public static final String PROPERTY_SHOW_MNEMONICS = "showMnemonics";
    /**
     * Property used it toolbar display style for module.
     * 
     * @see GUIModule#getUseLargeIcons()
     * @see GUIModule#setUseLargeIcons(boolean)
     */
    public static final String PROPERTY_USE_LARGE_ICONS = "useLargeIcons";

    /**
     * Property indicating module configuration was loaded.
     * 
     * @see GUIModule#isConfigurationLoaded()
     */
    public static final String PROPERTY_CUSTOMIZED = "configurationLoaded";

    /**
     * Property indicating activation of another configuration.
     * 
     * @see GUIModule#setActive(String)
     * @see GUIModule#getActive()
     */
    public static final String PROPERTY_GUI_REGISTRY = "guiRegistry";

    private ButtonFactory buttonFactory;
    private MenuFactory menuFactory;
    private ModuleConfiguration config;

    // lazily instantiated members
    private ShortcutBinding shortcutBinding;
    private ShortcutManager shortcutManager;
    private ActionRegistry actionManager;
    private TopLevelController<JMenuBar> menuBarController;
    private GUIRegistry registry;

    private PropertyChangeListener configurationListener;
    private PropertyChangeListener iconHandler;
    private RegistryListener registryListener;

    private Map<String, StyledController<JToolBar>> toolBars;
    private Map<String, JToolBar> customToolBars;
    private List<Configurer> configurers;
    /**
     * Actions from an action map set through setActionMap are exposed to the configuration through
     * this adapter when actions are created.
     */
    private ActionMapAdapter adapter = new ActionMapAdapter(new Category("cusom", "Custom"));

    private boolean showIcons = GUIDefaults.getDefaultMenuIconVisible();
    private boolean showMnemonic = GUIDefaults.getDefaultMnemonicVisible();
    private boolean toolbarFloatable;
    private boolean configurationLoaded;
    private boolean useLargeIcons = GUIDefaults.getDefaultUseLargeToolBarIcons();

    /**
     * Creates module instance for provided configuration.
     */
    public GUIModule(ModuleConfiguration config) {
        this();
        setConfiguration(config);
    }

    /**
     * Constructs empty gui module.
     */
    protected GUIModule() {
        // Collections are created here so that setConfiguration, which subclasses may override,
        // can run after them in the public constructor.
        this.configurers = Utils.newList();
        this.toolBars = Utils.newMap(5);
        this.customToolBars = Utils.newMap(3);
        this.configurationLoaded = false;
        this.toolbarFloatable = true;
    }

    /**
     * Initializes module with provided config. Override for subclass customisations. Subclasses must maintain a
     * reference to the config parameter, simplest solution is calling
     * {@linkplain GUIModule#setConfiguration(ModuleConfiguration)}.
     */
    protected void setConfiguration(ModuleConfiguration config) {
        this.config = config;
        // The handler holds this module weakly, so the config's listener list does not keep a
        // discarded module alive; dispose removes it explicitly.
        this.configurationListener = new ConfigurationHandler(this, config);
        config.addPropertyChangeListener(configurationListener);
    }

    /**
     * @return name of currently visible UI configuration.
     */
    public synchronized String getActive() {
        return config.getActive();
    }

    /**
     * Sets currently active configuration.
     * 
     * @param active
     *            name of UI configuration to make visible.
     */
    public synchronized void setActive(String active) {
        config.setActive(active);
    }

    /**
     * Adds a {@code Configurer} to the module.
     */
    public synchronized void addConfigurer(Configurer configurer) {
        configurers.add(configurer);
    }

    /**
     * @return array of added {@code Configurer}s.
     */
    private Configurer[] getConfigurers() {
        return configurers.toArray(new Configurer[configurers.size()]);
    }

    /**
     * Returns controller of the menubar. Module is associated with the controller and shared among all accesses.
     * 
     * @return MenubarController
     */
    public synchronized TopLevelController<JMenuBar> getMenuBarController() {

        if (getGUIRegistry() == null) {
            return null;
        }

        // A registry without a menu bar leaves the controller null, and each call checks again so
        // a later menu bar can still be built.
        if (menuBarController == null && getGUIRegistry().getMenuBar() != null) {
            menuBarController = createFactory(getActions()).createMenuBar(getGUIRegistry().getMenuBar());
            // Display flags are applied at creation because setShowIcons and setShowMnemonic only
            // reach controllers that already exist.
            menuBarController.setShowMenuIcons(isShowIcons());
            menuBarController.setShowMnemonic(isShowMnemonic());
        }
        
        return menuBarController;
    }

    /**
     * Returns existing menubar instance, building it if necessary.
     * 
     * @return JMenuBar
     */
    public synchronized JMenuBar getMenuBar() {

        if (getMenuBarController() == null) {
            return null;
        }

        return getMenuBarController().getComponent();
    }

    /**
     * Returns controller of the named toolbar. Module is associated with the controller and shared among all accesses.
     * 
     * @return <code>StyledController</code> instance or null if there is no such toolbar
     */
    public synchronized StyledController<JToolBar> getToolBarController(String id) {

        if (getGUIRegistry() == null) {
            return null;
        }

        StyledController<JToolBar> controller = toolBars.get(id);
        if (controller == null) {
            // search model
            if (getGUIRegistry().getToolBar(id) == null) {
                return null;
            }
            ToolBarGroup group = getGUIRegistry().getToolBar(id);
            controller = createFactory(getActions()).createToolBar(group);
            // The size comes from the registry, not the module's own flag; the two are normally
            // kept equal by setUseLargeIcons and IconHandler.
            controller.setUseLargeIcons(getGUIRegistry().getUseLargeIcons());

            toolBars.put(id, controller);
        }
        return controller;
    }

    /**
     * Adds a custom toolbar to GUIModule.<br>
     * Custom toolbar is returned by getToolBar method instead of a toolbar generated based on model data.
     */
    public synchronized void addCustomToolBar(String id, JToolBar toolBar) {
        customToolBars.put(id, toolBar);
    }

    /**
     * Returns named toolbar instance, building it if necessary.
     * 
     * @param id
     *            toolbar id
     * @return <code>javax.swing.JToolBar</code> instance or null if there is no such toolbar
     * 
     * @see GUIModule#addCustomToolBar(String, JToolBar)
     */
    public synchronized JToolBar getToolBar(String id) {

        // A custom toolbar is returned only when the registry also defines a toolbar with that id;
        // otherwise the result is null even if one was added.
        if (getToolBarController(id) == null) {
            return null;
        }

        if (customToolBars.containsKey(id)) {
            return customToolBars.get(id);
        }

        return getToolBarController(id).getComponent();
    }

    /**
     * Returns identifier of toolbars known by this module.
     * 
     * @return toolbar identifiers or null if there is no gui registry
     */
    public synchronized String[] getToolBarIDs() {

        if (getGUIRegistry() == null) {
            return null;
        }

        return getGUIRegistry().getToolBarIDs();
    }

    /**
     * Creates popup menu controller with empty selectionContext.
     * 
     * @param id
     *            popup id
     * @return null if there is no such popup
     */
    public synchronized TopLevelController<JPopupMenu> createPopupController(String id) {
        return createPopupController(id, SimpleContext.emptyContext());
    }

    /**
     * Creates popup menu controller with provided selectionContext.
     * 
     * @param id
     *            popup id
     * @param selectionContext
     *            application specific selectionContext
     * @return null if there is no such popup
     */
    public synchronized TopLevelController<JPopupMenu> createPopupController(String id, Context selectionContext) {

        if (getGUIRegistry() == null) {
            return null;
        }

        ItemGroup group = getGUIRegistry().getPopup(id);
        if (group == null) {
            return null;
        }

        // Popups are not cached: each call builds a new controller whose actions are resolved
        // through the given selection context.
        TopLevelController<JPopupMenu> result = createFactory(new ContextActionRegistry(getActions(), selectionContext))
                .createPopup(group);
        result.setShowMnemonic(showMnemonic);
        result.setShowMenuIcons(showIcons);
        return result;
    }

    /**
     * Creates controller factory using the provided action registry.
     */
    protected Factory createFactory(ActionRegistry actionRegistry) {

        Factory result = createFactory();
        result.setRegistry(actionRegistry);

        // pass custom factories
        if (buttonFactory != null) {
            result.setButtonFactory(buttonFactory);
        }
        if (menuFactory != null) {
            result.setMenuFactory(menuFactory);
        }
        return result;
    }

    /**
     * Returns null when the class cannot be found or instantiated; the failure is only logged, so
     * createFactory may yield null and later factory calls would fail.
     */
    protected final static Object newInstance(String name) {

        try {
            Class<?> clazz = Class.forName(name);
            return clazz.newInstance();
        } catch (ClassNotFoundException e) {
            LOG.warn(e.getMessage(), e);
        } catch (InstantiationException e) {
            LOG.warn(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            LOG.warn(e.getMessage(), e);
        }

        return null;
    }

    /**
     * Creates the default controller factory.
     */
    protected Factory createFactory() {
        return (Factory) newInstance("beldetia.marvin.uif.controller.impl.ControllerBuilder");
    }

    /**
     * Returns identifier of popup menus.
     * 
     * @return identifier of popups or null if there is no gui registry
     */
    public synchronized String[] getPopupIDs() {
        if (getGUIRegistry() == null) {
            return null;
        }
        return getGUIRegistry().getPopupIDs();
    }

    /**
     * Displays and returns named popup menu at given mouse event.
     * 
     * @param id
     *            popup id
     * @param selectionContext
     *            application specific selectionContext
     * @param e
     *            mouse event to use for positioning
     * @return <code>javax.swing.JPopupMenu</code> instance or null if there is no such popup
     */
    public synchronized JPopupMenu showPopup(String id, Context selectionContext, MouseEvent e) {
        TopLevelController<JPopupMenu> controller = createPopupController(id, selectionContext);
        return showPopup(controller, e);
    }

    /**
     * Displays popupmenu provided by controller.
     */
    private JPopupMenu showPopup(TopLevelController<JPopupMenu> controller, MouseEvent e) {

        if (controller == null) {
            return null;
        }

        JPopupMenu popup = controller.getComponent();
        popup.show(e.getComponent(), e.getX(), e.getY());
        return popup;
    }

    /**
     * Shows a popupmenu at e.
     */
    public synchronized JPopupMenu showPopup(String id, MouseEvent e) {
        return showPopup(createPopupController(id), e);
    }

    /**
     * @return registry managing actions used in this module.
     */
    public synchronized final ActionRegistry getActions() {
        checkManager();
        return actionManager;
    }

    /**
     * Callback for subclasses when actions are loaded. No-op in base class.
     */
    protected void actionsLoaded() {
    }

    /**
     * Creates action registry if necessary.
     */
    private void checkManager() {
        if (actionManager == null) {
            // Actions, shortcut binding and the subclass callback are created together exactly
            // once; configurers added after the first getActions call are not applied.
            actionManager = config.createActions(adapter, getConfigurers());
            // The shortcut binding exists only after checkManager has run, so unbindComponent
            // before any bindComponent or getActions would find it null.
            shortcutBinding = new ShortcutBinding(getShortcutManager(), actionManager);
            actionsLoaded();
        }
    }

    /**
     * Called when model is replaced.
     */
    private void setGUIRegistry(GUIRegistry aRegistry) {

        // Same instance means nothing to do; this also stops a repeated active-registry event from
        // discarding built menus and toolbars.
        if (registry == aRegistry) {
            return;
        }

        // Listeners must come off the old registry before the field is replaced, because
        // removeRegistryListeners reads the registry field.
        if (registry != null) {
            // model to remove
            removeRegistryListeners();
            // Controllers were built from the old registry's groups, so they are disposed and
            // rebuilt lazily from the new one on next access.
            releaseControllers();
        }

        registry = aRegistry;
        if (registry != null) {

            // set large icons if necessary
            setUseLargeIcons(registry.getUseLargeIcons());
            addRegistryListeners();
        }
        // Old and new values are both null, so listeners only learn that the registry changed and
        // must query getGUIRegistry themselves.
        firePropertyChange(PROPERTY_GUI_REGISTRY, null, null);
    }

    /**
     * @return GUI model associated with this module
     */
    public final synchronized GUIRegistry getGUIRegistry() {
        if (registry == null) {
            // Lazy pull from the config: the first caller after construction or after the registry
            // was cleared triggers setGUIRegistry, which also attaches listeners and fires
            // PROPERTY_GUI_REGISTRY.
            setGUIRegistry(config.getActiveRegistry());
        }
        return registry;
    }

    /**
     * Returns shortcut manager for the module. Callers are free to configure or register it.
     * 
     * @return ShortcutManager instance used in the module
     */
    public final synchronized ShortcutManager getShortcutManager() {
        if (shortcutManager == null) {
            shortcutManager = config.createShortcutManager();
        }
        return shortcutManager;
    }

    /**
     * Binds shortcuts to given component. Shortcuts are not active (unbound) by default.
     * 
     * @param component
     *            to bind shortcuts
     */
    public synchronized void bindComponent(JComponent component) {
        checkManager();
        shortcutBinding.bindComponent(component);
    }

    /**
     * Removes key bindings from component. Bound shortcuts becomes inactive.
     * 
     * @param component
     *            from getting shorcuts
     */
    public synchronized void unbindComponent(JComponent component) {
        shortcutBinding.unbindComponent(component);
    }

    /**
     * Registers action as default category.
     * 
     * @param id
     *            String
     * @param action
     *            <code>javax.swing.Action</code> instance
     */
    public synchronized void registerAction(String id, Action action) {
        getActions().register(id, action);
    }

    /**
     * Registers action with given category.
     * 
     * @param id
     *            String
     * @param category
     *            String
     * @param action
     *            <code>javax.swing.Action</code> instance
     */
    public synchronized void registerAction(String id, String category, Action action) {
        getActions().register(id, category, action);
    }

    /**
     * @return true if menu icons are displayed
     */
    public synchronized boolean isShowIcons() {
        return showIcons;
    }

    /**
     * Display menu icons or not. Initial value is {@link GUIDefaults#getDefaultMenuIconVisible()}.
     */
    public synchronized void setShowIcons(boolean showIcons) {

        boolean oldValue = isShowIcons();
        this.showIcons = showIcons;

        if (menuBarController != null) {
            menuBarController.setShowMenuIcons(showIcons);
        }

        for (StyledController<JToolBar> controller : toolBars.values()) {
            controller.setShowMenuIcons(showIcons);
        }

        firePropertyChange(PROPERTY_SHOW_ICONS, oldValue, isShowIcons());
    }

    /**
     * @return true if mnemonics are displayed
     */
    public synchronized boolean isShowMnemonic() {
        return showMnemonic;
    }

    /**
     * Display mnemonics or not. Initial value is {@link GUIDefaults#getDefaultMnemonicVisible()}.
     */
    public synchronized void setShowMnemonic(boolean showMnemonic) {

        boolean oldValue = isShowMnemonic();
        this.showMnemonic = showMnemonic;

        if (menuBarController != null) {
            menuBarController.setShowMnemonic(showMnemonic);
        }

        firePropertyChange(PROPERTY_SHOW_MNEMONICS, oldValue, isShowMnemonic());
    }

    /**
     * Marks toolbars floatable or not
     */
    public synchronized void setToolbarFloatable(boolean floatable) {
        boolean oldValue = isToolbarFloatable();
        this.toolbarFloatable = floatable;
        firePropertyChange("toolbarFloatable", oldValue, floatable);
    }

    /**
     * @return true if toolbars are floatable
     */
    public boolean isToolbarFloatable() {
        return toolbarFloatable;
    }

    public synchronized void setUseLargeIcons(boolean useLargeIcons) {

        // The early return on an unchanged value is what stops IconHandler from looping, since the
        // registry write below fires the property that handler listens to.
        if (this.useLargeIcons == useLargeIcons) {
            return;
        }

        boolean oldValue = this.useLargeIcons;
        this.useLargeIcons = useLargeIcons;

        // Without a registry only the flag is stored; it is then overwritten from the next
        // registry that becomes active.
        if (registry != null) {
            registry.setUseLargeIcons(useLargeIcons);

            // update icons of existing toolbars
            for (StyledController<JToolBar> controller : toolBars.values()) {
                controller.setUseLargeIcons(useLargeIcons);
            }
        }

        firePropertyChange(PROPERTY_USE_LARGE_ICONS, oldValue, useLargeIcons);
    }

    public synchronized boolean getUseLargeIcons() {
        return useLargeIcons;
    }

    /**
     * Loads complete gui configuration and sets configurationLoaded property.
     */
    public synchronized void loadConfiguration(InputStream is) throws IOException {
        // The loaded flag is set even when reading throws, so it records an attempt, not success.
        try {
            config.loadConfiguration(is);
        } finally {
            configurationLoaded = true;
        }
    }

    /**
     * Saves complete gui configuration.
     */
    public synchronized void saveConfiguration(OutputStream os) throws IOException {
        config.saveConfiguration(os);
    }

    /**
     * Loads only shortcuts and sets configurationLoaded property.
     */
    public synchronized void loadShortcutConfiguration(InputStream is) throws IOException {
        // Same as loadConfiguration: the flag is set in finally whether or not the shortcut file
        // was read.
        try {
            config.loadShortcutConfiguration(getShortcutManager(), is);
        } finally {
            configurationLoaded = true;
        }
    }

    /**
     * Saves only shortcuts.
     */
    public synchronized void saveShortcutConfiguration(OutputStream os) throws IOException {
        config.saveShortcutConfiguration(getShortcutManager(), os);
    }

    /**
     * Destroys internal structures and removes all registered references.
     */
    public synchronized void dispose() {

        // Controllers are released first, while the registry reference still exists for the
        // listener removal in setGUIRegistry(null).
        releaseControllers();

        if (shortcutBinding != null) {
            shortcutBinding.release();
        }

        if (configurationListener != null) {
            config.removePropertyChangeListener(configurationListener);
            configurationListener = null;
        }

        // Clearing the registry detaches the registry listeners and fires PROPERTY_GUI_REGISTRY
        // one last time; a later getGUIRegistry would pull a registry from the config again.
        setGUIRegistry(null);
    }

    /**
     * Updates these components for a new L&F.
     */
    public synchronized void updateUI() {

        // update menubar
        if (menuBarController != null && menuBarController.hasComponent()) {
            menuBarController.getComponent().updateUI();
        }

        // update toolbars
        for (StyledController<JToolBar> controller : toolBars.values()) {
            if (controller.hasComponent()) {
                controller.getComponent().updateUI();
            }
        }
    }

    /**
     * @return true if gui configuration was loaded since last call of {@link GUIModule#clearConfigurationLoaded()}
     */
    public synchronized boolean isConfigurationLoaded() {
        return configurationLoaded;
    }

    /**
     * Clears configurationLoaded property.
     */
    public synchronized void clearConfigurationLoaded() {
        configurationLoaded = false;
    }

    /**
     * @return the module configuration
     */
    public synchronized ModuleConfiguration getModuleConfiguration() {
        return config;
    }

    // actions

    /**
     * @return true if reset operation is available for active configuration
     */
    public boolean isResetConfigurationAllowed() {
        // Not synchronized, so the two getActive calls may see different values if another thread
        // switches configuration between them.
        return getActive() != null && config.getRegistryDefaults(getActive()) != null;
    }

    /**
     * Resets active configuration. No-op if active is null.
     */
    public synchronized void resetCurrentConfiguration() {
        if (getActive() != null) {
            resetConfiguration(getActive());
        }
    }

    /**
     * Undoes user customisations of the configuration.
     * 
     * @param id
     *            name of configuration
     */
    public synchronized void resetConfiguration(String id) {
        config.resetRegistry(id);
    }

    public synchronized ButtonFactory getButtonFactory() {
        return buttonFactory;
    }

    public synchronized void setButtonFactory(ButtonFactory buttonFactory) {
        this.buttonFactory = buttonFactory;
    }

    public synchronized MenuFactory getMenuFactory() {
        return menuFactory;
    }

    public synchronized void setMenuFactory(MenuFactory menuFactory) {
        this.menuFactory = menuFactory;
    }

    private void addRegistryListeners() {

        if (getGUIRegistry() != null) {
            registryListener = new RegistryHandler(this, getGUIRegistry());
            iconHandler = new IconHandler(this, getGUIRegistry());
            getGUIRegistry().addRegistryListener(registryListener);
            getGUIRegistry().addPropertyChangeListener(iconHandler);
        }
    }

    private void removeRegistryListeners() {
        // registryListener being null means listeners were never attached or already removed,
        // which makes a second call harmless.
        if (getGUIRegistry() != null && registryListener != null) {
            registry.removeRegistryListener(registryListener);
            registry.removePropertyChangeListener(iconHandler);
            registryListener = null;
            iconHandler = null;
        }
    }

    private void releaseControllers() {

        // destroy components
        releaseMenuBar();

        // Ids are copied to an array first because releaseToolBar removes entries from the map
        // being iterated.
        String[] toolBarIDs = toolBars.keySet().toArray(new String[toolBars.keySet().size()]);
        for (int i = 0; i < toolBarIDs.length; i++) {
            releaseToolBar(toolBarIDs[i]);
        }
        // The map is already empty after the loop; clear only guarantees it.
        toolBars.clear();
    }

    private synchronized void releaseToolBar(String id) {

        StyledController<?> controller = toolBars.remove(id);
        if (controller != null) {
            controller.dispose();
        }
    }

    private synchronized void releaseMenuBar() {
        if (menuBarController != null) {
            menuBarController.dispose();
            menuBarController = null;
        }
    }

    /**
     * Handles module configuration change
     */
    private synchronized void activeConfigurationChanged() {
        setGUIRegistry(config.getActiveRegistry());
    }

    /**
     * Sets contol reference to an action map.
     */
    public void setActionMap(ActionMap map) {
        adapter.setActionMap(map);
    }

    /**
     * GUIModule configuration handler.
     */
    private static class ConfigurationHandler extends WeakPropertyChangeListener {

        public ConfigurationHandler(GUIModule target, ModuleConfiguration source) {
            super(target, source);
        }

        @Override
        protected void propertyChanged(Object target, Object source, PropertyChangeEvent evt) {

            // A null property name means all properties changed, so it is treated like a switch of
            // the active registry.
            if (evt.getPropertyName() == null || evt.getPropertyName().equals(ModuleConfiguration.PROPERTY_ACTIVE_REGISTRY)) {
                ((GUIModule) target).activeConfigurationChanged();
            }
        }
    }

    private static class RegistryHandler extends AbstractWeakListener implements RegistryListener {

        public RegistryHandler(GUIModule target, GUIRegistry source) {
            super(target, source, RegistryListener.class);
        }

        @Override
        public void popupAdded(RegistryEvent e) {
        }

        @Override
        public void popupRemoved(RegistryEvent e) {
        }

        @Override
        public void toolBarAdded(RegistryEvent e) {
        }

        @Override
        public void toolBarRemoved(RegistryEvent e) {

            // The target is weakly held and may already be collected, in which case the event is
            // ignored.
            GUIModule target = (GUIModule) getTarget();
            if (target != null) {
                // Only the controller is dropped; a toolbar of the same id would be rebuilt on the
                // next getToolBarController call.
                target.releaseToolBar(e.getGroup().getID());
            }
        }

        @Override
        public void menuBarAdded(RegistryEvent e) {
        }

        @Override
        public void menuBarRemoved(RegistryEvent e) {
            GUIModule target = (GUIModule) getTarget();
            if (target != null) {
                target.releaseMenuBar();
            }
        }
    }

    private static class IconHandler extends WeakPropertyChangeListener {

        public IconHandler(GUIModule target, GUIRegistry source) {
            super(target, source);
        }

        @Override
        protected void propertyChanged(Object target, Object source, PropertyChangeEvent evt) {

            // Keeps the module flag and existing toolbars in step when the registry's large-icon
            // setting is changed directly.
            if (PROPERTY_USE_LARGE_ICONS.equals(evt.getPropertyName())) {

                ((GUIModule) target).setUseLargeIcons(((GUIRegistry) source).getUseLargeIcons());
            }
        }
    }
}

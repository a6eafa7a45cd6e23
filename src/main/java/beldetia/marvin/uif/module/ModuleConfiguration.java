package beldetia.marvin.uif.module;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.shortcut.ShortcutManager;
import beldetia.marvin.uif.util.PublicCloneable;
import beldetia.marvin.uif.util.bean.Observable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Capability interface of implementations managing GUIRegistries and ShortcutManager of a GUIModule. User
 * customizations of active registry are managed internally. When configuration switch done all changes are discarded.
 * Gui modules should monitor this class through property change listeners for configuration changes and manager
 * creation.
 */
public interface ModuleConfiguration extends Configurable, Observable, PublicCloneable<ModuleConfiguration> {

    /**
     * Identifier for the default configuration.
     */
    public static final String DEFAULT_ID = "default";

    /**
     * Property indicating change of the active registry.
     */
    public static final String PROPERTY_ACTIVE_REGISTRY = "activeRegistry";

    /**
     * Property indicating change of active configuration.
     */
    public static final String PROPERTY_ACTIVE = "active";

    /**
     * Registers new registry.
     * 
     * @param newGUI
     *            configuration to associate with module
     * @param useDefaults
     *            true if default values associated with configuration or current values must be used
     */
    public void addRegistry(GUIRegistry newGUI, boolean useDefaults);

    /**
     * Reassociates a configuration with its original action registry and shortcut manager.
     */
    public void reAddRegistry(GUIRegistry newGUI);

    /**
     * Removes named registry from the module.
     * 
     * @param id
     *            identifier of the configuration
     */
    public void removeRegistry(String id);

    /**
     * Returns registered gui configurations.
     * 
     * @return String[]
     */
    public String[] getRegistryIDs();

    /**
     * Returns named registry without applying any user customisation associated with it.
     */
    public GUIRegistry getRegistryDefaults(String id);

    /**
     * Returns previously set configuration or null.
     * 
     * @param id
     *            configuration identifier
     * @return GUIRegistry
     */
    public GUIRegistry getRegistry(String id);

    /**
     * Returns name of the registry.
     * 
     * @param id
     *            configuration identifier
     * @return name of the registry
     */
    public String getRegistryName(String id);

    /**
     * Resets registry to its state before user customisations.
     * 
     * @param id
     *            name of registry to reset
     */
    public void resetRegistry(String id);

    /**
     * @return current active registry or null of there is not
     */
    public GUIRegistry getActiveRegistry();

    /**
     * @return active configuration name or null if there is none
     */
    public String getActive();

    /**
     * Sets the active registry to named gui model.
     * 
     * @param id
     *            name of registry
     */
    public void setActive(String id);

    /**
     * Creates shortcutmanager for an action registry.
     */
    public ShortcutManager createShortcutManager();

    /**
     * Exports <code>GUIRegistry</code> identified by <code>name</code> to <code>os</code>.
     */
    public void exportConfiguration(OutputStream os, String name, boolean withShortcuts) throws IOException;

    /**
     * Imports <code>GUIRegistry</code>s from <code>is</code>.
     * 
     * @return String name prefix for imported registries
     */
    public String importConfiguration(InputStream is, boolean withShortcuts) throws IOException;

    /**
     * Builds action registry instance based on current configuration and supplied configurers.
     * 
     * @return ActionRegistry instance
     */
    public ActionRegistry createActions(ActionRegistry adapter, Configurer[] configurers);

    /**
     * Writes current shortcut configuration to supplied output stream.
     */
    public void saveShortcutConfiguration(ShortcutManager script, OutputStream os) throws IOException;

    /**
     * Reads shortcut configuration from supplied input stream and update internal structures with it.
     */
    public void loadShortcutConfiguration(ShortcutManager script, InputStream is) throws IOException;

}

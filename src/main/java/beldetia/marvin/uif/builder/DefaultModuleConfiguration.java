package beldetia.marvin.uif.builder;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.manager.ActionManager;
import beldetia.marvin.uif.builder.impl.action.ActionSet;
import beldetia.marvin.uif.builder.impl.action.Module;
import beldetia.marvin.uif.builder.impl.action.ShortcutsInfo;
import beldetia.marvin.uif.builder.impl.config.Configuration;
import beldetia.marvin.uif.builder.impl.config.CustomizationInfo;
import beldetia.marvin.uif.builder.impl.config.RegistryComparator;
import beldetia.marvin.uif.builder.parser.ObjectParser;
import beldetia.marvin.uif.builder.parser.ObjectReader;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.module.ConfigurationException;
import beldetia.marvin.uif.module.Configurer;
import beldetia.marvin.uif.module.ModuleConfiguration;
import beldetia.marvin.uif.module.support.DefaultGUIRegistry;
import beldetia.marvin.uif.shortcut.ShortcutManager;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.bean.Model;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.xml.transform.TransformerException;

import lombok.SneakyThrows;

import org.xml.sax.SAXException;

/**
 * Implementation of the <code>ModuleConfiguration</code> interface.
 */
public class DefaultModuleConfiguration extends Model implements ModuleConfiguration {
    private static final String CUSTOM_ID_PREFIX = "custom-";
    private static final short MY_MAGIC_VERSION = 1;
    private String path;
    private LinkedHashMap<String, GUIRegistry> registries;
    private Map<String, GUIRegistry> registryDefaults;
    private Map<String, Configuration> configurations;
    private Map<String, Configuration> customizations;
    private String active;
    private ActionSet actionSet;
    private String defaultID;


    /**
     * Creates an empty <code>DefaultModuleConfiguration</code>.
     */
    public DefaultModuleConfiguration() {
        init();
    }

    private void init() {
        configurations = new LinkedHashMap<String, Configuration>(3);
        actionSet = new ActionSet();
        customizations = new HashMap<String, Configuration>(3); // additional customizations independent of actual registries
    }

    /**
     * Creates a <code>DefaultModuleConfiguration</code> and
     * loads configuration from <code>Module</code> instance.
     *
     * @param   module   configuration will be loaded from this descriptor
     * @see beldetia.marvin.uif.builder.impl.action.Module
     */

    public DefaultModuleConfiguration(Module module) {
        init();
        load(module);
    }

    /**
     * Creates a <code>DefaultModuleConfiguration</code> and
     * loads configuration from configuration xml.
     *
     * @param   source  determines the source of configuration
     * @see ModuleConfiguration#loadConfiguration(java.io.InputStream)
     */
    public DefaultModuleConfiguration(URL source) throws ConfigurationException {
        init();
        load(source);
    }

    /**
     * Creates a <code>DefaultModuleConfiguration</code> and
     * loads configuration from configuration xml.
     *
     * @param   source  determines the source of configuration
     * @see ModuleConfiguration#loadConfiguration(java.io.InputStream)
     */
    public DefaultModuleConfiguration(InputStream source) throws ConfigurationException {
        init();
        load(source);
    }

    private synchronized void checkInit() {
        if (isInitialized()) {
            return;
        }
        registries = new LinkedHashMap<String, GUIRegistry>(3);
        registryDefaults = new LinkedHashMap<String, GUIRegistry>(3);
        if (active == null && hasRegistry(getDefaultActiveID())) {
            active = getDefaultActiveID();
        }
    }

    private String getDefaultActiveID() {
        return defaultID != null
                ? defaultID
                : "default";
    }


    private GUIRegistry createCustomRegistry(String id) {
        return createRegistryImpl(id, getCustomization(id));
    }

    private GUIRegistry createRegistryFromConfiguraiton(String id) {
        return createRegistryImpl(id, getConfiguration(id));
    }

    @SneakyThrows
    private GUIRegistry createRegistryImpl(String id, Configuration config) {
        GUIRegistry registry;
        if (config.getParent() != null) {
            GUIRegistry parent = getRegistryDefaults(config.getParent());
            registry = parent.clone();
            registry.setParentID(config.getParent());
            registry.setID(config.getID());
        } else {
            registry = new DefaultGUIRegistry(id);
        }
        config.configure(registry);
        return registry;
    }


    /**
     * Loads configuration from an XML InputStream.
     *
     * @param is an XML input stream
     *
     * @throws ConfigurationException the input stream cannot be parsed
     */
    public void load(InputStream is) throws ConfigurationException {
        load(is, null);
    }

    public void load(InputStream is, ResourceBundle res) throws ConfigurationException {
        checkState();
        try {
            load((Module) ObjectParser.parse(new BufferedInputStream(is), res));
        } catch (Exception e) {
            throw new ConfigurationException(e);
        }
    }

    /**
     * Loads configuration from an XML file.
     *
     * @param file an XML file
     *
     * @throws NullPointerException the file is null
     * @throws ConfigurationException the file is not found or cannot be parsed
     */
    public void load(File file) throws ConfigurationException {
        checkState();
        load(file, null);
    }

    public void load(File file, ResourceBundle res) throws ConfigurationException {
        checkState();
        try {
            load(new FileInputStream(file), res);
        } catch (FileNotFoundException e) {
            throw new ConfigurationException(e);
        }
    }

    /**
     * Loads configuration from a URL.
     * 
     * @param url an URL pointing to an XML file
     * 
     * @throws NullPointerException the URL is null
     * @throws ConfigurationException the InputStream cannot be opened or parsed
     */
    public void load(URL url) throws ConfigurationException {
        load(url, null);
    }

    public void load(URL url, ResourceBundle res) throws ConfigurationException {
        checkState();
        try {
            load(url.openStream(), res);
        } catch (IOException e) {
            throw new ConfigurationException(e);
        }
    }

    /**
     * Loads configuration from a <code>Module</code> instance
     *
     * @param   module <code>Module</code> instance
     * @see beldetia.marvin.uif.builder.impl.action.Module
     */
    public void load(Module module) {
        if (module.getActionSet() != null) {
            actionSet.add(module.getActionSet());
        }
        String[] ids = module.getConfigurationIDs();
        for (int i = 0; i < ids.length; i++) {
            String convertedID = convertID(ids[i]);
            Configuration config = getConfiguration(convertedID);
            if (config != null) {
                config.add(module.getConfiguration(ids[i]));
            } else {
                configurations.put(convertedID, module.getConfiguration(ids[i]));
            }
        }
        if (module.getDefaultConfigurationID() != null) {
            defaultID = module.getDefaultConfigurationID();
        }
    }

    private Configuration getCustomization(String id) {
        return customizations.get(id);
    }

    private Configuration getConfiguration(String convertedID) {
        return getConfiguration(convertedID, true);
    }

    private Configuration getConfiguration(String convertedID, boolean resolveInclude) {
        Configuration result = configurations.get(convertedID);
        if (result == null) {
            return result;
        }
        if (result.getIncludePath() != null && !result.hasEntries() && resolveInclude) {
            String resource = result.getIncludePath();
            if (resource.startsWith("/")) {
                resource = resource.substring(1);
            } else {
                if (path == null) {
                    System.err.println("Cannot resolve relative resource id " + resource);
                    return result;
                }
                resource = path + "/" + resource;
            }
            try {
                resource = "/" + resource;
                Configuration conf = ConfigurationRegistry.getInstance().getActionUI(getClass(), resource);
                result.add(conf);
            } catch (ConfigurationException e) {
                System.err.println("Failed to load configuration from " + resource);
                throw new RuntimeException(e);
            }
        }
        return result;
    }



    /**
     * Loads configuration from an InputStream which is generated by the <code>saveConfiguration</code> method.
     *
     * @param is an InputStream
     *
     * @throws IOException an error is occured during loading configuration.
     * @see ModuleConfiguration#saveConfiguration(java.io.OutputStream)
     */
    @Override
    public void loadConfiguration(InputStream is) throws IOException {
        try {
            checkInit();
            CustomizationInfo customization = (CustomizationInfo) ObjectParser.parse(is, null);
            Configuration configurationList[] = customization.getConfigurations();
            for (int i = 0; i < configurationList.length; i++) {
                Configuration configuration = configurationList[i];
                if (isRegistryInitialized(configuration.getID())) {
                    configuration.configure(getRegistry(configuration.getID()));
                } else {
                    customizations.put(configuration.getID(), configuration);
                }
            }
            String active = customization.getActive();
            if (!isDiscontinuedCustomization(active)) {
                setActive(active);
            }
        } catch (Exception e) {
            IOException e1 = new IOException("Configuration loading failed!");
            e1.initCause(e);
            throw e1;
        } finally {
            Utils.close(is);
        }
    }

    private boolean isDiscontinuedCustomization(String customization) {
        // TODO perhaps they should be removed from persisted customizations
        return "config1".equals(customization) || "config2".equals(customization) || "classic".equals(customization);
    }

    /**
     * Saves current configuration of each objects to xml which can be loaded by <code>loadConfiguration</code> method.
     *
     * @param os an OutputStream
     *
     * @throws IOException an error is occured during saving configuration.
     *
     * @see ModuleConfiguration#loadConfiguration(java.io.InputStream)
     */

    @Override
    public void saveConfiguration(OutputStream os) throws IOException {
        CustomizationInfo info = new CustomizationInfo();
        info.setActive(convertID(getActive()));
        String ids[] = getRegistryIDs();
        for (int i = 0; i < ids.length; i++) {
            Configuration config = createConfiguration(ids[i]);
            if (config != null) {
                info.addConfiguration(config);
            }
        }
        try {
            ObjectReader.write(info, os);
        } catch (Exception e) {
            IOException e1 = new IOException("Configuration writing failed!");
            e1.initCause(e);
            throw e1;
        } finally {
            Utils.close(os);
        }
    }

    private Configuration createConfiguration(String id) {
        if (customizations.containsKey(id)) {
            return customizations.get(id);
        }
        if (registries.containsKey(id)) {
             return new RegistryComparator(getParentRegistry(id), getRegistry(id)).compare();
        }
        return null; // no customization for the given registry
    }

    /**
     * Saves current configuration of a registry to xml which can be loaded by <code>loadConfiguration</code> method.
     *
     * @param os an OutputStream
     *
     * @throws IOException an error is occured during saving configuration.
     * @throws IllegalArgumentException if no registry exists with the given identifier
     *
     * @see ModuleConfiguration#importConfiguration(java.io.InputStream,boolean)
     */
    @Override
    public void exportConfiguration(OutputStream os, String registryID, boolean serialize) throws IOException {
        checkInit();
        if (!hasRegistry(registryID)) {
            throw new IllegalArgumentException("Invalid registry id: " + registryID + ".");
        }
        if (serialize) {
            serializeConfiguration(os, registryID);
        } else {
            exportConfiguration(os, registryID);
        }
    }

    private void serializeConfiguration(OutputStream os, String registryID) throws IOException {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new Utils.VersionedOutputStream(os, MY_MAGIC_VERSION));
            getRegistry(registryID).writeExternal(oos);
        } finally  {
            Utils.close(oos);
        }
    }

    private void exportConfiguration(OutputStream os, String registryID) throws IOException {
        try {
            CustomizationInfo info = new CustomizationInfo(registryID);
            Configuration configuration = createConfiguration(registryID);
            if (configuration == null) {
                configuration = new RegistryComparator(getParentRegistry(registryID), getRegistryDefaults(registryID)).compare();
            }
            configuration.setDisplayName(getRegistryName(registryID));
            info.addConfiguration(configuration);
            ObjectReader.write(info, os);
        } catch (TransformerException e) {
            IOException ioe = new IOException("Configuration export failed!");
            ioe.initCause(e);
            throw ioe;
        } finally {
            Utils.close(os);
        }
    }

     /**
     * Imports a configuration from InputStream saved by <code>exportConfiguration</code> method.
     *
     * @param is an InputStream
     *
     * @throws IOException an error is occured during importing configuration.
     *
     * @see ModuleConfiguration#exportConfiguration(OutputStream,String,boolean)
     */
    @Override
    public String importConfiguration(InputStream is, boolean serialized) throws IOException {
        checkInit();
        if (serialized) {
            return deserializedConfiguration(is);
        } else {
            return importConfiguration(is);
        }
    }

    private String deserializedConfiguration(InputStream is) throws IOException {
        GUIRegistry registry = null;
        Utils.VersionedInputStream bis = new Utils.VersionedInputStream(is);
        if (bis.getVersion() == MY_MAGIC_VERSION) {
             registry = new DefaultGUIRegistry();
        }
        ObjectInputStream ois = new ObjectInputStream(bis);
        // Older files hold a serialized DefaultGUIRegistry; no other class is read.
        ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                DefaultGUIRegistry.class.getName() + ";" + Model.class.getName() + ";!*"));
        try {
            if (registry != null) {
                registry.readExternal(ois);
            } else {
                registry = (GUIRegistry) ois.readObject();
            }
        } catch (ClassNotFoundException e) {
            IOException ioe = new IOException("Configuration import failed!\n" + e.getMessage());
            ioe.initCause(e);
            throw ioe;
        } finally {
            Utils.close(ois);
            Utils.close(bis);
        }
        String id = generateID();
        if (!hasRegistry(registry.getParentID())) {
            registry.setParentID("default");
        }
        registry.setID(id);
        if (collectNames().contains(registry.getDisplayName())) {
            registry.setDisplayName(generateName(registry.getDisplayName()));
        }
        addRegistry(registry, false);
        return id;
    }

    private String importConfiguration(InputStream is) throws IOException {
        try {
            CustomizationInfo info = (CustomizationInfo) ObjectParser.parse(is, null);
            Configuration configs[] = info.getConfigurations();
            Configuration config = configs[0];
            String id = generateID();
            if (config.getParent() == null) {
                if (!hasRegistry(config.getID())) {
                    return null;
                } else {
                    config.setParent(config.getID());
                }
            }
            config.setID(id);
            if (collectNames().contains(config.getDisplayName())) {
                config.setDisplayName(generateName(config.getDisplayName()));
            }
            customizations.put(id, config);
            return id;
        } catch (SAXException e) {
            IOException ioe = new IOException("Configuration import failed!\n" + e.getMessage());
            ioe.initCause(e);
            throw ioe;
        } finally {
            Utils.close(is);
        }
    }

    private GUIRegistry getParentRegistry(String id) {
        if (getRegistryDefaults(id) != null) {
            return getRegistryDefaults(id);
        }
        GUIRegistry registry = getRegistry(id);
        return getParentRegistry(registry.getParentID());
    }

    /**
     * @see ModuleConfiguration#createActions(ActionRegistry, Configurer[])
     *
     */
    @Override
    public ActionRegistry createActions(ActionRegistry registry, Configurer actionConfigurers[]) {
        ActionManager result = new ActionManager(registry);
        actionSet.installActions(result, actionConfigurers);
        return result;
    }


    /**
     * Creates shortcut manager using group information gathered during loading the configuration.
     *
     * @return an initialized shortcut manager
     *
     * @see ModuleConfiguration#createActions(ActionRegistry, Configurer[])
     */
    @Override
    public ShortcutManager createShortcutManager() {
        ShortcutManager result = new ShortcutManager();
        actionSet.installShortcuts(result);
        return result;
    }

    private void checkState() {
        if (isInitialized()) {
            throw new IllegalStateException("Cannot load GUI definitions after initialization is done!");
        }
    }

    private boolean isInitialized() {
        return registries != null;
    }

    /**
     * Loads shortcut configuration from an InputStream at runtime. The previous configuration is cleared.
     *
     * @param shortcutManager a shortcut manager
     * @param is an InputStream
     *
     * @throws IOException an error is occured during loading configuration.
     *
     * @see ModuleConfiguration#saveShortcutConfiguration(ShortcutManager, OutputStream)
     */
    @Override
    public void loadShortcutConfiguration(ShortcutManager shortcutManager, InputStream is) throws IOException {
        try {
            checkInit();
            ShortcutsInfo info = (ShortcutsInfo) ObjectParser.parse(new BufferedInputStream(is), null);
            shortcutManager.clear();
            info.installShortcuts(shortcutManager);
        } catch (SAXException e) {
            IOException exception = new IOException();
            exception.initCause(e);
            throw exception;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Saves current shortcut configuration to xml which can be loaded by <code>loadShortcutConfiguration</code> method.
     * 
     * @param manager a shortcut manager
     * @param os an OutputStream
     *
     * @throws IOException an error is occured during saving configuration.
     *
     * @see ModuleConfiguration#loadShortcutConfiguration(ShortcutManager, InputStream)
     */
    @Override
    public void saveShortcutConfiguration(ShortcutManager manager, OutputStream os) throws IOException {
        ShortcutsInfo info = new ShortcutsInfo(manager);
        try {
            ObjectReader.write(info, os);
        } catch (TransformerException e) {
            IOException exception = new IOException();
            exception.initCause(e);
            throw exception;
        } finally {
            try {
                os.close();
            } catch (IOException e) {

                //nothing to do
            }
        }
    }

    /**
     * Adds default <code>GUIRegistry</code> value to the list of modifiable registries.
     *
     * @param   registry  a default <code>GUIRegistry</code> instance to be added
     */
    public void addRegistryDefaults(GUIRegistry registry) {
        checkInit();
        String rawId = registry.getID();
        String id = convertID(rawId);
        registryDefaults.put(id, registry);
    }

    private String convertID(String id) {
        return id != null ? id : "default";
    }

    /**
     * Gets a registry instance by the registry identifier.
     * The registry is created on the first call and subsequent calls return the same instance.
     *
     * @param  id  a registry identifier
     * @return  a <code>GUIRegistry</code> instance if registry with <code>id</code> identifier is exists, otherwise null
     */
    @Override
    public GUIRegistry getRegistry(String id) {
        checkInit();
        String registryID = convertID(id);
        if (!hasRegistry(id)) {
            return null;
        }
        GUIRegistry registry = registries.get(registryID);
        if (registry == null) {
            registry = createActiveCopy(registryID, true);
        }
        return registry;
    }

    @SneakyThrows
    private GUIRegistry createActiveCopy(String registryID, boolean applyCustomization) {
        GUIRegistry registry = getRegistryDefaults(registryID);
        if (registry == null) {
            registry = createCustomRegistry(registryID);
            customizations.remove(registryID);
        }
        registry = registry.clone();
        Configuration config = getCustomization(registryID);
        if (config != null && applyCustomization) {
            config.configure(registry);
            customizations.remove(registryID);
        }
        registries.put(registryID, registry);
        return registry;
    }

    /**
     * Creates a copy a of <code>GUIRegistry</code> instance by the registry identifier.
     *
     * @param  id registry identifier
     * @return  the copied <code>GUIRegistry</code> instance, registered under a newly generated identifier.
     */
    public GUIRegistry copyRegistry(String id) {
        return copyRegistry(id, generateID());
    }

    public String generateID() {
        for (int i = 0;; i++) {
            String id = CUSTOM_ID_PREFIX + i;
            if (!hasRegistry(id)) {
                return id;
            }
        }
    }

    private String generateName(String name) {
        Set<String> names = collectNames();
        for (int i = 2;; i++) {
            String result = name + " (" + i + ")";
            if (!names.contains(result)) {
                return result;
            }
        }
    }

    private Set<String> collectNames() {
        String[] ids = getRegistryIDs();
        Set<String> result = new HashSet<String>(ids.length);
        for (String id : ids) {
            result.add(getRegistryName(id));
        }
        return result;
    }


    @SneakyThrows
    private GUIRegistry copyRegistry(String id, String newID) {
        GUIRegistry result = getRegistry(id).clone();
        result.setID(newID);
        result.setParentID(id);
        registries.put(newID, result);
        return result;
    }

    /**
     * Gets a default <code>GUIRegistry</code> instance from the list of modifiable registry defaults
     * by the registry identifier.
     *
     * @param id a registry identifier
     * @return the <code>GUIRegistry</code> instance if identifier is exist in the list of defaults, otherwise null.
     * @see #addRegistryDefaults(GUIRegistry)
     */
    @Override
    public GUIRegistry getRegistryDefaults(String id) {
        checkInit();
        GUIRegistry result = registryDefaults.get(id);
        if (result == null && configurations.containsKey(id)) {
            result = createRegistryFromConfiguraiton(id);
            registryDefaults.put(id, result);
        }
        return result;
    }

    /**
     * Gets the registry identifiers of the modifiable registries held by this configuration.
     *
     * @see #addRegistryDefaults(GUIRegistry)
     */
    @Override
    public String[] getRegistryIDs() {
        checkInit();
        Set<String> ids = new LinkedHashSet<String>(configurations.keySet());
        ids.addAll(registryDefaults.keySet());
        ids.addAll(registries.keySet());
        ids.addAll(customizations.keySet());
        return ids.toArray(new String[ids.size()]);
    }

    /**
      * Removes registry from this configuration.
      *
      * @param  id  registry identifier which will be removed
      */

    @Override
    public void removeRegistry(String id) {
        checkInit();
        registryDefaults.remove(id);
        configurations.remove(id);
        customizations.remove(id);
        registries.remove(id);
        if (convertID(id).equals(getActive())) {
            setActive(null);
        }
    }

    /**
     * Gets the identifier of the active registry.
     *
     *  @return registry identifier or null if no active registry is set.
     *
     *  @see #setActive(String)
     */
    @Override
    public String getActive() {
        checkInit();
        return active;
    }

    /**
     * Gets the active registry instance.
     *
     *  @return registry instance or null if no active registry is set.
     *
     *  @see #setActive(String)
     */
    @Override
    public GUIRegistry getActiveRegistry() {
        checkInit();
        if (getActive() == null) {
            return null;
        }
        return getRegistry(convertID(getActive()));
    }

    /**
     * Sets the identifier of the active registry.
     *
     * @param  id registry identifier (null value for empty GUI)
     */
    @Override
    public void setActive(String id) {
        if (id == getActive() || (id != null && id.equals(getActive()))) {
            return;
        }
        String oldValue = getActive();
        this.active = id;
        firePropertyChange("active", oldValue, getActive());
        firePropertyChange("activeRegistry", null, null);
    }

    /**
     * Resets the registry with the given identifier to its default state.
     *
     * @param id registry identifier
     */
    @Override
    public void resetRegistry(String id) {
        checkInit();
        String registryID = convertID(id);
        if (getRegistryDefaults(registryID) == null || !registries.containsKey(registryID)) {
            return;
        }
        createActiveCopy(registryID, false);
        if (registryID.equals(getActive())) {
            firePropertyChange("activeRegistry", null, null);
        }
    }

    @Override
    public DefaultModuleConfiguration clone() {
        DefaultModuleConfiguration result = (DefaultModuleConfiguration) super.clone();
        result.actionSet = new ActionSet();
        result.actionSet.add(this.actionSet);
        if (result.registries != null) {
            result.registries = new LinkedHashMap<String, GUIRegistry>(registries);
        }
        if (this.registryDefaults != null) {
            result.registryDefaults = new LinkedHashMap<String, GUIRegistry>(registryDefaults);
        }
        if (this.customizations != null) {
            result.customizations = new HashMap<String, Configuration>(customizations);
        }
        result.configurations = new LinkedHashMap<String, Configuration>(configurations);
        return result;
    }

    /**
     * Returns <code>true</code> if there is a registry with the given identifier.
     *
     * @param id identifier to check
     * @return <code>true</code> if registry with the given identifier exists
     */
    public boolean hasRegistry(String id) {
        checkInit();
        return registryDefaults.containsKey(id) || registries.containsKey(id) || configurations.containsKey(id) || customizations.containsKey(id);
    }

    private boolean isRegistryInitialized(String id) {
        return registries.containsKey(id);
    }

    @Override
    public String getRegistryName(String id) {
        checkInit();
        if (!hasRegistry(id)) {
            return null;
        }
        if (registries.containsKey(id)) {
            return getRegistry(id).getDisplayName();
        } else if (registryDefaults.containsKey(id)) {
            return getRegistryDefaults(id).getDisplayName();
        // else if b/c customizations independent of actual registries
        } else if (customizations.containsKey(id) && getCustomization(id).getDisplayName() != null) {
            return getCustomization(id).getDisplayName();
        } else if (getConfiguration(id, false) != null) {
            return getConfiguration(id, false).getDisplayName();
        } else {
            return null;
        }
    }

    /**
     * Adds a new <code>GUIRegistry</code> to this module configuration.
     *
     * @param aRegistry the registry to add
     * @param isDefault if <code>true</code> registry is added as defaults
     * @throws IllegalArgumentException if a registry with the same ID is already added
     */
    @Override
    public void addRegistry(GUIRegistry aRegistry, boolean isDefault) throws IllegalArgumentException {
        checkInit();
        if (hasRegistry(aRegistry.getID())) {
            throw new IllegalArgumentException("Registry with id " + aRegistry.getID() + " is already exists");
        }
        if (isDefault) {
            addRegistryDefaults(aRegistry);
        } else {
            registries.put(convertID(aRegistry.getID()), aRegistry);
        }
    }

    /**
     * Re-adds an already added <code>GUIRegistry</code> to this configuration
     * and sets it as the active registry.
     *
     * @param aRegistry the registry to readd
     * @throws IllegalArgumentException if a registry with the same ID is
     * not already added
     */
    @Override
    public void reAddRegistry(GUIRegistry aRegistry) {
        checkInit();
        if (!hasRegistry(aRegistry.getID())) {
            throw new IllegalArgumentException("You can only re-add a registry that is already added.");
        }
        active = null;
        customizations.remove(aRegistry.getID());
        if (registryDefaults.containsKey(aRegistry.getID())) {
            registries.remove(aRegistry.getID());
            registryDefaults.put(aRegistry.getID(), aRegistry);
        } else if (registries.containsKey(aRegistry.getID())) {
            registries.put(aRegistry.getID(), aRegistry);
        }
        setActive(aRegistry.getID());
    }

    public void setPath(String path) {
        this.path = path;
    }
}

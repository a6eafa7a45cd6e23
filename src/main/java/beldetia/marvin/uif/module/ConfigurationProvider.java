package beldetia.marvin.uif.module;

import beldetia.marvin.uif.model.GUIRegistry;

/**
 * Provider of default and user-defined gui compositions.
 */
public abstract class ConfigurationProvider {

    /**
     * Instance factory method for new GUIRegistry.
     * 
     * @param moduleClazz
     *            target gui module
     * @param guiConfiguration
     *            name of module configuration or null for default
     * @return GUIRegistry instance or null if there is none
     */
    public abstract GUIRegistry getRegistry(Class<?> moduleClazz, String guiConfiguration)
            throws ConfigurationException;

    /**
     * Creates abstract representation of GUI.
     * 
     * @param target
     *            required handler to create module from
     * @param guiConfiguration
     *            name of module configuration or null for default
     */
    public abstract ModuleConfiguration getConfiguration(Class<?> target, String guiConfiguration, String configurationName)
            throws ConfigurationException;

}

/*
 * Delegates configuration and registry lookups to the shared ConfigurationRegistry instance, so
 * every caller of this provider shares its caches and synchronization.
 */
package beldetia.marvin.uif.builder;

import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.module.ConfigurationException;
import beldetia.marvin.uif.module.ConfigurationProvider;
import beldetia.marvin.uif.module.ModuleConfiguration;

public class DefaultConfigurationProvider extends ConfigurationProvider {
    
    /**
     * Names resolve relative to clazz's package; actionsResource may be null, in which case no
     * action set is loaded.
     */
    public ModuleConfiguration getConfiguration(Class<?> clazz, String resource,
            String actionsResource) throws ConfigurationException {
        return ConfigurationRegistry.getInstance()
                .getConfiguration(clazz, resource, actionsResource);
    }

    public GUIRegistry getRegistry(Class<?> clazz, String resource)
            throws ConfigurationException {
        return ConfigurationRegistry.getInstance()
                .getRegistry(clazz, resource);
    }
    
}

package beldetia.marvin.plugin;

/**
 * Home of the plugin configuration: the plugin lists (xjars/calc.properties) are loaded as
 * resources relative to this class.
 */
public class PluginManager {
}

package beldetia.marvin.plugin.concurrent;

import beldetia.marvin.plugin.CalculatorPlugin;

/**
 * The failure of a plugin run in a concurrent calculation; carries the plugin so the instance can
 * be reused.
 */
public class PluginExecutionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so a deserialized exception returns null from getPlugin.
     */
    private final transient CalculatorPlugin plugin;

    public PluginExecutionException(CalculatorPlugin plugin, Throwable cause) {
        super(cause);
        this.plugin = plugin;
    }

    public CalculatorPlugin getPlugin() {
        return plugin;
    }
}

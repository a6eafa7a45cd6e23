package beldetia.marvin.plugin.concurrent;

import beldetia.marvin.Calculator;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.CalculatorPluginCachedResults;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.struc.Molecule;
import beldetia.util.concurrent.WorkUnit;

/**
 * Runs a pooled plugin instance on a molecule. The input is {plugin, molecule}; the result is the
 * plugin holding its results, or the cached error of a failed run.
 */
public class ReusablePluginWorkUnit implements WorkUnit {

    private CalculatorPlugin plugin = null;
    private Molecule target = null;

    public void setInput(Object obj) {
        // The input must be a two-element array, plugin first and molecule second, else a cast or
        // index exception is thrown.
        Object[] input = (Object[]) obj;
        plugin = (CalculatorPlugin) input[0];
        target = (Molecule) input[1];
    }

    public Object call() {
        try {
            Calculator.runPlugin(plugin, target);
            // The plugin itself holds the results, so the caller reads them from it before the
            // instance runs again.
            return plugin;
        } catch (Exception e) {
            // the header of the plain output, in case this is the first row
            CalculatorPluginOutput output = new CalculatorPluginOutput();
            // The plugin is set so that the header is derived from it.
            output.setPlugin(plugin);
            // The exception carries the plugin, so the failed instance can still be returned to
            // the pool.
            return new CalculatorPluginCachedResults(output.getHeader(), null, null, null, plugin.getResultMessage(),
                    plugin.getRemark(), new PluginExecutionException(plugin, e), false);
        }
    }
}

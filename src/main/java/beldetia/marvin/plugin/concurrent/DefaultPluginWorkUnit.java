package beldetia.marvin.plugin.concurrent;

import beldetia.marvin.Calculator;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.CalculatorPluginCachedResults;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.struc.Molecule;
import beldetia.util.concurrent.WorkUnit;

/**
 * Runs the plugin of its own output on a molecule and returns the results taken out of it: the
 * result text if textResult is set (table and SDF output), else the result molecule (MRV output).
 */
public class DefaultPluginWorkUnit implements WorkUnit {

    private final CalculatorPluginOutput output;
    private final boolean textResult;
    /**
     * Set by setInput before each call; the input must be a Molecule, else setInput throws a
     * ClassCastException.
     */
    private Molecule target = null;

    public DefaultPluginWorkUnit(CalculatorPluginOutput output, boolean textResult) {
        this.output = output;
        this.textResult = textResult;
    }

    public void setInput(Object obj) {
        target = (Molecule) obj;
    }

    public Object call() {
        CalculatorPlugin plugin = output.getPlugin();
        try {
            Calculator.runPlugin(plugin, target);
            // Only one of text and result molecule is filled, chosen by textResult; the result
            // molecules are always taken.
            return new CalculatorPluginCachedResults(output.getHeader(),
                    textResult ? output.getResult(target) : null,
                    textResult ? null : output.getResultMolecule(target),
                    output.getResultMolecules(target), plugin.getResultMessage(), plugin.getRemark(),
                    null, plugin.isOK());
        } catch (Exception e) {
            // A failed run has no results, is not OK and carries the cause wrapped with its
            // plugin; the plugin's message and remark are still read.
            return new CalculatorPluginCachedResults(output.getHeader(), null, null, null,
                    plugin.getResultMessage(), plugin.getRemark(), new PluginExecutionException(plugin, e),
                    false);
        }
    }
}

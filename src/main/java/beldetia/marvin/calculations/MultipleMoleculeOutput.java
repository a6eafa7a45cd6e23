package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

/**
 * Output of plugins whose result is a set of structures (conformers, frames ...): the structures
 * of a result type are written one after the other in the "format" parameter's format (SDF by
 * default).
 */
public class MultipleMoleculeOutput extends CalculatorPluginOutput {

    public static final String TYPE_STRUCTURES = "structures";

    public String getResult(Molecule target, Object type) throws PluginException {
        // With no "format" parameter the structures are written as SDF.
        String format = params.getProperty("format", "sdf");
        StringBuilder s = new StringBuilder();
        int n = plugin.getResultCount(type);
        for (int i = 0; i < n; i++) {
            Object r = plugin.getResult(type, i);
            // Non-molecule results are written as text. No separator is added between results.
            s.append((r instanceof Molecule) ? ((Molecule) r).toFormat(format) : String.valueOf(r));
        }
        return s.toString();
    }
}

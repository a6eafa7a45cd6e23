package beldetia.marvin.calculations;

import beldetia.calculations.cnsmpo.CnsMpo;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

/**
 * Plugin for calculating Central Nervous System Multiparameter Optimization (CNS MPO) score.
 *
 * @see CnsMpo
 */

public class CnsMpoPlugin extends CalculatorPlugin {

    private Molecule input;
    private CnsMpo result;

    /**
     * Return product name
     * @return product name
     */
    public String getProductName() {
        return "Free Plugin";
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        this.input = mol;
    }

    @Override
    public boolean run() throws PluginException {
        this.result = CnsMpo.calculate(input);
        return true;
    }

    /**
     * Get result object
     * @param type        query, defined in {@link #getResultTypes()}
     * @param index       ignored
     * @return overall score
     */
    @Override
    public Object getResult(Object type, int index) throws PluginException {
        // Fails with a NullPointerException if run has not been called; type and index do not
        // select anything, so only the overall score is returned.
        return this.result.score();
    }

    /**
     * Gets string representation of result
     * @param type   query (single element of results list)
     * @param index  index of value to given query (ignored)
     * @param result result, which string representation is requested
     * @return string representation of result
     */
    @Override
    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        // Expects the Double returned by getResult; any other result type causes a
        // ClassCastException.
        return format((Double) result);
    }

    /**
     * Returns index of property which will be used to import result property value.
     * Score value is domain 2.
     * @return 2
     */
    public int getResultDomain() {
        return 2;
    }

    /**
     * Get all result options
     * @return array of result types
     */
    @Override
    public Object[] getResultTypes() {
        return new Object[]{"MPO score"};
    }

    /**
     * Returns the result molecule.
     * This enables augmenting the input structure with properties.
     */
    @Override
    public Molecule getResultMolecule() throws PluginException {
        // Properties are set on the display molecule itself, so run must have been called first or
        // result is null here.
        Molecule mol = this.getDisplayMolecule();
        // Each property label is left-aligned and padded to 13 characters with String.format, so
        // the appended "_SCORE" keys line up when listed.
        result.properties().forEach((key, prop) -> {
            mol.setProperty(String.format("%-13s", key.toString()+"_SCORE"), format(prop.value(), 3) + " -> " + format(prop.score()));
        });
        // The overall score is written with 11 as the format argument, unlike the per-property
        // values, which use 3.
        mol.setProperty("CNS_MPO_SCORE", format(result.score(), 11));
        return mol;
    }
}

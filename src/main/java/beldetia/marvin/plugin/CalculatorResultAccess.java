package beldetia.marvin.plugin;

import beldetia.struc.Molecule;

/**
 * The results of one calculation on one molecule, as the Calculator command writes them: a table
 * column (header and value), a result molecule for MRV/SDF output, messages and the error if the
 * calculation failed.
 */
public interface CalculatorResultAccess {

    /**
     * The table header of the result column(s).
     */
    String getHeader();

    /**
     * The result as table text.
     */
    String getResult(Molecule target) throws PluginException;

    /**
     * The molecule carrying the results (as properties or atom labels).
     */
    Molecule getResultMolecule(Molecule target) throws PluginException;

    /**
     * The result molecules written in molecular output formats, or null.
     */
    Molecule[] getResultMolecules(Molecule target) throws PluginException;

    /**
     * False if the calculation reported an error.
     */
    boolean isOK();

    /**
     * The error message of the calculation.
     */
    String getResultMessage();

    /**
     * A warning about the result, or null.
     */
    String getRemark();

    /**
     * The error that stopped the calculation, or null.
     */
    Throwable getThrowable();
}

package beldetia.marvin.spi.jep;

import beldetia.struc.Molecule;

/**
 * A plug-in that evaluates an expression on a molecule and gives the result as a string.
 */
public interface ChemicalTermsEvaluator {
    /**
     * Evaluates the expression on the molecule.
     * Return the necessary value in the form of string.
     */
    public String evaluate(String expression, Molecule mol) throws Exception;
}

package beldetia.marvin.spi.jep;

import beldetia.struc.Molecule;

public class AbstractChemicalTermsEvaluator implements ChemicalTermsEvaluator {

    /**
     * This function returns an empty string.
     * Override this function to evaluate the expression on the molecule.
     * Return the necessary value in the form of string.
     */
    @Override
    public String evaluate(String expression, Molecule mol) throws Exception {
        // An empty string is the default result; subclasses override this to give a real value.
        return "";
    }
}

package beldetia.calculator;

import beldetia.struc.Molecule;

/**
 * Decides whether a molecule has valence errors that make calculations meaningless.
 */
public interface CalculatorValenceChecker {

    /**
     * True if the molecule has a critical valence error.
     */
    boolean check(Molecule mol);
}

/*
 * Holds a molecule with its acidic and basic pKa sets. The package-private constructor stores the
 * sets as given, and toString prints them as, for example, ACIDIC: [(3) 4.76], BASIC: [].
 */
package com.beldetia.calculations.pka;

import beldetia.struc.Molecule;

import java.util.Set;

public class PkaResult {

    private final Molecule molecule;
    private final Set<SinglePkaResult> acidicPkaResults;
    private final Set<SinglePkaResult> basicPkaResults;

    PkaResult(Molecule molecule, Set<SinglePkaResult> acidicPkaResults, Set<SinglePkaResult> basicPkaResults) {
        this.molecule = molecule;
        this.acidicPkaResults = acidicPkaResults;
        this.basicPkaResults = basicPkaResults;
    }

    public Molecule getMolecule() {
        return molecule;
    }

    public Set<SinglePkaResult> acidicPkaResults() {
        return acidicPkaResults;
    }

    public Set<SinglePkaResult> basicPkaResults() {
        return basicPkaResults;
    }

    @Override
    public String toString() {
        return "ACIDIC: " + acidicPkaResults + ", BASIC: " + basicPkaResults;
    }
}

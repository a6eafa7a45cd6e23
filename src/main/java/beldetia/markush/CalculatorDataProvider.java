package beldetia.markush;

import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * The part of a Markush structure a {@link PropertyCalculator} works on: a copy of the part's
 * atoms (its R-atoms left out), whose atoms map to the structure's graph union indexes through
 * {@link MarkushDataProvider#getAtomIndexMap}.
 */
public class CalculatorDataProvider {

    private final Molecule selection;

    CalculatorDataProvider(Molecule selection) {
        this.selection = selection;
    }

    /**
     * Both accessors return the same copy, which holds only the part's own atoms.
     */
    public MoleculeGraph getCalcSelection() {
        return selection;
    }

    public Molecule getCalcMolecule() {
        return selection;
    }
}

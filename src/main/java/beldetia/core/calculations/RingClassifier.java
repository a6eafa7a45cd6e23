package beldetia.core.calculations;

import beldetia.struc.MoleculeGraph;

/**
 * Tells which atoms and bonds of a molecule belong to rings.
 */
public interface RingClassifier {

    /**
     * Analyzes the molecule; the queries below answer for it.
     */
    void classify(MoleculeGraph mol);

    /**
     * @return true if the atom with index i is a ring atom
     */
    boolean isRingAtom(int i);

    /**
     * @return true if the bond between atoms i and j is a ring bond
     */
    boolean isRingBond(int i, int j);
}

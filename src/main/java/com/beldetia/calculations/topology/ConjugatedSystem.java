package com.beldetia.calculations.topology;

import java.util.Set;

/**
 * Atom indexes refer to the molecule the system was found in.
 */
public interface ConjugatedSystem {

    /**
     * Returns the atom indexes of conjugated system including atoms of allene fragments which attached to the system.
     * @return central atom indexes
     */
    Set<Integer> atomIndexes();

    /**
     * Equal to the size of atomIndexes().
     */
    int atomCount();

    /**
     * Returns the pi electron pair count. Note that the implementation might return {@code -1} because some
     * special circumstances (e.g. special molecule structure).
     * @return pi electron pair count or {@code -1}
     */
    int piElectronPairs();

}

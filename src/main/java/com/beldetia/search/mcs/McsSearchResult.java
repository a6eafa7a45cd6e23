package com.beldetia.search.mcs;

import beldetia.struc.Molecule;

/**
 * The maximum common substructure found: the query atom and bond mappings and the common part.
 */
public class McsSearchResult {

    private final Molecule query;
    private final int[] atomMapping;
    private final int[] bondMapping;

    /**
     * The arrays are kept as given and the getters return them as they are, so a caller's changes
     * show in this result.
     */
    McsSearchResult(Molecule query, int[] atomMapping, int[] bondMapping) {
        this.query = query;
        this.atomMapping = atomMapping;
        this.bondMapping = bondMapping;
    }

    /** @return the target atom of each query atom, -1 if it is not in the common part */
    public int[] getAtomMapping() {
        return atomMapping;
    }

    /** @return the target bond of each query bond, -1 if it is not in the common part */
    public int[] getBondMapping() {
        return bondMapping;
    }

    /** @return the common part as a copy of the query's atoms and bonds in it */
    public Molecule getAsMolecule() {
        Molecule m = query.cloneMolecule();
        // Goes from the highest index down so each removal leaves the lower indexes still to be
        // visited unchanged. Bonds go before atoms, while bondMapping still lines up with the
        // clone.
        for (int b = bondMapping.length - 1; b >= 0; b--) {
            if (bondMapping[b] < 0) {
                m.removeBond(b);
            }
        }
        for (int a = atomMapping.length - 1; a >= 0; a--) {
            if (atomMapping[a] < 0) {
                m.removeAtom(a);
            }
        }
        return m;
    }
}

package beldetia.enumeration;

import beldetia.struc.Molecule;

/**
 * Gives the structures a molecule represents, one by one: each combination of the R-group
 * members of an R-group structure (see {@link SearchEnumerator}), or a copy of any other
 * molecule.
 */
public class MolEnumerator {

    private final SearchEnumerator enumerator;
    private final int maxCount;
    private int count = 0;

    MolEnumerator(Molecule molecule, int maxCount) {
        this.enumerator = new SearchEnumerator(SearchEnumerator.RGROUPS, molecule);
        this.maxCount = maxCount;
    }

    /**
     * The next structure (a new molecule), or null when there is no more.
     */
    public Molecule nextElement() {
        // This cap and SearchEnumerator's cap of 4096 both apply, so the smaller wins. A maxCount
        // of 0 or less gives nothing.
        if (count >= maxCount || !enumerator.hasMoreElements()) {
            return null;
        }
        count++;
        return enumerator.nextElement();
    }
}

package beldetia.jep;

import beldetia.struc.Molecule;

/**
 * A standardizer as the Chemical Terms evaluation sees it: brings molecules to standard form and
 * tells how the atom indexes changed in the last run.
 */
public interface Standardizer {

    /**
     * @param mol the molecule
     * @return the standardized molecule
     */
    Molecule standardize(Molecule mol);

    /** @return for each atom index after the last run the index before it, -1 for a new atom */
    int[] getNewToOld();

    /** @return for each atom index before the last run the index after it, -1 for a removed atom */
    int[] getOldToNew();
}

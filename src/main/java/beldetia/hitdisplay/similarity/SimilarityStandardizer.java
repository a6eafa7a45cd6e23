/*
 * Pairs a molecule with a standardized version of it and with atom index maps between the two.
 * Without a standardizer, the standard molecule is the same instance and both maps are the
 * identity; otherwise a clone is standardized and the standardizer's own maps are kept.
 */
package beldetia.hitdisplay.similarity;

import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;

class SimilarityStandardizer {

    private final Molecule origMol, standardMol;
    private final int[] mapOldNew;
    private final int[] mapNewOld;

    public SimilarityStandardizer(final Molecule mol, final Standardizer standardizer) {
        origMol = mol;
        if (standardizer == null) {
            standardMol = origMol;
            // Identity maps: atom i of the original is atom i of the standard molecule, in both
            // directions.
            mapOldNew = new int[mol.getAtomCount()];
            mapNewOld = new int[mol.getAtomCount()];
            for (int idx=0;idx<mapOldNew.length;idx++) {
                mapOldNew[idx] = idx;
                mapNewOld[idx] = idx;
            }
        } else {
            // Standardizing a clone leaves the molecule passed in unchanged.
            standardMol = origMol.cloneMoleculeWithDocument();
            standardizer.standardize(standardMol);
            mapOldNew = standardizer.getOldToNew();
            mapNewOld = standardizer.getNewToOld();
        }
    }

    Molecule getStandardMol() {
        return standardMol;
    }

    int[] getMapOldNew() {
        return mapOldNew;
    }

    int[] getMapNewOld() {
        return mapNewOld;
    }

    Molecule getOrigMol() {
        return origMol;
    }
}

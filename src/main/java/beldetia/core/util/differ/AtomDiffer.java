package beldetia.core.util.differ;

import beldetia.struc.MolAtom;

/**
 * Compares two atoms.
 */
public interface AtomDiffer {

    /**
     * @return the description of the first difference, or null if the atoms are equal
     */
    String diff(MolAtom atom1, MolAtom atom2);

    /**
     * @return true if the atoms are equal
     */
    boolean equals(MolAtom atom1, MolAtom atom2);
}

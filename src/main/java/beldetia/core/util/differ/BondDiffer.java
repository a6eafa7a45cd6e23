package beldetia.core.util.differ;

import beldetia.struc.MolBond;

/**
 * Compares two bonds.
 */
public interface BondDiffer {

    /**
     * @return the description of the first difference, or null if the bonds are equal
     */
    String diff(MolBond bond1, MolBond bond2);

    /**
     * @return true if the bonds are equal
     */
    boolean equals(MolBond bond1, MolBond bond2);
}

package beldetia.calculations.topology;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * A class representing a bond, used for comparing molecules. It represents an
 * edge in a moleculegraph.
 * 
 */
public interface BondDescriptor {
    /**
     * Two bonds compare as equal exactly when these values are equal.
     */
    int getDescriptor(MolBond bond);

    /**
     * Rebuilds a bond between the two given atoms from a descriptor value.
     */
    MolBond getMolBond(int louo, MolAtom atom1, MolAtom atom2);
}

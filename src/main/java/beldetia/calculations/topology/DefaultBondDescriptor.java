/*
 * Encodes a bond as just its type value, and rebuilds a bond between two given atoms by setting
 * that type back.
 */
package beldetia.calculations.topology;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

public class DefaultBondDescriptor implements BondDescriptor {

    public int getDescriptor(MolBond bond) {
        return bond.getType();
    }

    public MolBond getMolBond(int louo, MolAtom atom1, MolAtom atom2) {
        MolBond bond = new MolBond(atom1, atom2);
        bond.setType(louo);
        return bond;
    }

}

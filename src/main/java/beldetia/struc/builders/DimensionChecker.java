/*
 * Decides whether a structure may be turned into 3D: it must already have a nonzero dimension, and
 * none of its bonds may carry a wedge flag.
 */
package beldetia.struc.builders;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

class DimensionChecker {

    static boolean canBeConvertedTo3D(MoleculeGraph molecule) {
        return molecule.getDim() != 0 && !isWedgeBondSet(molecule);
    }

    /**
     * For a Molecule, contraction is switched off before the bond scan so that bonds inside
     * contracted groups are scanned too; it is switched back on when no wedge is found.
     */
    private static boolean isWedgeBondSet(MoleculeGraph molecule) {
        // disable contraction
        if (molecule instanceof Molecule) {
            ((Molecule) molecule).setGUIContracted(false);
        }

        for (MolBond b : molecule.bonds()) {
            int flags = b.getFlags();
            // up or down wedge flag bits
            if ((flags & 0x30) != 0) {
                return true;
            }
        }

        if (molecule instanceof Molecule) {
            ((Molecule) molecule).setGUIContracted(true);
        }
        return false;
    }
}

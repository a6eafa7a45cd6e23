/*
 * Classifies bonds for drawing by how many parallel lines their type needs and whether they count
 * as bold at a given atom.
 */
package beldetia.marvin.paint.internal.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

public class BondTypeUtil {

    public static boolean isSingleLine(MolBond bond) {
        switch (bond.getBondType()) {

            case SINGLE:
            case HYDROGEN:
            case COORDINATE:
            case ANY:
                return true;
        }
        return false;
    }

    /**
     * Query types such as SINGLE_OR_AROMATIC are drawn with two lines and SINGLE_OR_DOUBLE with
     * three; any type a method does not list returns false.
     */
    public static boolean isDoubleLine(MolBond bond) {
        switch (bond.getBondType()) {

            case AROMATIC:
            case DOUBLE:
            case DOUBLE_OR_AROMATIC:
            case SINGLE_OR_AROMATIC:
                return true;
        }
        return false;
    }

    public static boolean isTripleLine(MolBond bond) {
        switch (bond.getBondType()) {

            case TRIPLE:
            case SINGLE_OR_DOUBLE:
                return true;
        }
        return false;
    }

    public static boolean isBoldBond(MolBond bond) {
        return bond.isBold() || bond.isHashed();
    }

    public static boolean isConsideredBoldBondAtAtom(MolBond bond, MolAtom atom) {
        // stereo bits of the bond flags
        int stereoFlags = bond.getFlags() & 0x30;
        // Bold or hashed bonds always count; otherwise exactly one of the two stereo bits must be
        // set and the atom must be the bond's second atom, e.g. flags 0x10 at atom2 give true
        // while 0x30 gives false.
        return bond.isBold() || bond.isHashed()
                || (((stereoFlags & 0x10) != 0
                    || (stereoFlags & 0x20) != 0)
                        && (stereoFlags != 0x30)
                        && atom == bond.getAtom2());
    }
}

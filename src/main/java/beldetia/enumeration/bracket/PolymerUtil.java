package beldetia.enumeration.bracket;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

import java.util.EnumSet;
import java.util.Set;

/**
 * Helpers of polymer brackets.
 */
public class PolymerUtil {

    private static final Set<SgroupType> POLYMER_TYPES = EnumSet.of(SgroupType.SRU,
            SgroupType.MONOMER, SgroupType.MER, SgroupType.COPOLYMER, SgroupType.COPOLYMER_ALT,
            SgroupType.COPOLYMER_RAN, SgroupType.COPOLYMER_BLK, SgroupType.CROSSLINK,
            SgroupType.MODIFICATION, SgroupType.GRAFT, SgroupType.ANY, SgroupType.GENERIC);

    private PolymerUtil() {
    }

    /**
     * A polymer bracket: a polymer type S-group; a repeating unit with a number (range) as its
     * subscript is an exact repetition, not a polymer.
     *
     * @param sgroup the S-group
     * @return whether it is a polymer bracket
     */
    public static boolean isPolymerSgroup(Sgroup sgroup) {
        if (!POLYMER_TYPES.contains(sgroup.getSgroupType())) {
            return false;
        }
        String sub = sgroup.getSubscript();
        // Only an SRU can be an exact repetition. Its subscript must be made only of digits,
        // commas and hyphens, such as "3" or "2-4". A missing subscript or one like "n" keeps it a
        // polymer.
        return sgroup.getSgroupType() != SgroupType.SRU || sub == null || !sub.trim().matches("[0-9,\\-]+");
    }

    /** @return whether the molecule has a polymer bracket */
    public static boolean hasPolymerSgroup(Molecule mol) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            if (isPolymerSgroup(mol.getSgroup(i))) {
                return true;
            }
        }
        return false;
    }
}

package beldetia.core.util.differ;

import beldetia.struc.sgroup.RepeatingUnitSgroup;

/**
 * Extends the BasicSgroupDiffer with the head and tail crossing bonds of repeating unit
 * S-groups.
 */
public class RepeatingUnitSgroupDiffer extends BasicSgroupDiffer {

    /**
     * Compares the basic attributes, then the head and tail crossing bonds.
     *
     * @return string containing one of the differences, null if there is no difference
     */
    String compareAttributes(RepeatingUnitSgroup sgroup1, RepeatingUnitSgroup sgroup2) {
        String difference = super.compareAttributes(sgroup1, sgroup2);
        // Head crossing bonds are checked only when the basic attributes match.
        if (difference == null) {
            difference = SgroupAtomBondDiffer.compareBondArrays(sgroup1.getHeadCrossingBonds(),
                    sgroup2.getHeadCrossingBonds(), "repeating unit S-group head crossing bonds");
        }
        // Tail bonds are checked only when everything before matched, so at most one difference is
        // reported.
        if (difference == null) {
            difference = SgroupAtomBondDiffer.compareBondArrays(sgroup1.getTailCrossingBonds(),
                    sgroup2.getTailCrossingBonds(), "repeating unit S-group tail crossing bonds");
        }
        return difference;
    }
}

package beldetia.core.util.differ;

import beldetia.struc.sgroup.MultipleSgroup;

/**
 * Extends the BasicSgroupDiffer with the multiplier, the expansion state and the repeating unit
 * atoms of multiple S-groups.
 */
public class MultipleSgroupDiffer extends BasicSgroupDiffer {

    /**
     * Compares the basic attributes, then the multiple S-group specific ones.
     *
     * @return string containing one of the differences, null if there is no difference
     */
    String compareAttributes(MultipleSgroup sgroup1, MultipleSgroup sgroup2) {
        String difference = super.compareAttributes(sgroup1, sgroup2);
        if (difference != null) {
            return difference;
        }
        // Checks run in a fixed order and return at the first mismatch, so the multiplier is
        // reported before the expansion state and the repeating unit atoms.
        if (sgroup1.getMultiplier() != sgroup2.getMultiplier()) {
            return DifferUtils.getAttributeDifferenceString("multiple S-group multiplier",
                    sgroup1.getMultiplier(), sgroup2.getMultiplier());
        }
        if (sgroup1.isExpanded() != sgroup2.isExpanded()) {
            return DifferUtils.getAttributeDifferenceString("multiple S-group expansion state",
                    sgroup1.isExpanded(), sgroup2.isExpanded());
        }
        // This is the last check, so its result, null or a difference, is the method's result.
        return SgroupAtomBondDiffer.compareAtomArrays(sgroup1.getRepeatingUnitAtoms(),
                sgroup2.getRepeatingUnitAtoms(), "multiple S-group repeating unit atoms");
    }
}

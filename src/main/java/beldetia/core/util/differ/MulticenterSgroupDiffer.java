package beldetia.core.util.differ;

import beldetia.struc.sgroup.MulticenterSgroup;

/**
 * Extends the BasicSgroupDiffer with the central atom of multicenter S-groups.
 */
public class MulticenterSgroupDiffer extends BasicSgroupDiffer {

    /**
     * Compares the basic attributes, then the indexes of the central atoms.
     *
     * @return string containing one of the differences, null if there is no difference
     */
    String compareAttributes(MulticenterSgroup sgroup1, MulticenterSgroup sgroup2) {
        String difference = super.compareAttributes(sgroup1, sgroup2);
        // The central atom is compared only when at least one side has one, so two S-groups
        // without central atoms are equal here.
        if (difference == null && (sgroup1.getCentralAtom() != null || sgroup2.getCentralAtom() != null)) {
            difference = SgroupAtomBondDiffer.compareAtoms(sgroup1.getCentralAtom(), sgroup2.getCentralAtom(),
                    "multicenter S-group central atom");
        }
        return difference;
    }
}

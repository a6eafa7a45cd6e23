package beldetia.core.util.differ;

import beldetia.struc.Sgroup;

/**
 * Compares two S-groups.
 */
public interface SgroupDiffer {

    /**
     * @return the description of the first difference, or null if the S-groups are equal
     */
    String diff(Sgroup sg1, Sgroup sg2);

    /**
     * @return true if the S-groups are equal
     */
    boolean equals(Sgroup sg1, Sgroup sg2);
}

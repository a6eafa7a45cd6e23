package beldetia.core.util.differ;

import beldetia.common.util.ArrayTools;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;

import java.util.Arrays;
import java.util.List;

/**
 * Compares different basic attributes of two
 * {@link Sgroup S-groups}. Each comparison method returns the difference as a
 * human readable string. {@link #compareAttributes(Sgroup, Sgroup)} returns
 * the first difference found in any of the attributes. There are several
 * methods for ignoring attributes.
 */
public class BasicSgroupDiffer {

    /**
     * @see #ignoreType(boolean)
     */
    private boolean ignoreType = false;
    /**
     * @see #ignoreSubtype(boolean)
     */
    private boolean ignoreSubtype = false;
    /**
     * @see #ignoreSubscript(boolean)
     */
    private boolean ignoreSubscript = false;
    /**
     * @see #ignoreConnectivity(boolean)
     */
    private boolean ignoreConnectivity = false;
    /**
     * @see #ignoreChargeLocation(boolean)
     */
    private boolean ignoreChargeLocation = false;
    /**
     * @see #ignoreBrackets(boolean)
     */
    private boolean ignoreBrackets = false;
    /**
     * @see #ignoreParentSgroup(boolean)
     */
    private boolean ignoreParentSgroup = false;
    /**
     * @see #ignoreChildrenSgroups(boolean)
     */
    private boolean ignoreChildrenSgroups = false;

    /**
     * Compares the S-group types of two s-groups. If there is any difference it
     * returns the difference description.
     * 
     * @param sgroup1
     *            S-group from first molecule
     * @param sgroup2
     *            S-group from second molecule
     * @return string containing the difference of the s-groups' types, null if
     *         there is no difference
     */
    protected String compareType(Sgroup sgroup1, Sgroup sgroup2) {
        // Types are compared with !=, so they must match by identity or primitive value, not by
        // equals.
        if (sgroup1.getType() != sgroup2.getType()) {
            return DifferUtils.getAttributeDifferenceString("S-group type", sgroup1.getType(), sgroup2.getType());
        } else {
            return null;
        }
    }

    /**
     * Set to true if the S-group types aren't compared.
     * 
     * @param ignoreState
     *            true means the types aren't compared
     * @see #compareType(Sgroup, Sgroup)
     */
    public void ignoreType(boolean ignoreState) {
        this.ignoreType = ignoreState;
    }

    /**
     * Compares the S-group subtypes of two s-groups. If there is any
     * difference, it returns the difference description.
     * 
     * @param sgroup1
     *            S-group from first molecule
     * @param sgroup2
     *            S-group from second molecule
     * @return string containing the difference of the s-groups' subtypes, null
     *         if there is no difference
     */
    protected String compareSubtype(Sgroup sgroup1, Sgroup sgroup2) {
        if (sgroup1.getSubType() != sgroup2.getSubType()) {
            return DifferUtils.getAttributeDifferenceString("S-group subtype", sgroup1.getSubType(), sgroup2.getSubType());
        } else {
            return null;
        }
    }

    /**
     * Set to true if the S-group subtypes aren't compared.
     * 
     * @param ignoreState
     *            true means the subtypes aren't compared
     * @see #compareSubtype(Sgroup, Sgroup)
     */
    public void ignoreSubtype(boolean ignoreState) {
        this.ignoreSubtype = ignoreState;
    }

    /**
     * Compares the S-group subscripts of two s-groups. If there is any
     * difference, it returns the difference description.
     * 
     * @param sgroup1
     *            S-group from first molecule
     * @param sgroup2
     *            S-group from second molecule
     * @return string containing the difference of the s-groups' subscripts,
     *         null if there is no difference
     */
    protected String compareSubscript(Sgroup sgroup1, Sgroup sgroup2) {
        // Uses the null-aware string helper, unlike the plain equals calls in the amino acid
        // differ.
        if (!DifferUtils.equalsStrings(sgroup1.getSubscript(), sgroup2.getSubscript())) {
            return DifferUtils.getAttributeDifferenceString("S-group subscript", sgroup1.getSubscript(), sgroup2.getSubscript());
        } else {
            return null;
        }
    }

    /**
     * Set to true if the S-group subscripts aren't compared.
     * 
     * @see #compareSubscript(Sgroup, Sgroup)
     */
    public void ignoreSubscript(boolean ignoreState) {
        this.ignoreSubscript = ignoreState;
    }

    /**
     * Compares the S-group connectivities of two s-groups. If there is any
     * difference it returns the difference description.
     * 
     * @param sgroup1
     *            S-group from first molecule
     * @param sgroup2
     *            S-group from second molecule
     * @return string containing the difference of the s-groups' connectivities,
     *         null if there is no difference
     */
    protected String compareConnectivity(Sgroup sgroup1, Sgroup sgroup2) {
        if (sgroup1.getConnectivity() != sgroup2.getConnectivity()) {
            return DifferUtils.getAttributeDifferenceString("S-group connectivity", sgroup1.getConnectivity(), sgroup2.getConnectivity());
        } else {
            return null;
        }
    }

    /**
     * Set to true if the S-group connectivity aren't compared.
     * 
     * @param ignoreState
     *            true means the connectivities aren't compared
     * @see #compareConnectivity(Sgroup, Sgroup)
     */
    public void ignoreConnectivity(boolean ignoreState) {
        this.ignoreConnectivity = ignoreState;
    }

    /**
     * Compares the S-group charge locations of two s-groups. If there is any
     * difference it returns the difference description.
     * 
     * @param sgroup1
     *            S-group from first molecule
     * @param sgroup2
     *            S-group from second molecule
     * @return string containing the difference of the s-groups' charge
     *         locations, null if there is no difference
     */
    protected String compareChargeLocation(Sgroup sgroup1, Sgroup sgroup2) {
        if (sgroup1.getChargeLocation() != sgroup2.getChargeLocation()) {
            return DifferUtils.getAttributeDifferenceString("S-group charge location", sgroup1.getChargeLocation(), sgroup2.getChargeLocation());
        } else {
            return null;
        }
    }

    /**
     * Set to true if the S-group charge locations aren't compared.
     * 
     * @param ignoreState
     *            true means the charge locations aren't compared
     * @see #compareChargeLocation(Sgroup, Sgroup)
     */
    public void ignoreChargeLocation(boolean ignoreState) {
        this.ignoreChargeLocation = ignoreState;
    }

    /**
     * Compares the S-group brackets of two s-groups. If there is any difference
     * it returns the difference description.
     * 
     * @param sgroup1
     *            S-group from first molecule
     * @param sgroup2
     *            S-group from second molecule
     * @return string containing the difference of the s-groups' brackets, null
     *         if there is no difference
     */
    protected String compareBrackets(Sgroup sgroup1, Sgroup sgroup2) {
        // Counts are compared first, so the per-index loop below can index brackets2 with the same
        // range as brackets1.
        if (sgroup1.getBracketCount() != sgroup2.getBracketCount()) {
            return DifferUtils.getAttributeDifferenceString("S-group bracket count", sgroup1.getBracketCount(), sgroup2.getBracketCount());
        } else if (sgroup1.getBracketCount() == 0) {
            return null;
        }
        List<MBracket> brackets1 = sgroup1.getBrackets();
        List<MBracket> brackets2 = sgroup2.getBrackets();
        MObjectDifferFactory mObjectDifferFactory = new MObjectDifferFactory();
        // Brackets are paired by list position, so the same brackets in a different order are
        // reported as a difference. Only the first differing bracket is reported.
        for (int i = 0; i < brackets1.size(); i++) {
            String difference = mObjectDifferFactory.diff(brackets1.get(i), brackets2.get(i));
            if (difference != null) {
                return difference;
            }
        }
        return null;
    }

    /**
     * Set to true if the S-group brackets aren't compared.
     * 
     * @param ignoreState
     *            true means the brackets aren't compared
     * @see #compareBrackets(Sgroup, Sgroup)
     */
    public void ignoreBrackets(boolean ignoreState) {
        this.ignoreBrackets = ignoreState;
    }

    /**
     * Compares the parent groups of two s-groups. The parent group can be
     * either null or not null. The second possibility has to have the same
     * index among the first s-group's parent molecule and the second
     * s-group's parent molecule. If there is any difference it returns the
     * difference description.
     * 
     * @param sgroup1
     *            S-group from first molecule
     * @param sgroup2
     *            S-group from second molecule
     * @return string containing the difference of the s-groups' parent groups,
     *         null if the parent groups are correspondents
     */
    protected String compareParentSgroup(Sgroup sgroup1, Sgroup sgroup2) {
        Sgroup parent1 = sgroup1.getParentSgroup();
        Sgroup parent2 = sgroup2.getParentSgroup();
        // Only a null versus non-null mismatch, or different positions in the parent molecules,
        // counts as a difference. Parents are never compared by content.
        if (parent1 == null && parent2 == null) {
            return null;
        } else if (parent1 == null) {
            return DifferUtils.getAttributeDifferenceString("S-group parent group", "null", "not null");
        } else if (parent2 == null) {
            return DifferUtils.getAttributeDifferenceString("S-group parent group", "not null", "null");
        } else if (sgroup1.getParentMolecule().indexOf(parent1) != sgroup2.getParentMolecule().indexOf(parent2)) {
            return DifferUtils.getAttributeDifferenceString("S-group parent group", sgroup1.getParentMolecule().indexOf(parent1), sgroup2.getParentMolecule().indexOf(parent2));
        }
        return null;
    }

    /**
     * Set to true if the S-group parent groups aren't compared.
     * 
     * @param ignoreState
     *            true means the parent groups aren't compared
     * @see #compareParentSgroup(Sgroup, Sgroup)
     */
    public void ignoreParentSgroup(boolean ignoreState) {
        this.ignoreParentSgroup = ignoreState;
    }

    /**
     * Compares the children groups of two s-groups. If there is any difference
     * it returns the difference description.
     * 
     * @param sgroup1
     *            S-group from first molecule
     * @param sgroup2
     *            S-group from second molecule
     * @return string containing the difference of the s-groups' children
     *         groups, null if there is no difference
     */
    protected String compareChildrenSgroups(Sgroup sgroup1, Sgroup sgroup2) {
        if (sgroup1.getChildSgroupCount() != sgroup2.getChildSgroupCount()) {
            return DifferUtils.getAttributeDifferenceString("number of children S-groups", sgroup1.getChildSgroupCount(), sgroup2.getChildSgroupCount());
        }
        // The arrays can share one length because the counts were checked equal above.
        int[] sgroupIndexes1 = new int[sgroup1.getChildSgroupCount()];
        int[] sgroupIndexes2 = new int[sgroup2.getChildSgroupCount()];
        for (int i = 0; i < sgroupIndexes1.length; i++) {
            // Children are turned into their indexes in the parent molecule and compared in child
            // order. For example, [1, 3] and [3, 1] differ.
            sgroupIndexes1[i] = sgroup1.getParentMolecule().indexOf(sgroup1.getChildSgroup(i));
            sgroupIndexes2[i] = sgroup2.getParentMolecule().indexOf(sgroup2.getChildSgroup(i));
        }
        if (!ArrayTools.compareArrays(sgroupIndexes1, sgroupIndexes2)) {
            return DifferUtils.getAttributeDifferenceString("S-group children groups", Arrays.toString(sgroupIndexes1), Arrays.toString(sgroupIndexes2));
        }
        return null;
    }

    /**
     * Set to true if the S-group child groups aren't compared.
     * 
     * @param ignoreState
     *            true means the child groups aren't compared
     * @see #compareChildrenSgroups(Sgroup, Sgroup)
     */
    public void ignoreChildrenSgroups(boolean ignoreState) {
        this.ignoreChildrenSgroups = ignoreState;
    }

    /**
     * Compares attributes of two basic s-groups. If there is any difference it
     * returns the difference description.
     * 
     * @param sgroup1
     *            first S-group
     * @param sgroup2
     *            second S-group
     * @return string containing one of the differences, null if there is no
     *         difference
     * @see #compareType(Sgroup, Sgroup)
     * @see #compareSubtype(Sgroup, Sgroup)
     * @see #compareSubscript(Sgroup, Sgroup)
     * @see #compareConnectivity(Sgroup, Sgroup)
     * @see #compareChargeLocation(Sgroup, Sgroup)
     * @see #compareBrackets(Sgroup, Sgroup)
     * @see #compareParentSgroup(Sgroup, Sgroup)
     * @see #compareChildrenSgroups(Sgroup, Sgroup)
     */
    String compareAttributes(Sgroup sgroup1, Sgroup sgroup2) {
        // Checks run in a fixed order and stop at the first difference, so the order decides which
        // difference is reported. A skipped check never hides a later one.
        String difference;
        if (!ignoreType) {
            difference = compareType(sgroup1, sgroup2);
            if (difference != null) {
                return difference;
            }
        }
        if (!ignoreSubtype) {
            difference = compareSubtype(sgroup1, sgroup2);
            if (difference != null) {
                return difference;
            }
        }
        if (!ignoreSubscript) {
            difference = compareSubscript(sgroup1, sgroup2);
            if (difference != null) {
                return difference;
            }
        }
        if (!ignoreConnectivity) {
            difference = compareConnectivity(sgroup1, sgroup2);
            if (difference != null) {
                return difference;
            }
        }
        if (!ignoreChargeLocation) {
            difference = compareChargeLocation(sgroup1, sgroup2);
            if (difference != null) {
                return difference;
            }
        }
        if (!ignoreBrackets) {
            difference = compareBrackets(sgroup1, sgroup2);
            if (difference != null) {
                return difference;
            }
        }
        if (!ignoreParentSgroup) {
            difference = compareParentSgroup(sgroup1, sgroup2);
            if (difference != null) {
                return difference;
            }
        }
        if (!ignoreChildrenSgroups) {
            difference = compareChildrenSgroups(sgroup1, sgroup2);
            if (difference != null) {
                return difference;
            }
        }
        return null;
    }

}

package beldetia.core.util.differ;

import beldetia.struc.sgroup.AminoAcidSgroup;

/**
 * Extends {@link SuperatomSgroupDiffer} with amino acid specific attributes
 * comparison.
 */
public class AminoAcidSgroupDiffer extends SuperatomSgroupDiffer {

    /**
     * @see #ignoreThreeLetterName(boolean)
     */
    private boolean ignoreThreeLetterName = false;
    /**
     * @see #ignoreOneLetterName(boolean)
     */
    private boolean ignoreOneLetterName = false;
    /**
     * @see #ignoreModifiedAttribute(boolean)
     */
    private boolean ignoreModifiedAttribute = false;

    /**
     * Compares amino acid specific attributes of two given amino acid sgroups.
     * If there is any difference it returns the difference description.
     * Subscript comparison is ignored.
     * 
     * @param amino1
     *            first amino acid sgroup
     * @param amino2
     *            second amino acid sgroup
     * @return string containing one of the differences, null if there is no
     *         difference
     * @see #compareThreeLetterName(AminoAcidSgroup, AminoAcidSgroup)
     * @see #compareOneLetterName(AminoAcidSgroup, AminoAcidSgroup)
     * @see #compareModifiedAttribute(AminoAcidSgroup, AminoAcidSgroup)
     */
    String compareAttributes(AminoAcidSgroup amino1, AminoAcidSgroup amino2) {
        // Sets the inherited subscript flag on this differ itself, so it stays set for every later
        // call and overrides any earlier ignoreSubscript(false).
        super.ignoreSubscript(true);
        // The basic S-group attributes are checked first. A difference there is returned before
        // any amino acid attribute is looked at.
        String difference = super.compareAttributes(amino1, amino2);
        if (difference == null) {
            // The order three-letter name, one-letter name, modified decides which single
            // difference is reported when several differ.
            if (!ignoreThreeLetterName) {
                difference = compareThreeLetterName(amino1, amino2);
                if (difference != null) {
                    return difference;
                }
            }
            if (!ignoreOneLetterName) {
                difference = compareOneLetterName(amino1, amino2);
                if (difference != null) {
                    return difference;
                }
            }
            if (!ignoreModifiedAttribute) {
                // This is the last check, so its result, null or not, is returned directly.
                difference = compareModifiedAttribute(amino1, amino2);
            }
        }
        return difference;
    }

    /**
     * Compares the three letter names of two amino acid sgroups. If there is
     * any difference it returns the difference description.
     * 
     * @param amino1
     *            first amino acid sgroup
     * @param amino2
     *            second amino acids sgroup
     * @return string containing the difference of the three letter names, null
     *         if there is no difference
     */
    protected String compareThreeLetterName(AminoAcidSgroup amino1, AminoAcidSgroup amino2) {
        String name1 = amino1.getThreeLetterName();
        String name2 = amino2.getThreeLetterName();
        // Calls equals on the first name, so the first sgroup's three-letter name must not be
        // null. The comparison is case-sensitive.
        if (!name1.equals(name2)) {
            return DifferUtils.getAttributeDifferenceString("three letter name", name1, name2);
        }
        return null;
    }

    /**
     * Compares the one letter names of two amino acid sgroups. If there is any
     * difference it returns the difference description.
     * 
     * @param amino1
     *            first amino acid sgroup
     * @param amino2
     *            second amino acids sgroup
     * @return string containing the difference of the one letter names, null if
     *         there is no difference
     */
    protected String compareOneLetterName(AminoAcidSgroup amino1, AminoAcidSgroup amino2) {
        String name1 = amino1.getOneLetterName();
        String name2 = amino2.getOneLetterName();
        // Calls equals on the first name, so the first sgroup's one-letter name must not be null.
        if (!name1.equals(name2)) {
            return DifferUtils.getAttributeDifferenceString("one letter name", name1, name2);
        }
        return null;
    }

    /**
     * Compares the is modified attributes of two amino acid sgroups. If there
     * is any difference it returns the difference description.
     * 
     * @param amino1
     *            first amino acid sgroup
     * @param amino2
     *            second amino acids sgroup
     * @return string containing is modified difference of the two amino acids,
     *         null if there is no difference
     */
    protected String compareModifiedAttribute(AminoAcidSgroup amino1, AminoAcidSgroup amino2) {
        boolean amino1Modified = amino1.isModified();
        boolean amino2Modified = amino2.isModified();
        // Only a mismatch of the two flags counts. Both true or both false gives null.
        if (amino1Modified != amino2Modified) {
            return DifferUtils.getAttributeDifferenceString("modified property", amino1Modified, amino2Modified);
        }
        return null;
    }

    /**
     * The three letter names of the amino acid sgroups aren't compared when set
     * to true.
     * 
     * @param ignoreState
     *            true means the three letter names aren't compared
     * @see #compareThreeLetterName(AminoAcidSgroup, AminoAcidSgroup)
     */
    public void ignoreThreeLetterName(boolean ignoreState) {
        this.ignoreThreeLetterName = ignoreState;
    }

    /**
     * The one letter names of the amino acid sgroups aren't compared when set
     * to true.
     * 
     * @param ignoreState
     *            true means the one letter names aren't compared
     * @see #compareOneLetterName(AminoAcidSgroup, AminoAcidSgroup)
     */
    public void ignoreOneLetterName(boolean ignoreState) {
        this.ignoreOneLetterName = ignoreState;
    }

    /**
     * The modified attributes of the amino acid sgroups aren't compared when
     * set to true.
     * 
     * @param ignoreState
     *            true means the modified attributes aren't compared
     * @see #compareModifiedAttribute(AminoAcidSgroup, AminoAcidSgroup)
     */
    public void ignoreModifiedAttribute(boolean ignoreState) {
        this.ignoreModifiedAttribute = ignoreState;
    }

}

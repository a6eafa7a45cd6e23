package beldetia.sss.screen.options;

import beldetia.sss.search.options.AtomPropertyMatchingOption;
import beldetia.sss.search.options.HomologyTranslationOption;

/**
 * A <code>ScreenOptions</code> is an interface for options that screen the
 * target database for molecules that would match the query structure.
 * A shallow difinition of matching is that if there is a structure Q that
 * matches to structure T then T match to Q (doesn't matter what the SearchType is).
 *
 */
public interface ScreenOptions {

    /**
     * Returns the {@link ScreenSearchType}.
     *
     * @return the {@link ScreenSearchType}.
     */
    public ScreenSearchType getSearchType();

    /**
     * Returns the broad (query-to-target) homology search option.
     *
     * @return the broad (query-to-target) homology search option.
     */
    public HomologyTranslationOption getHomologyBroadTranslation();

    /**
     * Returns the narrow (target-to-query) homology search option.
     *
     * @return the narrow (target-to-query) homology search option.
     */
    public HomologyTranslationOption getHomologyNarrowTranslation();

    /**
     * Returns whether aromatic reties can be freely written out to Kekule, and
     * vica versa.
     *
     * @return whether aromatic reties can be freely written out to Kekule, and
     *         vica versa.
     */
    public boolean isCompleteHG();

    /**
     * Returns whether the atom radical stuff is to be compared as specified by
     * query or any value can occur in target.
     *
     * @return whether the radical property counts.
     */
    public AtomPropertyMatchingOption getRadicalMatchingOption();

    /**
     * Returns whether the atom charge information is matched or not.
     *
     * @return whether the charge property counts.
     */
    public AtomPropertyMatchingOption getChargeMatchingOption();

    /**
     * Returns whether the atom isotope information is matched or not.
     *
     * @return whether the isotope property counts.
     */
    public AtomPropertyMatchingOption getIsotopeMatchingOption();

    /**
     * Returns whether two bonds can match only when their orders are the same
     * or if the order of the query bond may be a generalisation of the target
     * bond.
     *
     * @return whether two bonds can match only when their orders are the same.
     */
    public MatchingStrictnessOption getBondMatchingOption();

    /**
     * Returns whether two atoms can match only when they are of the same symbol
     * or if query atom symbol may be a generalisation (homology set member or
     * 'A/Q') of the target one.
     *
     * @return whether two atoms can match only when they are of the same symbol.
     */
    public MatchingStrictnessOption getAtomMatchingOption();
}

package beldetia.sss.screen;

import beldetia.sss.search.options.HomologyTranslationOption;

/**
 * Represents the matching model of a Markush screen search.
 */
public interface MarkushScreenOptions {

    /**
     * Returns the kind of match the screen checks for: substructure, full structure or full
     * fragment.
     */
    public MarkushScreenSearchType getSearchType();

    public HomologyTranslationOption getHomologyBroadTranslation();

    public HomologyTranslationOption getHomologyNarrowTranslation();

    /**
     *
     * @return true, if complete HG matching should be used
     */
    public boolean isCompleteHG();
}

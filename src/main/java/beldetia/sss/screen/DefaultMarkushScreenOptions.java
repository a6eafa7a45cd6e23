/*
 * Holds the settings a Markush screen search runs with: the search type, the broad and narrow
 * homology translation options and the completeHG flag. An instance is filled from a
 * SearchOptions, copied from any other MarkushScreenOptions, or built from a search type by way of
 * a new SearchOptions. After construction the search type stays fixed, while the other three
 * settings can be changed through setters.
 */
package beldetia.sss.screen;

import beldetia.sss.search.SearchOptions;
import beldetia.sss.search.options.HomologyTranslationOption;

public class DefaultMarkushScreenOptions implements MarkushScreenOptions, Cloneable {

    /**
     * Final and without a setter, so this is the one setting fixed at construction; the getters
     * are final as well, so subclasses cannot report other values.
     */
    protected final MarkushScreenSearchType searchType;
    protected HomologyTranslationOption broadTranslation;
    protected HomologyTranslationOption narrowTranslation;
    protected boolean completeHG;

    public DefaultMarkushScreenOptions(final SearchOptions searchOptions) throws IllegalArgumentException {
        // The search type constant held by the SearchOptions is mapped back to a
        // MarkushScreenSearchType here, while the other three fields are read as they are.
        this.searchType = MarkushScreenSearchType.getValue(searchOptions.getSearchType());
        this.broadTranslation = searchOptions.getHomologyBroadTranslation();
        this.narrowTranslation = searchOptions.getHomologyNarrowTranslation();
        this.completeHG = searchOptions.getCompleteHG();
    }

    public DefaultMarkushScreenOptions(final MarkushScreenOptions other) {
        // Reads each value through the interface getters, so any MarkushScreenOptions
        // implementation can be copied; the translation options are taken over as the same
        // references.
        this.searchType = other.getSearchType();
        this.broadTranslation = other.getHomologyBroadTranslation();
        this.narrowTranslation = other.getHomologyNarrowTranslation();
        this.completeHG = other.isCompleteHG();
    }

    public DefaultMarkushScreenOptions(final MarkushScreenSearchType searchType) throws IllegalArgumentException {
        // Builds a new SearchOptions from the type's constant and passes it to the first
        // constructor, so both translation options and completeHG take whatever that SearchOptions
        // returns for them.
        this(new SearchOptions(searchType.getSearchTypeConstant()));
    }

    @Override
    public final MarkushScreenSearchType getSearchType() {
        return searchType;
    }

    @Override
    public final HomologyTranslationOption getHomologyBroadTranslation() {
        return this.broadTranslation;
    }

    public void setHomologyBroadTranslation(HomologyTranslationOption opt) {
        this.broadTranslation = opt;
    }

    @Override
    public final HomologyTranslationOption getHomologyNarrowTranslation() {
        return this.narrowTranslation;
    }

    public void setHomologyNarrowTranslation(HomologyTranslationOption opt) {
        this.narrowTranslation = opt;
    }

    @Override
    public final boolean isCompleteHG() {
        return this.completeHG;
    }

    public void setCompleteHG(boolean opt) {
        this.completeHG = opt;
    }

    @Override
    public String toString() {
        // Gives one setting per indented line under a heading, for example ending in "completeHG =
        // false".
        return "Screen Options:\n  searchType = "+searchType
                +"\n  broadTranslation = "+broadTranslation
                +"\n  narrowTranslation = "+narrowTranslation
                +"\n  completeHG = "+completeHG;
    }

}

package beldetia.sss.search.pipeline;

import beldetia.sss.search.MolSearchOptions;

/**
 * The settings a search pipeline (hit display, searching) is run with: the search options and
 * what follows from them for the preparation of the query.
 */
public class SearchSettings {

    private final MolSearchOptions searchOptions;

    /**
     * @param searchOptions the search options; kept, not copied
     */
    public SearchSettings(MolSearchOptions searchOptions) {
        this.searchOptions = searchOptions;
    }

    public MolSearchOptions getSearchOptions() {
        return searchOptions;
    }

    /**
     * @return whether tautomer search is on, so the query's tautomers have to be enumerated
     */
    public boolean isTautomerEnumerationNeeded() {
        // Both tautomer-on modes count, including the one that ignores tautomer stereo. Every
        // other mode gives false.
        int t = searchOptions.getTautomerSearch();
        return t == MolSearchOptions.TAUTOMER_SEARCH_ON
                || t == MolSearchOptions.TAUTOMER_SEARCH_ON_IGNORE_TAUTOMERSTEREO;
    }

    /**
     * @return the tautomer search mode when tautomers are compared by equality (full structure
     *         and duplicate searches), else null
     */
    public Integer getTautomerSearchTransformationMode() {
        int type = searchOptions.getSearchType();
        // The result is boxed and null when not applicable, so unboxing it without a check throws.
        // E.g. tautomer search on with FULL gives the mode; with a substructure search it gives
        // null.
        return isTautomerEnumerationNeeded()
                && (type == MolSearchOptions.FULL || type == MolSearchOptions.DUPLICATE)
                ? searchOptions.getTautomerSearch() : null;
    }
}

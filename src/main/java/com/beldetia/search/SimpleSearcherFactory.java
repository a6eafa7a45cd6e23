package com.beldetia.search;

import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;

import com.beldetia.search.transformation.transformers.Aromatizer;

/**
 * Creates {@link SimpleSearcher}s.
 */
public final class SimpleSearcherFactory {

    private SimpleSearcherFactory() {
    }

    /**
     * Creates a substructure searcher that aromatizes its query and targets with the given
     * method before searching.
     *
     * @param method the aromatization method
     * @return the searcher
     */
    public static SimpleSearcher createAromatizedSearcher(AromatizationMethod method) {
        // The default is a substructure search.
        return createAromatizedSearcher(method, new MolSearchOptions(MolSearchOptions.SUBSTRUCTURE));
    }

    /**
     * Creates a searcher with the given options that aromatizes its query and targets with the
     * given method before searching.
     *
     * @param method the aromatization method
     * @param options the search options
     * @return the searcher
     */
    public static SimpleSearcher createAromatizedSearcher(final AromatizationMethod method,
            MolSearchOptions options) {
        // The transformer is set in the initializer of the anonymous subclass, so it is in place
        // before the options are set or any search runs.
        MolSearch search = new MolSearch() {
            {
                setTransformer(Aromatizer.of(method));
            }
        };
        search.setSearchOptions(options);
        // The MolSearch is returned directly as the SimpleSearcher.
        return search;
    }
}

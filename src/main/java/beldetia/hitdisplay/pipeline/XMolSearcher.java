/*
 * Finds every substructure hit of each incoming fragment's query in its target and emits one
 * fragment per hit.
 */
package beldetia.hitdisplay.pipeline;

import beldetia.sss.search.BaseMolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.pipeline.SearchSettings;

public class XMolSearcher extends AbstractPipelineEnumeratorElement<HitFragment> {
    private BaseMolSearch searcher;
    private boolean searcherInitialized;

    XMolSearcher(SearchSettings searchSettings) {
        MolSearchOptions mso = searchSettings.getSearchOptions();
        // Tautomer search is switched off when tautomer enumeration is needed, since
        // XQueryEnumerator is built with that same flag.
        if (searchSettings.isTautomerEnumerationNeeded()) {
            mso.setTautomerSearch(0);
        }
        mso.setHitIndexType(0);
        searcherInitialized = false;
        mso.setChemTermsFilter(null);
        searcher = new BaseMolSearch(searchSettings);
    }

    @Override
    protected HitFragment loadNextElement() {
        // The current searcher is drained first. Only when it has no further hit is the next
        // upstream fragment loaded, and fragments that give no hit are skipped until one does or
        // the source runs out.
        try {
            SearchHit searchHit = null;
            if (searcherInitialized) {
                searchHit = searcher.findNextHit();
            }
            while (searchHit == null && source.hasNext()) {
                baseHit = source.getNext();
                searcher.setQuery(baseHit.getQuery());
                searcher.setTarget(baseHit.getTarget());
                searcherInitialized = true;
                searchHit = searcher.findNextHit();
            }
            if (searchHit == null) {
                return null;
            }
            HitFragment h = baseHit.semiClone();
            h.setSearchHit(searchHit);
            return h;

        } catch (SearchException e) {
            // A SearchException ends this call with null, the same value returned when the source
            // is exhausted.
            e.printStackTrace();
            return null;
        }
    }
}

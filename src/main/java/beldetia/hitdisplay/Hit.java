package beldetia.hitdisplay;

import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;

/**
 * A search hit together with the query enumerant it was found with.
 */
public class Hit {

    private final SearchHit searchHit;
    private final Molecule query;

    /**
     * Both values are stored as given; neither is checked here.
     */
    public Hit(SearchHit searchHit, Molecule query) {
        this.searchHit = searchHit;
        this.query = query;
    }

    public SearchHit getSearchHit() {
        return searchHit;
    }

    /** @return the query enumerant of the hit */
    public Molecule getQuery() {
        return query;
    }
}

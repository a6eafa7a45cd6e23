package com.beldetia.search;

import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;

/**
 * A structure search of one query in one target at a time.
 */
public interface SimpleSearcher {

    /** @param query the query molecule */
    void setQuery(Molecule query);

    /** @param target the target molecule */
    void setTarget(Molecule target);

    /**
     * @return whether the query matches the target
     * @throws SearchException if the search cannot be carried out
     */
    boolean isMatching() throws SearchException;

    /**
     * Starts the hit enumeration.
     *
     * @return the first hit or null
     * @throws SearchException if the search cannot be carried out
     */
    SearchHit findFirstHit() throws SearchException;

    /**
     * @return the next hit or null if there is no more; the first call gives the first hit
     * @throws SearchException if the search cannot be carried out
     */
    SearchHit findNextHit() throws SearchException;
}

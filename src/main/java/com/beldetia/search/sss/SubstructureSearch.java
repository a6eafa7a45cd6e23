package com.beldetia.search.sss;

import beldetia.sss.search.BaseMolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;

/**
 * Substructure search of a query in a target, giving the hits as arrays of target atom indexes
 * (one per query atom, -1 for a query atom matched on nothing).
 */
public class SubstructureSearch {

    private final BaseMolSearch search;
    /**
     * next holds a hit fetched ahead by hasNextHit; fetched tells whether next is current. This
     * lets repeated hasNextHit calls leave hits in place.
     */
    private SearchHit next;
    private boolean fetched;

    public SubstructureSearch() {
        this(new SssSearchOptions.Builder().build());
    }

    public SubstructureSearch(SssSearchOptions options) {
        search = new BaseMolSearch(options.toMolSearchOptions());
    }

    public void setQuery(Molecule query) {
        search.setQuery(query);
        // A new query or target drops the cached hit, so the next call searches again.
        fetched = false;
    }

    public void setTarget(Molecule target) {
        search.setTarget(target);
        fetched = false;
    }

    /**
     * @return whether there is a further hit
     * @throws IllegalStateException if the query or the target is not set or the search fails
     */
    public boolean hasNextHit() {
        if (!fetched) {
            try {
                next = search.findNextHit();
            } catch (SearchException e) {
                // SearchException is checked; it is wrapped so callers need no try block.
                throw new IllegalStateException(e);
            }
            fetched = true;
        }
        return next != null;
    }

    /**
     * @return the next hit, or null if there is no more
     */
    public int[] nextHit() {
        if (!hasNextHit()) {
            return null;
        }
        // Marks the cached hit as taken before handing it out, so the next call fetches a new one.
        fetched = false;
        return next.getSingleHit();
    }

    /**
     * Tells whether the two molecules are the same structure (duplicate search: the same atoms,
     * bonds, charges, isotopes, hydrogens and stereo).
     *
     * @param m1 one molecule
     * @param m2 the other molecule
     * @return true if they are duplicates
     */
    public static boolean areDuplicates(Molecule m1, Molecule m2) {
        // A new search for each call, with m1 as the query and m2 as the target.
        BaseMolSearch s = new BaseMolSearch(new MolSearchOptions(MolSearchOptions.DUPLICATE));
        s.setQuery(m1);
        s.setTarget(m2);
        try {
            return s.isMatching();
        } catch (SearchException e) {
            throw new IllegalStateException(e);
        }
    }
}

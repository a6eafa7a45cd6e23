package beldetia.hitdisplay;

import beldetia.enumeration.SearchEnumerator;
import beldetia.sss.search.BaseMolSearch;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;

/**
 * A convenient iterator for trying more enantiomer query structures on a given target.
 */
public class QueryEnumerantHitIterator {

    private int maxCount;
    private int count = 0;
    private Hit hit;
    private boolean blocked = false;

    private final BaseMolSearch searcher;
    private final Standardizer standardizer;
    private final SearchEnumerator enumerator;

    private Molecule actualEnum;
    private Molecule actualTarget;

    
    /**
     * Creates a new iterator for enantiomers of the query used in the given enumerator.
     * @param enumerator
     * @param standardizer used on the enumerants
     * @param searcher configured BaseMolSearch
     * @param maxCount maximal allowed number of iterations
     */
    public QueryEnumerantHitIterator(SearchEnumerator enumerator, Standardizer standardizer, BaseMolSearch searcher, int maxCount) {
        this.searcher = searcher;
        this.standardizer = standardizer;
        this.enumerator = enumerator;
        this.maxCount = maxCount;
        // The iterator starts blocked, so hasNext is false until nextEnumerant succeeds.
        blocked = true;
    }

    /**
     * Creates a new iterator for enantiomers of the query used in the given enumerator.
     * @param enumerator
     * @param standardizer used on the enumerants
     * @param searcher configured BaseMolSearch
     */
    public QueryEnumerantHitIterator(SearchEnumerator enumerator, Standardizer standardizer, BaseMolSearch searcher) {
        this(enumerator, standardizer, searcher, Integer.MAX_VALUE);
    }

    /**
     * Sets the actual target of the iterator.
     *
     * @param target single target structure to set
     */
    public void setTarget(Molecule target) {
        int searchType = searcher.getSearchSettings().getSearchOptions().getSearchType();
        // In search type 6 the roles are swapped: the given target becomes the searcher's query,
        // and the enumerants become its targets.
        if (searchType == 6) {
            searcher.setQuery(target);
            actualTarget = target;
        } else {
            searcher.setTarget(target);
            actualTarget = target;
        }
    }

    /**
     * Returns true if there are more elements to return by the iterator.
     *
     * @return whether next ({@link #next()}) method would return an element
     */
    public boolean hasNext() {
        if (blocked) {
            return false;
        }
        // At most one hit is loaded ahead and cached, so calling hasNext again does not consume a
        // hit.
        if (hit == null) {
            hit = loadNextElement();
            if (hit == null) {
                blocked = true;
            } else {
                count++;
                // The count is per enumerant, since nextEnumerant resets it. The hit that goes
                // past maxCount is dropped and the iterator blocks.
                if (count > maxCount) {
                    blocked = true;
                    return false;
                }
            }
        }
        return hit != null;
    }

    /**
     * Returns the next element in the iteration.
     *
     * @return next hit on one of the query enantiomers. If there is no more hits returns null.
     */
    public Hit next() {
        if (hasNext()) {
            Hit retHit = hit;
            hit = null;
            return retHit;
        }
        return null;
    }

    /**
     * Loads next hit on one of the enantiomers.
     *
     * @return next hit
     */
    protected Hit loadNextElement() {
        try {
            SearchHit searchHit = searcher.findNextHit();
            Hit nextHit;
            if (searchHit != null) {
                nextHit = new Hit(searchHit, actualEnum);
            } else {
                nextHit = null;
            }
            return nextHit;
        } catch (SearchException se) {
            // Search failures are rethrown unchecked so that hasNext and next keep their
            // signatures without checked exceptions.
            throw new IllegalStateException(se);
        }
    }

    /**
     * Initializes next query enantiomer.
     *
     * @return true if there is next unprocessed enantiomer of the query, false if there is no more element.
     */
    public boolean nextEnumerant() {
        if (!enumerator.hasMoreElements()) {
            blocked = true;
            actualEnum = null;
            return false;
        }
        // Each new enumerant clears the cached hit and the count, and unblocks the iterator.
        blocked = false;
        hit = null;
        count = 0;
        actualEnum = enumerator.nextElement();
        // The enumerant is standardized in place before it is handed to the searcher.
        standardizer.standardize(actualEnum);

        int searchType = searcher.getSearchSettings().getSearchOptions().getSearchType();
        if (searchType == 6) {
            searcher.setTarget(actualEnum);
        } else {
            searcher.setQuery(actualEnum);
        }
        return true;
    }

    /**
     * Returns the currently read query enantiomer.
     *
     * @return current enantiomer query used for actual searching
     */
    public Molecule getCurrentQuery() {
        return actualEnum;
    }

    /**
     * Returns the currently read molecule.
     *
     * @return current target
     */
    public Molecule getCurrentTarget() {
        return actualTarget;
    }

    /**
     * This also resets the count, so the new limit applies from here on.
     */
    public void setMaxHits(int hitsToTry) {
        this.maxCount = hitsToTry;
        count = 0;
    }
    
}

package beldetia.sss.search;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the structure searches: holds the search options and the pre-mapped atoms, and builds
 * the "find all" and "find first" calls on the hit enumeration of the subclass.
 */
public abstract class Search {

    /** The search options; subclasses copy new options into this object. */
    protected final MolSearchOptions searchOptions = new MolSearchOptions(SearchOptions.SUBSTRUCTURE);

    /** Query atom index to target atom index mappings that every hit must contain. */
    protected final Map<Integer, Integer> preMatchMap = new LinkedHashMap<Integer, Integer>();

    /**
     * @return whether the query matches the target
     * @throws SearchException if the search cannot be carried out
     */
    public abstract boolean isMatching() throws SearchException;

    /**
     * Starts the hit enumeration.
     *
     * @return the first hit or null
     * @throws SearchException if the search cannot be carried out
     */
    public abstract SearchHit findFirstHit() throws SearchException;

    /**
     * @return the next hit or null if there is no more
     * @throws SearchException if the search cannot be carried out
     */
    public abstract SearchHit findNextHit() throws SearchException;

    /**
     * @return all hits of the query in the target (an empty array if none)
     * @throws SearchException if the search cannot be carried out
     */
    public SearchHit[] findAllHits() throws SearchException {
        List<SearchHit> hits = new ArrayList<SearchHit>();
        // findFirstHit restarts the enumeration, so every call collects all hits from the start.
        // The loop ends at the first null.
        for (SearchHit hit = findFirstHit(); hit != null; hit = findNextHit()) {
            hits.add(hit);
        }
        // No hits give a zero-length array, never null.
        return hits.toArray(new SearchHit[0]);
    }

    /**
     * @return the target atom index of each query atom in the first hit, or null if there is none
     * @throws SearchException if the search cannot be carried out
     */
    public int[] findFirst() throws SearchException {
        SearchHit hit = findFirstHit();
        return hit == null ? null : hit.getSingleHit();
    }

    /**
     * Pre-maps the first count query atoms of the array on the target atoms of the other.
     *
     * @param queryAtoms the query atom indexes
     * @param targetAtoms the target atom indexes
     * @param count the number of pairs
     */
    public void addMatch(int[] queryAtoms, int[] targetAtoms, int count) {
        // count must not exceed either array length. An out-of-range index throws after the
        // earlier pairs are already stored.
        for (int i = 0; i < count; i++) {
            // A repeated query atom overwrites its earlier target but keeps its first insertion
            // position. For example, {0,2} with {5,7} and count 2 maps 0 to 5 and 2 to 7.
            preMatchMap.put(queryAtoms[i], targetAtoms[i]);
        }
    }

    /** Removes the pre-mapped atoms. */
    public void clearMatch() {
        // addMatch accumulates, so clear here before pre-mapping a new set.
        preMatchMap.clear();
    }
}

/*
 * Flattens the hits of all query enumerants into one Iterator stream. fetchNext pulls hits from
 * the current enumerant of a QueryEnumerantHitIterator and advances to the next enumerant whenever
 * that returns null, until no enumerant is left.
 */
package beldetia.hitdisplay;

import beldetia.enumeration.SearchEnumerator;
import beldetia.sss.search.BaseMolSearch;
import beldetia.standardizer.Standardizer;

import java.util.Iterator;

public final class AllHitIterator implements Iterator<Hit> {
    private Hit hit = null;
    /**
     * Set once no enumerant remains. After that, hasNext always answers false and fetchNext does
     * nothing.
     */
    private boolean blocked = false;
    private QueryEnumerantHitIterator q;

    public AllHitIterator(SearchEnumerator enumerator, Standardizer standardizer, BaseMolSearch searcher) {
        q = new QueryEnumerantHitIterator(enumerator, standardizer, searcher);
    }

    public AllHitIterator(SearchEnumerator enumerator, Standardizer standardizer, BaseMolSearch searcher, int maxhitcount) {
        this.q = new QueryEnumerantHitIterator(enumerator, standardizer, searcher, maxhitcount);
    }

    public boolean hasNext() {
        if (blocked) return false;
        if (hit == null) fetchNext();
        return hit != null;
    }

    /**
     * Returns null instead of throwing when the stream is exhausted. Clearing the field makes the
     * following call fetch a fresh hit.
     */
    public Hit next() {
        if (hit == null) fetchNext();
        Hit result = hit;
        hit = null;
        return result;
    }

    // loads the next hit into the hit field, moving on to the next enumerant when needed
    private void fetchNext() {
        if (blocked) return;
        hit = null;
        while (hit == null && !blocked) {
            hit = q.next();
            if (hit == null) {
                if (!q.nextEnumerant()) {
                    blocked = true;
                }
            }
        }
    }

    public void remove() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}

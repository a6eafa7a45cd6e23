/*
 * Carries one unit of work through the hit-display pipeline: a query, a target, the hit found
 * between them, the atom order from target standardization, display options and a cleaned copy of
 * the target. Elements that turn one input into many call semiClone and then replace the query or
 * hit on the copy. Copies therefore share their parent's molecules and arrays.
 */
package beldetia.hitdisplay.pipeline;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.SearchHitUtils;
import beldetia.struc.Molecule;
import beldetia.util.HitColoringAndAlignmentOptions;

public class HitFragment {
    private Molecule query;
    private Molecule target;
    private int[] extendedHit;
    private SearchHit searchHit;
    private int[] standOrder;
    private HitColoringAndAlignmentOptions displayOptions;
    private Molecule originalTarget;

    private ResultId resultId; //don't use yet

    public HitFragment(Molecule query, Molecule target) {
        this.query = query;
        this.target = target;
    }

    public Molecule getQuery() {
        return query;
    }

    public Molecule getTarget() {
        return target;
    }

    public HitColoringAndAlignmentOptions getDisplayOptions() {
        return displayOptions;
    }

    /**
     * Computed from searchHit on the first call and then cached. setSearchHit does not clear the
     * cache, so call this only after the last setSearchHit, such as the one XReArranger makes.
     */
    public int[] getExtendedHit() {
        if (extendedHit == null) {
            extendedHit = SearchHitUtils.getExtendedSingleHit(searchHit);
        }
        return extendedHit;
    }

    public HitFragment semiClone() {
        HitFragment hf = new HitFragment(query, target);
        hf.extendedHit = extendedHit;
        hf.searchHit = searchHit;
        hf.standOrder = standOrder;
        hf.displayOptions = displayOptions;
        hf.originalTarget = originalTarget;
        return hf;
    }

    public void setQuery(Molecule m) {
        query = m;
    }

    public void setSearchHit(SearchHit searchHit) {
        this.searchHit = searchHit;
    }

    public SearchHit getSearchHit() {
        return searchHit;
    }

    public void setStandOrder(int[] standOrder) {
        this.standOrder = standOrder;
    }

    public int[] getStandOrder() {
        return standOrder;
    }

    public void setDisplayOptions(HitColoringAndAlignmentOptions displayOptions) {
        this.displayOptions = displayOptions;
    }

    /**
     * Gives this fragment its own copy of the target, so in-place edits do not reach fragments
     * made by semiClone that share the old one.
     */
    public void protectTarget() {
        target = target.cloneMoleculeWithDocument();
    }

    public Molecule getOriginalTarget() {
        return originalTarget;
    }

    /**
     * Takes a snapshot of the current target with its properties and supergraph markers cleared;
     * the factory calls it before any standardization.
     */
    public void setOriginalTarget() {
        originalTarget = target.cloneMoleculeWithDocument();
        originalTarget.clearProperties();
        Supergraph.clearMarkers(originalTarget);
    }

    public void setTarget(Molecule target) {
        this.target = target;
    }

    public ResultId getResultId() {
        return resultId;
    }

}

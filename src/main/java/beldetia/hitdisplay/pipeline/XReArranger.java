/*
 * Rewrites each fragment's search hit so its atom indices refer to the target's atom order before
 * standardization.
 */
package beldetia.hitdisplay.pipeline;

import beldetia.sss.search.SearchHit;

public class XReArranger extends AbstractPipelineTransformatorElement {

    @Override
    protected HitFragment process(HitFragment e) {
       e.setSearchHit(rearrangeHitIfNeeded(e.getSearchHit(), e.getStandOrder(), false));
       return e;
    }

    /**
     * Every non-negative index g becomes standOrder[g], and negative entries are copied unchanged.
     * Example: with standOrder {3,0,1,2}, a row {2,-1} becomes {1,-1}. process always passes
     * false, so this mapping always runs.
     */
    private static SearchHit rearrangeHitIfNeeded(SearchHit hit, int[] standOrder, boolean isMarkush) {
        if (!isMarkush) {
            int[][] ghit = hit.getGroupHit();
            int[][] ghitForOriginal = new int[ghit.length][];
            for (int y = 0; y < ghit.length; y++) {
                ghitForOriginal[y] = new int[ghit[y].length];
                for (int x = 0; x < ghit[y].length; x++) {
                    int g = ghit[y][x];
                    if(g < 0) {
                        ghitForOriginal[y][x] = g;
                    } else {
                        ghitForOriginal[y][x] = standOrder[g];
                    }
                }
            }
            hit = new SearchHit(ghitForOriginal);
        }
        return hit;
    }

}

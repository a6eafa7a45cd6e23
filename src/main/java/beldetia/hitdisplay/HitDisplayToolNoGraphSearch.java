/*
 * Display tool for cases where no graph search is needed. Each getNextHit returns a fresh copy of
 * the target with its supergraph data and ambiguous aromatic ring markers cleared.
 */
package beldetia.hitdisplay;

import beldetia.enumeration.AromUtil;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;

/*
 * Hit display tool for queries where
 * no graph search is necessary.
 */
final class HitDisplayToolNoGraphSearch extends AbstractHitDisplayTool {

    HitDisplayToolNoGraphSearch(Molecule target) {
        super(null);
        this.target = target;
    }

    @Override
    public Molecule getNextHit() throws SearchException, SupergraphException {
        // The SG_STRUCTURE property is detached before cloning and restored afterwards. The copy
        // is therefore returned without it, while the caller's target keeps its own value.
        Object sgdata = target.getPropertyObject("SG_STRUCTURE");
        target.setPropertyObject("SG_STRUCTURE", null);

        Molecule targetForDisplay = target.cloneMoleculeWithDocument();
        if (targetForDisplay != null) clearProperties(targetForDisplay);
        target.setPropertyObject("SG_STRUCTURE", sgdata);
        return targetForDisplay;
    }

    static void clearProperties(Molecule targetForDisplay) {
        targetForDisplay.setPropertyObject("SG_STRUCTURE", null);
        AromUtil.clearAmbigAromRingMarkers(targetForDisplay);
    }

    public int getADeprecatedMaxHitCountValue() {
        return 1;
    }
}

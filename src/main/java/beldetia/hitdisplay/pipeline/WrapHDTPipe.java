/*
 * Adapts a HitFragment pipeline to the AbstractHitDisplayTool interface by pulling one fragment
 * per getNextHit call.
 */
package beldetia.hitdisplay.pipeline;

import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.hitdisplay.AbstractHitDisplayTool;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;

public class WrapHDTPipe extends AbstractHitDisplayTool { //only for wrapping the new pipline to the old model

    private AbstractPipeLineElement<HitFragment> pipeline;
    private final int maxHitCount;

    public WrapHDTPipe(AbstractPipeLineElement<HitFragment> pipeline, int maxHitCount) {
        super(null);

        this.pipeline = pipeline;
        // A maxHitCount of 0 means no limit and is stored as Integer.MAX_VALUE; any other value,
        // negatives included, is kept as given.
        switch (maxHitCount) {
        case 0:
            this.maxHitCount = Integer.MAX_VALUE;
            break;
        default:
            this.maxHitCount = maxHitCount;
        }
    }

    @Override
    public Molecule getNextHit() throws SearchException, SupergraphException {
        // Each fragment's extended hit is appended to the inherited hitIndexes in step with the
        // returned target, and null marks the end of the pipeline.
        HitFragment e = pipeline.getNext();
        if (e != null) {
            hitIndexes.add(e.getExtendedHit());
            return e.getTarget();
        } else {
            return null;
        }
    }

    @Override
    public int getADeprecatedMaxHitCountValue() {
        return maxHitCount;
    }

}

package beldetia.hitdisplay.pipeline;

import beldetia.enumeration.AromUtil;

/**
 * Removes the search's working data (supergraph structure, ambiguous aromatic ring markers) from
 * the displayed target.
 */
public class XClearProperties extends AbstractPipelineTransformatorElement {

    @Override
    protected HitFragment process(HitFragment e) {
        // Changes the current target in place and hands the same fragment on.
        e.getTarget().setPropertyObject("SG_STRUCTURE", null);
        AromUtil.clearAmbigAromRingMarkers(e.getTarget());
        return e;
    }
}

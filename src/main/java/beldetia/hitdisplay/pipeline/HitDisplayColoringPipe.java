package beldetia.hitdisplay.pipeline;

import beldetia.util.HitDisplayUtil;

/**
 * Colors the hit atoms and bonds of the target as the display options say.
 */
public class HitDisplayColoringPipe extends AbstractPipelineTransformatorElement {

    @Override
    protected HitFragment process(HitFragment e) {
        // Whatever colorHit returns becomes the fragment's target.
        e.setTarget(HitDisplayUtil.colorHit(e.getQuery(), e.getTarget(), e.getExtendedHit(),
                e.getDisplayOptions()));
        return e;
    }
}

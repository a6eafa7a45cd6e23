package beldetia.hitdisplay.pipeline;

/**
 * Gives each hit its own copy of the original (not standardized) target, which the hit indexes
 * refer to after {@link XReArranger}, to be colored.
 */
public class XCloneOriginalTarget extends AbstractPipelineTransformatorElement {

    @Override
    protected HitFragment process(HitFragment e) {
        // Each hit gets its own clone, so coloring one hit leaves the original target and the
        // other hits' copies unchanged.
        e.setTarget(e.getOriginalTarget().cloneMoleculeWithDocument());
        return e;
    }
}

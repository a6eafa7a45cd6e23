package beldetia.hitdisplay.pipeline;

/**
 * A pipeline element that changes each hit fragment of its source, one in, one out.
 */
public abstract class AbstractPipelineTransformatorElement extends AbstractPipeLineElement<HitFragment> {

    /**
     * @param e the fragment
     * @return the changed fragment
     */
    protected abstract HitFragment process(HitFragment e);

    @Override
    public HitFragment getNext() {
        HitFragment e = source.getNext();
        // A null from the source passes through as the end, so process never sees null.
        return e == null ? null : process(e);
    }

    @Override
    public boolean hasNext() {
        // One fragment in gives one out, so the source alone decides whether more come.
        return source.hasNext();
    }
}

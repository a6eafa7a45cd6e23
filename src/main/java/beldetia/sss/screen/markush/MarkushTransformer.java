package beldetia.sss.screen.markush;

/**
 * A MarkushTransformation is a way a Markush should be transformed into a more specific Markush. 
 * Such transformations are the homology transformations, the ambigous molecular A1A2 transformation 
 * and other transformations.
 * 
 * A MarkushTransformation takes a Markush and transforms it then returns the reference of the Markush.
 * 
 * 
 */
public abstract class MarkushTransformer {

    @Override
    public abstract int hashCode();

    @Override
    public boolean equals(Object obj) {
        // Equality is hashCode equality, so any two transformers with the same hash count as the
        // same cache key in MarkushImpl.
        if (obj instanceof MarkushTransformer) {
            return ((MarkushTransformer) obj).hashCode() == this.hashCode();
        }
        return false;
    }

    /**
     * Transforms a markush into a more specific molecule that may be a markush too. This method
     * may return the param markush instance (and may modify) or can create (and cache) a new Markush Markush instance.
     * 
     * @param markush the source Markush
     * @return the new markush (which can *be* the param Markush)
     */
    public abstract Markush transform(TransformableMarkush markush);
}

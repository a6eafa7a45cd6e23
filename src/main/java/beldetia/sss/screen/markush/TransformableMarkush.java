package beldetia.sss.screen.markush;

/**
 * A markush that is able to transform itself. 
 * A transformation generates more specific markush from the current one.
 *
 */
public interface TransformableMarkush extends Markush{
    
    /**
     * Transforms this markush (keeping self if that can be anyway) with the given 
     * transformer. For each combination of src markush and transformation, thee instance
     * contains the transformed instance and will return that if called with the same transformer.
     * 
     * 
     * 
     * @param transformer the transformation that transforms the source markush into the
     * new one
     * @return the new markush. If self => dom't forget it instance may be modified only return
     * self instead of cloning!!!
     * @see #getRgMolecule() 
     */
    public TransformableMarkush getTransformedMarkush(MarkushTransformer transformer);
    
}

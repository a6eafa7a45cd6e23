package beldetia.calculations.training;

import beldetia.struc.Molecule;

/**
 * Postprocessor that acts on results obtained from atomic contribution based predictors.
 * 
 * 
 */
public abstract class AtomicContributionBasedPostProcessor implements Postprocessor<Molecule> {
    
    /**
     * Post processes the predicted result
     * 
     * @param item item on which the prediction has been carried out
     * @return predicted value
     */
    public abstract double postprocess(final Molecule item, final double result);
    
    /**
     * Post processes given increment. Increment corresponds to atom indicated
     * with <code>atomIndex</code>
     * 
     * @param item
     * @param atomIndex
     * @param result
     * @return
     */
    public abstract double postprocess(final Molecule item, final int atomIndex,
            final double result);
    
}

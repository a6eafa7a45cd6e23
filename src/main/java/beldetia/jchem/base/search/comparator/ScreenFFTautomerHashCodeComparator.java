package beldetia.jchem.base.search.comparator;

import beldetia.jchem.base.search.comparator.targetdescriptor.TautomerFragmentHashDescriptor;

/**
 * Compares the query tautomer fragment's sequence of hash codes with
 * those of each target.
 *
 */
public class ScreenFFTautomerHashCodeComparator implements ScreenComparator<TautomerFragmentHashDescriptor>
{

    /**
     * The comparisons will use the passed argument as one of its arguments.
     * 
     * @param queryDescriptor Hash values of a fixed tautomer fragment; can be null or empty array.
     *
     */
    public ScreenFFTautomerHashCodeComparator(int[] queryDescriptor)
    {
        // Null or empty query arrays are passed through; a null query always matches and an empty
        // one matches any target.
        intArrayComp = new IntArrayFFHashCodeComparator(queryDescriptor);
    }
    
    private IntArrayFFHashCodeComparator intArrayComp;
    
    
    /**
     * The target descriptor will be the other argument of the comparison.
     * The target tautomer fragment will match with the query if it contains its fixed fragments' hash value
     * sequence in the same order.
     *
     * @param targetDescriptor The target descriptor that can have a matching tautomer fixed 
     *                         fragment hash value array; its array can be null or empty.
     *
     * @return true if all the hash values of the query fixed fragments are contained in the target molecule;
     *         otherwice false.
     *
     */
    public boolean check(TautomerFragmentHashDescriptor targetDescriptor)
    {
        // The descriptor itself must not be null; only its hash array may be.
        return intArrayComp.check(targetDescriptor.getTautomerFragmentHash());
    }
}

package beldetia.jchem.base.search.comparator.targetdescriptor;

/**
 * Target side of the tautomer fixed fragment screen.
 */
public interface TautomerFragmentHashDescriptor {
 
    /**
     * Returns the tautomer fixed fragment hash value array of the target molecule.
     * 
     * @return tautomer fixed fragment hash value array used for the tautomer 
     *         screening; can be null or empty array;
     * 
     */
    public int[] getTautomerFragmentHash();
    
}

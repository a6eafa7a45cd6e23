package beldetia.jchem.base.search.comparator.targetdescriptor;

import beldetia.jchem.db.model.Fingerprint;

/**
 * Target side of the fingerprint screen, giving the fingerprint and whether it carries ring
 * information.
 */
public interface FingerprintWithRingInfoDescriptor {
        
    public Fingerprint getFingerprint();
    
    /**
     * Allows to specify two fingerprint version of search. One with ring information and one
     * or not, depending on the source of the ring information.
     *
     * @return The boolean which allow the ScreenFingerprintComparator to choose the correct target and query
     * fingerprint comparison combination; true if the query and target fingerprint won't contain ring information,
     * otherwise false.
     */
    public boolean isNoRingInfoInFp();
    
}

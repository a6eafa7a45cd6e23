package beldetia.jchem.base.search.comparator;

import beldetia.jchem.base.search.comparator.targetdescriptor.FingerprintWithRingInfoDescriptor;
import beldetia.jchem.db.model.Fingerprint;
import beldetia.jchem.db.model.Fingerprints;

/**
 * Compares the query fingerprint with the fingerprint of the target.
 *
 */
public class ScreenFingerprintComparator implements ScreenComparator<FingerprintWithRingInfoDescriptor>
{
    /**
     * The query fingerprint which contains the ring information; used when
     * {@link FingerprintWithRingInfoDescriptor#isNoRingInfoInFp()} is false.
     */
    private final Fingerprint fpRing;

    /**
     * The query fingerprint which does NOT contain the ring information; used when
     * {@link FingerprintWithRingInfoDescriptor#isNoRingInfoInFp()} is true.
     */
    private final Fingerprint fpNoRing;

    /**
     * Query must contain the target (superstructure) instead of the target containing the query.
     */
    private final boolean isSuperComparison;
    /**
     * Exact equality; takes precedence over isSuperComparison, but only when the target has ring
     * information.
     */
    private final boolean isEqualComparison;


    /**
     * Initializes the fingerprint comparator.
     *
     * @param fingerprintContainingRingInfo    The integer array which represents a fingerprint. It should contain
     *                                         aromatic ring information.
     *
     * @param fingerprintWithoutRingInfo       The integer array which represents the fingerprint without aromatic
     *                                         ring information; used when the target descriptor has no ring
     *                                         information; can be null.
     *
     * @param isSuperComparison                True if the query fingerprint has to contain the target fingerprint
     *                                         (superstructure comparison).
     *
     * @param isEqualComparison                True if the query and target fingerprints have to be equal; only
     *                                         applied when the target has ring information.
     */
    public ScreenFingerprintComparator( int[] fingerprintContainingRingInfo,
                                        int[] fingerprintWithoutRingInfo,
                                        boolean isSuperComparison,
                                        boolean isEqualComparison)
    {
        fpRing    = Fingerprints.fromIntArray(fingerprintContainingRingInfo);
        // A null array becomes an empty fingerprint, which every fingerprint contains.
        fpNoRing  = Fingerprints.fromIntArray(fingerprintWithoutRingInfo);
        this.isSuperComparison = isSuperComparison;
        this.isEqualComparison = isEqualComparison;
    }

    /**
     * The target descriptor will be the other argument of the comparison
     *
     * @param fingerprintWithRingInfoDescriptor The fingerprint whih is first compared with the query one.
     *
     * @return True if the target fingerprint matches with the query fingerprint, otherwise false.
     */
    public boolean check(FingerprintWithRingInfoDescriptor fingerprintWithRingInfoDescriptor)
    {
        boolean noRingInfo = fingerprintWithRingInfoDescriptor.isNoRingInfoInFp();
        // Query and target must be of the same kind, with or without ring information, or the bits
        // would not line up.
        Fingerprint fpQuery = noRingInfo ? fpNoRing : fpRing;
        Fingerprint fpTarget = getTargetFingerprint(fingerprintWithRingInfoDescriptor);

        boolean match = true;
        // Without ring information an equality request falls back to a containment check.
        if(isEqualComparison && !noRingInfo){
            match = fpQuery.equalsTo(fpTarget);
        }else if(isSuperComparison){
            match = fpQuery.contains(fpTarget);
        }else{
            match = fpTarget.contains(fpQuery);
        }
        return match;
    }

    /**
     * Package-private hook so the reaction subclass can reshape the target fingerprint before
     * comparing.
     */
    Fingerprint getTargetFingerprint(FingerprintWithRingInfoDescriptor fingerprintWithRingInfoDescriptor)
    {
        return fingerprintWithRingInfoDescriptor.getFingerprint();

    }
}

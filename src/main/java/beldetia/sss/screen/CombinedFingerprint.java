package beldetia.sss.screen;

/**
 * Represents a pair of hashed fingerprints of a molecule generated with different ring handling options.
 * Used for screening in structure searching.
 */
public class CombinedFingerprint {

    private int[] fingerprint;
    private int[] fingerprintWithRingInfo;

    /**
     * Indicates whether ring information was missing from the source molecule.
     */
    private boolean isRingInfoIncomplete;

    /**
     * Indicates whether any atom in the source molecule was not atom mapped.
     */
    private boolean isReactionMappingIncomplete;

    /**
     * Both arrays are stored as given, without copying, so later changes by the caller show
     * through the getters.
     */
    public CombinedFingerprint(final int[] fingerprint,
                               final int[] fingerprintWithRingInfo,
                               final boolean isRingInfoIncomplete,
                               final boolean isReactionMappingIncomplete) {
        this.fingerprint = fingerprint;
        this.fingerprintWithRingInfo = fingerprintWithRingInfo;
        this.isRingInfoIncomplete = isRingInfoIncomplete;
        this.isReactionMappingIncomplete = isReactionMappingIncomplete;
    }

    /**
     * @return an array of two fingerprints: first element is the fingerprint without ring information,
     * the second element is the fingerprint with ring information.
     */
    public int[][] getBothFingerPrints()
    {
        // The returned outer array is new on every call, but its two elements are the stored
        // arrays themselves, not copies.
        final int[][] res = new int[2][];
        res[0] = this.fingerprint;
        res[1] = this.fingerprintWithRingInfo;
        return res;
    }

    /**
     * @return the fingerprint of the molecule with ring information.
     */
    public int[] getFingerprintWithRingInfo() {
        // Returns the stored array itself, so changes made by the caller alter this object's
        // state.
        return fingerprintWithRingInfo;
    }

    /**
     * @return the fingerprint of the molecule without ring information.
     */
    public int[] getFingerprint() {
        return fingerprint;
    }

    /**
     * @return if the fingerprint was generated with incomplete ring information.
     */
    public boolean isRingInfoIncomplete()
    {
        return isRingInfoIncomplete;
    }

    /**
     * @return if the reaction structure has unmapped atoms.
     */
    public boolean isReactionMappingIncomplete()
    {
        return isReactionMappingIncomplete;
    }

}

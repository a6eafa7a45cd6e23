/*
 * Plugs into the inherited check by overriding how the target fingerprint is obtained, so the
 * query is compared with a rebuilt target rather than the stored one. The rebuilt target is the
 * result of ReactionFingerprint.getChemicalHashedFingerprint on the target's int columns, followed
 * by the target's structural key columns.
 */
package beldetia.jchem.base.search.comparator;

import beldetia.descriptors.ReactionFingerprint;
import beldetia.jchem.base.search.comparator.targetdescriptor.FingerprintWithRingInfoDescriptor;
import beldetia.jchem.db.model.Fingerprint;
import beldetia.jchem.db.model.Fingerprints;

public class ScreenReactionFingerprintComparator extends ScreenFingerprintComparator
{
    private final int fpColumnCount;
    private final int cfpColumnCount;

    /**
     * The two extra counts only shape the target fingerprint; the query arrays and comparison
     * flags pass unchanged to the parent.
     */
    public ScreenReactionFingerprintComparator(int[] fingerprintContainingRingInfo, int[] fingerprintWithoutRingInfo,
            boolean isSuperstructureComparisonNeeded, boolean isEquivalenceRequired, int fingerprintColumnCount,
            int chemicalFingerprintColumnCount)
    {
        super(fingerprintContainingRingInfo, fingerprintWithoutRingInfo,
            isSuperstructureComparisonNeeded, isEquivalenceRequired );
        fpColumnCount = fingerprintColumnCount;
        cfpColumnCount = chemicalFingerprintColumnCount;
    }

    /**
     * Replaces the chemical part of the target fingerprint with its chemical hashed form
     * and appends the remaining structural key columns.
     */
    Fingerprint getTargetFingerprint(FingerprintWithRingInfoDescriptor fingerprintWithRingInfoDescriptor)
    {
        int[] origTargetFp = fingerprintWithRingInfoDescriptor.getFingerprint().asArray();

        int[] r_fp         = ReactionFingerprint.getChemicalHashedFingerprint(origTargetFp, cfpColumnCount);
        // For example, with fpColumnCount 16 and cfpColumnCount 12 this is 4, and those 4 columns
        // are copied from the target starting at index 12.
        int structuralKeyColumns = fpColumnCount - cfpColumnCount;
        return Fingerprints.append(Fingerprints.fromIntArray(r_fp),
                                   Fingerprints.fromSubArray(origTargetFp, cfpColumnCount, structuralKeyColumns));
    }
}

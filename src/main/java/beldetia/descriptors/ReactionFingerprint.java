package beldetia.descriptors;

/**
 * Reaction fingerprints. The chemical hashed fingerprint part of a reaction's fingerprint holds
 * the bits of the reactant side in its first half and of the product side in its second half.
 */
public class ReactionFingerprint {

    private ReactionFingerprint() {
    }

    /**
     * Gives the chemical hashed fingerprint of the whole reaction for screening: each half holds
     * the bits found on either side of the reaction.
     *
     * @param fp the reaction fingerprint
     * @param columns the number of ints of its chemical hashed fingerprint part
     * @return the chemical hashed fingerprint, columns ints long
     */
    public static int[] getChemicalHashedFingerprint(int[] fp, int columns) {
        // Pairs int i of the reactant half with int i of the product half. For example, columns 5
        // gives half 2 and r[0] = r[2] = fp[0] | fp[2].
        int half = columns / 2;
        int[] r = new int[columns];
        for (int i = 0; i < half; i++) {
            r[i] = fp[i] | fp[i + half];
            r[i + half] = r[i];
        }
        // With an odd column count, the last int belongs to neither half and is copied unchanged.
        if ((columns & 1) == 1) {
            r[columns - 1] = fp[columns - 1];
        }
        return r;
    }
}

package beldetia.jchem.db.model;

import java.util.Arrays;

/**
 * Creates {@link Fingerprint}s.
 */
public final class Fingerprints {

    private Fingerprints() {
    }

    /** @param fp the fingerprint ints */
    public static Fingerprint fromIntArray(int[] fp) {
        return new ArrayBasedFingerprint(fp);
    }

    /**
     * @param fp the ints
     * @param start the first int of the fingerprint
     * @param length the number of ints
     */
    public static Fingerprint fromSubArray(int[] fp, int start, int length) {
        // Copies ints start to start + length - 1, so later changes to fp do not reach the result.
        // Example: {1, 2, 3, 4} with start 1 and length 2 gives {2, 3}. A range past the end is
        // padded with zeros, and a start outside the array throws.
        return new ArrayBasedFingerprint(Arrays.copyOfRange(fp, start, start + length));
    }

    /** @return the fingerprint of the ints of the first followed by the ints of the second */
    public static Fingerprint append(Fingerprint first, Fingerprint second) {
        int[] a = first.asArray();
        int[] b = second.asArray();
        // Example: {1, 2} and {3} give {1, 2, 3}.
        int[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return new ArrayBasedFingerprint(r);
    }
}

package beldetia.jchem.db.model;

import com.beldetia.search.util.IntSequence;
import com.beldetia.search.util.LongSequence;

/**
 * Abstraction over different fingerprint implementations.
 *
 */
public interface Fingerprint {

    /**
     * Checks if this fingerprint contains the given other fingerprint.
     * @param other the other fingerprint to check for containment
     * @return true if this fingerprint contains the other
     */
    boolean contains(Fingerprint other);

    /**
     * Converts this fingerprint to an integer array.
     * @return the integer array representation of the fingerprint
     */
    int[] asArray();

    /**
     * Checks if this fingerprint and the given other fingerprint are equal.
     * @param other the other fingerprint to check against
     * @return true if the fingerprints are equal
     */
    boolean equalsTo(Fingerprint other);

    /**
     * Returns a view of this fingerprint as an int sequence.
     * @return the int sequence view of the fingerprint
     */
    IntSequence asIntSequence();

    /**
     * Returns a view of this fingerprint as a long sequence.
     * @return the long sequence view of the fingerprint
     */
    LongSequence asLongSequence();
}

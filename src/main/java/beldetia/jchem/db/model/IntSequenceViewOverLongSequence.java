/*
 * Presents a long sequence as ints, reading int i from long i/2: the low half when i is even, the
 * high half when odd.
 */
package beldetia.jchem.db.model;

import com.beldetia.search.util.IntSequence;
import com.beldetia.search.util.LongSequence;

public class IntSequenceViewOverLongSequence implements IntSequence {
    private final LongSequence longSequence;
    private final int sizeInInts;

    public IntSequenceViewOverLongSequence(LongSequence sequence){
        // Assumes every long holds two ints; the other constructor lets callers hide a padding
        // int.
        this(sequence, sequence.size() * 2);
    }

    public IntSequenceViewOverLongSequence(LongSequence sequence, int sizeInInt){
        this.longSequence = sequence;
        this.sizeInInts = sizeInInt;
    }

    @Override
    public int get(int index) {
        int longIndex = index >> 1;
        boolean low = (index & 1) == 0;
        // For long 0x0000000200000001, index 0 yields 1 and index 1 yields 2; the cast keeps only
        // the low 32 bits.
        return (int) (low ? longSequence.get(longIndex) : longSequence.get(longIndex) >> 32);
    }

    @Override
    public int size() {
        return sizeInInts;
    }
}

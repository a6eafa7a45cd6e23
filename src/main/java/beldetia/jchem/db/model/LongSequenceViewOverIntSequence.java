/*
 * Presents an int sequence as longs, pairing int 2k as the low half and int 2k+1 as the high half
 * of long k, the reverse of IntSequenceViewOverLongSequence.
 */
package beldetia.jchem.db.model;

import com.beldetia.search.util.IntSequence;
import com.beldetia.search.util.LongSequence;

public class LongSequenceViewOverIntSequence implements LongSequence {
    private final IntSequence intSequence;
    private final int size;

    public LongSequenceViewOverIntSequence(IntSequence intSequence) {
        this.intSequence = intSequence;
        // Rounds up, so 3 ints give 2 longs.
        this.size = (intSequence.size() >> 1) + (intSequence.size() & 1);
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public long get(int index){
        int intIndex = index << 1;
        // The high half comes from the next int only when it exists; for ints [1, 2, 3], long 1 is
        // 3 with a zero high half.
        long result = (intIndex < (intSequence.size() - 1)) ? intSequence.get(intIndex + 1) : 0L;
        result = result << 32;
        // mask the low int so its sign bit does not overwrite the high half
        result |= intSequence.get(intIndex) & 0xFFFFFFFFL;
        return result;
    }
}

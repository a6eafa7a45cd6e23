/*
 * Packs an int array into longs, two ints per long, and serves as its own long view. Little-endian
 * order puts int 2k in the low half and int 2k+1 in the high half of long k, which is the layout
 * IntSequenceViewOverLongSequence reads back.
 */
package beldetia.jchem.db.model;

import beldetia.util.EmptyArrays;

import com.beldetia.search.util.IntSequence;
import com.beldetia.search.util.LongSequence;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;

class ArrayBasedFingerprint extends AbstractFingerprint implements LongSequence {
    private long[] array;
    /**
     * Keeps the original int count so the int view hides any padding int.
     */
    private int sizeInInts;

    ArrayBasedFingerprint(int[] array) {
        // A null array becomes an empty fingerprint with no longs.
        int[] correctedArray = array != null ? array : EmptyArrays.INT;
        sizeInInts = correctedArray.length;
        // Rounds the long count up: 5 ints give 2 + 1 = 3 longs.
        int size = (correctedArray.length >> 1) + (correctedArray.length & 1);
        this.array = new long[size];
        // The new buffer is zero-filled, so for an odd count the last long's high half stays 0.
        ByteBuffer byteBuffer = ByteBuffer.allocate(size * 8);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.asIntBuffer().put(correctedArray);
        LongBuffer longBuffer = byteBuffer.asLongBuffer();
        longBuffer.get(this.array);
    }

    @Override
    public int size(){
        return array.length;
    }

    @Override
    public long get(int index) {
        return array[index];
    }

    @Override
    public LongSequence asLongSequence(){
        return this;
    }

    @Override
    public IntSequence asIntSequence(){
        return new IntSequenceViewOverLongSequence(this, sizeInInts);
    }
}

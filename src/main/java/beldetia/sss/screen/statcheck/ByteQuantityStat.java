/*
 * Stores one lower and one upper bound per index as single bytes, kept by QuantityStat within
 * 0..127, and serialises them as a 4-byte count followed by all minimums and then all maximums.
 */
package beldetia.sss.screen.statcheck;

import com.beldetia.util.BinaryDataUtil;

public class ByteQuantityStat extends QuantityStat {

    
    /**
     * Lower bound per index; its length equals size after the sized constructor or fromRawData.
     */
    protected byte[] minValues;

    
    /**
     * Upper bound per index, parallel to minValues.
     */
    protected byte[] maxValues;

    
    /**
     * Leaves both arrays null, so fromRawData must run before any access or clone.
     */
    public ByteQuantityStat() {
    }

    
    public ByteQuantityStat(int size) {
        super(size);
        this.minValues = new byte[size];
        this.maxValues = new byte[size];
    }

    /**
     * super.clone copies fields shallowly, so both arrays are cloned here to keep the copy
     * independent of this object.
     */
    @Override
    public ByteQuantityStat clone() throws CloneNotSupportedException {
        final ByteQuantityStat copy = (ByteQuantityStat)super.clone();
        copy.minValues = this.minValues.clone();
        copy.maxValues = this.maxValues.clone();
        return copy;
    }

    @Override
    public int getLowestPossibleValue() {
        return 0;
    }

    /**
     * Keeps every bound inside the non-negative byte range, so the byte casts in setMin and setMax
     * do not wrap for values that QuantityStat has clamped.
     */
    @Override
    public int getHighestPossibleValue() {
        return 127;
    }
    
    @Override
    public int getMin(int i) {
        return minValues[i];
    }

    @Override
    public int getMax(int i) {
        return maxValues[i];
    }

    @Override
    protected void setMin(int i, int min) {
        this.minValues[i] = (byte)min;
    }
    
    @Override
    protected void setMax(int i, int max) {
        this.maxValues[i] = (byte)max;
    }

    /**
     * Count header plus one byte per bound: size 3 gives 4 + 6 = 10 bytes.
     */
    @Override
    public int getRawDataSize() {
        return 4 + size*2;
    }

    @Override
    public int toRawData(byte[] data, int offset) throws IllegalArgumentException {
        final int totalSize = getRawDataSize();
        if (data.length < offset + totalSize) {
            throw new IllegalArgumentException("The given array is not long enough.");
        }
        byte[] sizeBytes = BinaryDataUtil.getIntIn4Bytes(size);
        System.arraycopy(sizeBytes, 0, data, offset, 4);
        System.arraycopy(minValues, 0, data, offset + 4, size);
        System.arraycopy(maxValues, 0, data, offset + 4 + size, size);
        return totalSize;
    }

    /**
     * size is read and assigned before the length check, so a failing call keeps the new size with
     * the old arrays; size 5 at offset 0 needs 14 bytes.
     */
    @Override
    public int fromRawData(byte[] data, int offset) throws IllegalArgumentException {
        this.size = BinaryDataUtil.readIntFromByteArray(data, offset);
        final int totalSize = getRawDataSize();
        if (size < 0 || data.length < offset + totalSize) {
            throw new IllegalArgumentException("Not enough bytes in raw data.");
        }
        minValues = new byte[size];
        maxValues = new byte[size];
        System.arraycopy(data, offset + 4, minValues, 0, size);
        System.arraycopy(data, offset + 4 + size, maxValues, 0, size);
        return totalSize;
    }
}

/*
 * Holds per-index integer min/max bounds between 0 and Integer.MAX_VALUE and writes them as a
 * 4-byte count, then size 4-byte minimums, then size 4-byte maximums; fromRawData reads the same
 * layout back.
 */
package beldetia.sss.screen.statcheck;

import com.beldetia.util.BinaryDataUtil;

public class IntQuantityStat extends QuantityStat {
    
    /**
     * Lower bound per index; its length equals size once set up.
     */
    private int[] minValues;
    
    private int[] maxValues;

    /**
     * Leaves the arrays null, so fromRawData must fill them before any other use.
     */
    public IntQuantityStat() {        
    }
    
    
    public IntQuantityStat(int size) {
        super(size);
        this.minValues = new int[size];
        this.maxValues = new int[size];
    }

    /**
     * Array fields are cloned because super.clone only copies their references.
     */
    @Override
    public IntQuantityStat clone() throws CloneNotSupportedException {
        final IntQuantityStat copy = (IntQuantityStat)super.clone();
        copy.minValues = this.minValues.clone();
        copy.maxValues = this.maxValues.clone();
        return copy;
    }

    @Override
    public int getLowestPossibleValue() {
        return 0;
    }

    @Override
    public int getHighestPossibleValue() {
        return Integer.MAX_VALUE;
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
        this.minValues[i] = min;
    }

    @Override
    protected void setMax(int i, int max) {
        this.maxValues[i] = max;
    }

    /**
     * Four bytes for the count and four per bound: size 3 gives 4 * (1 + 6) = 28.
     */
    @Override
    public int getRawDataSize() {
        return 4*(1+2*size);
    }

    @Override
    public int toRawData(byte[] data, int offset) throws IllegalArgumentException{
        final int totalSize = getRawDataSize();
        if (data.length < offset + totalSize) {
            throw new IllegalArgumentException("The given array is not long enough.");
        }
        // Count at offset, minimums from offset + 4, maximums directly after the minimum block.
        byte[] sizeBytes = BinaryDataUtil.getIntIn4Bytes(size);
        byte[] minValuesBytes = BinaryDataUtil.getIntsInBytes(minValues);
        byte[] maxValuesBytes = BinaryDataUtil.getIntsInBytes(maxValues);
        System.arraycopy(sizeBytes, 0, data, offset, sizeBytes.length);
        System.arraycopy(minValuesBytes, 0, data, offset + 4, minValuesBytes.length);
        System.arraycopy(maxValuesBytes, 0, data, offset + 4 + minValuesBytes.length, maxValuesBytes.length);
        return totalSize;
    }

    @Override
    public int fromRawData(byte[] data, int offset) throws IllegalArgumentException {
        // size is overwritten before the length check, so a failing call leaves the new size with
        // the old arrays.
        this.size = BinaryDataUtil.readIntFromByteArray(data, offset);
        final int totalSize = getRawDataSize();
        if (size < 0 || offset + totalSize > data.length) {
            throw new IllegalArgumentException("Not enough bytes in raw data.");
        }
        this.minValues = new int[size];
        this.maxValues = new int[size];
        
        // pos advances four bytes per value; the second loop continues where the first ended,
        // matching the order toRawData writes.
        int pos = offset + 4;
        for (int i = 0; i < size; i++) {
            minValues[i] = BinaryDataUtil.readIntFromByteArray(data, pos);
            pos += 4;
        }
        for (int i = 0; i < size; i++) {
            maxValues[i] = BinaryDataUtil.readIntFromByteArray(data, pos);
            pos += 4;
        }
        return totalSize;
    }
}

/*
 * Models a vector of integer ranges, one min/max pair per index, with subclasses choosing storage
 * width and the allowed value span. The public mutators clamp results into
 * [getLowestPossibleValue, getHighestPossibleValue] before calling the subclass setters. Two stats
 * combine only when size and value span match; acceptSSS then compares them index by index, and
 * the raw-data methods convert to and from bytes.
 */
package beldetia.sss.screen.statcheck;

public abstract class QuantityStat implements Cloneable {

    /** Sets whether all-zero value range is printed in toString() method. */
    public static final boolean PRINT_ZERO_ONLY_RANGE = false;
    /** Sets whether min-max range with MAX_VALUE is printed in toString() method. */
    public static final boolean PRINT_INF_MAX_VALUE = false;

    /**
     * Number of ranges; subclasses size their arrays from it and fromRawData overwrites it.
     */
    protected int size = 0;
    
    public QuantityStat() {
    }
    
    public QuantityStat(int size) {
        this.size = size;
    }

    /**
     * Shallow copy; subclasses replace their array fields after calling this.
     */
    @Override
    public QuantityStat clone() throws CloneNotSupportedException {
        return (QuantityStat)super.clone();
    }
    
    public final int size() {
        return this.size;
    }

    public abstract int getLowestPossibleValue();

    public abstract int getHighestPossibleValue();

    public abstract int getMin(int i);

    public abstract int getMax(int i);

    protected abstract void setMin(int i, int min);

    protected abstract void setMax(int i, int max);

    /**
     * Takes a long so a sum of two int bounds cannot overflow before clamping: in a byte stat 120
     * + 10 = 130 becomes 127, and in an int stat Integer.MAX_VALUE + 1 stays Integer.MAX_VALUE.
     */
    private int ensureBounds(long value){
        if(value < getLowestPossibleValue() ) {
            return getLowestPossibleValue();
        }
        if(value > getHighestPossibleValue() ) {
            return getHighestPossibleValue();
        }
        return (int)value;
    }

    private static void checkRange(int min, int max) throws IllegalArgumentException {
        if (min > max) {
            throw new IllegalArgumentException("Illegal range: min=" + min + ", max=" + max);
        }
    }

    private static void checkStatCompatiblity(QuantityStat a, QuantityStat b) throws IllegalArgumentException{
        if (a.size() != b.size() || a.getLowestPossibleValue() != b.getLowestPossibleValue() || a.getHighestPossibleValue() != b.getHighestPossibleValue()) {
            throw new IllegalArgumentException("Incompatible quantity statistics");
        }
    }

    
    /**
     * Rejects min greater than max before clamping, then clamps each end separately; a negative
     * min becomes 0.
     */
    public final void setRange(int i, int min, int max) throws IllegalArgumentException {
        checkRange(min, max);
        setMin(i, ensureBounds(min));
        setMax(i, ensureBounds(max));
    }

    /**
     * The upper end becomes the highest possible value, which toString prints as an open range
     * such as "3-".
     */
    public final void setUnboundedRange(int i, int min) {
        setMin(i, ensureBounds(min));
        setMax(i, getHighestPossibleValue());
    }

    
    /**
     * Shifts both ends up by one, each stopping at the highest possible value.
     */
    public final void increase(int i){
        if(getMin(i) < getHighestPossibleValue()) { 
            setMin(i, getMin(i)+1);
        }
        if(getMax(i) < getHighestPossibleValue()) { 
            setMax(i, getMax(i)+1);
        }
    }

    public final void increaseMax(int i){
        if(getMax(i) < getHighestPossibleValue()) { 
            setMax(i, getMax(i)+1);
        }
    }

    /**
     * Adds the given range end by end, then clamps: [1,2] plus [3,4] gives [4,6].
     */
    public final void sumWith(int i, int min, int max) throws IllegalArgumentException {
        checkRange(min, max);
        setMin(i, ensureBounds((long)getMin(i) + min));
        setMax(i, ensureBounds((long)getMax(i) + max));
    }

    /**
     * Widens the stored range to cover the given one: [2,5] with [1,3] gives [1,5].
     */
    public final void unionWith(int i, int min, int max) throws IllegalArgumentException {
        checkRange(min, max);
        setMin(i, ensureBounds(Math.min(getMin(i), min)));
        setMax(i, ensureBounds(Math.max(getMax(i), max)));
    }

    public final void sumWith(QuantityStat other) throws IllegalArgumentException {
        checkStatCompatiblity(this, other);
        for (int i = 0; i < size(); i++) {
            this.sumWith(i, other.getMin(i), other.getMax(i));
        }
    }

    public final void unionWith(QuantityStat other) throws IllegalArgumentException {
        checkStatCompatiblity(this, other);
        for (int i = 0; i < size(); i++) {
            this.unionWith(i, other.getMin(i), other.getMax(i));
        }
    }

    public abstract int getRawDataSize();

    /**
     * Allocates exactly getRawDataSize bytes at offset 0, so the subclass length check passes.
     */
    public byte[] toRawData() {
        byte[] result = new byte[getRawDataSize()];
        toRawData(result, 0);
        return result;
    }

    public abstract int toRawData(byte[] data, int offset) throws IllegalArgumentException;

    public final int fromRawData(byte[] data) throws IllegalArgumentException {
        return fromRawData(data, 0);
    }

    public abstract int fromRawData(byte[] data, int offset) throws IllegalArgumentException;
    
    /**
     * A target passes when no query minimum exceeds the target maximum at the same index: query
     * min 3 against target max 2 rejects, while query min 2 against target max 2 passes.
     */
    public static boolean acceptSSS(QuantityStat queryStat, QuantityStat targetStat) {
        checkStatCompatiblity(queryStat, targetStat);
        final int size = queryStat.size();
        for (int i = 0; i < size; i++) {
            if (queryStat.getMin(i) > targetStat.getMax(i)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            // With PRINT_ZERO_ONLY_RANGE false, indices whose range is exactly 0-0 are skipped;
            // each printed row is tab, index, tab, range, newline.
            if(PRINT_ZERO_ONLY_RANGE || getMin(i) != 0 || getMax(i) != 0) {
                sb.append('\t');
                sb.append(i);
                sb.append('\t');
                sb.append(toString(i));
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    
    /**
     * Equal ends print as one number; otherwise "min-max", with max left off when it equals the
     * highest possible value.
     */
    public String toString(int i) {
        int min = getMin(i);
        int max = getMax(i);
        StringBuilder sb = new StringBuilder();
        if(min == max) {
            sb.append(min);
        } else {
            sb.append(min);
            sb.append('-');
            if(PRINT_INF_MAX_VALUE || max != getHighestPossibleValue()) {
                sb.append(max);
            }
        }
        return sb.toString();
    }

}

/*
 * A mutable Set of non-negative Integers stored as bits in a BitSet, so membership and size come
 * straight from bit operations. When both sides of containsAll, addAll, retainAll or removeAll are
 * SetWithBitSet, the work uses and, or and andNot on the backing sets; otherwise the AbstractSet
 * versions run element by element. The BitSet given to the third constructor becomes the backing
 * store itself, so changes through either reference show in the other.
 */
package beldetia.calculations.clean.fixers.util;

import java.util.AbstractSet;
import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;

public class SetWithBitSet extends AbstractSet<Integer> {
    /**
     * Backing store: bit i set means i is a member.
     */
    private BitSet set;

    public SetWithBitSet() {
        this.set = new BitSet();
    }

    public SetWithBitSet(int initialCapacity) {
        this.set = new BitSet(initialCapacity);
    }

    public SetWithBitSet(BitSet bitSet) {
        this.set = bitSet;
    }

    @Override
    public int size() {
        // cardinality counts set bits, which equals the element count.
        return this.set.cardinality();
    }

    @Override
    public boolean isEmpty() {
        return this.set.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        // Non-Integer objects are never members, and BitSet.get throws IndexOutOfBoundsException
        // for a negative Integer.
        return o instanceof Integer && this.set.get(((Integer) o));
    }

    /**
     * Walks the set bits in ascending order; counter holds the last returned index and starts at
     * -1, so the first search begins at bit 0.
     */
    private class BitSetIterator implements Iterator<Integer> {
        private int counter;

        private BitSetIterator() {
            counter = -1;
        }

        @Override
        public boolean hasNext() {
            return SetWithBitSet.this.set.nextSetBit(counter + 1) >= 0;
        }

        @Override
        public Integer next() {
            counter = SetWithBitSet.this.set.nextSetBit(counter + 1);
            return counter;
        }

        @Override
        public void remove() {
            // Clears the bit most recently returned by next.
            SetWithBitSet.this.set.set(counter, false);
        }
    }

    @Override
    public Iterator<Integer> iterator() {
        return new BitSetIterator();
    }

    @Override
    public Object[] toArray() {
        // Sized by cardinality, so each set bit fills exactly one slot, in ascending order.
        Integer[] result = new Integer[set.cardinality()];
        int i = 0;
        for (int value = set.nextSetBit(0); value >= 0; value = set.nextSetBit(value+1)) {
            result[i++] = value;
        }
        return result;
    }

    @Override
    public boolean add(Integer integer) {
        // Returns false without change when the value is already present, as the Set contract
        // requires.
        if (set.get(integer)) {
            return false;
        }
        set.set(integer);
        return true;
    }

    @Override
    public boolean remove(Object o) {
        if (!(o instanceof Integer)) {
            return false;
        }
        int intVal = (Integer) o;
        if (set.get(intVal)) {
            set.set(intVal, false);
            return true;
        }
        return false;
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        // Subset test: the other set is contained when intersecting it with this one loses no
        // bits; for example, {1,3} against {1,2,3} gives an intersection {1,3} with the same
        // cardinality 2.
        if (c instanceof SetWithBitSet) {
            BitSet other = ((SetWithBitSet) c).set;
            BitSet intersection = (BitSet) other.clone();
            intersection.and(this.set);
            return intersection.cardinality() == other.cardinality();
        }
        return super.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends Integer> c) {
        if (c instanceof SetWithBitSet) {
            // A change is detected by comparing cardinality before and after; or can only add
            // bits, and the and and andNot variants below can only remove bits.
            int bitCount = set.cardinality();
            set.or(((SetWithBitSet) c).set);
            return set.cardinality() != bitCount;
        }
        return super.addAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        if (c instanceof SetWithBitSet) {
            int bitCount = set.cardinality();
            set.and(((SetWithBitSet) c).set);
            return set.cardinality() != bitCount;
        }
        return super.retainAll(c);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        if (c instanceof SetWithBitSet) {
            int bitCount = set.cardinality();
            set.andNot(((SetWithBitSet) c).set);
            return set.cardinality() != bitCount;
        }
        return super.removeAll(c);
    }

    @Override
    public void clear() {
        set.clear();
    }

    @Override
    public int hashCode() {
        return this.set.hashCode();
    }

    /**
     * True when every bit of otherSet is also set here; the clone keeps this set unchanged while
     * intersecting.
     */
    public boolean contains(BitSet otherSet) {
        BitSet intersection = (BitSet) set.clone();
        intersection.and(otherSet);
        return intersection.cardinality() == otherSet.cardinality();
    }
}

package beldetia.common.util;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Fast vector which stores long (64 bit) numbers, without boxing them as
 * <code>ArrayList&lt;Long&gt;</code> does.
 *
 */
public final class LongVector implements Cloneable, Serializable {

    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 8437448887389765952L;

    private static final int NOT_FOUND_INDEX = -1;

    /**
     * The default initial capacity of the vector.
     */
    private static final int DEFAULT_INITIAL_CAPACITY = 10;

    /**
     * If the capacity is exceeded, then it is multiplied by this value to
     * calculate the new capacity.
     */
    private static final float CAPACITY_INCREAMENT_FACTOR = 1.5f;

    /**
     * The content of the vector. The location of an element is zero based.
     */
    private long[] data;

    /**
     * Number of elements in the vector.
     */
    private int size;

    /**
     * Creates a vector with a DEFAULT_INITIAL_CAPACITY initial capacity.
     */
    public LongVector() {
        this(DEFAULT_INITIAL_CAPACITY);
    }

    /**
     * Creates a vector with a given initial capacity.
     *
     * @param initialCapacity the number of elements which is reserved on
     * startup, should be non-negative
     */
    public LongVector(int initialCapacity) {
        if (initialCapacity < 0) {
            throw new IllegalArgumentException("The initial capacity (" + initialCapacity + ") should be non-negative.");
        }

        // A capacity of zero is allowed; ensureCapacity grows it on the first add.
        data = new long[initialCapacity];
    }

    /**
     * Creates a vector based on the content of a given array.
     *
     * @param array the array whose content is stored in the new vector
     */
    public LongVector(final long[] array) {
        // The array is copied, so later changes to the caller's array do not affect the vector.
        data = Arrays.copyOf(array, array.length);
        size = array.length;
    }

    /**
     * Only the first size slots are compared, so spare capacity and stale values beyond size never
     * affect equality.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        final LongVector other = (LongVector) obj;
        if (size != other.size) {
            return false;
        }
        for (int i = 0; i < size; i++) {
            if (data[i] != other.data[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Same formula as Arrays.hashCode(long[]) over the first size elements, so it agrees with
        // equals regardless of capacity.
        final int prime = 31;
        int result = 1;
        for (int i = 0; i < size; i++) {
            final long d = data[i];
            result = prime * result + (int) (d ^ (d >>> 32));
        }
        return result;
    }

    /**
     * @return The current capacity of the vector.
     */
    public int capacity() {
        return data.length;
    }

    /**
     * @return The number of elements in the vector.
     */
    public int size() {
        return size;
    }

    /**
     * @return <code>true</code> if the vector is empty, <code>false</code>
     * otherwise
     */
    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Sets the number of elements in the vector. If the parameter value is less
     * than the number of elements, elements at the end of the vector will be
     * deleted. Otherwise elements with <code>0</code> value will be appended to
     * the end of the vector. If the parameter value is less than 0 it is
     * interpreted as 0 and the vector is cleared.
     *
     * @param newSize the new number of elements
     */
    public void setSize(int newSize) {
        newSize = Math.max(0, newSize);
        if (newSize <= size) {
            size = newSize;
        } else {
            ensureCapacity(newSize);
            // Zeroing is needed because shrinking, clear and remove leave old values in slots past
            // size. For example, size 5, then setSize(2), then setSize(4) yields zeros at indices
            // 2 and 3.
            Arrays.fill(data, size, newSize, 0L);
            size = newSize;
        }
    }

    /**
     * Trims the capacity of the vector to match the number of elements.
     */
    public void trimToSize() {
        if (data.length > size) {
            // toArray returns a copy of exactly size elements.
            data = toArray();
        }
    }

    /**
     * Increases the current capacity of the vector.
     *
     * @param minCapacity the lower limit of the calculated capacity (the new
     * capacity will be at least <code>minCapacity</code>)
     */
    public void ensureCapacity(final int minCapacity) {
        if (minCapacity > data.length) {
            // Grows by 1.5 times, e.g. 10 to 15. For capacities 0 and 1 the factor gives no
            // growth, so minCapacity guarantees the requested room.
            final int newCapacity = Math.max((int) (data.length * CAPACITY_INCREAMENT_FACTOR), minCapacity);
            data = Arrays.copyOf(data, newCapacity);
        }
    }

    /**
     * Returns the value at a certain position.
     *
     * @param index zero based index of the element
     * @return the value of the element
     *
     */
    public long get(final int index) {
        // Only the upper bound is checked here. A negative index fails on the array access with
        // ArrayIndexOutOfBoundsException, a subclass of IndexOutOfBoundsException.
        if (index >= size) {
            throw new IndexOutOfBoundsException(String.format("%d index is invalid, element count is %d ", index, size));
        }
        return data[index];
    }

    /**
     * Sets the value of an element at a given position.
     *
     * @param index zero based index of the element
     * @param value the value to be set
     */
    public void set(final int index, final long value) {
        if (index >= size) {
            throw new IndexOutOfBoundsException(String.format("%d index is invalid, element count is %d ", index, size));
        }
        data[index] = value;
    }

    /**
     * @return The first element of the vector.
     * @throws java.util.NoSuchElementException if the vector is empty
     */
    public long firstElement() {
        if (size == 0) {
            throw new NoSuchElementException("The vector is empty.");
        }
        return data[0];
    }

    /**
     * @return The last element of the vector.
     * @throws java.util.NoSuchElementException if the vector is empty
     */
    public long lastElement() {
        if (size == 0) {
            throw new NoSuchElementException("The vector is empty.");
        }
        return data[size - 1];
    }

    /**
     * Appends an element to the end of the vector.
     *
     * @param value the value of the new element
     */
    public void add(final long value) {
        final int newCount = size + 1;
        if (newCount > data.length) {
            ensureCapacity(newCount);
        }

        data[size++] = value;
    }

    /**
     * Add a new element to the vector.
     *
     * @param index this element will get this index position. The elements of
     * the vector with equal, or greater location will be moved to the next
     * position(s) after the insertion operation.
     * @param value the value of the new element
     * @throws IndexOutOfBoundsException if the index parameter is greater than
     * the current number of elements
     */
    public void add(final int index, final long value) {
        // An index equal to size is allowed and appends.
        if (index > size) {
            throw new IndexOutOfBoundsException(String.format("%d index is invalid, element count is %d ", index, size));
        }

        ensureCapacity(size + 1);
        // arraycopy handles the overlapping source and destination, shifting the tail one slot to
        // the right.
        System.arraycopy(data, index, data, index + 1, size - index);
        data[index] = value;
        size++;
    }

    /**
     * Appends all elements of an other vector to the end of this vector.
     *
     * @param other all elements of this vector will be appended to the end of
     * this vector
     * @return <code>true</code> if this vector was changed as a result of this
     * operation, <code>false</code> otherwise
     */
    public boolean addAll(final LongVector other) {
        if (other == null) {
            throw new IllegalArgumentException("The input should not be null.");
        }

        // Reads other.size elements from other.data. This also works when other is this vector,
        // because the array reference is taken before ensureCapacity may replace data.
        return addElements(other.data, 0, other.size);
    }

    /**
     * Appends all elements from an array to the end of this vector.
     *
     * @param array the array, whose elements will be appended to the end of
     * this vector
     * @return <code>true</code> if this vector was changed as a result of this
     * operation, <code>false</code> otherwise
     */
    public boolean addAll(final long[] array) {
        if (array == null) {
            throw new IllegalArgumentException("The input array should not be null.");
        }

        return addElements(array, 0, array.length);
    }

    /**
     * Adds a range of elements from an array to the end of this vector.
     *
     * @param array the array which contains elements to be added
     * @param offset the first element of subarray to be added
     * @param length the number of elements to be added
     * @return <code>true</code> if this vector was changed as a result of this
     * operation, <code>false</code> otherwise
     */
    public boolean addElements(final long[] array, final int offset, final int length) {
        // A length reaching past the end of the array is truncated. For example, array length 5,
        // offset 3 and length 10 adds 2 elements.
        final int endIndex = Math.min(offset + length, array.length);
        final int numOfAdded = endIndex - offset;

        ensureCapacity(size + numOfAdded);
        System.arraycopy(array, offset, data, size, numOfAdded);
        size += numOfAdded;

        return numOfAdded > 0;
    }

    /**
     * Removes an element from the vector.
     *
     * @param index the position of the element to be removed
     * @return the value of the deleted element
     */
    public long remove(final int index) {
        // get validates the index before anything is moved.
        final long old = get(index);
        final int numToMove = size - index - 1;
        if (numToMove > 0) {
            System.arraycopy(data, index + 1, data, index, numToMove);
        }

        // The vacated last slot keeps its old value; it lies beyond size and is not read.
        size--;
        return old;
    }

    /**
     * Removes the last element of the vector.
     *
     * @return the value of the deleted element
     */
    public long removeLast() {
        return remove(size - 1);
    }

    /**
     * Removes the first occurrence of an element with a given value.
     *
     * @param value the value of the element to be removed
     * @return <code>true</code> if the vector was changed as a result of this
     * operation, <code>false</code> otherwise
     */
    public boolean removeElement(final long value) {
        final int index = indexOf(value);
        if (index >= 0) {
            remove(index);
            return true;
        }
        return false;
    }

    /**
     * Clears the vector and deletes every element from it
     */
    public void clear() {
        // Capacity is kept and values are not zeroed; setSize zeroes slots when growing again.
        size = 0;
    }

    /**
     * Sets all elements of the vector to a given value.
     *
     * @param value the value to be set
     */
    public void fill(final long value) {
        Arrays.fill(data, 0, size, value);
    }

    /**
     * Checks that the vector contains an element with a given value.
     *
     * @param value the value to be checked
     * @return <code>true</code> if the vector contains an element with the
     * parameter value, <code>false</code> otherwise
     */
    public boolean contains(final long value) {
        return indexOf(value, 0) >= 0;
    }

    /**
     * Finds the index of the first element with a given value.
     *
     * @param value the value to be searched
     * @return the index of the first occurrence of the parameter value starting
     * from the index 0. Returns -1 if the vector does not contain the value.
     */
    public int indexOf(final long value) {
        return indexOf(value, 0);
    }

    /**
     * Finds the index of the first element with a given value starting from the
     * parameter index.
     *
     * @param value the value to be searched
     * @param index this parameter declares the first element in the array to be
     * checked
     * @return the index of the first occurrence of the parameter value starting
     * from the given index. Returns -1 if the vector does not contain the value
     * between the index parameter and the end of the vector.
     */
    public int indexOf(final long value, final int index) {
        // A negative start index is treated as 0.
        for (int i = Math.max(0, index); i < size; i++) {
            if (value == data[i]) {
                return i;
            }
        }
        return NOT_FOUND_INDEX;
    }

    /**
     * Searches the vector for an element with the given value, using the binary
     * search algorithm. The vector must be sorted, before it can be used with
     * this method.
     *
     * @param value the value to be searched for
     * @return index of the search key, if it is contained in the array;
     * <i>otherwise</i>, <tt>-1</tt>
     * @see Arrays#sort(long[])
     */
    public int indexOfWithBinarySearch(final long value) {
        // Only the first size elements are searched, so stale slots cannot match. Every not-found
        // result becomes -1, so no insertion point is returned. On an unsorted vector the result
        // is undefined.
        final int idx = Arrays.binarySearch(data, 0, size, value);
        return idx >= 0 ? idx : NOT_FOUND_INDEX;
    }

    /**
     * Returns the index of the last occurrence of a value in the vector.
     *
     * @param value the value of the element which is searched
     * @return index of the last occurrence of the value, or -1 if the value is
     * not occurred in the vector
     */
    public int lastIndexOf(final long value) {
        return lastIndexOf(value, size - 1);
    }

    /**
     * Returns the index of the last occurrence of a value in the vector,
     * beginning the search of the specified index.
     *
     * @param value the value of the element which is searched
     * @param index the index to start searching backwards from
     * @return index of the last occurrence of the value, or -1 if the value is
     * not occurred in the vector
     */
    public int lastIndexOf(final long value, final int index) {
        // The start index is clamped to the last element, so any index beyond the end searches the
        // whole vector.
        for (int i = Math.min(index, size() - 1); i >= 0; i--) {
            if (value == data[i]) {
                return i;
            }
        }
        return NOT_FOUND_INDEX;
    }

    /**
     * Counts the number of occurrences of a given value among the elements of
     * the vector.
     *
     * @param value the value whose number of occurrences should be calculated
     * @return the number of occurrences in the vector
     */
    public int count(final long value) {
        int count = 0;
        for (int i = 0; i < size; i++) {
            if (data[i] == value) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sorts the elements of this vector in ascending order.
     */
    public void sort() {
        Arrays.sort(data, 0, size);
    }

    /**
     * Reverses the elements of this vector
     */
    public void reverse() {
        // Swaps pairs from the middle outwards; with an odd size the middle element stays in
        // place.
        for (int i = size / 2; --i >= 0;) {
            final int j = size - 1 - i;
            swap(data, i, j);
        }
    }

    /**
     * Swaps two elements of an array.
     *
     * @param array the array to be modified by swapping
     * @param i the index of the first elements
     * @param j the index of the second element
     */
    private static void swap(final long[] array, final int i, final int j) {
        final long t = array[i];
        array[i] = array[j];
        array[j] = t;
    }

    @Override
    public LongVector clone() {
        final LongVector other;
        try {
            // super.clone copies size and shares data, so data must be replaced next.
            other = (LongVector) super.clone();
        } catch (CloneNotSupportedException e) {
            // this should not happen, since we implement
            // Cloneable
            throw new RuntimeException(e);
        }

        // The clone gets its own array trimmed to size, so its capacity equals its size.
        other.data = Arrays.copyOf(data, size);
        return other;
    }

    /**
     * Converts the vector to an array. This new array can be
     * modified independently, the modification won't affect the elements of the
     * vector.
     *
     * @return a new array containing the same elements of the vector
     */
    public long[] toArray() {
        return Arrays.copyOf(data, size);
    }

    @Override
    public String toString() {
        if (size == 0) {
            return "[]";
        } else if (size == 1) {
            return "[" + get(0) + "]";
        } else {
            final StringBuilder result = new StringBuilder(size * 3);
            result.append('[');
            result.append(get(0));
            for (int i = 1; i < size; i++) {
                result.append(',');
                result.append(get(i));
            }
            result.append(']');

            return result.toString();
        }
    }

    /**
     * Returns an immutable view on this vector as a list of Long objects.
     *
     * @return an immutable list view of this vector
     */
    public List<Long> asUnmodifiableList() {
        // A live view: later changes to the vector show through it. AbstractList rejects set, add
        // and remove with UnsupportedOperationException.
        return new AbstractList<Long>() {
            public Long get(int index) {
                return LongVector.this.get(index);
            }

            public int size() {
                return LongVector.this.size();
            }
        };
    }
}

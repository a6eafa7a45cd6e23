package beldetia.common.util;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Fast vector which stores int (32 bit) numbers, without boxing them as
 * <code>ArrayList&lt;Integer&gt;</code> does.
 *
 */
public final class IntVector implements Cloneable, Serializable {

    /**
     * Rule: size is between 0 and data.length. Slots from size on hold stale values and are never
     * read, which is why clear and remove only move size.
     */
    private static final long serialVersionUID = -2634562095377418466L;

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
    private int[] data;

    /**
     * Number of elements in the vector.
     */
    private int size;

    /**
     * Creates a vector with a DEFAULT_INITIAL_CAPACITY initial capacity.
     */
    public IntVector() {
        this(DEFAULT_INITIAL_CAPACITY);
    }

    /**
     * Creates a vector with a given initial capacity.
     *
     * @param initialCapacity the number of elements which is reserved on
     * startup, should be non-negative
     */
    public IntVector(int initialCapacity) {
        if (initialCapacity < 0) {
            throw new IllegalArgumentException("The initial capacity (" + initialCapacity + ") should be non-negative.");
        }
        data = new int[initialCapacity];
    }

    /**
     * Creates a vector based on the content of a given array.
     *
     * @param array the array whose content is stored in the new vector
     */
    public IntVector(final int[] array) {
        // The array is copied, so later changes to it do not reach the vector.
        data = Arrays.copyOf(array, array.length);
        size = array.length;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final IntVector other = (IntVector) obj;
        // Only the first size elements are compared. Capacity and stale slots do not matter, so
        // vectors with equal elements are equal whatever their capacity.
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
        int result = 1;
        for (int i = 0; i < size; i++) {
            // This is the List.hashCode formula over the elements. For {1, 2}: 31*1+1 = 32, then
            // 31*32+2 = 994. It therefore matches the hash of asUnmodifiableList.
            result = 31 * result + data[i];
        }
        return result;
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
     * Trims the capacity of the vector to match the number of elements.
     */
    public void trimToSize() {
        if (data.length > size) {
            // toArray returns a new array of exactly size entries.
            data = toArray();
        }
    }

    /**
     * Increases the current capacity of the vector.
     *
     * @param minCapacity the lower limit of the calculated capacity
     */
    public void ensureCapacity(final int minCapacity) {
        if (minCapacity > data.length) {
            // Grows by half. For example, capacity 10 needing 11 becomes 15. From capacity 0 the
            // product is 0, so minCapacity is used.
            final int newCapacity = Math.max((int) (data.length * CAPACITY_INCREAMENT_FACTOR), minCapacity);
            data = Arrays.copyOf(data, newCapacity);
        }
    }

    /**
     * Returns the value at a certain position.
     *
     * @param index zero based index of the element
     * @return the value of the element
     */
    public int get(final int index) {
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
    public void set(final int index, final int value) {
        if (index >= size) {
            throw new IndexOutOfBoundsException(String.format("%d index is invalid, element count is %d ", index, size));
        }
        data[index] = value;
    }

    /**
     * Sets the number of elements. Elements past the new size are dropped; new elements are 0.
     *
     * @param newSize the new number of elements (a negative value clears the vector)
     */
    public void setSize(int newSize) {
        newSize = Math.max(0, newSize);
        if (newSize > size) {
            ensureCapacity(newSize);
            // Zero-filling is needed because clear and remove leave old values in the slots past
            // size.
            Arrays.fill(data, size, newSize, 0);
        }
        size = newSize;
    }

    /**
     * @return The first element of the vector.
     * @throws java.util.NoSuchElementException if the vector is empty
     */
    public int firstElement() {
        if (size == 0) {
            throw new NoSuchElementException("The vector is empty.");
        }
        return data[0];
    }

    /**
     * @return The last element of the vector.
     * @throws java.util.NoSuchElementException if the vector is empty
     */
    public int lastElement() {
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
    public void add(final int value) {
        ensureCapacity(size + 1);
        data[size++] = value;
    }

    /**
     * Inserts an element; the elements at and after the index move one place on.
     *
     * @param index position of the new element (at most the current size)
     * @param value the value of the new element
     */
    public void add(final int index, final int value) {
        // An index equal to size is allowed and appends.
        if (index > size) {
            throw new IndexOutOfBoundsException(String.format("%d index is invalid, element count is %d ", index, size));
        }
        ensureCapacity(size + 1);
        // arraycopy copies overlapping ranges as if through a temporary array, so shifting right
        // in place keeps every element.
        System.arraycopy(data, index, data, index + 1, size - index);
        data[index] = value;
        size++;
    }

    /**
     * Appends all elements of an other vector to the end of this vector.
     *
     * @param other the vector whose elements are appended
     * @return <code>true</code> if this vector was changed
     */
    public boolean addAll(final IntVector other) {
        if (other == null) {
            throw new IllegalArgumentException("The input should not be null.");
        }
        // Adding a vector to itself works. other.data is read before ensureCapacity may replace
        // data, so the source array still holds the old elements.
        return addElements(other.data, 0, other.size);
    }

    /**
     * Appends all elements from an array to the end of this vector.
     *
     * @param array the array whose elements are appended
     * @return <code>true</code> if this vector was changed
     */
    public boolean addAll(final int[] array) {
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
     * @return <code>true</code> if this vector was changed
     */
    public boolean addElements(final int[] array, final int offset, final int length) {
        // A range running past the end of the array is clipped to the array end.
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
    public int remove(final int index) {
        // get checks the index before anything is shifted.
        final int old = get(index);
        final int numToMove = size - index - 1;
        if (numToMove > 0) {
            System.arraycopy(data, index + 1, data, index, numToMove);
        }
        size--;
        return old;
    }

    /**
     * Removes the last element of the vector.
     *
     * @return the value of the deleted element
     */
    public int removeLast() {
        return remove(size - 1);
    }

    /**
     * Counts the occurrences of a value.
     *
     * @param value the value to count
     * @return the number of elements equal to the value
     */
    public int count(final int value) {
        int count = 0;
        for (int i = 0; i < size; i++) {
            if (data[i] == value) {
                count++;
            }
        }
        return count;
    }

    /**
     * Reverses the order of the elements.
     */
    public void reverse() {
        for (int i = 0, j = size - 1; i < j; i++, j--) {
            final int t = data[i];
            data[i] = data[j];
            data[j] = t;
        }
    }

    /**
     * Removes the first occurrence of an element with a given value.
     *
     * @param value the value of the element to be removed
     * @return <code>true</code> if the vector was changed
     */
    public boolean removeElement(final int value) {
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
        // Old values stay in the array; setSize zero-fills them when the vector grows again.
        size = 0;
    }

    /**
     * Checks that the vector contains an element with a given value.
     *
     * @param value the value to be checked
     * @return <code>true</code> if the vector contains the value
     */
    public boolean contains(final int value) {
        return indexOf(value, 0) >= 0;
    }

    /**
     * Finds the index of the first element with a given value.
     *
     * @param value the value to be searched
     * @return the index of the first occurrence, or -1
     */
    public int indexOf(final int value) {
        return indexOf(value, 0);
    }

    /**
     * Finds the index of the first element with a given value starting from the
     * parameter index.
     *
     * @param value the value to be searched
     * @param index the first element to be checked
     * @return the index of the first occurrence from index on, or -1
     */
    public int indexOf(final int value, final int index) {
        // A negative start index is taken as 0.
        for (int i = Math.max(0, index); i < size; i++) {
            if (value == data[i]) {
                return i;
            }
        }
        return NOT_FOUND_INDEX;
    }

    /**
     * Sorts the elements of this vector in ascending order.
     */
    public void sort() {
        // Only the elements are sorted. The stale slots past size are left alone.
        Arrays.sort(data, 0, size);
    }

    @Override
    public IntVector clone() {
        final IntVector other;
        try {
            other = (IntVector) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
        // super.clone copies the field reference only. Without this copy both vectors would share
        // one array. The copy is trimmed to size.
        other.data = Arrays.copyOf(data, size);
        return other;
    }

    /**
     * Converts the vector to a new array, independent of the vector.
     *
     * @return a new array containing the same elements of the vector
     */
    public int[] toArray() {
        return Arrays.copyOf(data, size);
    }

    @Override
    public String toString() {
        // Three characters per element plus the brackets is only a first capacity; the builder
        // grows as needed.
        final StringBuilder result = new StringBuilder(size * 3 + 2);
        result.append('[');
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                result.append(',');
            }
            result.append(data[i]);
        }
        return result.append(']').toString();
    }

    /**
     * Returns an immutable view on this vector as a list of Integer objects.
     *
     * @return an immutable list view of this vector
     */
    public List<Integer> asUnmodifiableList() {
        // The view reads through to this vector, so it shows later changes. AbstractList makes
        // set, add and remove throw UnsupportedOperationException.
        return new AbstractList<Integer>() {
            public Integer get(int index) {
                return IntVector.this.get(index);
            }

            public int size() {
                return IntVector.this.size();
            }
        };
    }
}

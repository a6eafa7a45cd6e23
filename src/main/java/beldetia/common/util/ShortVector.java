package beldetia.common.util;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * This class implements a dynamically expandable array for {@code short}
 * primitive values.
 * 
 */
public final class ShortVector implements Cloneable, Serializable {

    /**
     * Only the first size slots of data are elements; slots from size up to data.length are spare
     * capacity and may hold stale values.
     */
    private static final long serialVersionUID = 8407562362886825374L;

    private static final int NOT_FOUND_INDEX = -1;

    private static final int DEFAULT_INITIAL_CAPACITY = 10;

    /**
     * Growth factor for ensureCapacity; a capacity of 10 grows to 15, then to 22 (the product is
     * truncated to an int).
     */
    private static final float CAPACITY_INCREAMENT_FACTOR = 1.5f;

    private short[] data;

    private int size;

    /**
     * Starts empty with room for DEFAULT_INITIAL_CAPACITY elements before the first reallocation.
     */
    public ShortVector() {
        this(DEFAULT_INITIAL_CAPACITY);
    }

    /**
     * Constructs an empty vector with the specified initial capacity.
     * 
     * @param initialCapacity
     *            the initial capacity of the vector
     * @throws IllegalArgumentException
     *             if the specified initial capacity is negative
     */
    public ShortVector(int initialCapacity) {
        if (initialCapacity < 0) {
            throw new IllegalArgumentException("The initial capacity ("
                    + initialCapacity + ") should be non-negative.");
        }
        // A zero capacity is allowed; the first add then grows straight to the requested minimum,
        // because 0 times the factor is still 0.
        data = new short[initialCapacity];
    }

    /**
     * Copies the specified array into the vector.
     * 
     * @param array
     *            to be copied
     */
    public ShortVector(short[] array) {
        // The vector owns a copy, so later writes to the caller's array do not show through. A
        // null array throws NullPointerException.
        data = Arrays.copyOf(array, array.length);
        size = array.length;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match; the class is final, so this only rejects other types.
        if (getClass() != obj.getClass()) {
            return false;
        }

        ShortVector other = (ShortVector) obj;
        if (size != other.size) {
            return false;
        }
        // Only live elements are compared; differing spare capacity or stale slots beyond size
        // never affect equality.
        for (int i = 0; i < size; i++) {
            if (data[i] != other.data[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Same 31-based scheme as Arrays.hashCode(short[]) over the first size elements, so it
        // agrees with equals.
        int result = 1;
        for (int i = 0; i < size; i++) {
            result = 31 * result + data[i];
        }
        return result;
    }

    /**
     * Returns the current capacity of the vector.
     * 
     * @return the current capacity
     */
    public int capacity() {
        return data.length;
    }

    /**
     * Returns the number of elements inside the vector.
     * 
     * @return the size of the vector
     */
    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Sets the size of the vector. If the current size is increased then the
     * elements at the new indices are set to 0, otherwise if the size decreased
     * then the vector is truncated.
     * 
     * @param newSize
     *            final size of the vector
     * @see #size()
     */
    public void setSize(int newSize) {
        // A negative size is treated as 0 and does not throw.
        newSize = Math.max(0, newSize);
        // Shrinking only moves size; the storage and old values past the new size are kept until
        // overwritten.
        if (newSize <= size) {
            size = newSize;
        } else {
            ensureCapacity(newSize);
            // The zero fill is needed because slots past size may still hold values from before an
            // earlier shrink or clear.
            Arrays.fill(data, size, newSize, (short) 0);
            size = newSize;
        }
    }

    /**
     * Trims the vector to be equal to its size. If the current size is smaller
     * than the capacity then the internal storage is truncated, otherwise
     * nothing happens.
     * 
     * @see #size()
     */
    public void trimToSize() {
        // toArray copies exactly size elements, so after this the capacity equals the size.
        if (data.length > size) {
            data = toArray();
        }
    }

    /**
     * Makes the vector capable to store at least the specified number of
     * elements.
     * 
     * @param minCapacity
     *            required minimum capacity
     */
    public void ensureCapacity(int minCapacity) {
        // Never shrinks; a request at or below the current capacity does nothing.
        if (minCapacity > data.length) {
            // Grows by at least the factor so repeated appends cost amortized constant time, but
            // jumps straight to minCapacity when that is larger, for example 12 elements needed at
            // capacity 5 gives 12 rather than 7.
            int newCapacity = Math.max(
                    (int) (data.length * CAPACITY_INCREAMENT_FACTOR),
                    minCapacity);
            data = Arrays.copyOf(data, newCapacity);
        }
    }

    /**
     * Returns the element at the specified position in the vector.
     * 
     * @param index
     *            index of the element to return
     * @return the element at the specified position in the vector
     * @throws IndexOutOfBoundsException
     *             if index is out of range (index < 0 || index >= size())
     * @see #set(int, short)
     */
    public short get(int index) {
        // Only the upper bound is checked here; a negative index fails on the array access, also
        // with an IndexOutOfBoundsException subclass.
        if (index >= size) {
            throw new IndexOutOfBoundsException(String.format(
                    "%d index is invalid, element count is %d ", index, size));
        }
        return data[index];
    }

    /**
     * Replaces the element at the specified position in the vector. The old
     * element is lost.
     * 
     * @param index
     *            index of the element to replace
     * @param value
     *            element to be stored at the specified position
     * @throws IndexOutOfBoundsException
     *             if index is out of range (index < 0 || index >= size())
     * @see #get(int)
     */
    public void set(int index, short value) {
        // Same bound rule as get: an index at or past size throws even when it is still inside the
        // capacity.
        if (index >= size) {
            throw new IndexOutOfBoundsException(String.format(
                    "%d index is invalid, element count is %d ", index, size));
        }
        data[index] = value;
    }

    /**
     * Returns the first element of the vector.
     * 
     * @return the first element of the vector
     * @throws NoSuchElementException
     *             if this vector is empty
     */
    public short firstElement() {
        if (size == 0) {
            throw new NoSuchElementException("The vector is empty.");
        }
        return data[0];
    }

    /**
     * Returns the last element of the vector.
     * 
     * @return the last element of the vector
     * @throws NoSuchElementException
     *             if this vector is empty
     */
    public short lastElement() {
        if (size == 0) {
            throw new NoSuchElementException("The vector is empty.");
        }
        return data[size - 1];
    }

    /**
     * Appends a new element to the end of the vector.
     * 
     * @param value
     *            element to appended to the vector
     * @see #add(int, short)
     */
    public void add(short value) {
        int newCount = size + 1;
        // Growth happens only when the array is full; ensureCapacity then applies the growth
        // factor.
        if (newCount > data.length) {
            ensureCapacity(newCount);
        }
        data[size++] = value;
    }

    /**
     * Inserts the specified element into the specified position. Each element at
     * an index greater than or equal to index gets shifted up by one position.
     * 
     * @param index
     *            the index to insert the new element
     * @param value
     *            the element to insert
     * @throws IndexOutOfBoundsException
     *             if index is out of range (index < 0 || index > size ())
     * @see #add(short)
     */
    public void add(int index, short value) {
        // index == size is allowed and appends at the end.
        if (index > size) {
            throw new IndexOutOfBoundsException(String.format(
                    "%d index is invalid, element count is %d ", index, size));
        }
        ensureCapacity(size + 1);
        // The overlapping copy moves the tail up one slot; System.arraycopy handles the overlap as
        // if through a temporary copy.
        System.arraycopy(data, index, data, index + 1, size - index);
        data[index] = value;
        size++;
    }

    /**
     * Appends all elements of the specified {@code ShortVector} to the end of
     * this {@code ShortVector}.
     * 
     * @param other
     *            specifies the {@code ShortVector} to be added
     * @return {@code true} if any element was added
     */
    public boolean addAll(ShortVector other) {
        if (other == null) {
            throw new IllegalArgumentException("The input should not be null.");
        }
        // Only the other vector's live elements are copied, never its spare capacity.
        return addElements(other.data, 0, other.size);
    }

    /**
     * Appends all elements in the specified array to this vector.
     * 
     * @param array
     *            specifies the array containing elements to be added
     * @return {@code true} if any element was added
     */
    public boolean addAll(short[] array) {
        if (array == null) {
            throw new IllegalArgumentException(
                    "The input array should not be null.");
        }
        return addElements(array, 0, array.length);
    }

    /**
     * Appends a part of the specified array to this vector.
     * 
     * @param array
     *            the source array
     * @param offset
     *            start position in the source array
     * @param length
     *            number of elements to copy from the source array
     * @return {@code true} if elements were successfully added to the vector
     *         otherwise it returns {@code false} if it was called with
     *         non-positive {@code length}
     */
    public boolean addElements(short[] array, int offset, int length) {
        // The end is clipped to the array length, so a length reaching past the array end copies
        // only what exists. For example, offset 2 and length 10 on a 5-element array copies 3
        // elements.
        int endIndex = Math.min(offset + length, array.length);
        int numOfAdded = endIndex - offset;
        // A zero or negative count leaves the capacity as is, since the requested minimum is not
        // above the current size.
        ensureCapacity(size + numOfAdded);
        System.arraycopy(array, offset, data, size, numOfAdded);
        size += numOfAdded;
        return numOfAdded > 0;
    }

    /**
     * Removes an element at the specified position from the vector. Each
     * element, which was previously in a higher position, gets shifted down by
     * one. The old element is returned.
     * 
     * @param index
     *            the index of the element to remove
     * @return the element previously at the specified position
     * @throws IndexOutOfBoundsException
     *             if index is out of range (index < 0 || index >= size())
     * @see #removeLast()
     * @see #removeElement(short)
     */
    public short remove(int index) {
        // Calling get first does the bounds check and captures the value before the shift
        // overwrites it.
        short old = get(index);

        // Removing the last element needs no shift. For example, size 5 and index 4 gives 0
        // elements to move.
        int numToMove = size - index - 1;
        if (numToMove > 0) {
            System.arraycopy(data, index + 1, data, index, numToMove);
        }
        // The freed tail slot keeps its old value; it is outside size and is never read as an
        // element.
        size--;

        return old;
    }

    /**
     * Removes an element from the last position of this vector. The old
     * element is returned.
     * 
     * @return the element that was in the last position
     * @throws IndexOutOfBoundsException
     *             if the vector is empty (size() == 0)
     * @see #remove(int)
     */
    public short removeLast() {
        // On an empty vector this asks for index -1, and the array access throws
        // IndexOutOfBoundsException.
        return remove(size - 1);
    }

    /**
     * Removes the element from the vector that is equal (value) to the
     * specified element.
     * 
     * @param value
     *            the element to remove
     * @return {@code true}, if the vector contained the specified element
     *         otherwise {@code false}
     * @see #remove(int)
     * @see #removeLast()
     */
    public boolean removeElement(short value) {
        int index = indexOf(value);
        if (index >= 0) {
            remove(index);
            return true;
        }
        return false;
    }

    /**
     * Removes all indices from the vector. The contained elements are lost.
     */
    public void clear() {
        // Capacity and stored values are kept; the old values are overwritten by zeros if setSize
        // grows the vector again.
        size = 0;
    }

    /**
     * Fills the vector with the specified value.
     * 
     * @param value
     *            the value stored at every position
     */
    public void fill(short value) {
        // Only live elements are filled; spare capacity is untouched.
        Arrays.fill(data, 0, size, value);
    }

    /**
     * Determines whether the vector contains the specified element.
     * 
     * @param value
     *            the queried element
     * @return {@code true} if this vector contains the specified element,
     *         otherwise {@code false}
     * @see #indexOf(short)
     * @see #indexOf(short, int)
     */
    public boolean contains(short value) {
        return indexOf(value, 0) >= 0;
    }

    /**
     * Returns the index of the first occurrence of the specified value in this
     * vector. If the vector does not contain the specified element then this
     * method returns {@value #NOT_FOUND_INDEX}.
     * 
     * @param value
     *            element to search for
     * @return the index of the first occurrence of the specified element or
     *         {@value #NOT_FOUND_INDEX} if the vector does not contain element
     * @see #indexOf(short, int)
     * @see #indexOfWithBinarySearch(short)
     * @see #lastIndexOf(short)
     * @see #lastIndexOf(short, int)
     */
    public int indexOf(short value) {
        return indexOf(value, 0);
    }

    /**
     * Returns the index of the first occurrence of the specified value, in the
     * vector, at or after index. If the vector does not contain the value then
     * this method returns {@value #NOT_FOUND_INDEX}.
     * 
     * @param value
     *            object to find
     * @param index
     *            where to start the search
     * @return the index of the first found object or {@value #NOT_FOUND_INDEX}
     *         if the vector does not contain value
     * @see #indexOf(short)
     * @see #indexOfWithBinarySearch(short)
     * @see #lastIndexOf(short)
     * @see #lastIndexOf(short, int)
     */
    public int indexOf(short value, int index) {
        // A negative start index is clamped to 0 instead of throwing.
        for (int i = Math.max(0, index); i < size; i++) {
            if (value == data[i]) {
                return i;
            }
        }
        return NOT_FOUND_INDEX;
    }

    /**
     * Searches the vector for the specified value using the binary search
     * algorithm and returns its index. The vector contents must be in ascending
     * order.
     * 
     * @param value
     *            the queried value
     * @return the index of the specified element or {@value #NOT_FOUND_INDEX}
     *         if it is not found
     * @see #indexOf(short)
     * @see #indexOf(short, int)
     * @see #lastIndexOf(short)
     * @see #lastIndexOf(short, int)
     */
    public int indexOfWithBinarySearch(short value) {
        // The result is defined only if the first size elements are sorted ascending, for example
        // after sort(). With duplicates, any matching index may be returned. The library's
        // negative insertion point is collapsed to NOT_FOUND_INDEX.
        int idx = Arrays.binarySearch(data, 0, size, value);
        return idx >= 0 ? idx : NOT_FOUND_INDEX;
    }

    /**
     * Returns the index of the last occurrence of the specified object in the
     * vector.
     * 
     * 
     * @param value
     *            the object to find
     * @return the index of the specified object or {@value #NOT_FOUND_INDEX} if
     *         the vector does not contain the specified object
     * @see #indexOf(short)
     * @see #indexOf(short, int)
     * @see #indexOfWithBinarySearch(short)
     * @see #lastIndexOf(short, int)
     */
    public int lastIndexOf(short value) {
        // On an empty vector the start index is -1, so the loop does not run and NOT_FOUND_INDEX
        // is returned.
        return lastIndexOf(value, size - 1);
    }

    /**
     * Returns the index of the last occurrence of the specified object searches
     * counting backwards starting at index. If the vector does not contain the
     * value then this method returns {@value #NOT_FOUND_INDEX}.
     * 
     * @param value
     *            the object to find
     * @param index
     *            where to start the search
     * @return the index of the found object or {@value #NOT_FOUND_INDEX}
     * @see #indexOf(short)
     * @see #indexOf(short, int)
     * @see #indexOfWithBinarySearch(short)
     * @see #lastIndexOf(short)
     */
    public int lastIndexOf(short value, int index) {
        // A start index past the end is clamped to the last element; a negative one finds nothing.
        for (int i = Math.min(index, size() - 1); i >= 0; i--) {
            if (value == data[i]) {
                return i;
            }
        }
        return NOT_FOUND_INDEX;
    }

    /**
     * Returns the number of occurrences of the specified element in the vector.
     * 
     * @param value
     *            the queried element
     * @return the number of occurrences
     */
    public int count(short value) {
        int count = 0;
        for (int i = 0; i < size; i++) {
            if (data[i] == value) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sorts the elements in this vector into ascending order.
     */
    public void sort() {
        // Only the live range is sorted, so stale values in spare capacity never move into it.
        Arrays.sort(data, 0, size);
    }

    /**
     * Reverse the order of the elements in the vector.
     */
    public void reverse() {
        // The index runs from size/2 - 1 down to 0 and swaps with the mirror position; with an odd
        // size the middle element stays in place. For example, size 5 swaps 1 with 3, then 0 with
        // 4.
        for (int i = size / 2; --i >= 0;) {
            int j = size - 1 - i;
            swap(data, i, j);
        }
    }

    private static void swap(short[] array, int i, int j) {
        short t = array[i];
        array[i] = array[j];
        array[j] = t;
    }

    @Override
    public ShortVector clone() {
        // super.clone copies size; data is then replaced below so the copies never share storage.
        ShortVector other;
        try {
            other = (ShortVector) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e); // Never happens
        }
        // The clone gets capacity equal to size, not the original capacity.
        other.data = Arrays.copyOf(data, size);
        return other;
    }

    /**
     * Returns a new short[] representing the current state of the array.
     * 
     * @return a new short[] representing the current state of the array.
     * @see #ShortVector(short[])
     */
    public short[] toArray() {
        return Arrays.copyOf(data, size);
    }

    @Override
    public String toString() {
        if (size == 0) {
            return "[]";
        } else if (size == 1) {
            return "[" + get(0) + "]";
        }

        // Presized for about one digit plus a comma per element; the builder grows as needed for
        // longer numbers.
        StringBuilder result = new StringBuilder(size * 3);
        result.append('[');
        result.append(get(0));
        for (int i = 1; i < size; i++) {
            result.append(',');
            result.append(get(i));
        }
        result.append(']');
        return result.toString();
    }

    /**
     * Creates a Short type read-only {@code List} view of this vector as an
     * immutable list.
     * 
     * @return immutable view of this vector as a {@code List}
     */
    public List<Short> asUnmodifiableList() {
        // This is a live view, not a copy: later changes to the vector show through, and the
        // AbstractList mutators throw UnsupportedOperationException.
        return new AbstractList<Short>() {
            @Override
            public Short get(int index) {
                return ShortVector.this.get(index);
            }

            @Override
            public int size() {
                return ShortVector.this.size();
            }
        };
    }

}

package beldetia.common.util;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * This class represents a vector (resizable array) of {@code float} values.
 * 
 */
public final class FloatVector implements Cloneable, Serializable {
    /**
     * Fixed so that serialized forms stay compatible when the class changes.
     */
    private static final long serialVersionUID = -2327634131748729635L;

    /**
     * The returned index when the searched element is not found.
     */
    private final static int NOT_FOUND_INDEX = -1;

    /**
     * The default initial capacity of a newly constructed {@code FloatVector}
     * .
     */
    private final static int DEFAULT_INITIAL_CAPACITY = 10;

    /**
     * The array will be expanded (with a factor of 1.5) when the value of size
     * becomes larger than the length of element array.
     */
    private final static float CAPACITY_INCREAMENT_FACTOR = 1.5f;

    /**
     * Contains the data.
     */
    private float[] data;

    /**
     * The value of size is the number of the stored elements in this vector.
     * 
     * @serial
     */
    private int size;

    // Constructors

    /**
     * Constructs an empty vector with the default initial capacity of 10.
     */
    public FloatVector() {
        // Delegates so that the default capacity goes through the same non-negative check.
        this(DEFAULT_INITIAL_CAPACITY);
    }

    /**
     * Constructs an empty vector with the specified initial capacity.
     * 
     * @param initialCapacity
     *            The initial capacity of vector, it should be non-negative.
     * 
     * @exception IllegalArgumentException
     *                If initialCapacity is less than zero.
     * 
     */
    public FloatVector(int initialCapacity) {
        // A zero capacity is allowed. ensureCapacity still grows it, because it takes the larger
        // of the 1.5 product and the requested size.
        if (initialCapacity < 0) {
            throw new IllegalArgumentException("The initial capacity ("
                    + initialCapacity + ") should be non-negative.");
        }

        data = new float[initialCapacity];
    }

    /**
     * Constructs a vector containing the elements from input array.
     * 
     * @param array
     *            The input array with the elements of the vector.
     * 
     */
    public FloatVector(float[] array) {
        // Copies the array so that later changes to the caller's array do not reach this vector,
        // and the reverse.
        data = Arrays.copyOf(array, array.length);
        size = array.length;
    }

    // Basic operations

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Only the first size slots count. Elements are compared with !=, so NaN never matches NaN
        // here, while 0.0f and -0.0f match.
        FloatVector other = (FloatVector) obj;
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

    /**
     * Uses the same scheme as Arrays.hashCode(float[]) over the live elements only, hashing each
     * value's bit pattern, with -0.0f hashed as 0.0f to agree with equals.
     */
    @Override
    public int hashCode() {
        int result = 1;

        for (int i = 0; i < size; i++) {
            result = 31 * result + Float.floatToIntBits(data[i] == 0.0f ? 0.0f : data[i]);
        }

        return result;
    }

    /**
     * @return The capacity of the vector (it is the length of element array).
     * 
     *         <p>
     *         Note, this method is faster than {@code toArray().length}.
     * </p>
     * 
     */
    public int capacity() {
        return data.length;
    }

    /**
     * @return The number of contained elements.
     * 
     */
    public int size() {
        return size;
    }

    /**
     * Tests if this vector has no elements.
     * 
     * @return True if an only if this vector has no elements; false otherwise.
     * 
     */
    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Sets the size of this vector.
     * 
     * <p>
     * If the new size is greater than the current size, new items are added at
     * the end of the vector with zero values.
     * </p>
     * 
     * @param newSize
     * 
     */
    public void setSize(int newSize) {
        // Negative sizes are clamped to zero instead of rejected.
        newSize = Math.max(0, newSize);
        if (newSize <= size) {
            // Shrinking only moves the size. The dropped values stay in the array until they are
            // overwritten.
            size = newSize;
        } else {
            ensureCapacity(newSize);
            // Zeroes the newly exposed slots, because they may still hold values left from an
            // earlier shrink, remove or clear.
            Arrays.fill(data, size, newSize, 0.0F);
            size = newSize;
        }
    }

    /**
     * Trims the capacity of this vector to be the vector's current size. An
     * application can use this operation to minimize the storage of a vector.
     * 
     */
    public void trimToSize() {
        // Reallocates only when there is spare capacity.
        if (data.length > size) {
            data = toArray();
        }
    }

    /**
     * Ensures that this vector can hold at least the specified number of
     * elements.
     * 
     * @param minCapacity
     *            The minimum required capacity.
     * 
     */
    public void ensureCapacity(int minCapacity) {
        // The array never shrinks here. Growth is at least 1.5 times the old length, so repeated
        // appends stay amortized constant. For example, length 10 grows to 15, and length 1 grows
        // to 2.
        if (minCapacity > data.length) {
            int newCapacity = Math.max(
                    (int) (data.length * CAPACITY_INCREAMENT_FACTOR),
                    minCapacity);
            data = Arrays.copyOf(data, newCapacity);
        }
    }

    /**
     * Return the value of the element specified by index.
     * 
     * @param index
     *            The index of the element to return.
     * 
     * @return The value in the index-th element.
     * 
     * @throws IndexOutOfBoundsException
     *             If index is outside the closed range [0,size()-1].
     * 
     * @see #set(int, float)
     * 
     */
    public float get(int index) {
        // Only the upper bound is checked here. A negative index fails at the array access below.
        if (index >= size) {
            throw new IndexOutOfBoundsException(String.format(
                    "%d index is invalid, element count is %d ", index, size));
        }
        return data[index];
    }

    /**
     * Set the value of the element specified by index.
     * 
     * @param index
     *            The index of the element to be set.
     * 
     * @param value
     *            The value to store in the element.
     * 
     * @throws IndexOutOfBoundsException
     *             If index is outside the closed range [0,size()-1].
     * 
     * @see #get(int)
     * 
     */
    public void set(int index, float value) {
        // Writes are limited to the live range. The spare capacity can only be filled through add
        // or setSize.
        if (index >= size) {
            throw new IndexOutOfBoundsException(String.format(
                    "%d index is invalid, element count is %d ", index, size));
        }
        data[index] = value;
    }

    /**
     * Returns the first element (the item at index 0) of this vector.
     * 
     * @return The first element of this vector.
     * 
     * @throws NoSuchElementException
     *             If size is zero.
     * 
     */
    public float firstElement() {
        if (size == 0) {
            throw new NoSuchElementException("The vector is empty.");
        }
        return data[0];
    }

    /**
     * Returns the last element of this vector.
     * 
     * @return The last element of this vector.
     * 
     * @throws NoSuchElementException
     *             If size is zero.
     * 
     */
    public float lastElement() {
        if (size == 0) {
            throw new NoSuchElementException("The vector is empty.");
        }
        return data[size - 1];
    }

    /**
     * Appends the given item to the end of this vector.
     * 
     * @param value
     *            The new item.
     * 
     * @see #add(int, float)
     * 
     */
    public void add(float value) {
        // Checks the length directly so that the common case, where room is left, skips the call.
        int newCount = size + 1;
        if (newCount > data.length) {
            ensureCapacity(newCount);
        }
        data[size++] = value;
    }

    /**
     * Inserts the given item into the vector at the given position.
     * 
     * @param index
     *            The index of the new item in vector.
     * @param value
     *            The new item.
     * 
     * @throws IndexOutOfBoundsException
     *             If index is outside the closed range [0,size()].
     * 
     * @see #add(float)
     * 
     */
    public void add(int index, float value) {
        // index == size is allowed and appends at the end.
        if (index > size) {
            throw new IndexOutOfBoundsException(String.format(
                    "%d index is invalid, element count is %d ", index, size));
        }
        // Grows before shifting, so the arraycopy below has room for the element pushed past the
        // old end.
        ensureCapacity(size + 1);
        System.arraycopy(data, index, data, index + 1, size - index);
        data[index] = value;
        size++;
    }

    /**
     * Appends the given values to the end of this vector.
     * 
     * @param other
     *            The vector contains the appended values.
     * 
     * @return True if at least one value has been added.
     * 
     * @throws IllegalArgumentException
     *             If other is null.
     * 
     */
    public boolean addAll(FloatVector other) {
        if (other == null) {
            throw new IllegalArgumentException("The input should not be null.");
        }
        // Only other's live elements are copied. Passing this vector to itself works, because the
        // count is read before the data grows.
        return addElements(other.data, 0, other.size);
    }

    /**
     * Appends the given values to the end of this vector.
     * 
     * @param array
     *            The array contains the appended values.
     * 
     * @return True if at least one value has been added.
     * 
     * @throws IllegalArgumentException
     *             If array is null.
     * 
     */
    public boolean addAll(float[] array) {
        if (array == null) {
            throw new IllegalArgumentException(
                    "The input array should not be null.");
        }

        return addElements(array, 0, array.length);
    }

    /**
     * Copies the content of the given array from the given position to the end
     * of this vector.
     * 
     * @param array
     *            The source of the copy.
     * 
     * @param offset
     *            The index of the position where starts the copying.
     * 
     * @param length
     *            The number of items to be copied.
     * 
     * @return True if at least one value has been added.
     * 
     */
    public boolean addElements(float[] array, int offset, int length) {
        // The copied range is silently cut at the end of the source array. For example, offset 3,
        // length 10 and an array of length 5 copy 2 items.
        int endIndex = Math.min(offset + length, array.length);
        int numOfAdded = endIndex - offset;
        ensureCapacity(size + numOfAdded);
        System.arraycopy(array, offset, data, size, numOfAdded);
        size += numOfAdded;
        return numOfAdded > 0;
    }

    /**
     * Deletes the element located at index from this vector.
     * 
     * @param index
     *            The index of the element to be deleted.
     * 
     * @return The element located at index.
     * 
     * @see #removeLast()
     * 
     */
    public float remove(int index) {
        // Reads the value first. get also bounds-checks index before anything is moved.
        float old = get(index);
        int numToMove = size - index - 1;
        // Removing the last element needs no shift.
        if (numToMove > 0) {
            System.arraycopy(data, index + 1, data, index, numToMove);
        }
        --size;

        return old;
    }

    /**
     * Deletes the last element from this vector.
     * 
     * @return The removed last element.
     * 
     * @see #remove(int)
     * 
     */
    public float removeLast() {
        // On an empty vector this calls remove(-1), which fails on the array access.
        return remove(size - 1);
    }

    /**
     * Deletes the first occurrence of the given element from this vector.
     * 
     * <p>
     * If this vector contains this element, then it will be removed, otherwise
     * this vector will be unchanged.
     * </p>
     * 
     * @param value
     *            The element to remove.
     * 
     * @return True if this vector did contain this element.
     * 
     */
    public boolean removeElement(float value) {
        // Matches with ==, so a NaN element is never found and removed.
        int index = indexOf(value);
        if (index >= 0) {
            remove(index);
            return true;
        }
        return false;
    }

    /**
     * Removes every element from this vector.
     * 
     */
    public void clear() {
        // Keeps the array and its capacity. Old values remain but lie outside the live range.
        size = 0;
    }

    /**
     * Sets every element of this vector to the given value.
     * 
     * @param value
     *            The value to be set for every element of this vector.
     * 
     */
    public void fill(float value) {
        Arrays.fill(data, 0, size, value);
    }

    /**
     * Tests whether this vector contains a given item.
     * 
     * @param value
     *            The item searched for.
     * 
     * @return True if and only if this vector contains value.
     */
    public boolean contains(float value) {
        return indexOf(value, 0) >= 0;
    }

    /**
     * Searches for the first occurrence of the given element from the
     * beginning, returning the index.
     * 
     * @param value
     *            The item searched for.
     * @return The index of the first occurrence of value or -1 if value does
     *         not occur.
     * 
     */
    public int indexOf(float value) {
        return indexOf(value, 0);
    }

    /**
     * Returns the index of the given item within the vector, or -1 if it does
     * not occur.
     * 
     * @param value
     *            The item searched for.
     * @param index
     *            The index where the search begins.
     * @return The index of the first occurrence of value or -1 if value does
     *         not occur.
     * 
     */
    public int indexOf(float value, int index) {
        // A negative start is treated as 0. Matching uses ==, so NaN is never found.
        for (int i = Math.max(0, index); i < size; ++i) {
            if (value == data[i]) {
                return i;
            }
        }
        return NOT_FOUND_INDEX;
    }

    /**
     * Searches for an occurrence of the given element with using binary
     * search, returning the index.
     * 
     * <p>
     * If this vector has already been sorted, this method can be more efficient
     * then {@linkplain #indexOf(float)}.
     * </p>
     * 
     * @param value
     *            The item searched for.
     * @return The index of an occurrence of item, or -1 if item was not found.
     * 
     */
    public int indexOfWithBinarySearch(float value) {
        // The result is only meaningful if the live range is sorted. Arrays.binarySearch orders
        // values as Float.compare does, so it can find NaN and tells -0.0f from 0.0f.
        int idx = Arrays.binarySearch(data, 0, size, value);
        return (idx >= 0) ? idx : NOT_FOUND_INDEX;
    }

    /**
     * Searches for the last occurrence of the given element from the end,
     * returning the index.
     * 
     * @param value
     *            The item searched for.
     * 
     * @return The index of the last occurrence of value or -1 if value does
     *         not occur.
     * 
     */
    public int lastIndexOf(float value) {
        return lastIndexOf(value, size - 1);
    }

    /**
     * Searches backwards for the given item starting at index and returns the
     * index.
     * 
     * @param value
     *            The item searched for.
     * 
     * @param index
     *            The index of the backwards search starts.
     * 
     * @return The first occurrence from index down to 0 of the given item, or
     *         -1 if it does not occur.
     * 
     */
    public int lastIndexOf(float value, int index) {
        // A start past the end is clamped to the last element. On an empty vector the loop does
        // not run.
        for (int i = Math.min(index, size() - 1); i >= 0; --i) {
            if (value == data[i]) {
                return i;
            }
        }
        return NOT_FOUND_INDEX;
    }

    /**
     * Returns the number of items in the vector being equal to the given value.
     * 
     * @param value
     *            The searched for item.
     * 
     * @return The number of items being equals to value.
     * 
     */
    public int count(float value) {
        int count = 0;
        for (int i = 0; i < size; ++i) {
            if (data[i] == value) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Sorts this vector in increasing numerical order.
     * 
     */
    public void sort() {
        // Sorts only the live range. -0.0f comes before 0.0f and NaN comes last.
        Arrays.sort(data, 0, size);
    }

    /**
     * Exchanges the order of the items in the vector.
     * 
     * 
     */
    public void reverse() {
        // Swaps mirror pairs from the middle outward. With an odd size the middle element stays
        // put.
        for (int i = size / 2; --i >= 0;) {
            int j = size - 1 - i;

            swap(data, i, j);
        }
    }

    /**
     * Swaps the elements which are located at the i-th and j-th index of the
     * given array.
     * 
     * @param array
     *            The given array.
     * @param i
     *            The index of the first element to be swapped.
     * @param j
     *            The index of the second element to be swapped.
     * 
     */
    private static void swap(float[] array, int i, int j) {
        float t = array[i];
        array[i] = array[j];
        array[j] = t;
    }

    /**
     * Clones this vector instance
     * 
     * @return The cloned vector instance.
     * 
     */
    @Override
    public FloatVector clone() {
        FloatVector other;
        try {
            // Cannot fail, because the class implements Cloneable. The wrapping only satisfies the
            // checked exception.
            other = (FloatVector) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
        // Gives the clone its own array, trimmed to size, so the two vectors never share storage.
        other.data = Arrays.copyOf(data, size);
        return other;
    }

    /**
     * Returns a newly allocated array that contains the elements of this
     * vector.
     * 
     * @return The elements of this vector, as a newly allocated array.
     * 
     */

    public float[] toArray() {
        return Arrays.copyOf(data, size);
    }

    /**
     * Returns the string representation of this vector. The string consists of
     * a list of items enclosed in square brackets ("[]").
     * 
     */
    @Override
    public String toString() {
        if (size == 0) {
            return "[]";
        }
        if (size == 1) {
            return "[" + get(0) + "]";
        }

        // Sized by a rough estimate. StringBuilder grows as needed.
        final StringBuilder result = new StringBuilder(size * 3);
        result.append('[');
        result.append(get(0));
        for (int i = 1; i < size; ++i) {
            result.append(',');
            result.append(get(i));
        }
        result.append(']');
        return result.toString();
    }

    /**
     * Returns an unmodifiable list which corresponds to this vector.
     * 
     * <p>
     * This list reflects every change of {@linkplain FloatVector}, and it
     * allows to call static methods like {@linkplain java.util.Collections#binarySearch(java.util.List, Object)}
     * , {@linkplain java.util.Collections#min(java.util.Collection)} on the
     * {@linkplain FloatVector}.
     * </p>
     * 
     * @return An unmodifiable view of this vector as a list.
     */
    public List<Float> asUnmodifiableList() {
        // Keeps a reference to this vector and copies nothing, so the list sees every later
        // change. Only get and size are overridden, so the list's mutators throw
        // UnsupportedOperationException.
        final FloatVector vector = this;
        return new AbstractList<Float>() {
            @Override
            public Float get(int index) {
                return vector.get(index);
            }

            @Override
            public int size() {
                return vector.size();
            }
        };
    }
}

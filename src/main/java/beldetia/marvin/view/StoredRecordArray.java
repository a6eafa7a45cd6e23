/*
 * Holds a fixed number of StoredRecord slots addressed by index, backed either by a plain array
 * or, after setSparse, by a synchronized TreeMap that keeps only non-null slots. Exactly one of
 * array and map is non-null at a time, and most operations branch on which one it is. The length
 * is tracked separately in theSize, so the map form still reports a logical size. In the map form
 * an absent key stands for a null slot, and get, set, moveElements, unsetElements and setSize keep
 * to that.
 */
package beldetia.marvin.view;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Fixed-size array storing records.
 * Assumption: fixed size in sense that only get and set methods
 * are used, no insert-* and delete-* methods.
 * 
 * It is implemented either with an array or with a sparse map.
 */
class StoredRecordArray {
    /**
     * Logical slot count, kept in both modes.
     */
    private int theSize;
    private StoredRecord[] array;
    /**
     * Non-null only in sparse mode; holds only slots whose record is non-null.
     */
    private Map<Integer, StoredRecord> map;

    /**
     * Index and record pair returned by entryIterator, so callers get the slot number in both
     * modes.
     */
    static class Entry {
        private final int theIndex;
        private final StoredRecord theValue;

        private Entry(int i, StoredRecord r) {
            theIndex = i;
            theValue = r;
        }
        public int index() {return theIndex;}
        public StoredRecord value() {return theValue;}
    }

    /**
     * Starts in array mode with n null slots.
     */
    public StoredRecordArray(int n) {
        array = new StoredRecord[n];
        map = null;
        theSize = n;
    }

    /**
     * In sparse mode a missing key yields null, the same as an empty array slot; in array mode an
     * index out of range throws ArrayIndexOutOfBoundsException.
     */
    public StoredRecord get(int i) {
        if (array != null) {
            return array[i];
        }
        else {
            return map.get(i);
        }
    }

    /**
     * In sparse mode storing null removes the key instead of mapping it to null, so the map holds
     * only non-null records.
     */
    public void set(int i, StoredRecord r) {
        if (array != null) {
            array[i] = r;
        }
        else if (r != null) {
            map.put(i, r);
        }
        else {
            map.remove(i);
        }
    }

    /**
     * Clears slots offset to offset+len-1. In array mode end is clamped to the array length:
     * offset 8 and len 5 on size 10 clear slots 8 and 9. The map form needs no clamp, since
     * removing an absent key does nothing.
     */
    public void unsetElements(final int offset, final int len) {
        int end = offset + len;
        if (array != null) {
            if (end > array.length) {end = array.length;}
            for (int i = offset; i < end; i++) {
                array[i] = null;
            }
        }
        else {
            for (int i = offset; i < end; i++) {
                map.remove(i);
            }
        }
    }

    /**
     * In array mode this is System.arraycopy, which handles overlapping ranges, and source slots
     * outside the target range keep their records; in sparse mode each moved key is removed from
     * its old position.
     */
    public void moveElements(final int si, final int ti, final int n) {
        if (si == ti) {return;}
        if (array != null) {
            System.arraycopy(array, si, array, ti, n);
        }
        else {
            replaceElementIndexesInMap(si, ti, n);
        }
    }

    /**
     * Picks the walk direction so that, in overlapping ranges, no key is overwritten before it is
     * moved: moving up walks from the top, moving down walks from the bottom.
     */
    private void replaceElementIndexesInMap(final int startIndex, final int toIndex, final int elementCount) {
        int diff = toIndex - startIndex;
        if (toIndex > startIndex) { // moveElements: destination > source
            moveForwardInMap(startIndex, elementCount, diff);
        }
        else { // moveElements: destination < source
            moveBackwardInMap(startIndex, elementCount, diff);
        }
    }

    /**
     * diff is negative here; walking up from startIndex, each target i+diff has already been moved
     * away or lies outside the range. For example start 5, count 3, diff -2 moves keys 5, 6, 7 to
     * 3, 4, 5.
     */
    private void moveBackwardInMap(final int startIndex, final int elementCount, final int diff) {
        int end = startIndex+elementCount;
        for (int i = startIndex; i < end; i++) {
            changeKeyInMap(i, i+diff);
        }
    }
    /**
     * Moves the record under oldkey to newkey, replacing any record there; if oldkey is empty the
     * target is cleared too, the same as copying a null array slot.
     */
    private void changeKeyInMap(Integer oldkey, Integer newkey) {
        StoredRecord r = map.get(oldkey);
        if (r != null) {
            map.remove(oldkey);
            map.put(newkey, r);
        }
        else {
            map.remove(oldkey);
            map.remove(newkey);
        }
    }

    /**
     * Walks downward, so each key moves into a slot already moved away or beyond the range. For
     * example start 2, count 3, diff 2 moves keys 4, 3, 2 to 6, 5, 4.
     */
    private void moveForwardInMap(final int startIndex, final int elementCount, final int diff) {
        for (int i = startIndex+elementCount-1; i >= startIndex; i--) {
            changeKeyInMap(i, i+diff);
        }
    }

    /**
     * Growing keeps all records; shrinking drops slots at or above n. For example going from size
     * 10 to 4 copies slots 0 to 3 into a new array, or removes map keys 4 and up.
     */
    public void setSize(int n) {
        if (theSize == n) {return;}
        if (array != null) {
            int nmin = Math.min(theSize, n);
            StoredRecord[] newarr = new StoredRecord[n];
            System.arraycopy(array, 0, newarr, 0, nmin);
            array = newarr;
        }
        else {
            Iterator<Map.Entry<Integer, StoredRecord>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, StoredRecord> e = it.next();
                int i = e.getKey();
                if (i >= n) {
                    it.remove();
                }
            }
        }
        theSize = n;
    }

    public int size() {
        return theSize;
    }

    /**
     * @return StoredRecord iterator
     */
    public Iterator<StoredRecord> iterator() {
        // The array iterator visits every slot, nulls included; the map iterator visits only
        // stored records, in key order.
        if (array != null) {
            return new IteratorOverArray();
        }
        else {
            return new IteratorWrapperOverMapValuesIterator();
        }
    }

    /**
     * @return Entry iterator
     */
    public Iterator<Entry> entryIterator() {
        // Sparse mode walks a HashSet copy of the entries, so the order is unspecified and
        // remove() changes only the copy, not the map.
        if (array != null) {
            return new EntyIteratorOverArray();
        }
        else {
            return new EntryIteratorWrapperOverMapValuesIterator();
        }
    }

    /**
     * remove() sets the slot last returned by next() to null rather than shrinking the array; a
     * second remove() before the next next() throws.
     */
    private class IteratorOverArray implements Iterator<StoredRecord> {
        private int i = 0;
        private boolean remove_called = false;
        public boolean hasNext() {return (i < array.length);}
        public StoredRecord next() {
            remove_called = false;
            return array[i++];
        }
        public void remove() {
            if (remove_called) {
                throw new IllegalStateException("StoredRecordArray iterator: remove() already called for index "+i);
            }
            else if (i <= 0) {
                throw new IllegalStateException("StoredRecordArray iterator: remove() called before any next()");
            }
            array[i-1] = null;
            remove_called = true;
        }
    }
    private class EntyIteratorOverArray implements Iterator<Entry> {
        private int i = 0;
        private boolean remove_called = false;
        public boolean hasNext() {return (i < array.length);}
        public Entry next() {
            remove_called = false;
            Entry e = new Entry(i, array[i]);
            i++;
            return e;
        }
        public void remove() {
            if (remove_called) {
                throw new IllegalStateException("StoredRecordArray entryIterator: remove() already called for index "+i);
            }
            else if (i <= 0) {
                throw new IllegalStateException("StoredRecordArray entryIterator: remove() called before any next()");
            }
            array[i-1] = null;
            remove_called = true;
        }
    }
    private class IteratorWrapperOverMapValuesIterator implements Iterator<StoredRecord> {
        /**
         * Removing through this iterator removes the key from the backing map.
         */
        private Iterator<StoredRecord> it = map.values().iterator();
        public boolean hasNext() {return it.hasNext();}
        public StoredRecord next() {return it.next();}
        public void remove() {it.remove();}
    }
    private class EntryIteratorWrapperOverMapValuesIterator implements Iterator<Entry> {
        private Iterator<Map.Entry<Integer, StoredRecord>> it = new HashSet<Map.Entry<Integer, StoredRecord>>(map.entrySet()).iterator();
        public boolean hasNext() {return it.hasNext();}
        public Entry next() {
            Map.Entry<Integer, StoredRecord> e = it.next();
            return new Entry(e.getKey(), e.getValue());
        }
        public void remove() {it.remove();}
    }

    /**
     * @return true if sparse implementation is used
     */
    public boolean isSparse() {
        return (map != null);
    }

    /**
     * Switch between internal implementations:
     * array implementation and sparse map implementation.
     */
    public void setSparse() {
        // Switches to the other mode each call: in sparse mode it converts back to an array.
        if (array != null) {
            copyArrayToMap();
        }
        else {
            copyMapToArray();
        }
    }

    private void copyMapToArray() {
        // A new array of theSize slots; map keys become indexes and missing keys stay null.
        StoredRecord[] newarray = new StoredRecord[theSize];
        Iterator<Map.Entry<Integer, StoredRecord>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, StoredRecord> e = it.next();
            int i = e.getKey();
            newarray[i] = e.getValue();
        }
        array = newarray;
        map = null;
    }

    private void copyArrayToMap() {
        // Only non-null slots are copied; the TreeMap keeps keys sorted and is wrapped so single
        // map calls are synchronized.
        TreeMap<Integer, StoredRecord> newmap = new TreeMap<Integer, StoredRecord>();
        for (int i = 0; i < array.length; i++) {
            StoredRecord r = array[i];
            if (r != null) {
                newmap.put(new Integer(i), r);
            }
        }
        array = null;
        map = Collections.synchronizedSortedMap(newmap);
    }
}

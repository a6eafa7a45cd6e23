/*
 * Exposes a sorted selection of records from an MDocStorage as a StorageHandler. Relative access
 * treats an index as a position in the selection and maps it through the indices array, while
 * absolute access uses the index as a storage record number directly. The relative iterator walks
 * only the selected records; the absolute iterator walks every record in the storage and ignores
 * the selection.
 */
package beldetia.common.swing.io.output;

import beldetia.common.util.IntRange;
import beldetia.marvin.view.MDocStorage;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class SelectableStorageHandler implements StorageHandler {

    private final MDocStorage storage;
    /**
     * Record numbers of the selection, sorted ascending; relative lookup and iteration follow this
     * order.
     */
    private final int[] indices;

    public SelectableStorageHandler(MDocStorage storage) {
        // Without a range, the selection covers every record from 0 to the storage size minus one.
        this(storage, new IntRange(0, storage.getSize() - 1));
    }

    public SelectableStorageHandler(MDocStorage storage, IntRange range) {
        this.storage = storage;
        indices = range.toArray();
        Arrays.sort(indices);
    }

    public SelectableStorageHandler(MDocStorage storage, int[] indices) {
        this.storage = storage;
        // The caller's array is sorted in place and kept without copying.
        Arrays.sort(indices);
        this.indices = indices;
    }

    @Override
    public int size() {
        return indices.length;
    }

    @Override
    public int[] getIndices() {
        // A copy is returned so callers cannot reorder or change the stored selection.
        return Arrays.copyOf(indices, indices.length);
    }

    @Override
    public MDocument getRelativeDocument(int idx) throws MDocStorage.RecordUnavailableException, IOException {
        // With indices {2, 5, 9}, idx 1 loads record 5.
        return storage.getDoc(indices[idx], null);
    }

    @Override
    public MDocument getAbsoulteDocument(int idx) throws MDocStorage.RecordUnavailableException, IOException{
        return storage.getDoc(idx, null);
    }

    @Override
    public Iterator<Molecule> iterator() {
        return new SelectableStorageHandlerRelativeIterator();
    }

    @Override
    public Iterator<Molecule> absoluteIterator() {
        return new SelectableStorageHandlerAbsoluteIterator();
    }

    private class SelectableStorageHandlerRelativeIterator implements Iterator<Molecule> {
        int current = 0;

        @Override
        public boolean hasNext() {
            if (current < indices.length) {
                // hasNext loads the next record to prove it is readable, and any failure ends
                // iteration there instead of skipping to later selected records.
                return tryNextMoleculeIsReallyInStorage();
            } else {
                return false;
            }
        }

        private boolean tryNextMoleculeIsReallyInStorage() {
            try {
                storage.getDoc(indices[current], null).getPrimaryMolecule();
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public Molecule next() {
            try {
                // The position advances before the load, so a failed next still moves past that
                // record. Checked storage and IO failures are rethrown unchecked because
                // Iterator.next cannot declare them.
                return storage.getDoc(indices[current++], null).getPrimaryMolecule();
            } catch (MDocStorage.RecordUnavailableException e) {
                throw new UnsupportedOperationException("The Iterator tried to access an unavailable record.", e);
            } catch (IOException e) {
                throw new UnsupportedOperationException("An IO Exception has happenned.", e);
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("You can not remove elements whit this iterator.");
        }

    }

    private class SelectableStorageHandlerAbsoluteIterator implements Iterator<Molecule> {

        private int current = 0;

        @Override
        public boolean hasNext() {
            // The storage size is read on every call, so the walk follows the storage's current
            // size.
            return current < storage.getSize();
        }

        @Override
        public Molecule next() {
            try {
                return storage.getDoc(current++, null).getPrimaryMolecule();
            } catch (MDocStorage.RecordUnavailableException e) {
                throw new UnsupportedOperationException("The Iterator tried to access an unavailable record.", e);
            } catch (IOException e) {
                throw new UnsupportedOperationException("An IO Exception has happenned.", e);
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("You can not remove elements whit this iterator.");
        }

    }

}

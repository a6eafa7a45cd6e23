package beldetia.marvin.view;

import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.common.util.MProgressMonitor;
import beldetia.core.util.BondTable;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.io.MFieldAccessor;
import beldetia.marvin.io.fieldaccess.MoleculeFieldAccessor;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.PackedIntArray;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.prop.MMoleculeProp;

import com.beldetia.common.annotations.PublicAPI;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Handler for a list of documents in various sources. Raw documents
 * are read from the {@link MDocSource}. Transformed documents can be
 * gained from the cache.
 * <p>
 * This handler is able to deal with the following situations:
 * <ul>
 * <li>Standalone molecules and molecules associated with Strings
 * <li>Size changes of the list in the source
 * <li>Document transformations where only doc attributes can be stored
 *     (molecules cannot be changed to new ones)
 * <li>Extendable list size
 * </ul>
 */
@PublicAPI
public class MDocStorage {
        // the DocListHandler terminologies are not used consistently
        // in this class.
        // - The array of "records" contain all the data that needs
        //   to be stored in sync with a "record" (document) of the DocSource
        // - index is the index of the record in the DocumentSource or
        //   a record in the DocListHandler's own storage depending on
        //   the context (public, private method or field)
        // - the MDocStorage operates on indices that incorporate
        //   docSourceOffset so that they are compatible with
        //   the DocSource records


    private final static int INITIAL_LENGTH = 10;

    /**
     * Number of positions in the list. Capacity is storedRecords.size() and may be larger.
     */
    private int theSize; // size of the arrays allocated with arrayset
    private boolean sizeIsFinal = true; // if true, theSize cannot increase


    private StoredRecordArray storedRecords;

    // docList usage:
    // a dynamic list with an cache of limited length

    // operations allowed when a new mol is read
    private final static int F_SGCONTREXP = 1;
    private final static int F_HYDROGENIZE = 2;
    private final static int F_AROMATIZE = 4;
    private final static int F_CLEAN = 8;

    private MDocSource docSource = null;
    private MFieldAccessor fieldAccessor = new MoleculeFieldAccessor();

    /**
     * Local index k corresponds to source record docSourceOffset + k.
     */
    private int docSourceOffset = 0; // the reading operations of DocList
                                     // starts at this index in the DocSource
    private int docSourceMax = 0; // if != 0, then this is the limit for reading

    private List<Listener> listeners; // send messages when changes occur

    /**
     * Bit set of F_* flags. Operations applied to all cached documents are replayed on each new
     * one.
     */
    private int commandFlags = 0; // the commands to perform immediately
                                  // when a new mol occures
    private boolean contractExpandSwitch = true;
    private boolean hydrogenizeSwitch = true;
    private boolean aromatizeSwitch = true;
    private int aromatizeMethod = 0;
    private int cleanDimension = 2;
    private String cleanOptions = null;

    /**
     * Guards storedRecords and the access queue. Exposed by getCacheLock.
     */
    private Object cacheLock = new Object();

    public class RecordUnavailableException extends Exception {

        private int recordIndex;

        private RecordUnavailableException(int index, String msg) {
            super(msg);
            recordIndex = index;
        }

        public int getRecordIndex() {
            return recordIndex;
        }

        /**
         * The bounds are absolute source indices, computed from the source's current record count.
         */
        public int getRecordIndexMin() {
            return docSourceOffset;
        }

        public int getRecordIndexMax() {
            int n = docSource.getRecordCountMax();
            return docSourceOffset + n - 1;
        }

        public boolean isEndReached() {
            // The index is just past the last record, and the size can no longer grow.
            return (getRecordIndex() == getRecordIndexMax() + 1) &&
                    sizeIsFinal;
        }
    }

    public class CancellationException extends Exception {

        private CancellationException(String msg) {
            super(msg);
        }

        /**
         * Keeps the records read before cancellation by setting the size to them.
         */
        public void finishCancel() {
            setSizeAfterExtend();
        }
    }

    /**
     * Storage for 10 positions is allocated, but the list starts empty.
     */
    public MDocStorage() {
        this(INITIAL_LENGTH);
        theSize = 0;
    }

    public MDocStorage(int n) {
        theSize = n;
        storedRecords = new StoredRecordArray(n);
    }

    public MDocSource getDocSource() {
        return docSource;
    }

    public void setDocSource(MDocSource dp, int offset, int max) {
        docSource = dp;
        int oldoffset = docSourceOffset;
        docSourceOffset = offset;
        docSourceMax = max;
        // A source can still grow, so the size becomes final only when there is no source.
        sizeIsFinal = dp == null;
        synchronized (cacheLock) {
            // Existing records and queue entries are re-indexed to the new offset.
            shiftArrays(offset - oldoffset);
        }
    }

    public MFieldAccessor getFieldAccessor() {
        return fieldAccessor;
    }

    public void setFieldAccessor(MFieldAccessor fa) {
        fieldAccessor = fa;
    }

    /**
     * Re-indexes the stored records after the source offset changes by diff, because local index =
     * source index - offset. For example, if the offset goes from 5 to 8 (d=3), local 3 becomes
     * local 0, and locals 0..2 fall out of the window and leave the cache queue. The caller holds
     * cacheLock.
     */
    private void shiftArrays(int diff) { // synch(cacheLock)
        int d = diff;
        if (d > 0) { // toward higher indices
            int n = theSize - d;
            if (n > 0) {
                storedRecords.moveElements(d, 0, n);
            }
            if(n>=0) {
                storedRecords.unsetElements(n, d);
            }
            if (accessQueue != null) {
                for (int i = 0; i < accessQueue.length; i++) {
                    int k = accessQueue[i] - 1;
                    if (k >= 0) {
                        k -= d;
                        if (k >= 0) {
                            accessQueue[i] = k + 1;
                        } else { // cancels this cached position
                            removeAccessQueueEntryOnly(i);
                            i--;
                        }
                    }
                }
            }
        } else if (d < 0) { // towards lower indices
            // The offset decreased. Records move to higher local indices, and queue entries pushed
            // to or past theSize are removed.
            d = -d;
            int n = theSize - d;
            if (n > 0) {
                storedRecords.moveElements(0, d, n);
            }
            // The first d positions now refer to source records that have not been read, so they
            // must not keep old data.
            storedRecords.unsetElements(0, Math.min(d, theSize));
            if (accessQueue != null) {
                for (int i = 0; i < accessQueue.length; i++) {
                    int k = accessQueue[i] - 1;
                    if (k >= 0) {
                        k += d;
                        if (k < theSize) {
                            accessQueue[i] = k + 1;
                        } else {
                            removeAccessQueueEntryOnly(i);
                            i--;
                        }
                    }
                }
            }
        }
    }

    public int getOffset() {
        return docSourceOffset;
    }

    public int getDocSourcePosition() {
        MDocSource dp = docSource;
        // Returns -1 when there is no source.
        return (dp != null) ? dp.getRecordCount() : -1;
    }

    public void addListener(Listener listener) {
        if (listeners == null) {
            listeners = new ArrayList<Listener>();
        }
        // A listener is registered at most once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Returns all listeners registered to this storage, or null if none.
     */
    public Listener[] getListeners() {
        if (listeners == null) {
            return null;
        }
        Listener[] arr = new Listener[listeners.size()];
        listeners.toArray(arr);
        return arr;
    }

    /**
     * Sets the registered listeners.
     */
    public void setListeners(Listener[] arr) {
        if (arr == null) {
            listeners = null;
        } else {
            listeners = new ArrayList<Listener>();
            for (int i = 0; i < arr.length; i++) {
                listeners.add(arr[i]);
            }
        }
    }

    public int getSize() {
        return theSize;
    }

    /**
     * In general this call should be avoided when the number of docs is
     * not known in advance (e.g., because input documents are read from
     * stdin).
     * The usual way is to call countRecords().
     *
     * Changes the list size but keeps contents at begin of list.
     * The arrays containing the stored record lists are also reallocated.
     * If n is smaller, then the list is cut to length n.
     */
    public void setSize(int n) {
        ensureCapacity(n, true);
        setSize0(n);
    }

    public boolean isSizeFinal() {
        return sizeIsFinal;
    }

    private void setSize0(int n) {
        int old = theSize;
        // No notification is sent when the size does not change.
        if (old == n) {
            return;
        }
        theSize = n;

        // Shrinking discards records past n and their queue entries. Growing leaves storage alone,
        // because the caller ensures capacity.
        if (n < old) {
            synchronized (cacheLock) {
                // some molecules at the end of the array were cached:
                storedRecords.unsetElements(n, old - n);
                // the now nonexistent molecules needs to be removed from cache:
                if (accessQueue != null) {
                    for (int i = 0; i < accessQueue.length; i++) {
                        int k = accessQueue[i] - 1;
                        if (k >= n) {
                            removeAccessQueueEntryOnly(i);
                            i--;
                        }
                    }
                }
            }
        }

        if (listeners != null) {
            // send messages
            for (int i = 0; i < listeners.size(); i++) {
                Listener listener = listeners.get(i);
                listener.storageSizeChanged(this, old, n);
            }
        }
    }

    private void setFinalSize(int n) {
        // trims the capacity if it is too small or too large
        int capacity = getCapacity();
        // The capacity is trimmed when it is below n or more than one and a half times n. For
        // example, with n=10 the limit is 15, so a capacity of 16 is cut to 10.
        if (capacity < n || capacity > (3 * n + 1) / 2) {
            setCapacity(n);
        }

        if (getSize() != n) {
            setSize0(n);
        }
        if (storedRecords.size() != n) {
            storedRecords.setSize(n);
        }

        // Listeners are notified after the size is final.
        sizeIsFinal = true;
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            Listener listener = listeners.get(i);
            listener.storageSizeFinalized(this);
        }
    }

    private int getCurrentSize() {
        return docSource.getRecordCountMax() - docSourceOffset;
    }

    /**
     * Sets the size to the number of records the source has seen so far, past the offset. Nothing
     * happens when the offset lies beyond them.
     */
    private void setSizeAfterExtend() {
        int n = getCurrentSize();
        if (n >= 0) {
            ensureCapacity(n, true);
            setSize0(n);
        }
    }

    public int getCapacity() {
        return storedRecords.size();
    }

    /**
     * Reallocates the stored records array and adjusts the cache queue
     * to fulfill the new capacity. If there are records at positions larger
     * than this capacity, then those records are discarded.
     */
    private void setCapacity(int n) {
        synchronized (cacheLock) {
            storedRecords.setSize(n);
            if (accessQueue != null) {
                for (int i = 0; i < accessQueue.length; i++) {
                    if (accessQueue[i] - 1 >= n) {
                        removeAccessQueueEntryOnly(i);
                        i--;
                    }
                }
            }
        }

        // Shrinking the capacity below the size also shrinks the size.
        if (theSize > n) {
            setSize0(n);
        }
    }

    /**
     * Growing with more=true leaves 50% headroom. For example, n=10 allocates 15 and n=1 allocates
     * 2.
     */
    private void ensureCapacity(int n, boolean more) {
        if (storedRecords.size() < n) {
            setCapacity(more ? (3 * n + 1) / 2 : n);
        }
    }

    public int getCacheCapacity() {
        int[] a = accessQueue;
        return (a != null) ? a.length : 0;
    }

    public void setCacheCapacity(int max) {
        if (getCacheCapacity() != max) {
            // Record storage must be able to hold at least as many positions as the cache.
            if (getCapacity() < max) {
                setCapacity(max); // does not change array contents
            }

            synchronized (cacheLock) {
                // A capacity of 0 disables the cache, and all stored records are dropped.
                if (max == 0) {
                    accessQueue = null;
                    accessQueuePointer = 0;
                    storedRecords.setSparse(); // removes all entries
                } else {
                    if (accessQueue != null) {
                        int d = max - accessQueue.length;
                        if (d > 0) {
                            growCache(d);
                        } else if (d < 0) {
                            shrinkCache(-d);
                        }
                    } else {
                        accessQueue = new int[max];
                        accessQueuePointer = 0;
                        storedRecords.setSparse(); // removes all entries
                    }
                }
            }
        }
    }

    private void growCache(int d) {
        // New empty slots are inserted at the pointer, and older entries move up by d. The pointer
        // stays where it is, so the empty slots are filled before any eviction happens.
        int max = accessQueue.length + d;
        int[] tmp = new int[max];
        System.arraycopy(accessQueue, 0, tmp, 0, accessQueuePointer);
        System.arraycopy(accessQueue, accessQueuePointer, tmp,
                accessQueuePointer + d, accessQueue.length - accessQueuePointer);
        accessQueue = tmp;

        for (Iterator<StoredRecord> it = storedRecords.iterator(); it.hasNext();) {
            StoredRecord rec = it.next();
            if (rec != null) {
                int index = rec.getAccessQueueIndex();
                int j = index - 1;
                if (j >= accessQueuePointer) {
                    rec.setAccessQueueIndex(index + d);
                }
            }
        }
    }

    private void shrinkCache(int d) {
        int max = accessQueue.length - d;
        int[] tmp = new int[max];
        // The pointer lies inside the retained length. The d oldest entries, starting at the
        // pointer, are dropped, and the entries after them move down by d.
        if (accessQueuePointer < max) {
            System.arraycopy(accessQueue, 0, tmp, 0, accessQueuePointer);
            System.arraycopy(accessQueue, accessQueuePointer + d, tmp,
                    accessQueuePointer, max - accessQueuePointer);

            // removes the dropped entries from the stored records:
            for (int i = accessQueuePointer; i < accessQueuePointer + d; i++) {
                int k = accessQueue[i] - 1;
                if (k >= 0) {
                    storedRecords.set(k, null);
                }
            }

            for (Iterator<StoredRecord> it = storedRecords.iterator(); it.hasNext();) {
                StoredRecord rec = it.next();
                if (rec != null) {
                    int index = rec.getAccessQueueIndex();
                    int j = index - 1;
                    if (j >= accessQueuePointer + d) {
                        rec.setAccessQueueIndex(index - d);
                    } else if (j >= accessQueuePointer) {
                        rec.setAccessQueueIndex(0);
                    }
                }
            }
        } else {
            // The pointer lies beyond the new length. Only the max most recent entries, just
            // before the pointer, are kept. For example, with length 8, pointer 6 and max 4, slots
            // 2..5 are kept as 0..3 and the pointer restarts at 0 (the oldest).
            int d2 = accessQueuePointer - max;
            System.arraycopy(accessQueue, d2, tmp, 0, max);

            // removes the dropped entries from the stored records:
            for (int i = 0; i < d2; i++) {
                int k = accessQueue[i] - 1;
                if (k >= 0) {
                    storedRecords.set(k, null);
                }
            }
            for (int i = accessQueuePointer; i < accessQueue.length; i++) {
                int k = accessQueue[i] - 1;
                if (k >= 0) {
                    storedRecords.set(k, null);
                }
            }

            for (Iterator<StoredRecord> it = storedRecords.iterator(); it.hasNext();) {
                StoredRecord rec = it.next();
                if (rec != null) {
                    int index = rec.getAccessQueueIndex();
                    int j = index - 1;
                    if (j >= d2 && j < accessQueuePointer) {
                        rec.setAccessQueueIndex(index - d2);
                    } else { // j< d2 || j>=accessQueuePointer
                        rec.setAccessQueueIndex(0);
                        if (rec.isEmpty()) {
                            it.remove();
                        }
                    }
                }
            }

            // The kept part is full and in LRU order, so slot 0 is the oldest and is the next to
            // be replaced.
            accessQueuePointer = 0;
        }

        accessQueue = tmp;
    }

    /**
     * Indices follow queue slot order, not access order. Without a cache, every position from 0 to
     * size-1 is reported.
     */
    public int[] getCachedDocIndices() {
        int[] tmp;
        if (accessQueue != null) {
            synchronized (cacheLock) {
                int n = 0;
                for (int i = 0; i < accessQueue.length; i++) {
                    int k = accessQueue[i] - 1;
                    if (k >= 0) {
                        n++;
                    }
                }
                tmp = new int[n];
                for (int i = 0, j = 0; i < accessQueue.length; i++) {
                    int k = accessQueue[i] - 1;
                    if (k >= 0) {
                        tmp[j++] = k;
                    }
                }
            }
        } else { // without cache: all docs are cached
            tmp = new int[getSize()];
            for (int i = 0; i < tmp.length; i++) {
                tmp[i] = i;
            }
        }
        return tmp;
    }

    public boolean isRewindable() {
        // The list can be revisited if the source rewinds or the cache can hold every position.
        return (docSource == null) || docSource.isRewindable() ||
                getCacheCapacity() >= getCapacity();
    }

    /**
     * Returns the document labeled by {@code key} in position {@code k}.
     * {@code key} is a field key produced by the {@link MFieldAccessor},
     * or {@code null}.
     */
    public MDocument getDoc(int k, String key)
            throws RecordUnavailableException, IOException {
        try {
            return getDoc(k, key, null);
        } catch (CancellationException ex) {
            return null;
        }
    }

    /**
     * Returns the document labeled by {@code key} in position {@code k}.
     * {@code key} is a field key produced by the {@link MFieldAccessor},
     * or {@code null}.
     */
    public MDocument getDoc(int k, String key, MProgressMonitor pmon)
            throws RecordUnavailableException,
            CancellationException, IOException {
        // A null key means the main document. Field documents only exist after the main document
        // was loaded and retrieveFields ran.
        if (key == null) {
            return getMainDoc(k, pmon);
        } else { // labeled document of the k-th document
            StoredRecord rec = storedRecords.get(k);
            String[] fieldDocumentKeys=null;
            if(rec != null) {
                fieldDocumentKeys=rec.getFieldDocumentKeys();
            }
            MDocument d;
            if (fieldDocumentKeys != null) {
                synchronized (cacheLock) {
                    d = getCachedDoc0(k, key);
                    if (d != null && !isFixed(k)) {
                        accessCachedDoc(k);
                    }
                }
            } else if (rec != null && rec.getMainDocument() != null ||
                       docSource == null) {
                d = null; // irrelevant if the doc at k is cached
            } else {
                // Loading the main document fills the field documents through storeMainDoc and
                // retrieveFields.
                getMainDoc(k, pmon); // loads k-th doc for the first time
                synchronized (cacheLock) {
                    d = getCachedDoc0(k, key);
                }
            }

            return d;
        }
    }

    /**
     * Returns the molecule in position {@code k}.
     */
    public MDocument getMainDoc(int k)
            throws RecordUnavailableException, IOException {
        try {
            return getMainDoc(k, null);
        } catch (CancellationException ex) {
            return null;
        }
    }

    /**
     * Returns the molecule in position {@code k}.
     */
    public MDocument getMainDoc(int k, MProgressMonitor pmon) throws
            RecordUnavailableException, CancellationException, IOException {
        // There are three cases. If the document is cached, it is returned and counted as an
        // access. If the source has already passed k, the source is re-read only when it is
        // rewindable, and null is returned otherwise. If k is unseen, the source is read forward
        // up to k.
        MDocument d;
        // Positions at or past theSize are treated as uncached even if capacity exists.
        StoredRecord rec = (k < theSize) ? storedRecords.get(k) : null;

        if (rec != null && rec.getMainDocument() != null) {
            if (!isFixed(k)) {
                synchronized (cacheLock) {
                    accessCachedDoc(k); // registers the access on the cache
                }
            }
            d = rec.getMainDocument();
        } else if (docSource == null || k < docSource.getRecordCountMax() -
                   docSourceOffset) {
            // the k-th doc has already been seen by the doc source:
            if (docSource != null && docSource.isRewindable()) {
                docSource.seekRecord(docSourceOffset + k, null);
                if (rec == null || rec.getMainDocument() == null) {
                    // After the seek, readDoc reads exactly record k and caches it.
                    readDoc(); // stores the k-th doc in cache
                    rec = storedRecords.get(k);
                }
                d = (rec != null) ? rec.getMainDocument() : null;
            } else {
                d = null;
            }
        } else { // the k-th doc is unseen: extends the sizes up to (k+1)
            // Record k is unseen, so the size is extended up to k+1.
            tryToExtend(k + 1, pmon);
            if ((rec = storedRecords.get(k)) != null) {
                d = rec.getMainDocument();
            } else {
                d = null;
            }
        }

        return d;
    }

    /**
     * Without a source, labels are 1-based absolute indices. For example, offset 5 and k=0 give
     * "6".
     */
    public String getDocLabel(int k, MDocument doc) {
        int irec = docSourceOffset + k;
        return (docSource != null) ?
                docSource.getDocLabel(irec, doc) :
                String.valueOf(irec + 1);
    }

    /**
     * Reads forward until local index newsz-1 is available. If the source ends first, the size is
     * finalized and RecordUnavailableException is thrown. If pmon cancels the read,
     * CancellationException is thrown.
     */
    private void tryToExtend(int newsz, MProgressMonitor pmon) throws
            RecordUnavailableException, CancellationException, IOException {
        // the k-th doc is unseen: extends the size of the data arrays up to k
        if (docSource != null) {
            int k = newsz - 1;
            int kmax = docSource.getRecordCountMax() - docSourceOffset;
            if (docSourceMax != 0) {
                // Requests are clamped to the docSourceMax window, which starts at the offset.
                if (k >= docSourceMax) {
                    k = docSourceMax - 1;
                }
                if (kmax > docSourceMax) {
                    kmax = docSourceMax;
                }
            }
            try {
                docSource.seekRecord(docSourceOffset + k, pmon);
            } catch (MolFormatException ex) {
                // Reaching the end of the file while seeking is not an error here. The
                // record-count checks below decide what happened.
                if (!(ex.getFinalCause() instanceof EOFException)) {
                    throw ex;
                }
            } catch (EOFException ex) {
                // no record found
            }
            // The source stopped just before record k, so k has not been read yet. Either k lies
            // past a known final end or past docSourceMax, or one more read is attempted.
            if (docSource.getRecordCount() == docSourceOffset + k) {
                // if the next molecule is outside the limit of docSource,
                // seekRecord goes to end of records and nothing more can be read.
                if ((k >= kmax && isSizeFinal()) ||
                        (docSourceMax != 0 && newsz - 1 >= docSourceMax)) {
                    int n = docSource.getRecordCountMax();
                    throw new RecordUnavailableException(docSourceOffset + k,
                            "Cannot extend storage beyond end of input source. (" +
                            (docSourceOffset + k) + " is out of range [" +
                            docSourceOffset + ", " + (docSourceOffset + n - 1) +
                            "])");
                } else { // still possible to read some more
                    // forces document reading:
                    readDoc();
                }
            }

            // The source did not advance to just past record k. Reading ended early, either
            // because pmon cancelled it or because the input ended.
            if (docSource.getRecordCount() != docSourceOffset + k + 1) {
                // only if reading has been interrupted by the pmon:
                if (pmon != null && pmon.isCanceled()) {
                    throw new CancellationException("Reading canceled");
                }

                // If the offset is larger than the number of records, n is clamped to 0. For
                // example, with offset 0, a request for k=20 and 12 records, the size becomes
                // final at 12 and the message gives the range [0, 11].
                int n = docSource.getRecordCountMax() - docSourceOffset;
                if (n < 0) {
                    n = 0;
                }
                setFinalSize(n); // sets the list length to the number of
                // available molecules
                throw new RecordUnavailableException(docSourceOffset + k,
                        "Cannot extend storage beyond end of input source. (" +
                        (docSourceOffset + k) + " is out of range [" +
                        docSourceOffset + ", " + (docSourceOffset + n - 1) +
                        "])");
            }

            setSizeAfterExtend();
        }
    }

    /**
     * Forces a reading of all molecules, if not cancelled by {@code pmon}.
     * Possibly, does not reset the position of the docSource.
     *@return The number of molecules found. If the parsing is cancelled,
     * then -1 is returned.
     */
    public int countRecords(MProgressMonitor pmon, int dt,
                            Runnable sizeupdater, int max) throws IOException {
        if (docSource == null) {
            return getSize();
        }

        if (docSource.isEndReached()) {
            return docSource.getRecordCountMax();
        }

        int k = docSource.getRecordCount();
        docSource.seekForward(max, pmon, dt, sizeupdater);
        int k2 = docSource.getRecordCountMax();

        // On cancellation the size covers the records counted so far, and the size stays
        // non-final.
        if (pmon!=null && pmon.isCanceled()) {
            setSize(k2 - docSourceOffset);
            return -1;
        }

        // The original reading position is restored after counting.
        docSource.seekRecord(k, null);
        int sz = k2 - docSourceOffset;
        if (docSource.isEndReached()) {
            setFinalSize(sz);
        } else {
            setSize(sz);
        }

        return k2;
    }

    /**
     * Forces a reading to the indicated fraction of the input, if not
     * cancelled by {@code pmon}. Possibly, does not reset the position
     * of the docSource.
     *@return The number of molecules found. If the parsing is cancelled,
     * then -1 is returned.
     */
    @Deprecated
    public int countRecordsInFraction(double q, int ncols,
                                      MProgressMonitor pmon) throws IOException {
        if (docSource == null) {
            return getSize();
        }

        if (docSource.isEndReached()) {
            int m = docSource.getRecordCountMax();
            // rounds q*m to a multiple of ncols:
            int k = ((int) (q * (m + ncols - 1) / ncols)) * ncols;
            if (k > m) {
                k = m;
            }
            return k;
        }

        int k = docSource.getRecordCount();
        docSource.seekRecordAtFraction(q, docSourceOffset, docSourceMax, ncols,
                                       pmon);
        int k2 = docSource.getRecordCount();

        if (pmon != null && pmon.isCanceled()) {
            setSize(getCurrentSize());
            return -1;
        }

        docSource.seekRecord(k, null);
        if (docSource.isEndReached()) {
            // sets the list length to the number of available molecules:
            setFinalSize(docSource.getRecordCountMax() - docSourceOffset);
        } else {
            setSize(getCurrentSize());
        }

        return k2;
    }

    /**
     * Tests whether the fraction {@code x} of the records is already
     * known by the docSource.
     */
    public boolean isFractionQuicklyAvailable(double x) {
        if (docSource == null) {
            return true;
        }
        int max = getCurrentSize();
        return docSource.getRecordCountMax() - docSourceOffset >= x * max;
    }

    /**
     * This object synchronizes the cache operations.
     */
    public Object getCacheLock() {
        return cacheLock;
    }

    /**
     * Returns 0 if nothing is cached.
     */
    public int getMaxDimCached() {
        int dim = 0;
        synchronized (cacheLock) {
            for (Iterator<StoredRecord> it = storedRecords.iterator(); it.hasNext();) {
                StoredRecord rec = it.next();
                MDocument doc = (rec != null) ? rec.getMainDocument() : null;
                dim = getMaxDim(doc, dim);
            }
        }
        return dim;
    }

    private static int getMaxDim(MDocument doc, int dim) {
        int maxDim = dim;
        if (doc != null) {
            Molecule[] m = doc.getAllNonEmptyMolecules();
            for (int j = 0; j < m.length; j++) {
                int d = m[j].getDim();
                if (d > maxDim) {
                    maxDim = d;
                }
            }
        }

        return maxDim;
    }

    /**
     * Returns the cached document labeled by {@code key} in position
     * {@code k}, or null if it is not cached.
     */
    public MDocument getCachedDoc(int k, String key) {
        synchronized (cacheLock) {
            if (k >= storedRecords.size()) {
                return null;
            }

            MDocument d = getCachedDoc0(k, key);
            // does not register this as an access if the position is already fixed
            if (d != null && !isFixed(k)) {
                accessCachedDoc(k); // registers the access on the cache
            }
            return d;
        }
    }

    /**
     * This method takes no lock itself. Public callers take cacheLock, and the processing methods
     * call it without registering an access.
     */
    private MDocument getCachedDoc0(int k, String key) {
        // not synchronized, to avoid deadlocks by synchronized(cacheLock)
        if (key == null) { // main document in the k-th record
            StoredRecord rec = storedRecords.get(k);
            return (rec != null) ? rec.getMainDocument() : null;
        }

        // labeled document of the k-th document
        int i = getExistingMolFieldIndex(k, key);
        if (i >= 0) {
            StoredRecord rec = storedRecords.get(k);
            // Field documents are indexed by field position, with no main-molecule slot at 0.
            return rec.getFieldDocuments()[i];
        }

        return null;
    }

    /**
     * With a key, doc becomes field key of record k, created if needed. The field's molecule is
     * also stored as a property of the main molecule.
     */
    public void storeDoc(MDocument doc, int k, String key) {
        if (key == null) {
            storeMainDoc(doc, k);
        } else { // doc represents field key of molecule k
            MDocument maindoc = null;
            Molecule mainmol = null;
            try {
                maindoc = getMainDoc(k, null);
                mainmol = (maindoc != null) ?
                          (Molecule) maindoc.getMainMoleculeGraph() :
                          null;
            } catch (Exception ex) {
                System.err.println("storeDoc(doc, " + k + ", " + key +
                                   "): cannot getMainDoc(" + k + ")");
            }

            // This creates the field slot if the key is new.
            int i = getMolFieldIndex(k, key); // i registers the doc to field key

            // this method should be normally called only for existing fields
            StoredRecord rec = storedRecords.get(k);
            String[] fieldDocumentKeys=rec.getFieldDocumentKeys();
            MDocument[] fieldDocuments=rec.getFieldDocuments();

            fieldDocumentKeys[i] = key;
            fieldDocuments[i] = doc;

            if (maindoc != null && mainmol != null) {
                MoleculeGraph m = (doc != null) ? doc.getMainMoleculeGraph() :
                                  null;
                mainmol.setPropertyObject(key, m);
            }
        }
    }

    /**
     * A null doc drops position k from the cache. A fixed record keeps its non-document data.
     */
    public void storeMainDoc(MDocument doc, int k) {
        if (doc == null) {
            synchronized (cacheLock) {
                StoredRecord rec = storedRecords.get(k);
                if (accessQueue != null && rec != null) {
                    int i = rec.getAccessQueueIndex() - 1;
                    if (i != -1) {
                        removeAccessQueueEntry(i);
                        --i;
                    }
                }

                // Fixed records hold user data such as selections and labels, so only the document
                // is cleared.
                if (rec != null && rec.isFixed()) {
                    rec.clearDoc();
                } else {
                    storedRecords.set(k, null); // frees memory
                }
            }
        } else {
            StoredRecord rec;
            synchronized (cacheLock) {
                // Fixed positions stay out of the queue. Others are registered first, which may
                // evict the oldest entry and creates an empty record at k.
                if (!isFixed(k)) {
                    ensureCapacity(k + 1, true);
                    accessCachedDoc(k); // registers the access on the cache
                }
                rec = storedRecords.get(k);
                if (rec == null) {
                    rec = new StoredRecord(doc);
                    storedRecords.set(k, rec);
                } else {
                    rec.setMainDocument(doc);
                }
            }

            // Runs outside cacheLock.
            retrieveFields(rec, k);
            // Storing beyond the current size grows the list to k+1.
            if (k >= theSize) {
                setSize0(k + 1);
            }
        }
    }

    private int getExistingMolFieldIndex(int k, String key) {
        // returns -1 if the field does not exist
        StoredRecord rec = storedRecords.get(k);

        String[] keys = (rec != null) ? rec.getFieldDocumentKeys() : null;
        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
                if (keys[i].equalsIgnoreCase(key)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private int getMolFieldIndex(int k, String key) {
        // Returns the index of an existing field. Otherwise it appends key as a new field and
        // grows every per-field array by one slot.
        int i = getExistingMolFieldIndex(k, key);
        if (i >= 0) {
            return i;
        }

        StoredRecord rec = storedRecords.get(k);
        if (rec == null) {
            synchronized (cacheLock) {
                storedRecords.set(k, rec = new StoredRecord(null));
            }
        }
        String[] keys = rec.getFieldDocumentKeys();
        MDocument[] docs = rec.getFieldDocuments();
        MolPainter[] painters = rec.getMolPainters();
        DPoint3[] centers = rec.getMolCenters();
        int[][] selat = rec.getSelectedAtoms();
        int[][] atsetseqs = rec.getAtomSetSeqs();
        List<List<List<Integer>>> bondsetseqs = rec.getBondSetSeqs();

        if (keys != null) {
            int n = keys.length;

            /// reallocation of arrays:
            String[] tmpkeys = new String[n + 1];
            MDocument[] tmpdocs = new MDocument[n + 1];
            System.arraycopy(keys, 0, tmpkeys, 0, n);
            System.arraycopy(docs, 0, tmpdocs, 0, n);
            tmpkeys[n] = key;
            tmpdocs[n] = null;

            rec.setFieldDocumentKeys(tmpkeys);
            rec.setFieldDocuments(tmpdocs);

            if (painters != null) {
                // Painters, centers, selected atoms and set sequences keep slot 0 for the main
                // molecule, so they need n+2 slots for n+1 fields.
                MolPainter[] tmp = new MolPainter[n + 2];
                //first element is the molecule painter
                System.arraycopy(painters, 0, tmp, 0, n + 1);
                rec.setMolPainters(tmp);
            }
            if (centers != null) {
                DPoint3[] tmp = new DPoint3[n + 2];
                //first element is the molecule center
                System.arraycopy(centers, 0, tmp, 0, n + 1);
                rec.setMolCenters(tmp);
            }
            if (selat != null) {
                int[][] tmp = new int[n + 2][];
                //first element is the array of selected atoms
                System.arraycopy(selat, 0, tmp, 0, n + 1);
                rec.setSelectedAtoms(tmp);
            }
            if (atsetseqs != null) {
                int[][] tmp = new int[n + 2][];
                //first element is the array of atom set seqs
                System.arraycopy(atsetseqs, 0, tmp, 0, n + 1);
                rec.setAtomSetSeqs(tmp);
            }
            if (bondsetseqs != null) {
                List<List<List<Integer>>> tmp2 = new ArrayList<List<List<Integer>>>(bondsetseqs);
                tmp2.add(null);
                rec.setBondSetSeqs(tmp2);
            }
            // The new field's index is n, the old number of fields.
            return n;
        } else { // allocation of first elements of the arrays

            keys = new String[1];
            keys[0] = key;
            rec.setFieldDocumentKeys(keys);
            rec.setFieldDocuments(new MDocument[1]);
            if (painters != null) {
                MolPainter[] tmp = new MolPainter[2];
                tmp[0] = painters[0];
                rec.setMolPainters(tmp);
            }
            if (centers != null) {
                DPoint3[] tmp = new DPoint3[2];
                tmp[0] = centers[0];
                rec.setMolCenters(tmp);
            }
            if (selat != null) {
                int[][] tmp = new int[2][];
                tmp[0] = selat[0];
                rec.setSelectedAtoms(tmp);
            }
            if (atsetseqs != null) {
                int[][] tmp = new int[2][];
                tmp[0] = atsetseqs[0];
                rec.setAtomSetSeqs(tmp);
            }
            if (bondsetseqs != null) {
                List<List<List<Integer>>> tmp2 = new ArrayList<List<List<Integer>>>();
                tmp2.addAll(bondsetseqs);
                tmp2.add(null);
                rec.setBondSetSeqs(tmp2);
            }
            return 0;
        }
    }

    /**
     * Rebuilds the field documents from the main molecule's fields. A missing property becomes an
     * empty molecule. A molecule property is cloned. Other property types are skipped, so field
     * positions need not match the accessor's key order.
     */
    private void retrieveFields(StoredRecord rec, int k) {
        MDocument doc = rec.getMainDocument();
        Molecule mol = (Molecule) doc.getMainMoleculeGraph();
        String[] keys = fieldAccessor.getKeys(k, mol);
        MProp[] props = new MProp[keys.length];
        fieldAccessor.getFields(k, mol, keys, props);
        List<String> keylist = new ArrayList<String>();
        List<MDocument> doclist = new ArrayList<MDocument>();
        for (int i = 0; i < props.length; i++) {
            String key = keys[i];
            MProp p = props[i];
            if (p == null) {
                keylist.add(key);
                doclist.add(new MDocument(new Molecule()));
            } else if (p instanceof MMoleculeProp) {
                Molecule m = ((MMoleculeProp) p).getMolecule().clone();
                keylist.add(key);
                doclist.add(new MDocument(m));
            }
        }
        int n = keylist.size();
        if (n != 0) {
            MDocument[] fieldDocuments = new MDocument[n];
            String[] fieldDocumentKeys = new String[n];
            doclist.toArray(fieldDocuments);
            keylist.toArray(fieldDocumentKeys);
            rec.setFieldDocuments(fieldDocuments);
            rec.setFieldDocumentKeys(fieldDocumentKeys);
        } else {
            rec.setFieldDocuments(null);
            rec.setFieldDocumentKeys(null);
        }
    }

    /**
     * Tests if position k is fixed in its {@link StoredRecord}.
     */
    public boolean isFixed(int k) {
        // The index is checked against the capacity, not the size.
        if (k >= storedRecords.size()) {
            return false;
        }
        StoredRecord rec = storedRecords.get(k);
        return rec != null && rec.isFixed();
    }

    /**
     * Sets position k to fixed in its {@link StoredRecord}.
     */
    public void setFixed(int k) {
        synchronized (cacheLock) {
            // Sparse storage accepts any index. Dense storage is bounded by its capacity.
            if (k >= storedRecords.size() && !storedRecords.isSparse()) {
                throw new IndexOutOfBoundsException("index " + k +
                                                    " is larger than the capacity (" +
                                                    storedRecords.size() + ")");
            }
            StoredRecord rec = storedRecords.get(k);
            if (rec == null) {
                rec = new StoredRecord(null);
            }
            // A fixed record leaves the cache queue and is never evicted by it.
            if (!rec.isFixed()) {
                rec.setFixed();
                storedRecords.set(k, rec);
                if (accessQueue != null) { // removes this entry from queue
                    for (int i = 0; i < accessQueue.length; i++) {
                        if (accessQueue[i] == k + 1) {
                            removeAccessQueueEntry(i);
                            break;
                        }
                    }
                }
            }
        }
    }

    public MolPainter getMolPainter(int k, String key) {
        StoredRecord rec = (k < storedRecords.size()) ? storedRecords.get(k) :
                           null;
        MolPainter[] painters = (rec != null) ? rec.getMolPainters() : null;
        if (painters == null) {
            return null;
        }
        if (key == null) {
            return painters[0];
        } else {
            MolPainter painter;
            // labeled document of the k-th document
            synchronized (this) {
                int i = getExistingMolFieldIndex(k, key);
                painter = (i >= 0) ? painters[i + 1] : null;
            }
            return painter;
        }
    }

    public void setMolPainter(int k, String key, MolPainter p) {
        if (k >= storedRecords.size() && p == null) {
            return;
        }

        // When the size is final, the capacity grows exactly. Otherwise it grows with headroom.
        ensureCapacity(k + 1, !isSizeFinal());
        StoredRecord rec = storedRecords.get(k);
        if (rec == null) {
            synchronized (cacheLock) {
                storedRecords.set(k, rec = new StoredRecord(null));
            }
        }
        MolPainter[] painters = rec.getMolPainters();
        if (painters == null) {
            MDocument[] fielddocs = rec.getFieldDocuments();
            int nf = (fielddocs != null) ? fielddocs.length : 0;
            // One slot for the main molecule plus one per field.
            rec.setMolPainters(painters = new MolPainter[nf+1]);
        }
        if (key == null) {
            painters[0] = p;
        } else {
            int i = getMolFieldIndex(k, key);
            if (i < 0) {
                throw new IllegalArgumentException(
                        "cannot set molecule painter in record "+k+
                        " for non-existent field "+key);
            }
            // getMolFieldIndex may have reallocated the painter array for a new field, so it is
            // re-read here.
            painters = rec.getMolPainters();
            painters[i + 1] = p;
        }
    }

    public DPoint3 getMolCenter(int k, String key) {
        StoredRecord rec = (k < storedRecords.size()) ? storedRecords.get(k) : null;
        DPoint3[] c = (rec != null) ? rec.getMolCenters() : null;
        if (c == null) {
            return null;
        }
        if (key == null) {
            return c[0];
        } else {
            DPoint3 point;
            // labeled document of the k-th document
            synchronized (this) {
                int i = getExistingMolFieldIndex(k, key);
                point = (i >= 0) ? c[i + 1] : null;
            }
            return point;
        }
    }

    private void calcTransformedCenter(int k, String key, DPoint3 q) {
        MolPainter p = getMolPainter(k, key);
        DPoint3 qq = getMolCenter(k, key);

        if (qq!=null) {
            q.set(qq);
            p.getTransformations().viewTransform(q);
        }
    }

    /**
     * Sets the molecule center as it is stored in original coordinates.
     */
    public void setMolCenter(int k, String key, DPoint3 p) {
        StoredRecord rec = (k < storedRecords.size()) ? storedRecords.get(k) : null;
        DPoint3[] centers = (rec != null) ? rec.getMolCenters() : null;
        if (centers == null) {
            if (rec == null) {
                synchronized (cacheLock) {
                    storedRecords.set(k, rec = new StoredRecord(null));
                }
            }
            MDocument[] fielddocs = rec.getFieldDocuments();
            int nf = (fielddocs != null) ? fielddocs.length : 0;
            rec.setMolCenters(centers = new DPoint3[nf+1]);
        }
        if (key == null) {
            centers[0] = p;
        } else {
            // Only existing fields are accepted. Unknown keys throw instead of creating a field.
            int i = getExistingMolFieldIndex(k, key);
            if (i < 0) {
                throw new IllegalArgumentException(
                        "cannot set molecule center in record "+k+
                        " for non-existent field "+key);
            }
            centers[i + 1] = p;
        }
    }

    public int[] getSelectedAtoms(int k, String key) {
        StoredRecord rec = storedRecords.get(k);
        int[][] selk = (rec != null) ? rec.getSelectedAtoms() : null;
        if (selk != null) {
            if (key == null) {
                return selk[0];
            } else {
                // labeled document of the k-th document
                int i = getExistingMolFieldIndex(k, key);
                if (i >= 0) {
                    return selk[i + 1];
                }
            }
        }

        return null;
    }

    /**
     * Sets the selected atoms of molecule k, labeled by key.
     * key=null is the main molecule.
     */
    public void setSelectedAtoms(int k, String key, int[] sel) {
        StoredRecord rec = (k < storedRecords.size()) ? storedRecords.get(k) : null;

        // Clearing a selection that was never set does nothing.
        if (sel == null && (rec == null || rec.getSelectedAtoms() == null)) {
            return;
        }

        ensureCapacity(k + 1, false);
        int[][] selk = (rec != null) ? rec.getSelectedAtoms() : null;
        MDocument[] fielddocs = (rec != null) ? rec.getFieldDocuments() : null;

        int nf = (fielddocs!=null) ? fielddocs.length : 0;
        if (selk==null) {
            if (sel == null) {
                return;
            } // does not do anything

            if (rec == null) {
                synchronized (cacheLock) {
                    storedRecords.set(k, rec = new StoredRecord(null));
                }
            }
            rec.setSelectedAtoms(selk=new int[nf+1][]);
        }

        if (key == null) {
            selk[0] = sel;
        } else {
            int i = (sel != null) ?
                    getMolFieldIndex(k, key) :
                    getExistingMolFieldIndex(k, key);
            if(i>=0) {
                selk = rec.getSelectedAtoms();
                selk[i+1] = sel;
            }
        }

        // When the last selection is cleared, the array is dropped, and the record is dropped too
        // if nothing else remains in it.
        if (sel==null) {
            for (int i = 0; i < selk.length; i++) {
                if(selk[i]!=null) {
                    return;
                }
            }
            if (rec != null) {
                rec.setSelectedAtoms((int[][])null);
                if (rec.isEmpty()) {
                    synchronized(cacheLock) {
                        storedRecords.set(k, null);
                    }
                }
            }
        }
    }

    /**
     * Sets the selected atoms of molecule k, labeled by key.
     * key=null is the main molecule.
     */
    public void setSelectedAtoms(int k, String key, String text) {
        // Parses a comma-separated list such as "1, 4,7" into [1,4,7]. A non-integer token throws
        // NumberFormatException.
        StringTokenizer st = new StringTokenizer(text, ",");
        List<Integer> v = new ArrayList<Integer>();
        while (st.hasMoreTokens()) {
            v.add(Integer.valueOf(st.nextToken().trim()));
        }

        int n = v.size();
        int[] sel = new int[n];
        for (int j = 0; j < n; j++) {
            int l = v.get(j).intValue();
            sel[j] = l;
        }
        setSelectedAtoms(k, key, sel);
    }

    /**
     * Sets sequential numbers to the atoms of molecule k, labeled by key.
     * key=null is the main molecule.
     */
    public void setAtomSetSeqs(int k, String key, int[] seqs) {
        StoredRecord rec = (k< storedRecords.size()) ? storedRecords.get(k) : null;

        if (seqs == null && (rec == null || rec.getAtomSetSeqs() == null)) {
            return;
        }

        ensureCapacity(k + 1, false);
        int[][] seqk = (rec != null) ? rec.getAtomSetSeqs() : null;
        MDocument[] fielddocs = (rec != null) ? rec.getFieldDocuments() : null;

        int nf = (fielddocs != null) ? fielddocs.length : 0;

        if (seqk == null) {
            if (seqs == null) {
                return;
            } // does not do anything

            if (rec == null) {
                synchronized (cacheLock) {
                    storedRecords.set(k, rec = new StoredRecord(null));
                }
            }
            rec.setAtomSetSeqs(seqk = new int[nf + 1][]);
        }

        if (key == null) {
            seqk[0] = seqs;
        } else {
            int i = (seqs != null) ?
                    getMolFieldIndex(k, key) :
                    getExistingMolFieldIndex(k, key);
            if (i >= 0) {
                seqk = rec.getAtomSetSeqs();
                seqk[i + 1] = seqs;
            }
        }

        if (seqs == null) { // removes the array if all entries are null
            for (int i = 0; i < seqk.length; i++) {
                if (seqk[i] != null) {
                    return;
                }
            }
            if (rec != null) {
                rec.setAtomSetSeqs((int[][])null);
                if (rec.isEmpty()) {
                    synchronized(cacheLock) {
                        storedRecords.set(k, null);
                    }
                }
            }
        }
    }

    public void setAtomSetSeq(int k, String key, String text, int setSeq) {
        StringTokenizer st = new StringTokenizer(text, ",");
        List<Integer> v = new ArrayList<Integer>();
        int max = -1;
        while (st.hasMoreTokens()) {
            Integer o = Integer.valueOf(st.nextToken().trim());
            int x = o.intValue();
            if (x > max) {
                max = x;
            }
            v.add(o);
        }

        // The array is sized by the largest index. For example, "0,3" gives length 4, with slots 0
        // and 3 set to setSeq.
        int[] seqk = atomSetSeqArray(k, key, max);
        int n = v.size();
        for (int j = 0; j < n; j++) {
            seqk[v.get(j).intValue()] = setSeq;
        }
    }

    public void setAtomSetSeq(int k, String key, int atom, int seq) {
        int[] v = atomSetSeqArray(k, key, atom);
        v[atom] = seq;
    }

    /**
     * Returns the set-seq array for the main molecule (slot 0) or a field (field index + 1). The
     * array grows to at least max+1 entries and keeps existing values.
     */
    private int[] atomSetSeqArray(int k, String key, int max) {
        ensureCapacity(k + 1, false);
        int i = 0;
        if (key != null) {
            i = getMolFieldIndex(k, key) + 1;
        }

        StoredRecord rec = storedRecords.get(k);
        int[][] seqk = (rec != null) ? rec.getAtomSetSeqs() : null;
        MDocument[] fielddocs = (rec != null) ? rec.getFieldDocuments() : null;

        int nf = (fielddocs != null) ? fielddocs.length : 0;

        if (seqk == null) {
            if (rec == null) {
                synchronized (cacheLock) {
                    storedRecords.set(k, rec = new StoredRecord(null));
                }
            }
            rec.setAtomSetSeqs(seqk = new int[nf + 1][]);
        }

        // max is the maximum index of the array
        if (seqk[i] == null) {
            seqk[i] = new int[max + 1];
        } else if (seqk[i].length <= max) {
            int[] tmp = new int[max + 1];
            System.arraycopy(seqk[i], 0, tmp, 0, seqk[i].length);
            seqk[i] = tmp;
        }

        return seqk[i];
    }


    public void setBondSetSeqs(int k, String key, List<int[]> seqs) {
        StoredRecord rec = (k< storedRecords.size()) ? storedRecords.get(k) : null;

        if (seqs == null && (rec == null || rec.getBondSetSeqs() == null)) {
            return;
        }

        ensureCapacity(k + 1, false);
        List<List<List<Integer>>> bseqv = (rec != null) ? rec.getBondSetSeqs() : null;

        if (bseqv == null) {
            if (seqs == null) {
                return;
            } // does not do anything

            if (rec == null) {
                synchronized (cacheLock) {
                    storedRecords.set(k, rec = new StoredRecord(null));
                }
            }
            // one slot for the main molecule and one for every field
            MDocument[] fielddocs = rec.getFieldDocuments();
            int nf = (fielddocs != null) ? fielddocs.length : 0;
            rec.setBondSetSeqs(bseqv = new ArrayList<List<List<Integer>>>(
                    Collections.nCopies(nf + 1, (List<List<Integer>>) null)));
        }

        // Each int[] is a triple: set seq, lower atom index, higher atom index.
        if (key == null) { // seqs contains a triple for every bond
            List<List<Integer>> ints = toListFromArray(seqs);
            bseqv.set(0, ints);
        } else {
            int i = (seqs != null) ?
                    getMolFieldIndex(k, key) :
                    getExistingMolFieldIndex(k, key);
            if (i >= 0) {
                bseqv = rec.getBondSetSeqs();
                List<List<Integer>> ints = toListFromArray(seqs);
                bseqv.set(i + 1, ints);
            }
        }

        if (seqs == null) { // removes the list if all entries are null
            for (int i = 0; i < bseqv.size(); i++) {
                if (bseqv.get(i) != null) {
                    return;
                }
            }
            if (rec != null) {
                rec.setBondSetSeqs(null);
                if (rec.isEmpty()) {
                    synchronized(cacheLock) {
                        storedRecords.set(k, null);
                    }
                }
            }
        }
    }

    private List<List<Integer>> toListFromArray(List<int[]> input) {
        List<List<Integer>> result = new ArrayList<List<Integer>>();
        if(input==null) {
            return result;
        }
        for (int[] ints : input) {
            List<Integer> innerList = new ArrayList<Integer>();
            for (int i : ints) {
                innerList.add(Integer.valueOf(i));
            }
            result.add(innerList);
        }
        return result;
    }

    /**
     * Each comma-separated token is a chain of atom indices, where each neighbouring pair forms a
     * bond. For example, "3-1-2" stores [s,1,3] and [s,1,2], with the lower index first.
     */
    public void setBondSetSeq(int k, String key, String text, int setSeq) {
        List<List<Integer>> v = bondSetSeqVector(k, key);
        StringTokenizer st = new StringTokenizer(text, ",");
        String ss;
        while (st.hasMoreTokens()) {
            ss = st.nextToken();
            StringTokenizer st2 = new StringTokenizer(ss, "-");
            int j;
            int prev = -1;
            while (st2.hasMoreTokens()) {
                j = Integer.parseInt(st2.nextToken());
                if (prev >= 0) {
                    int[] w = new int[3];
                    w[0] = setSeq;
                    if (prev < j) {
                        w[1] = prev;
                        w[2] = j;
                    } else {
                        w[1] = j;
                        w[2] = prev;
                    }
                    List<Integer> w2 = new ArrayList<Integer>();
                    for (int i : w) {
                        w2.add(Integer.valueOf(i));
                    }
                    v.add(w2);
                }
                prev = j;
            }
        }
    }

    public void setBondSetSeq(int k, String key, int firstAtomIndex, int secondAtomIndex, int seq) {
        int j1  = firstAtomIndex;
        int j2 = secondAtomIndex;
        List<List<Integer>> v = bondSetSeqVector(k, key);
        // The pair is normalized to ascending order so that a bond matches regardless of
        // direction.
        if (j2 < j1) {
            int t = j2;
            j2 = j1;
            j1 = t;
        }
        List<Integer> w;
        for (int j = 0; j < v.size(); j++) {
            // check if bond already exists:
            w = v.get(j);
            if (w.get(1).intValue() == j1 && w.get(2).intValue() == j2) {
                w.set(0, seq);
                return;
            }
        }

        // bond does not exist yet, creates bond
        w = new ArrayList<Integer>();
        w.add(seq);
        w.add(j1);
        w.add(j2);
        v.add(w);
    }

    /**
     * A single-element entry means the seq applies to every bond (see doSetSetSeqs).
     */
    public void setBondSetSeqAll(int k, String key, int seq) {
        List<List<Integer>> v = bondSetSeqVector(k, key);
        v.clear();

        List<Integer> w = new ArrayList<Integer>();
        w.add(seq);
        v.add(w);
    }

    private List<List<Integer>> bondSetSeqVector(int k, String key) {
        ensureCapacity(k + 1, false);
        int i = 0;
        if (key != null) {
            i = getMolFieldIndex(k, key) + 1;
        }

        StoredRecord rec = storedRecords.get(k);
        List<List<List<Integer>>> bseqv = (rec != null) ? rec.getBondSetSeqs() : null;

        if (bseqv == null) {
            if (rec == null) {
                synchronized (cacheLock) {
                    storedRecords.set(k, rec = new StoredRecord(null));
                }
            }
            // one slot for the main molecule and one for every field
            MDocument[] fielddocs = rec.getFieldDocuments();
            int nf = (fielddocs != null) ? fielddocs.length : 0;
            rec.setBondSetSeqs(bseqv = new ArrayList<List<List<Integer>>>(
                    Collections.nCopies(nf + 1, (List<List<Integer>>) null)));
        }

        if (bseqv.get(i) == null) {
            bseqv.set(i, new ArrayList<List<Integer>>());
        }
        return bseqv.get(i);
    }

    /**
     * Copies the stored set seqs onto mols, then discards them. The record is fixed so that the
     * changed molecules are not evicted and re-read.
     */
    public void doSetSetSeqs(Molecule[] mols, int k, String key) {
        int i = 0;
        if (key != null) {
            // getExistingMolFieldIndex returns -1 when the field is missing, which makes i equal
            // 0.
            i = getExistingMolFieldIndex(k, key) + 1;
            if (i == 0) {
                return;
            } // return if the field does not exist
        }

        StoredRecord rec = storedRecords.get(k);
        int[][] aseqk = (rec!=null) ? rec.getAtomSetSeqs() : null;
        if (aseqk != null && aseqk[i] != null) {
            int[] aseqki = aseqk[i];
            for (int j = 0; j < mols.length; j++) {
                Molecule m = mols[j];
                int na = m.getAtomCount();
                // Atoms beyond the stored array keep their seq.
                if (na > aseqki.length) {
                    na = aseqki.length;
                }
                for (int l = 0; l < na; l++) {
                    m.getAtom(l).setSetSeq(aseqki[l]);
                }
            }
        }

        setAtomSetSeqs(k, key, (int[]) null); // removes sequence array

        List<List<List<Integer>>> bseqv = (rec != null) ? rec.getBondSetSeqs() : null;
        if (bseqv != null && bseqv.get(i) != null) {
            List<List<Integer>> v = bseqv.get(i);
            for (int j = 0; j < mols.length; j++) {
                Molecule m = mols[j];
                BondTable btab = m.getBondTable();
                // an entry of size 1 sets the seq of all bonds
                for (int kv = 0; kv < v.size(); kv++) {
                    List<Integer> w = v.get(kv);
                    if (w.size() == 1) {
                        for (int l = 0; l < m.getBondCount(); l++) {
                            MolBond b = m.getBond(l);
                            b.setSetSeq(w.get(0).intValue());
                        }
                    } else {
                        MolBond b = m.getBond(btab.getBondIndex(w.get(1).intValue(), w.get(2).intValue()));
                        b.setSetSeq(w.get(0).intValue());
                    }
                }
            }
        }

        setBondSetSeqs(k, key, (List<int[]>)null); // removes this bond set seq array

        if (aseqk != null || bseqv != null) {
            setFixed(k);
        }
    }

    public String getL(int k, int j) {
        StoredRecord rec = storedRecords.get(k);
        String[] lab=(rec != null) ? rec.getLabels() : null;
        return (lab != null && j < lab.length) ? lab[j] : null;
    }

    public void setL(int k, int j, String label) {
        StoredRecord rec = (k<storedRecords.size()) ? storedRecords.get(k) : null;

        if (label == null && (rec == null || rec.getLabels() == null)) {
            return;
        }

        ensureCapacity(k + 1, false);
        String[] lab = (rec != null) ? rec.getLabels() : null;

        if (lab == null) {
            //lab can be null, for example if this is not the first setL
            //in this record (rec !=null, but rec.getLabels() == null)
            if (label == null) {
                return;
            } else {
                // The label array grows on demand to index j.
                lab = new String[j + 1];
                lab[j] = label;
                if (rec==null) {
                    synchronized(cacheLock) {
                        storedRecords.set(k, rec = new StoredRecord(null));
                    }
                }
                rec.setLabels(lab);
            }
        } else {
            if (label == null) {
                if (j < lab.length) {
                    lab[j] = null;
                }
                for (int i = 0; i < lab.length; i++) {
                    if (lab[i] != null) {
                        return;
                    }
                }

                // When the last label is removed, the array is freed, and the record is freed too
                // if nothing else is left in it.
                if(rec!=null) {
                    rec.setLabels(null);
                    if (rec.isEmpty()) {
                        synchronized (cacheLock) {
                            storedRecords.set(k, null);
                        }
                    }
                }
            } else {
                if (j < lab.length) {
                    lab[j] = label;
                } else {
                    String[] tmp = new String[j + 1];
                    System.arraycopy(lab, 0, tmp, 0, lab.length);
                    tmp[j] = label;
                    if(rec != null) {
                        rec.setLabels(tmp);
                    }
                }
            }
        }
    }

    /**
     * Gets a text assigned to molecule k.
     *
     * @param j the 0-based index of the text (allocated when needed)
     * @return the string at position j of molecule k
     */
    public String getT(int k, int j) {
        StoredRecord rec = storedRecords.get(k);
        String[] s=(rec != null) ? rec.getTxtStrings() : null;
        return (s != null && j < s.length) ? s[j] : null;
    }

    /**
     * Sets a text assigned to molecule k.
     *
     * @param j the 0-based index of the text (allocated when needed)
     * @param text the string to insert at position j of molecule k,
     *             or null to remove it
     */
    public void setT(int k, int j, String text) {
        StoredRecord rec = storedRecords.get(k);
        String[] txt = (rec != null) ? rec.getTxtStrings() : null;

        if (txt == null) {
            //txt can be null, for example if this is not the first setTxt
            //in this record (rec !=null, but rec.getTxtStrings() == null)
            if (text == null) {
                return;
            }
            // The text array grows on demand to index j.
            txt = new String[j + 1];
            txt[j] = text;
            if (rec==null) {
                synchronized(cacheLock) {
                    storedRecords.set(k, rec = new StoredRecord(null));
                }
            }
            rec.setTxtStrings(txt);
        } else {
            if (text == null) {
                if (j < txt.length) {
                    txt[j] = null;
                }
                for (int i = 0; i < txt.length; i++) {
                    if (txt[i] != null) {
                        return;
                    }
                }

                if(rec!=null) {
                    rec.setTxtStrings(null);
                    if (rec.isEmpty()) {
                        synchronized (cacheLock) {
                            storedRecords.set(k, null);
                        }
                    }
                }
            } else {
                if (j < txt.length) {
                    txt[j] = text;
                } else {
                    String[] tmp = new String[j + 1];
                    System.arraycopy(txt, 0, tmp, 0, txt.length);
                    tmp[j] = text;
                    if(rec!=null) {
                        rec.setTxtStrings(tmp);
                    }
                }
            }
        }
    }

    /**
     * Tells if text j is enabled for this record.
     *
     * @return true if text j is enabled
     */
    public boolean isEnabledT(int k, int j) {
        StoredRecord rec = storedRecords.get(k);
        boolean[] s=(rec != null) ? rec.getTxtEnabled() : null;
        return (s != null && j < s.length) ? s[j] : false;
    }

    /**
     * Enables/disables a text assigned to molecule k.
     *
     * @param j the 0-based number of text.
     * @param enabled true to enable, false to disable the text
     */
    public void setEnabledT(int k, int j, boolean enabled) {
        StoredRecord rec = storedRecords.get(k);
        boolean[] txt = (rec != null) ? rec.getTxtEnabled() : null;

        if (txt == null) {
            //txt can be null, for example if this is not the first setTxt
            //in this record (rec !=null, but rec.getTxtEnabled() == null)
            if (!enabled) {
                return;
            }

            // Absent arrays read as all false, so disabling needs no storage.
            txt = new boolean[j + 1];
            txt[j] = enabled;
            if (rec==null) {
                synchronized(cacheLock) {
                    storedRecords.set(k, rec = new StoredRecord(null));
                }
            }
            rec.setTxtEnabled(txt);
        } else {
            if (!enabled) {
                if (j < txt.length) {
                    txt[j] = false;
                }
                for (int i = 0; i < txt.length; i++) {
                    if (txt[i]) {
                        return;
                    }
                }

                if(rec!=null) {
                    rec.setTxtEnabled(null);
                    if (rec.isEmpty()) {
                        synchronized (cacheLock) {
                            storedRecords.set(k, null);
                        }
                    }
                }
            } else {
                if (j < txt.length) {
                    txt[j] = enabled;
                } else {
                    boolean[] tmp = new boolean[j + 1];
                    System.arraycopy(txt, 0, tmp, 0, txt.length);
                    tmp[j] = enabled;
                    if(rec!=null) {
                        rec.setTxtEnabled(tmp);
                    }
                }
            }
        }
    }

    public int getIDBackgroundRGBA(int k) {
        if (idBackgroundRGBA == null) {
            return 0;
        } else {
            // Colours are keyed by the absolute source index (offset + k), so unlike stored
            // records they do not move when the offset changes.
            return idBackgroundRGBA.get(docSourceOffset + k);
        }
    }

    public boolean setIDBackgroundRGBA(int k, int rgba) {
        if (idBackgroundRGBA == null) {
            idBackgroundRGBA = new PackedIntArray();
        }
        // Colours are keyed by the absolute source index (offset + k), so unlike stored records
        // they do not move when the offset changes.
        return idBackgroundRGBA.set(docSourceOffset + k, rgba);
    }

    public int getIDForegroundRGBA(int k) {
        if (idForegroundRGBA == null) {
            return 0;
        } else {
            // Colours are keyed by the absolute source index (offset + k), so unlike stored
            // records they do not move when the offset changes.
            return idForegroundRGBA.get(docSourceOffset + k);
        }
    }

    public boolean setIDForegroundRGBA(int k, int rgba) {
        if (idForegroundRGBA == null) {
            idForegroundRGBA = new PackedIntArray();
        }
        // Colours are keyed by the absolute source index (offset + k), so unlike stored records
        // they do not move when the offset changes.
        return idForegroundRGBA.set(docSourceOffset + k, rgba);
    }

    /**
     * With a cache, only queued records are dropped, so fixed records survive. Without a cache,
     * every position is cleared. The size never changes.
     */
    public void fillWithNulls() {
        // may not change the size
        if (accessQueue != null) {
            synchronized (cacheLock) {
                // clears the cache queue one-by-one
                for (int i = 0; i < accessQueue.length; i++) {
                    int k = accessQueue[i] - 1;
                    if (k != -1) {
                        accessQueue[i] = 0;
                        storedRecords.set(k, null);
                    }
                }
            }
        } else {
            int n = getCapacity();
            storedRecords.unsetElements(0, n);
        }
    }

/********************************* Document Processing Section ************/

    /**
     * For every cached molecule.
     */
    public boolean contractOrExpandSgroupsAll(boolean contract) {
        // A single document without fields is processed directly and fixed, and no flag is set.
        // Otherwise every stored record is processed, and the flag makes performCommandsOnNewDoc
        // repeat the operation on documents read later.
        int n = getSize();

        StoredRecord rec0 = storedRecords.get(0);

        boolean r;
        if (n == 1 && (rec0 == null || rec0.getFieldDocuments() == null)) {
            r = contractOrExpandSgroups(0, null, contract);
        } else {
            r = false;
            for (Iterator<StoredRecordArray.Entry> it = storedRecords.entryIterator(); it.hasNext();) {
                StoredRecordArray.Entry e = it.next();
                int k = e.index();
                StoredRecord rec = e.value();
                // fix=false, so bulk changes do not pin every cached record.
                r |= contractOrExpandSgroups(k, null, contract, false);
                String[] keys = (rec != null) ? rec.getFieldDocumentKeys() : null;
                if (keys != null) {
                    for (int i = 0; i < keys.length; i++) {
                        r |= contractOrExpandSgroups(k, keys[i], contract, false);
                    }
                }
            }

            contractExpandSwitch = contract;
            commandFlags |= F_SGCONTREXP; // sets flag
        }

        return r;
    }

    public boolean contractOrExpandSgroups(int k, String key, boolean contr) {
        return contractOrExpandSgroups(k, key, contr, true);
    }

    private boolean contractOrExpandSgroups(int k, String key, boolean contr, boolean fix) {
        MDocument doc = getCachedDoc0(k, key); // does not register this as an access
        Molecule[] mols = (doc != null) ? doc.getAllNonEmptyMolecules() : null;

        boolean r = false;
        if (mols != null) {
            for (int i = 0; i < mols.length; i++) {
                if (contr) {
                    r |= mols[i].contractSgroups();
                } else {
                    r |= mols[i].expandSgroups();
                }
            }
            if (r && fix) {
                setFixed(k);
            }
        }

        return r; // at least one changed
    }

    /**
     * For every cached molecule.
     */
    public boolean hydrogenizeAll(boolean hydr, String[] warn) {
        int n = getSize();

        StoredRecord rec0 = storedRecords.get(0);

        boolean r;
        if (n == 1 && (rec0 == null || rec0.getFieldDocuments() == null)) {
            r = hydrogenize(0, null, hydr, warn);
        } else {
            r = false;
            for (Iterator<StoredRecordArray.Entry> it = storedRecords.entryIterator(); it.hasNext();) {
                StoredRecordArray.Entry e = it.next();
                int k = e.index();
                StoredRecord rec = e.value();
                r |= hydrogenize(k, null, hydr, null, false);
                String[] keys = (rec != null) ? rec.getFieldDocumentKeys() : null;
                if (keys != null) {
                    for (int i = 0; i < keys.length; i++) {
                        r |= hydrogenize(k, keys[i], hydr, null, false);
                    }
                }
            }

            hydrogenizeSwitch = hydr;
            commandFlags |= F_HYDROGENIZE;// sets flag
        }

        return r;
    }

    public boolean hydrogenize(int k, String key, boolean hydr, String[] warn) {
        return hydrogenize(k, key, hydr, warn, true);
    }

    private boolean hydrogenize(int k, String key, boolean hydr, String[] warn, boolean fix) {
        MDocument doc = getCachedDoc0(k, key); // does not register this as an access on the cache
        Molecule[] mols = (doc != null) ? doc.getAllNonEmptyMolecules() : null;
        if (mols != null) {
            // adds or removes hydrogens in every molecule (registers dN):
            int dN = 0;
            boolean hadH = false;

            for (int i = 0; i < mols.length; i++) {
                int n0 = mols[i].getAtomCount();

                for (int j = 0; j < n0; j++) {
                    int atno = mols[i].getAtom(j).getAtno();
                    hadH |= (atno == 1);
                }

                MoleculeGraph m = mols[i];
                if (hydr) {
                    Hydrogenize.convertImplicitHToExplicit(m);
                } else {
                    Hydrogenize.convertExplicitHToImplicit(m);
                }

                // Success means that the atom count changed.
                dN += m.getAtomCount() - n0;
            }

            if (dN != 0) {
                if (fix) {
                    setFixed(k);
                }
                return true;
            }

            if (warn != null) {
                String msg = null;
                if (hydr) {
                    msg = "Cannot add ";
                    if (hadH) {
                        msg += "more ";
                    }
                    msg += "Hydrogens to this structure";
                } else {
                    msg = "No explicit Hydrogens to remove";
                }

                warn[0] = msg;
            }
        }

        return false;
    }

    /**
     * For every cached molecule.
     */
    public boolean aromatizeAll(boolean v, int method, String[] warn) {
        int n = getSize();

        StoredRecord rec0 = storedRecords.get(0);

        boolean r;
        if (n == 1 && (rec0 == null || rec0.getFieldDocuments() == null)) {
            r = aromatize(0, null, v, method, warn);
        } else {
            r = false;
            for (Iterator<StoredRecordArray.Entry> it = storedRecords.entryIterator(); it.hasNext();) {
                StoredRecordArray.Entry e = it.next();
                int k = e.index();
                StoredRecord rec = e.value();
                r |= aromatize(k, null, v, method, null, false);
                String[] keys = (rec != null) ? rec.getFieldDocumentKeys() : null;
                if (keys != null) {
                    for (int i = 0; i < keys.length; i++) {
                        r |= aromatize(k, keys[i], v, method, null, false);
                    }
                }
            }

            aromatizeSwitch = v;
            aromatizeMethod = method;
            commandFlags |= F_AROMATIZE ;// sets flag
        }

        return r;
    }

    public boolean aromatize(int k, String key, boolean v, int method, String[] warn) {
        return aromatize(k, key, v, method, warn, true);
    }

    private boolean aromatize(int k, String key, boolean v, int method, String[] warn, boolean fix) {
        MDocument doc = getCachedDoc0(k, key); // does not register this as an access on the cache
        Molecule[] mols = (doc != null) ? doc.getAllNonEmptyMolecules() : null;

        if (mols != null) {
            // aromatizes or dearomatizes every molecule (registers dn):
            int dn = 0;
            for (int i = 0; i < mols.length; i++) {
                MoleculeGraph m = mols[i];

                // n0=number of currently aromatic bonds
                int nb = m.getBondCount();
                int n0 = 0;
                for (int j = 0; j < nb; j++) {
                    if (m.getBond(j).getType() == MolBond.AROMATIC) {
                        n0++;
                    }
                }

                if (v) {
                    m.aromatize(method);
                } else {
                    m.dearomatize();
                }

                // n1=currently aromatic bonds
                int n1 = 0;
                for (int j = 0; j < nb; j++) {
                    if (m.getBond(j).getType() == MolBond.AROMATIC) {
                        n1++;
                    }
                }

                // Success means that the number of aromatic bonds changed in either direction.
                dn += Math.abs(n1 - n0);
            }

            if (dn != 0) {
                if (fix) {
                    setFixed(k);
                }
                return true;
            }

            if (warn != null) {
                String msg = null;
                if (v) {
                    msg = "Cannot aromatize this structure";
                } else {
                    msg = "Cannot dearomatize this structure";
                }

                warn[0] = msg;
            }
        }

        return false;
    }

    /**
     * For every cached molecule.
     */
    public boolean cleanAll(int dim, String opts, MProgressMonitor pm,
                            String[] warn) {
        int n = getSize();

        StoredRecord rec0 = storedRecords.get(0);

        boolean r;
        if (n == 1 && (rec0 == null || rec0.getFieldDocuments() == null)) {
            r = clean(0, null, dim, opts, pm, warn);
        } else {
            r = false;
            for (Iterator<StoredRecordArray.Entry> it = storedRecords.entryIterator(); it.hasNext();) {
                StoredRecordArray.Entry e = it.next();
                int k = e.index();
                StoredRecord rec = e.value();
                r |= clean(k, null, dim, opts, pm, null, false);
                String[] keys = (rec != null) ? rec.getFieldDocumentKeys() : null;
                if (keys != null) {
                    for (int i = 0; i < keys.length; i++) {
                        r |= clean(k, keys[i], dim, opts, pm, null, false);
                    }
                }
            }

            cleanDimension = dim;
            cleanOptions = opts;
            commandFlags |= F_CLEAN ;// sets flag
        }

        return r;
    }

    public boolean clean(int k, String key, int dim, String opts, MProgressMonitor pm, String[] warn) {
        return clean(k, key, dim, opts, pm, warn, true);
    }
    private boolean clean(int k, String key, int dim, String opts, MProgressMonitor pm,
                          String[] warn, boolean fix) {
        MDocument doc = getCachedDoc0(k, key); // does not register this as an access on the cache
        Molecule[] mols = (doc != null) ? doc.getAllNonEmptyMolecules() : null;
        MolPainter p = getMolPainter(k, key);
        // Cleaning needs the painter to reset the view, so documents without a painter are
        // skipped.
        if (mols != null && p != null) {
            int dn = 0;
            for (int i = 0; i < mols.length; i++) {
                MoleculeGraph m = mols[i];
                if (Cleaner.clean(m, dim, opts, pm)) {
                    // poisitions the new coordinates to the center of the screen
                    // and resets view transform.

                    CTransform3D t = p.getTransformations().getViewTransform();
                    // The view transform is reset with its scale kept, and the rotation is
                    // centered on the stored center in view coordinates.
                    double scale = t.getScale();
                    t.setIdentity();
                    DPoint3 roto = new DPoint3();
                    calcTransformedCenter(k, key, roto);
                    // rotation center must be moved to the new center
                    t.setScale(scale);
                    t.setRotationCenter(roto);
                    p.setRTransform(t);

                    dn++;
                }
            }
            // This runs even when nothing was cleaned, so the molecule is brought into view.
            p.setBoundsFor(doc); // in other view modes cleaning has no effect,
                                 // but the molecule needs to bring into view
            if (dn != 0) {
                if (fix) {
                    setFixed(k);
                }
                return true;
            }

            if (warn != null) {
                if (mols.length > 1) {
                    warn[0] = "Cannot clean these structures";
                } else {
                    warn[0] = "Cannot clean this structure";
                }
            }
        }

        return false;
    }


/********************************* Cache handling Section ************/

    /**
     * This cyclic array stores the indices of stored records ordered
     * by the time of  their last access. We use this for algorithm LRU
     * (least recently used).
     * <ul>
     * <li>The 0 means an empty element.
     * <li>A null array means no cache.
     * </ul>
     */
    private int[] accessQueue = null;

    /**
     * Pointer to the next element of the cyclic cache queue to be used.
     */
    private int accessQueuePointer = 0;

    /**
     * Theise PackedIntArray-s contain short RGB code for some colors associated
     * with some molecules. Default value (if setIDxyzRGBA is not called) is 0.
     */
    private PackedIntArray idBackgroundRGBA = null;
    private PackedIntArray idForegroundRGBA = null;

    /**
     * Loads a molecule from the doc source and registers the molecule
     * as a recent read. This may cause that such a molecule is removed
     * which have been read earlier during this session if there are no
     * labels or commands assigned to it.
     */
    private MDocument readDoc() throws IOException, RecordUnavailableException {
        // k is the local index of the record that the next nextDoc() call will return.
        int k = docSource.getRecordCount() - docSourceOffset;
        int kmax = docSource.getRecordCountMax() - docSourceOffset;
        if (docSourceMax != 0) {
            if (k >= docSourceMax) {
                k = docSourceMax - 1; // k is seldom used here
            }
            if (kmax > docSourceMax) {
                kmax = docSourceMax;
            }
        }

        MDocument doc = docSource.nextDoc();
        int reccountmax = docSource.getRecordCountMax();

        // A null document together with end-of-source means that no record exists at k. The size
        // is finalized before the exception is thrown.
        if (doc == null &&
            docSource.getRecordCount() >= reccountmax &&
            docSource.isEndReached()) {
            setFinalSize(reccountmax - docSourceOffset);
            throw new RecordUnavailableException(docSourceOffset + k,
                    "Cannot read document beyond end of input source. (" +
                    (docSourceOffset + k) + " is out of range [" +
                    docSourceOffset + ", " + reccountmax + "])");
        }

        // may be still less than the required size:
        // might happen that we go just to the end of valid molecules,
        // and next time crashes
        if (storedRecords.size() < kmax) {
            // The source length is not known yet, so the capacity grows with headroom:
            // (3*kmax+1)/2.
            ensureCapacity(kmax, true); //the length of files is not known yet
        }

        StoredRecord rec = storedRecords.get(k);
        // A position that once held a document now yields nothing from the source.
        if (rec != null && rec.getMainDocument() != null && doc == null) {
            throw new IOException(
                    "Cannot read molecule in a previously readable position " +
                    k + " (file truncated?)");
        }
        // Storing also registers k in the cache queue, which may evict the oldest entry. A null
        // document clears position k.
        storeMainDoc(doc, k);

        if (doc == null) {
            return null;
        }
        // Operations already applied to all cached documents are repeated on each newly read
        // document, so the whole list stays consistent.
        performCommandsOnNewDoc(k);

        // len cannot be increased further than reccountmax
        // except that docSource is notoriously insufficient of reading
        int n = docSource.getRecordCount() - docSourceOffset;
        // The size only grows here. It never grows past docSourceMax when that limit is set.
        if (n > theSize && (docSourceMax == 0 || n <= docSourceMax)) {
            setSize0(n);
        }

        if (listeners != null) {
            // send messages
            for (int i = 0; i < listeners.size(); i++) {
                Listener listener = listeners.get(i);
                listener.docProduced(this, doc, k);
            }
        }

        return doc;
    }

    /**
     * The order is fixed: S-group contraction, hydrogens, aromatization, then cleaning. fix=false
     * keeps new documents evictable.
     */
    private void performCommandsOnNewDoc(int k) {
        StoredRecord rec = storedRecords.get(k);
        String[] fieldkeys=(rec != null) ? rec.getFieldDocumentKeys() : null;

        if ((commandFlags&F_SGCONTREXP) !=0) {
            contractOrExpandSgroups(k, null, contractExpandSwitch, false);
            if (fieldkeys!=null) {
                for (int i = 0; i < fieldkeys.length; i++) {
                    contractOrExpandSgroups(k, fieldkeys[i], contractExpandSwitch, false);
                }
            }
        }
        if ((commandFlags&F_HYDROGENIZE) !=0) {
            hydrogenize(k, null, hydrogenizeSwitch, null, false);
            if (fieldkeys!=null) {
                for (int i = 0; i < fieldkeys.length; i++) {
                    hydrogenize(k, fieldkeys[i], hydrogenizeSwitch, null, false);
                }
            }
        }
        if ((commandFlags&F_AROMATIZE) !=0) {
            aromatize(k, null, aromatizeSwitch, aromatizeMethod, null, false);
            if (fieldkeys!=null) {
                for (int i = 0; i < fieldkeys.length; i++) {
                    aromatize(k, fieldkeys[i], aromatizeSwitch, aromatizeMethod, null, false);
                }
            }
        }
        if ((commandFlags&F_CLEAN) !=0) {
            clean(k, null, cleanDimension, cleanOptions, null, null, false);
            if (fieldkeys!=null) {
                for (int i = 0; i < fieldkeys.length; i++) {
                    clean(k, fieldkeys[i], cleanDimension, cleanOptions, null, null, false);
                }
            }
        }
    }

    /**
     * Performs only the bookkeeping related to the access queue array.
     * The molecule buffers and the centers must be ensured to be up-to-date.
     */
    private void accessCachedDoc(int k) {
        // Moves record k to the most recent end of the cyclic LRU queue. The oldest entry sits at
        // accessQueuePointer and the newest sits just before it. Callers hold cacheLock and skip
        // this call for fixed positions, so fixed records never enter the queue.
        if (accessQueue == null) {
            return;
        } // cache is disabled
        int n = accessQueue.length;
        int i = accessQueuePointer;
        int oldestk = accessQueue[i] - 1;

        // to speed up a little
        if (k == oldestk) {
            // If k is already the oldest entry, advancing the pointer past it makes it the newest,
            // and no entries need to move.
            accessQueuePointer = (i + 1)%n;
            return;
        }

        if (k < storedRecords.size()) {
            StoredRecord rec = storedRecords.get(k);
            int index = (rec != null) ? rec.getAccessQueueIndex() : 0;
            if (index != 0) {
                int i0 = index - 1;

                //i<i0: accessQueue[i0]=k -> moves the element to the last
                // pos: [i0+1,....,accessPointer-1, accessPointer]
                // b_0, b_1,.....,  b_m,        ...,            a -> :
                // b_1, b_2, ...,   b_m, a
                if ((i0 + 1)%n != accessQueuePointer) {
                    // dn is the number of entries between k's slot and the pointer, which all
                    // shift back by one. For example, with n=5, pointer=3 and k at slot 0,
                    // dn=(3-0-1+5)%5=2: slots 1 and 2 move to 0 and 1, and k goes to slot 2.
                    int dn = (accessQueuePointer - i0 - 1 + n)%n;

                    for (int j = 0; j < dn; j++) {
                        int kk = accessQueue[(i0 + 1 + j)%n] - 1;
                        int ii = (i0 + j)%n;
                        accessQueue[ii] = kk + 1;
                        if (kk >= 0) {
                            StoredRecord rr = storedRecords.get(kk);
                            // Record queue indices are 1-based (slot+1), so 0 can mean "not
                            // queued".
                            rr.setAccessQueueIndex(ii + 1);
                        }
                    }

                    int ii = (accessQueuePointer - 1 + n)%n;
                    accessQueue[ii] = k + 1;
                    if(rec!=null) {
                        rec.setAccessQueueIndex(ii + 1);
                    }
                }
                return;
            }
        }

        // the least recent element indexed k is replaced by k:
        if (oldestk >= 0) {
            // k is not in the queue, so it takes the oldest slot. The whole record that was there
            // is discarded, including its labels and other per-record data.
            storedRecords.set(oldestk, null); // garbage collection allowed
        }

        // removes the current place of the element indexed k:
        StoredRecord rec = storedRecords.get(k);
        int index = (rec != null) ? rec.getAccessQueueIndex() : 0;
        if (index != 0) {
            removeAccessQueueEntry(index - 1);
        }

        // Re-read the pointer because removeAccessQueueEntry may have moved it.
        i = accessQueuePointer;
        setAccessQueueEntry(i, k);

        accessQueuePointer = (i + 1)%n;
    }

    /**
     * Removes the entry i from the access queue and updates the
     * queue indices of the shifted records.
     * Adjusts the accessQueuePointer to point the next free entry
     * after the fill-up.
     */
    private void removeAccessQueueEntry(int i) { // synch(cacheLock)
        // Clears slot i and detaches its record. The shifts below then move the empty slot to the
        // pointer, so the next insertion fills it instead of evicting a live entry.
        setAccessQueueEntry(i, -1);

        if (i < accessQueuePointer) {
            // Entries after i, up to the pointer, slide down one slot. Their new slot is j-1, so
            // their 1-based index becomes j.
            for (int j = i + 1; j < accessQueuePointer; j++) {
                int k = accessQueue[j] - 1;
                if (k != -1 && k < theSize) {
                    StoredRecord rec = storedRecords.get(k);
                    rec.setAccessQueueIndex(j);
                }
            }
            accessQueuePointer--;
            // copies the tail:
            System.arraycopy(accessQueue, i + 1, accessQueue, i, accessQueuePointer - i);
            accessQueue[accessQueuePointer] = 0;
        } else if (i > accessQueuePointer) {
            // Entries from the pointer up to i-1 slide up one slot. Their new slot is j+1, so
            // their 1-based index becomes j+2.
            for (int j = accessQueuePointer; j < i; j++) {
                int k = accessQueue[j] - 1;
                if (k != -1) {
                    StoredRecord rec = storedRecords.get(k);
                    rec.setAccessQueueIndex(j + 2);
                }
            }
            System.arraycopy(accessQueue, accessQueuePointer, accessQueue, accessQueuePointer + 1, i - accessQueuePointer);
            accessQueue[accessQueuePointer] = 0;
        }
        //else no need of change
    }

    /**
     * Removes the entry i from the access queue and adjusts the
     * accessQueuePointer. Does not adjust the record lists.
     */
    private void removeAccessQueueEntryOnly(int i) { // synch(cacheLock)
        // This does the same slot shifting as removeAccessQueueEntry but leaves the records' queue
        // indices untouched. It is used where the records themselves are being moved or discarded.
        accessQueue[i] = 0;

        if (i < accessQueuePointer) {
            accessQueuePointer--;
            // copies the tail:
            System.arraycopy(accessQueue, i + 1, accessQueue, i, accessQueuePointer - i);
            accessQueue[accessQueuePointer] = 0;
        } else if (i > accessQueuePointer) {
            System.arraycopy(accessQueue, accessQueuePointer, accessQueue, accessQueuePointer + 1, i - accessQueuePointer);
            accessQueue[accessQueuePointer] = 0;
        }
        //else no need of change
    }

    /**
     * Sets the accessQueue[i] to k+1 and registers i+1 as the
     * access queue index of record k.
     * If the entry is non-null before the replacement,
     * then this called is provoked by storing a new molecule into cache,
     * and the previous one will be discarded (one which was cached at position i).
     * No issues about removing previous elements from the queue:
     * this must have been done as necessary before the method is called.
     */
    private void setAccessQueueEntry(int i, int k) { // synch(cacheLock)
        // The slot is being reused, so its previous record loses its queue index. If nothing else
        // is stored in that record, it is dropped.
        int oldk = accessQueue[i] - 1;
        if (oldk >= 0 && oldk < storedRecords.size()) {
            StoredRecord rec = storedRecords.get(oldk);
            if (rec != null) {
                rec.setAccessQueueIndex(0);
                if (rec.isEmpty()) {
                    storedRecords.set(oldk, null);
                }
            }
        }

        // Slots hold k+1, so k=-1 writes 0 and empties the slot.
        accessQueue[i] = k + 1;
        if (k >= 0) {
            StoredRecord rec = storedRecords.get(k);
            if (rec == null) {
                // A queued position always has a record, even an empty one, because the record
                // carries the back-reference into the queue.
                storedRecords.set(k, rec = new StoredRecord(null));
            }
            rec.setAccessQueueIndex(i + 1);
        }
    }

    public MPropertyContainer getGlobalGUIProperties() {
        MPropertyContainer gProperties = null;
        // Global properties are only available when the source is a MolImporter.
        if (docSource instanceof MolImporter) {
            gProperties = ((MolImporter)docSource).getGlobalProperties();
        }
        return gProperties;
    }
    
    /**
     * Listens changes made in the list.
     */
    public interface Listener {

        /**
         * Called after readDoc stores a new document at local index k.
         */
        void docProduced(MDocStorage list, MDocument doc, int k);

        void storageSizeChanged(MDocStorage list, int oldSize, int newSize);

        /**
         * Called once the list length can no longer grow.
         */
        void storageSizeFinalized(MDocStorage list);
    }
}

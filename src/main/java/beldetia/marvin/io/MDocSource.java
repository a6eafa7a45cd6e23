package beldetia.marvin.io;

import beldetia.common.util.MProgressMonitor;
import beldetia.struc.MDocument;

import com.beldetia.common.annotations.PublicAPI;

import java.io.EOFException;
import java.io.IOException;

/**
 * A sequence of documents read one after the other, such as the records of a molecule file.
 * Sources that can go back ({@link #isRewindable()}) also seek to a given record.
 */
@PublicAPI
public abstract class MDocSource {

    /**
     * Reads the next document, or returns null at the end.
     */
    public abstract MDocument nextDoc() throws IOException;

    public void close() throws IOException {
    }

    /**
     * Label shown for the document with the given index: its 1-based record number.
     */
    public String getDocLabel(int index, MDocument doc) {
        // Index 0 is labeled "1".
        return String.valueOf(index + 1);
    }

    /**
     * Steps over the next record; returns false when there is none.
     */
    public boolean skipRecord() throws IOException {
        // The default reads the whole document and drops it. Sources that can step over a record
        // more cheaply override this.
        return nextDoc() != null;
    }

    public boolean isRewindable() {
        return false;
    }

    /**
     * Moves so that the next document read is record iRec. Sources that cannot rewind only move
     * forward.
     */
    public void seekRecord(int iRec, MProgressMonitor lmon) throws EOFException, IOException {
        int k = getRecordCount();
        // Records below the count were already read, so reaching one of them means going back.
        if (iRec < k) {
            if (!isRewindable()) {
                throw new IOException("Cannot seek backwards in this document source");
            }
            seekVisitedRecord(iRec);
            return;
        }
        // seekForward also stops early on cancel, so a canceled seek ends in this EOFException
        // too.
        if (seekForward(iRec, lmon, 0, null) != iRec) {
            throw new EOFException("Cannot seek beyond end of file.");
        }
    }

    /**
     * Moves to a record already read once.
     */
    protected void seekVisitedRecord(int iRec) throws IOException {
        // The default cannot go back. Rewindable sources must override this.
        throw new IOException("Cannot seek backwards in this document source");
    }

    /**
     * Skips records until record max is next or the end is reached, calling sizeupdater every
     * dt milliseconds (dt &gt; 0). Returns the record count reached.
     */
    public int seekForward(int max, MProgressMonitor pmon, int dt, Runnable sizeupdater) throws IOException {
        long t = System.currentTimeMillis();
        int k = getRecordCount();
        while (k < max) {
            if (pmon != null && pmon.isCanceled()) {
                break;
            }
            // A skip that does not raise the count would loop forever, so it ends the loop like
            // the end of input does.
            if (!skipRecord() || getRecordCount() == k) {
                break;
            }
            k = getRecordCount();
            // A dt of zero or less turns off the periodic updates. The final update below still
            // runs once.
            if (sizeupdater != null && dt > 0 && System.currentTimeMillis() - t >= dt) {
                t = System.currentTimeMillis();
                sizeupdater.run();
            }
        }
        // Runs even when no record was skipped, so the updater always sees the final count.
        if (sizeupdater != null) {
            sizeupdater.run();
        }
        return getRecordCount();
    }

    /**
     * Reads forward to about the fraction q of the records between offset and max, rounded to
     * whole rows of ncols.
     */
    public void seekRecordAtFraction(double q, int offset, int max, int ncols, MProgressMonitor pmon)
            throws IOException {
        int n = estimateNumRecords();
        // The estimate is capped by max. An unknown estimate (-1) falls back to max when max > 0.
        // With both unknown, nothing is read.
        if (max > 0 && (n <= 0 || n > max)) {
            n = max;
        }
        if (n <= 0) {
            return;
        }
        // For example, q = 0.5, n = 100, ncols = 3 and offset 0 give (int) (0.5 * 102 / 3) = 17
        // rows, so the target is 51.
        int target = offset + ((int) (q * (n + ncols - 1) / ncols)) * ncols;
        seekForward(target, pmon, 0, null);
    }

    /**
     * True once the last record has been read.
     */
    public boolean isEndReached() {
        return false;
    }

    /**
     * Index of the next record to read (the number of records read so far).
     */
    public abstract int getRecordCount();

    /**
     * The greatest record count reached so far.
     */
    public int getRecordCountMax() {
        // Without rewinding, the count never drops, so the current count is the greatest.
        return getRecordCount();
    }

    /**
     * Estimated number of records, or -1 if unknown.
     */
    public int estimateNumRecords() {
        return -1;
    }
}

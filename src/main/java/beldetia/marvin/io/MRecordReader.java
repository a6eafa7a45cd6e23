package beldetia.marvin.io;

import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MolInputStream;

import com.beldetia.common.annotations.PublicAPI;

import java.io.IOException;

/**
 * Splits an input stream into records (one molecule, reaction or document each) without
 * building the structures. Implementations are named by the format registry
 * ({@link beldetia.formats.MFileFormat}) and need a public (InputStream, String) constructor.
 */
@PublicAPI
public interface MRecordReader {

    /**
     * Record number and line number of a place in the input, for error messages.
     */
    class Position {
        /**
         * Both numbers are stored as given; no range is checked.
         */
        private final int record;
        private final int line;

        public Position(int record, int line) {
            this.record = record;
            this.line = line;
        }

        public int getRecord() {
            return record;
        }

        public int getLine() {
            return line;
        }

        @Override
        public String toString() {
            return "record " + record + ", line " + line;
        }
    }

    /**
     * Reads the next record, or returns null at the end of the input.
     */
    MRecord nextRecord() throws MRecordParseException, IOException;

    /**
     * Steps over the next record; the returned record has positions only, no text.
     */
    MRecord skipRecord() throws MRecordParseException, IOException;

    /**
     * Format of the last record read, e.g. "sdf" or "mol:V3".
     */
    String getRecognizedFormat();

    /**
     * Text to put before each record to make it a whole file of its format, or null.
     */
    String getHeaderAsString();

    /**
     * Text to put after each record to make it a whole file of its format, or null.
     */
    String getFooterAsString();

    /**
     * Import options given to the reader, passed on to the import module.
     */
    String getOptions();

    MolInputStream getMolInputStream();

    /**
     * The reader this one wraps (for archive formats), or null.
     */
    MRecordReader getEncapsulatedReader();

    /**
     * Whether seek can return to a place reported earlier.
     */
    boolean isSeekable();

    /**
     * With getLineCount and getRecordCount this gives the three values that seek takes to come
     * back to the same place later.
     */
    long getFilePointer();

    int getLineCount();

    /**
     * Moves to file position p, which is line lcount and record k.
     */
    void seek(long p, int lcount, int k) throws IOException;

    /**
     * True if the last record held only properties (no structure).
     */
    boolean isPropertyRecord();

    /**
     * Number of records finished so far; after seek it is the k that was given.
     */
    int getRecordCount();

    void setProgressMonitor(MProgressMonitor pmon);

    void close() throws IOException;
}

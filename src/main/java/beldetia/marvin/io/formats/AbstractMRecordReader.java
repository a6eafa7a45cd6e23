package beldetia.marvin.io.formats;

import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the line based record readers: reads lines of the {@link MolInputStream}, keeps
 * count of the records, and gives the positions for the records and error messages.
 */
public abstract class AbstractMRecordReader implements MRecordReader {

    private final MolInputStream molInputStream;
    private final String options;
    private int recordCount = 0;
    protected MProgressMonitor pmon = null;

    /**
     * A MolInputStream is read as it is; another stream is wrapped, opts then may begin with
     * the format name.
     */
    protected AbstractMRecordReader(InputStream istr, String opts) throws IOException {
        if (istr instanceof MolInputStream) {
            molInputStream = (MolInputStream) istr;
            options = opts;
        } else {
            // Index 0 is the format given to the new stream; index 1 is kept for getOptions.
            String[] fmtopts = MFileFormatUtil.splitFormatAndOptions(opts);
            molInputStream = new MolInputStream(istr, fmtopts[0]);
            options = fmtopts[1];
        }
    }

    public MolInputStream getMolInputStream() {
        return molInputStream;
    }

    protected String readLine() throws IOException {
        return molInputStream.readLine();
    }

    protected void putBackLine() throws IOException {
        molInputStream.putBackLine();
    }

    /**
     * Reads a line and forgets it; returns false at the end of the input.
     */
    protected boolean skipLine() throws IOException {
        return readLine() != null;
    }

    /**
     * Appends a line and a newline to sb, if sb is not null (null when skipping).
     */
    protected static void appendLine(StringBuffer sb, String line) {
        // Skipping passes null, so one loop can both collect a record and step over it.
        if (sb != null) {
            sb.append(line).append('\n');
        }
    }

    /**
     * Ends a record: counts it and returns the line number map of it.
     */
    protected int[] endRecord(boolean skip) {
        // The record is counted whether it was read or skipped; skip does not change the result
        // here.
        ++recordCount;
        return new int[] {0};
    }

    /**
     * Position of the record being read, for error messages.
     */
    protected Position getPosition() {
        // Record numbers start at 1, so before the first endRecord this gives record 1. The line
        // is the last line read.
        return new Position(recordCount + 1, molInputStream.getLineCount());
    }

    public String getRecognizedFormat() {
        return molInputStream.getFormat();
    }

    public String getHeaderAsString() {
        return null;
    }

    public String getFooterAsString() {
        return null;
    }

    public String getOptions() {
        return options;
    }

    public MRecordReader getEncapsulatedReader() {
        return null;
    }

    public boolean isSeekable() {
        // Seeking goes through the stream, so the rules of its seek apply.
        return molInputStream.isSeekable();
    }

    public long getFilePointer() {
        return molInputStream.getFilePointer();
    }

    public int getLineCount() {
        return molInputStream.getLineCount();
    }

    public void seek(long p, int lcount, int k) throws IOException {
        // k sets the record count, so the next error position names record k + 1.
        molInputStream.seek(p, lcount);
        recordCount = k;
    }

    public boolean isPropertyRecord() {
        return false;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public void setProgressMonitor(MProgressMonitor pmon) {
        this.pmon = pmon;
    }

    public void close() throws IOException {
        molInputStream.close();
    }
}

/*
 * Reads records of gzip compressed input by delegating everything to one inner record reader. That
 * reader is created once in the constructor from the buffered input stream and the same options.
 * Each method of the record reader interface forwards to the inner reader unchanged, so record
 * counts, positions, seeking, header, footer and the recognized format all come from it. The
 * constructor throws MolFormatException when no inner reader can be created, so a constructed
 * instance always has a non-null delegate, which getEncapsulatedReader exposes to callers.
 */
package beldetia.marvin.io.formats;

import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Record reader of gzip compressed input: the uncompressed stream is read by the record reader
 * of its own format, the one given in the options ("gzip:sdf") or recognized from the content.
 */
public class GzipRecordReader implements MRecordReader {

    /**
     * Set only in the constructor and never null afterwards.
     */
    private final MRecordReader reader;

    public GzipRecordReader(InputStream istr, String opts) throws IOException {
        // a stream that is not a MolInputStream is uncompressed by the MolInputStream made for it
        reader = MFileFormatUtil.createRecordReader(new BufferedInputStream(istr), opts);
        // A null result is turned into an error here so that no method below needs a null check.
        if (reader == null) {
            throw new MolFormatException("Cannot recognize the format of the content");
        }
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {
        return reader.nextRecord();
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        return reader.skipRecord();
    }

    public String getRecognizedFormat() {
        return reader.getRecognizedFormat();
    }

    public String getHeaderAsString() {
        return reader.getHeaderAsString();
    }

    public String getFooterAsString() {
        return reader.getFooterAsString();
    }

    public String getOptions() {
        return reader.getOptions();
    }

    public MolInputStream getMolInputStream() {
        return reader.getMolInputStream();
    }

    public MRecordReader getEncapsulatedReader() {
        return reader;
    }

    public boolean isSeekable() {
        return reader.isSeekable();
    }

    public long getFilePointer() {
        return reader.getFilePointer();
    }

    public int getLineCount() {
        return reader.getLineCount();
    }

    /**
     * Seeking moves the inner reader; this class holds no position or count of its own.
     */
    public void seek(long p, int lcount, int k) throws IOException {
        reader.seek(p, lcount, k);
    }

    public boolean isPropertyRecord() {
        return reader.isPropertyRecord();
    }

    public int getRecordCount() {
        return reader.getRecordCount();
    }

    public void setProgressMonitor(MProgressMonitor pmon) {
        reader.setProgressMonitor(pmon);
    }

    public void close() throws IOException {
        reader.close();
    }
}

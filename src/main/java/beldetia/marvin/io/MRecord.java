package beldetia.marvin.io;

import beldetia.struc.MPropertyContainer;

import com.beldetia.common.annotations.PublicAPI;

/**
 * One record of a molecule file as cut out by an {@link MRecordReader}: its text (or bytes for
 * binary formats), its place in the input and the properties read with it (SDfile data fields,
 * CML property lists).
 */
@PublicAPI
public class MRecord {

    private final long startPosition;
    private final long endPosition;
    private final int lineNumber;
    private final String text;
    /**
     * Unlike the other fields, this one is protected and not final, so subclasses can replace the
     * properties after construction.
     */
    protected MPropertyContainer properties;
    private final int[] lineMap;
    private final int flags;
    private final String moleculeName;
    /**
     * The bytes, format and encoding are not given to the constructor. They are set afterwards,
     * the format and encoding by MRecordImporter.
     */
    private byte[] molBytes;
    private String format;
    private String encoding;

    public MRecord(long start, long end, int lineno, String text, MPropertyContainer props, int[] map) {
        // No flags (0) and no molecule name.
        this(start, end, lineno, text, props, map, 0, null);
    }

    public MRecord(long start, long end, int lineno, String text, MPropertyContainer props, int[] map,
                   int flags, String moleculeName) {
        this.startPosition = start;
        this.endPosition = end;
        this.lineNumber = lineno;
        this.text = text;
        this.properties = props;
        this.lineMap = map;
        this.flags = flags;
        this.moleculeName = moleculeName;
    }

    /**
     * The record text, or null if the record was skipped or is binary.
     */
    public String getString() {
        return text;
    }

    public MPropertyContainer getPropertyContainer() {
        return properties;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public long getEndPosition() {
        return endPosition;
    }

    /**
     * Line count of the input where the record starts.
     */
    public int getLineNumber() {
        return lineNumber;
    }

    /**
     * Line numbers noted by the reader while reading the record (reader specific).
     */
    public int[] getLineMap() {
        // The stored array itself is returned, so changes made by the caller show in the record.
        return lineMap;
    }

    public int getFlags() {
        return flags;
    }

    public String getMoleculeName() {
        return moleculeName;
    }

    /**
     * Raw bytes of a binary record; null for text records.
     */
    public byte[] getMolBytes() {
        return molBytes;
    }

    /**
     * The array is stored as given. MRecordImporter copies it by hand when it wraps a record in a
     * new one.
     */
    public void setMolBytes(byte[] b) {
        molBytes = b;
    }

    /**
     * Format of the record, set by the importer from the reader's recognized format.
     */
    public String getFormat() {
        return format;
    }

    public void setFormat(String fmt) {
        format = fmt;
    }

    /**
     * Character encoding of the input the record was read from, or null.
     */
    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String enc) {
        encoding = enc;
    }
}

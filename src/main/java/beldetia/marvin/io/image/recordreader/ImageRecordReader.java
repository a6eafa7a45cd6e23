package beldetia.marvin.io.image.recordreader;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * A simple record reader for image files
 * <p>
 * The input of this reader might be from any binary stream
 * When called with the nextRecord method, this reader reads
 * the whole of the stream and return a single record. During
 * the read operation no parsing is performed.
 */
public class ImageRecordReader extends AbstractMRecordReader {

    /**
     * Creates a new image record reader
     * @param istr Any input stream
     * @param opts Can be null
     * @throws IOException
     */
    public ImageRecordReader(InputStream istr, String opts)
            throws IOException {
        super(istr, opts);
    }

    /**
     * Reads in array of bytes and returns with a MRecord instance
     */
    public MRecord nextRecord() throws MRecordParseException, IOException {
        // skip if called more than once
        long startpos = getFilePointer();
        // A nonzero file pointer means the stream was already consumed, so every call after the
        // first returns null.
        if (startpos != 0) return null;
        final int lineno = 0;
        // read in every byte from the stream
        ArrayList<Byte> bytes = new ArrayList<Byte>();
        byte[] buffer = new byte[1];
        int end = 0;
        // Reads one byte per call until read reports end of stream with -1.
        while(end > -1) {
            end = getMolInputStream().read(buffer, 0, 1);
            if (end > -1) {
                bytes.add(buffer[0]);
            }
        }
        // cast a Byte[] to byte[] and clear the container
        byte[] rawData = new byte[bytes.size()];
        // Unboxes into a primitive array; the boxed list is then dropped so it can be collected.
        for (int i = 0; i < rawData.length; i++) {
            rawData[i] = bytes.get(i);
        }
        bytes = null;
        long endpos = getFilePointer();
        int[] map = {0};
        // The bytes become a String with the platform default charset, so binary image data may
        // not survive in it unchanged; the raw bytes are kept as the record's mol bytes.
        MRecord record = new MRecord(startpos, endpos, lineno, new String(rawData), null, map);
        record.setMolBytes(rawData);
        return record;
    }

    /**
     * This method returns with the same record as nextRecord
     */
    public MRecord skipRecord() throws MRecordParseException, IOException {
        // Skipping also consumes the whole stream, so a later nextRecord returns null.
        return nextRecord();
    }

}

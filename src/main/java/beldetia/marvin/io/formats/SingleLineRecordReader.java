package beldetia.marvin.io.formats;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Record reader of the formats with one structure a line (names, peptide sequences ...); empty
 * lines are passed.
 */
public class SingleLineRecordReader extends AbstractMRecordReader {

    public SingleLineRecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {
        return nextRecord(false);
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        return nextRecord(true);
    }

    private MRecord nextRecord(boolean skip) throws IOException {
        String l;
        long start;
        int lineno;
        // Position and line number are taken before each read, so the record starts at the line
        // kept, not at the blank lines before it.
        do {
            start = getFilePointer();
            lineno = getLineCount();
            l = readLine();
            if (l == null) {
                // End of input, also when only blank lines remain.
                return null;
            }
        } while (isPassed(l));
        int[] map = endRecord(skip);
        // When skipping, only the position is kept, not the text. A kept line gets a newline at
        // its end.
        return new MRecord(start, getFilePointer(), lineno, skip ? null : l + "\n", null, map);
    }

    /**
     * True for a line that holds no record (an empty line here).
     */
    protected boolean isPassed(String line) {
        return line.trim().length() == 0;
    }
}

package beldetia.marvin.io.formats.smiles;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Record reader of SMILES, SMARTS, CXSMILES and CXSMARTS files: one record a line; comment
 * lines (starting with '#') are passed.
 */
public class SMILESRecordReader extends AbstractMRecordReader {

    public SMILESRecordReader(InputStream istr, String opts) throws IOException {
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
        do {
            start = getFilePointer();
            lineno = getLineCount();
            l = readLine();
            if (l == null) {
                return null;
            }
        } while (l.trim().startsWith("#"));
        int[] map = endRecord(skip);
        return new MRecord(start, getFilePointer(), lineno, skip ? null : l + "\n", null, map);
    }
}

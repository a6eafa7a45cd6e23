package beldetia.marvin.io.formats.tripos;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Record reader of Tripos Mol2 files: a record begins with a @&lt;TRIPOS&gt;MOLECULE line and
 * lasts until the next one.
 */
public class Mol2RecordReader extends AbstractMRecordReader {

    public Mol2RecordReader(InputStream istr, String opts) throws IOException {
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
            // Position and line number are taken before each read, so the record starts at the
            // header line itself.
            start = getFilePointer();
            lineno = getLineCount();
            l = readLine();
            if (l == null) {
                return null;
            }
        } while (!l.trim().equalsIgnoreCase(Mol2Import.MOLECULE));
        // When skipping, no buffer is made and the record carries no text.
        StringBuffer sb = skip ? null : new StringBuffer();
        appendLine(sb, l);
        while ((l = readLine()) != null) {
            if (l.trim().equalsIgnoreCase(Mol2Import.MOLECULE)) {
                // The next header is put back so the following call begins its record there.
                putBackLine();
                break;
            }
            appendLine(sb, l);
        }
        int[] map = endRecord(skip);
        return new MRecord(start, getFilePointer(), lineno, skip ? null : sb.toString(), null, map);
    }
}

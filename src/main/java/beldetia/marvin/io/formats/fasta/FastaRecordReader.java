package beldetia.marvin.io.formats.fasta;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Record reader of FASTA files: a record is a '&gt;' header line and the sequence lines after
 * it; empty lines and ';' comments before a record are passed.
 */
public class FastaRecordReader extends AbstractMRecordReader {

    public FastaRecordReader(InputStream istr, String opts) throws IOException {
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
        } while (l.trim().length() == 0 || l.startsWith(";"));
        StringBuffer sb = skip ? null : new StringBuffer();
        appendLine(sb, l);
        while ((l = readLine()) != null) {
            if (l.startsWith(">")) {
                putBackLine();
                break;
            }
            appendLine(sb, l);
        }
        int[] map = endRecord(skip);
        return new MRecord(start, getFilePointer(), lineno, skip ? null : sb.toString(), null, map);
    }
}

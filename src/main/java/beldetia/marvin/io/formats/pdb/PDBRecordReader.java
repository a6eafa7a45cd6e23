/*
 * Splits a PDB input into records by reading lines up to and including the first line that
 * PDBImport.isEnd accepts, or to the end of input. Blank lines before a record are passed.
 * nextRecord and skipRecord share one routine: skipping reads the same lines and reports the same
 * positions, but builds no record text.
 */
package beldetia.marvin.io.formats.pdb;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Record reader of PDB files: a record is the lines up to an END line (or the end of the
 * input).
 */
public class PDBRecordReader extends AbstractMRecordReader {

    public PDBRecordReader(InputStream istr, String opts) throws IOException {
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
            // Start and line number are taken before each read, so they end up pointing at the
            // first non-blank line.
            start = getFilePointer();
            lineno = getLineCount();
            l = readLine();
            if (l == null) {
                return null;
            }
        } while (l.trim().length() == 0);
        StringBuffer sb = skip ? null : new StringBuffer();
        for (; l != null; l = readLine()) {
            appendLine(sb, l);
            // The END line is appended before the break, so it belongs to this record and the next
            // call starts after it.
            if (PDBImport.isEnd(l)) {
                break;
            }
        }
        int[] map = endRecord(skip);
        return new MRecord(start, getFilePointer(), lineno, skip ? null : sb.toString(), null, map);
    }
}

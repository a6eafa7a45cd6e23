package beldetia.marvin.io.formats.xyz;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Record reader of XYZ files: a record is the atom count line, the name line and as many atom
 * lines; empty lines and '#' comments between records are passed.
 */
public class XYZRecordReader extends AbstractMRecordReader {

    public XYZRecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {
        return nextRecord(false);
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        return nextRecord(true);
    }

    private MRecord nextRecord(boolean skip) throws MRecordParseException, IOException {
        String l;
        long start;
        int lineno;
        do {
            // Position and line number are taken before each read, so blank and '#' lines before
            // the count line stay outside the record.
            start = getFilePointer();
            lineno = getLineCount();
            l = readLine();
            if (l == null) {
                return null;
            }
        } while (l.trim().length() == 0 || l.trim().startsWith("#"));
        int na;
        try {
            // Only the first word is parsed, e.g. "12 water" gives 12.
            na = Integer.parseInt(l.trim().split("\\s+")[0]);
        } catch (NumberFormatException e) {
            throw new MRecordParseException(getPosition(), l + ": atom count expected");
        }
        StringBuffer sb = skip ? null : new StringBuffer();
        appendLine(sb, l);
        // Starting at -1 reads the name line first, then na atom lines: a count of 3 reads 4 more
        // lines, 0 reads just the name, and a negative count reads none.
        for (int i = -1; i < na; ++i) {
            if ((l = readLine()) == null) {
                // A record cut short by end of input is an error naming which line was missing.
                throw new MRecordParseException(getPosition(), i < 0 ? "name line expected" : "atom line expected");
            }
            appendLine(sb, l);
        }
        return endMolecule(sb == null ? null : sb.toString(), null, start, lineno);
    }

    /**
     * Ends a record of the given text (null when skipping) and properties.
     */
    protected MRecord endMolecule(String molblock, MPropertyContainer pc, long startpos, int lineno) {
        // A null text means the record was skipped.
        int[] map = endRecord(molblock == null);
        return new MRecord(startpos, getFilePointer(), lineno, molblock, pc, map);
    }
}

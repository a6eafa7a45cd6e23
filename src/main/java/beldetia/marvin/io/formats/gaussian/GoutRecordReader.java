package beldetia.marvin.io.formats.gaussian;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Record reader of Gaussian output files: the whole file is one record (the geometries of an
 * optimization are steps of one molecule, {@link GoutImport} keeps the last).
 */
public class GoutRecordReader extends AbstractMRecordReader {

    public GoutRecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {
        return nextRecord(false);
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        return nextRecord(true);
    }

    private MRecord nextRecord(boolean skip) throws IOException {
        long start = getFilePointer();
        int lineno = getLineCount();
        StringBuffer sb = skip ? null : new StringBuffer();
        boolean empty = true;
        String l;
        while ((l = readLine()) != null) {
            empty &= l.trim().length() == 0;
            appendLine(sb, l);
        }
        if (empty) {
            return null;
        }
        int[] map = endRecord(skip);
        return new MRecord(start, getFilePointer(), lineno, skip ? null : sb.toString(), null, map);
    }
}

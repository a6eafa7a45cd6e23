package beldetia.marvin.io.formats.smiles;

import beldetia.marvin.io.formats.SingleLineRecordReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Record reader of SMILES, SMARTS, CXSMILES and CXSMARTS files: one record a line; comment
 * lines (starting with '#') are passed.
 */
public class SMILESRecordReader extends SingleLineRecordReader {

    public SMILESRecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);
    }

    @Override
    protected boolean isPassed(String line) {
        // Whitespace may come before the '#'. Such lines are not records.
        return line.trim().startsWith("#");
    }
}

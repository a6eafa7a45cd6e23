package beldetia.marvin.io.formats.inchi;

import beldetia.marvin.io.formats.SingleLineRecordReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Record reader of InChI files: one InChI a line (an AuxInfo line after it is passed).
 */
public class InchiRecordReader extends SingleLineRecordReader {

    public InchiRecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);
    }

    @Override
    protected boolean isPassed(String line) {
        return super.isPassed(line) || line.trim().startsWith("AuxInfo=");
    }
}

package beldetia.marvin.io.formats.base64;

import beldetia.common.util.Base64InputStream;
import beldetia.marvin.io.formats.GzipRecordReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Record reader of Base64 encoded input: the decoded bytes (compressed or not) are read by the
 * record reader of their own format, given in the options ("base64:mrv") or recognized.
 */
public class Base64RecordReader extends GzipRecordReader {

    public Base64RecordReader(InputStream istr, String opts) throws IOException {
        // Decodes Base64 before the gzip reader sees the bytes, so compressed and plain data are
        // handled as in gzip input.
        super(new Base64InputStream(istr), opts);
    }
}

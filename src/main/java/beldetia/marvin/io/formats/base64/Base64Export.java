package beldetia.marvin.io.formats.base64;

import beldetia.common.util.Base64OutputStream;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.formats.GzipExport;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Export module of Base64 encoded output: the format after the colon ("base64:png",
 * "base64:mrv") writes the structures, and its output is written as Base64 text.
 */
public class Base64Export extends GzipExport {

    @Override
    protected OutputStream encoder(OutputStream os) {
        // Wraps the output stream of the inner format, so its bytes are written as Base64.
        return new Base64OutputStream(os);
    }

    @Override
    protected Object encode(Object part, boolean end) throws MolExportException {
        // Base64 output is ASCII text, so each byte maps to one character.
        return new String((byte[]) super.encode(part, end), StandardCharsets.US_ASCII);
    }
}

package beldetia.marvin.io.formats.base64;

import beldetia.marvin.io.formats.GzipImport;

/**
 * Import module of Base64 encoded input: as for gzip input, each record that
 * {@link Base64RecordReader} decodes is read by the import module of its own format.
 */
public class Base64Import extends GzipImport {
}

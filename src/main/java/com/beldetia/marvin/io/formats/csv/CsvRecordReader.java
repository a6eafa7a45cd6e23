package com.beldetia.marvin.io.formats.csv;

import beldetia.marvin.io.formats.SingleLineRecordReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Record reader of CSV files: the first line is the header, each other (non-empty) line is a
 * record; the header is given before each record, so that {@link CsvImport} reads it alone.
 */
public class CsvRecordReader extends SingleLineRecordReader {

    private String header;

    public CsvRecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);
    }

    @Override
    public String getHeaderAsString() {
        // The newline lets the header be put in front of a record, giving CsvImport a header line
        // followed by a record line.
        return header == null ? null : header + "\n";
    }

    /**
     * The first non-empty line is the header; it and the empty lines hold no record.
     */
    @Override
    protected boolean isPassed(String line) {
        // Only the first non-empty line becomes the header; blank lines before it go to the
        // superclass.
        if (header == null && line.trim().length() != 0) {
            header = line;
            return true;
        }
        return super.isPassed(line);
    }
}

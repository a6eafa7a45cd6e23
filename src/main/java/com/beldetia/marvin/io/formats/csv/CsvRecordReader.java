package com.beldetia.marvin.io.formats.csv;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Record reader of CSV files: the first line is the header, each other (non-empty) line is a
 * record; the header is given before each record, so that {@link CsvImport} reads it alone.
 */
public class CsvRecordReader extends AbstractMRecordReader {

    private String header;

    public CsvRecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);
    }

    @Override
    public String getHeaderAsString() {
        return header == null ? null : header + "\n";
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
            if (header == null && l.trim().length() != 0) {
                header = l;
                l = "";
            }
        } while (l.trim().length() == 0);
        int[] map = endRecord(skip);
        return new MRecord(start, getFilePointer(), lineno, skip ? null : l + "\n", null, map);
    }
}

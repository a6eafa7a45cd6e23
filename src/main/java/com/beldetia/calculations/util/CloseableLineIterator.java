package com.beldetia.calculations.util;

import java.io.BufferedReader;

import org.apache.commons.io.LineIterator;

/**
 * Iterates over the lines of a reader and closes the reader when closed.
 */
public class CloseableLineIterator extends LineIterator {

    private final boolean skipEmptyLines;

    public CloseableLineIterator(BufferedReader reader, boolean skipEmptyLines) {
        super(reader);
        this.skipEmptyLines = skipEmptyLines;
    }

    @Override
    protected boolean isValidLine(String line) {
        // Blank means empty after trim, so a line of only spaces or tabs is skipped too; with
        // skipping off, every line passes, even an empty one.
        return !skipEmptyLines || !line.trim().isEmpty();
    }
}

package com.beldetia.calculations.util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the lines of a reader and closes the reader when closed.
 */
public class CloseableLineIterator implements Iterator<String>, Closeable {

    private final BufferedReader reader;
    private final boolean skipEmptyLines;
    private String next;

    public CloseableLineIterator(BufferedReader reader, boolean skipEmptyLines) {
        this.reader = reader;
        this.skipEmptyLines = skipEmptyLines;
    }

    @Override
    public boolean hasNext() {
        try {
            while (next == null) {
                String line = reader.readLine();
                if (line == null) {
                    return false;
                }
                if (!skipEmptyLines || !line.trim().isEmpty()) {
                    next = line;
                }
            }
            return true;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        String line = next;
        next = null;
        return line;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}

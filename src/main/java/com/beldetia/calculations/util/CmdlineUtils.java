package com.beldetia.calculations.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

/**
 * Helpers of the command line tools.
 */
public final class CmdlineUtils {

    private CmdlineUtils() {
    }

    /**
     * Opens a line iterator over a file, a gzipped file (name ending with .gz) or, for "-", the
     * standard input.
     *
     * @param location the file name or "-"
     * @param skipEmptyLines whether blank lines are left out
     */
    public static CloseableLineIterator lineIteratorFromLocation(String location, boolean skipEmptyLines)
            throws IOException {
        // Only the exact string "-" means standard input; any other value, even "", is opened as a
        // file name.
        InputStream in = "-".equals(location) ? System.in : new FileInputStream(location);
        // GZIPInputStream reads the gzip header in its constructor, so a .gz name holding other
        // data fails here with an IOException.
        if (location.endsWith(".gz")) {
            in = new GZIPInputStream(in);
        }
        // Always decoded as UTF-8, whatever the platform default is.
        return new CloseableLineIterator(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)),
                skipEmptyLines);
    }
}

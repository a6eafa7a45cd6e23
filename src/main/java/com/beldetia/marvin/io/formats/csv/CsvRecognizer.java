/*
 * Judges line by line whether the input is CSV. The first line fixes the field count and asks for
 * more input. A later line is accepted only when splitting it gives the same count.
 */
package com.beldetia.marvin.io.formats.csv;

import beldetia.common.util.Pair;
import beldetia.formats.MolFormatException;
import beldetia.formats.recognizer.Recognizer;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Recognizes CSV: a header line with commas and a second line with as many fields.
 */
public class CsvRecognizer extends Recognizer {

    private int fieldCount;

    @Override
    public Pair<Boolean, Collection<String>> tryToRecognize(String line, int lineNumber) {
        int n;
        try {
            // A line without commas, or with an unclosed quote, counts as one field and is
            // rejected.
            n = line.indexOf(',') < 0 ? 1 : CsvImport.split(line).size();
        } catch (MolFormatException e) {
            n = 1;
        }
        needsMore = false;
        if (n < 2) {
            return new Pair<Boolean, Collection<String>>(false, Arrays.asList("csv"));
        }
        if (lineNumber == 1) {
            fieldCount = n;
            needsMore = !isLastLine();
            return new Pair<Boolean, Collection<String>>(false, Collections.<String>emptyList());
        }
        return new Pair<Boolean, Collection<String>>(n == fieldCount, Arrays.asList("csv"));
    }
}

/*
 * Collects the lines read so far into one text and searches all of it for marker elements, so a
 * tag split over lines is still found; non-XML first content rules out all three formats at once.
 */
package beldetia.formats.recognizer;

import beldetia.common.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Recognizes the XML formats read with the CML reader: Marvin documents (an MDocument element),
 * CML (a cml, molecule or reaction element) and SVG.
 */
public class CMLRecognizer extends Recognizer {

    /**
     * After this many lines without a marker the recognizer stops: the input is cml only if a cml
     * tag was seen, otherwise none of the three.
     */
    private static final int MAX_LINES = 50;
    private static final Collection<String> ALL = Arrays.asList("mrv", "cml", "svg");

    private final StringBuilder content = new StringBuilder();

    @Override
    public Pair<Boolean, Collection<String>> tryToRecognize(String line, int lineNumber) {
        // The first line starts a new input, so text kept from an earlier recognition is cleared.
        if (lineNumber == 1) {
            content.setLength(0);
        }
        content.append(line).append('\n');
        // Trimming skips leading blank lines and indentation, so the first non-space character is
        // the one tested.
        String s = content.toString().trim();
        if (s.length() == 0) {
            if (isLastLine()) {
                needsMore = false;
                return new Pair<Boolean, Collection<String>>(false, ALL);
            }
            return undecided();
        }
        // For example, a SMILES line "CCO" starts with 'C', so mrv, cml and svg are all ruled out
        // at once.
        if (s.charAt(0) != '<') {
            needsMore = false;
            return new Pair<Boolean, Collection<String>>(false, ALL);
        }
        // Order matters: the Marvin markers are tested first, then svg, then cml, so an input
        // holding markers of two formats takes the earlier one.
        if (s.contains("<MDocument") || s.contains("<MChemicalStruct") || s.contains("<MHead")) {
            return recognized("mrv");
        }
        if (s.contains("<svg")) {
            return recognized("svg");
        }
        if (s.contains("<molecule") || s.contains("<reaction") || s.contains("xml-cml.org")) {
            return recognized("cml");
        }
        if (isLastLine() || lineNumber >= MAX_LINES) {
            needsMore = false;
            return s.contains("<cml") ? recognized("cml")
                    : new Pair<Boolean, Collection<String>>(false, ALL);
        }
        return undecided();
    }

    private Pair<Boolean, Collection<String>> recognized(String fmt) {
        needsMore = false;
        return new Pair<Boolean, Collection<String>>(true, Collections.singletonList(fmt));
    }

    /**
     * An empty list with needsMore set means that no format is ruled out yet.
     */
    private Pair<Boolean, Collection<String>> undecided() {
        needsMore = true;
        return new Pair<Boolean, Collection<String>>(false, new ArrayList<String>());
    }
}

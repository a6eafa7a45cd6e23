package beldetia.formats.recognizer;

import beldetia.common.util.Pair;
import beldetia.formats.MFileFormat;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Recognizes Base64 encoded input: lines of whole groups of four Base64 characters, padding
 * ('=') only at the end. It never decides alone (a SMILES or a word may look the same), it only
 * drops "base64" at the first other line; its low priority leaves it for input no other format
 * takes.
 */
public class Base64Recognizer extends Recognizer {

    /**
     * Set after a padded line. Padding only ends the data, so any non-empty line after it rules
     * base64 out.
     */
    private boolean padded = false;

    @Override
    public Pair<Boolean, Collection<String>> tryToRecognize(String line, int lineNumber) {
        String s = line.trim();
        if (s.length() == 0) {
            // Blank lines are left to the base class.
            return super.tryToRecognize(line, lineNumber);
        }
        if (padded || !isBase64Line(s)) {
            needsMore = false;
            return new Pair<Boolean, Collection<String>>(false, Arrays.asList(MFileFormat.BASE64.getName()));
        }
        padded = s.endsWith("=");
        // Never answers yes: an empty list rules nothing out yet.
        return new Pair<Boolean, Collection<String>>(false, Collections.<String>emptyList());
    }

    private static boolean isBase64Line(String s) {
        // "QUJD" matches. "QUJ" fails on its length, and "====" fails because at least one data
        // character is needed.
        return s.length() % 4 == 0 && s.matches("[A-Za-z0-9+/]+={0,2}");
    }
}

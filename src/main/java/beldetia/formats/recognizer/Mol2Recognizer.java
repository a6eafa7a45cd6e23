/*
 * Accepts the MOLECULE record in any letter case and with surrounding spaces.
 */
package beldetia.formats.recognizer;

import beldetia.common.util.Pair;

import java.util.Collection;

/**
 * Recognizes Tripos Mol2 by its MOLECULE record (after comments).
 */
public class Mol2Recognizer extends LineRecognizer {

    public Mol2Recognizer() {
        super("mol2");
    }

    @Override
    public Pair<Boolean, Collection<String>> tryToRecognize(String line, int lineNumber) {
        String t = line.trim();
        if (t.equalsIgnoreCase("@<TRIPOS>MOLECULE")) {
            return yes();
        }
        // Any other line before the record, or a 50th line without it, means no; for example, a
        // blank 50th line gives no.
        return (t.length() == 0 || t.startsWith("#")) && lineNumber < 50 ? more() : no();
    }
}

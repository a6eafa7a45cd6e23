/*
 * Answers on the first line it is given, with no further lines needed: yes if that line begins
 * with the header, else no.
 */
package beldetia.formats.recognizer;

import beldetia.common.util.Pair;

import java.util.Collection;

/**
 * Recognizes binary CDX by its header, "VjCD0100".
 */
public class CDXRecognizer extends LineRecognizer {

    public CDXRecognizer() {
        super("cdx");
    }

    @Override
    public Pair<Boolean, Collection<String>> tryToRecognize(String line, int lineNumber) {
        return line.startsWith("VjCD0100") ? yes() : no();
    }
}

package beldetia.formats.recognizer;

import beldetia.common.util.Pair;

import java.util.Collection;

/**
 * Recognizes CDXML by its root element within the first ten lines.
 */
public class CDXMLRecognizer extends LineRecognizer {

    public CDXMLRecognizer() {
        super("cdxml");
    }

    @Override
    public Pair<Boolean, Collection<String>> tryToRecognize(String line, int lineNumber) {
        if (line.contains("<CDXML")) {
            return yes();
        }
        return lineNumber < 10 ? more() : no();
    }
}

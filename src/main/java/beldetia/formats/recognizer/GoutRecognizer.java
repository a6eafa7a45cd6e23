package beldetia.formats.recognizer;

import beldetia.common.util.Pair;

import java.util.Collection;

/**
 * Recognizes Gaussian output by its banner in the first lines.
 */
public class GoutRecognizer extends LineRecognizer {

    public GoutRecognizer() {
        super("gout");
    }

    @Override
    public Pair<Boolean, Collection<String>> tryToRecognize(String line, int lineNumber) {
        // Either banner text, on any line, is enough.
        if (line.contains("Entering Gaussian System") || line.contains("Gaussian, Inc.")) {
            return yes();
        }
        if (line.indexOf('\0') >= 0) {
            return no(); // binary data (an image, an Office file) is no Gaussian output
        }
        return lineNumber < 50 ? more() : no();
    }
}

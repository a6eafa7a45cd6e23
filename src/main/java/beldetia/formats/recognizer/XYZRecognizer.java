package beldetia.formats.recognizer;

import beldetia.common.util.Pair;

import java.util.Collection;

/**
 * Recognizes XYZ: an atom count line, a name line, then an atom line (symbol and three numbers).
 */
public class XYZRecognizer extends LineRecognizer {

    public XYZRecognizer() {
        super("xyz");
    }

    @Override
    public Pair<Boolean, Collection<String>> tryToRecognize(String line, int lineNumber) {
        // Words are separated by runs of white space. A blank line gives one empty word.
        String[] w = line.trim().split("\\s+");
        if (lineNumber == 1) {
            return w.length == 1 && w[0].matches("\\d+") ? more() : no();
        } else if (lineNumber == 2) {
            return more();
        }
        return w.length == 4 && w[0].matches("[A-Za-z]{1,2}|\\d+") && isNumbers(w, 1, 4) ? yes() : no();
    }
}

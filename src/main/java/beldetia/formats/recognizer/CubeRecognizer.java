package beldetia.formats.recognizer;

import beldetia.common.util.Pair;

import java.util.Collection;

/**
 * Recognizes Gaussian Cube files: two comment lines, then four lines of a count and three numbers.
 */
public class CubeRecognizer extends LineRecognizer {

    public CubeRecognizer() {
        super("cube");
    }

    @Override
    public Pair<Boolean, Collection<String>> tryToRecognize(String line, int lineNumber) {
        if (lineNumber <= 2) {
            // The two comment lines are accepted unchecked.
            return more();
        }
        String[] w = line.trim().split("\\s+");
        if (!(w.length >= 4 && w[0].matches("-?\\d+") && isNumbers(w, 1, 4))) {
            return no();
        }
        return lineNumber == 6 ? yes() : more();
    }
}

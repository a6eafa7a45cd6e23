package beldetia.formats.recognizer;

import beldetia.common.util.Pair;

import java.util.Collection;

/**
 * Recognizes FASTA: a header line beginning with &gt;, then a line of sequence letters.
 */
public class FastaRecognizer extends LineRecognizer {

    public FastaRecognizer() {
        super("fasta");
    }

    @Override
    public Pair<Boolean, Collection<String>> tryToRecognize(String line, int lineNumber) {
        if (lineNumber == 1) {
            // The first line must be a '>' header.
            return line.startsWith(">") ? more() : no();
        }
        // The second line decides. It needs at least one letter, '*' or '-', so a blank line
        // fails.
        return line.trim().matches("[A-Za-z*-]+") ? yes() : no();
    }
}

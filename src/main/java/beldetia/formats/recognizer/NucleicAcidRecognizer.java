package beldetia.formats.recognizer;

import beldetia.common.util.Pair;

import java.util.Arrays;
import java.util.Collection;

/**
 * Recognizes DNA (A, C, G, T) and RNA (A, C, G, U) sequences of one line.
 */
public class NucleicAcidRecognizer extends LineRecognizer {

    public NucleicAcidRecognizer() {
        super("dna", "rna");
    }

    @Override
    public Pair<Boolean, Collection<String>> tryToRecognize(String line, int lineNumber) {
        String s = line.trim();
        needsMore = false;
        if (s.length() >= 3 && s.matches("[ACGT]+")) {
            return new Pair<Boolean, Collection<String>>(true, Arrays.asList("dna"));
        } else if (s.length() >= 3 && s.matches("[ACGU]+")) {
            return new Pair<Boolean, Collection<String>>(true, Arrays.asList("rna"));
        }
        return no();
    }
}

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
        // Every line is decided at once.
        needsMore = false;
        // may also be SMILES (CCC): only the other nucleic acid is excluded, the priority decides
        if (s.length() >= 3 && s.matches("[ACGT]+")) {
            return new Pair<Boolean, Collection<String>>(false, Arrays.asList("rna"));
        } else if (s.length() >= 3 && s.matches("[ACGU]+")) {
            return new Pair<Boolean, Collection<String>>(false, Arrays.asList("dna"));
        }
        // Other text rules out both dna and rna.
        return no();
    }
}

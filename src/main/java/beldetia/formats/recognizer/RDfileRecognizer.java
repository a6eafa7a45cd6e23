/*
 * Judges from one line: a line starting with "$RDFILE " keeps only rdf, and any other line drops
 * both rdf and csrdf.
 */
package beldetia.formats.recognizer;

import beldetia.common.util.Pair;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Recognizes MDL RDfiles by their first line, "$RDFILE 1".
 */
public class RDfileRecognizer extends Recognizer {

    @Override
    public Pair<Boolean, Collection<String>> tryToRecognize(String line, int lineNumber) {
        // Cleared on each call, so no further line is asked for.
        needsMore = false;
        if (line.startsWith("$RDFILE ")) {
            return new Pair<Boolean, Collection<String>>(true, Collections.singletonList("rdf"));
        }
        return new Pair<Boolean, Collection<String>>(false, Arrays.asList("rdf", "csrdf"));
    }
}

/*
 * Recognizes "inchi" from a single line that starts with "InChI=" or "RInChI=" followed by a
 * digit. An "AuxInfo=" line changes nothing, so reading continues, while any other line removes
 * the format and stops.
 */
package beldetia.formats.recognizer;

import beldetia.common.util.Pair;
import beldetia.formats.MFileFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class InchiRecognizer extends Recognizer {

    @Override
    public Pair<Boolean, Collection<String>> tryToRecognize(String line, int lineNumber) {
        List<String> formatNamesToRemove = new ArrayList<>();
        if (isInchiLine(line)) {
            needsMore = false;
            return new Pair<Boolean, Collection<String>>(true, Arrays.asList("inchi"));
        }
        if (!line.startsWith("AuxInfo=")) {
            formatNamesToRemove.add("inchi");
            needsMore = false;
        }
        return new Pair<Boolean, Collection<String>>(false, formatNamesToRemove);
    }

    public static boolean isInchiLine(String s) {
        // Requiring more than 7 characters keeps charAt(6) and charAt(7) in range; "InChI=1S/..."
        // has its digit at index 6, and "RInChI=1..." has its digit at index 7.
        if (s.length() > 7) {
            return s.startsWith("InChI=") && Character.isDigit(s.charAt(6))
                    || s.startsWith("RInChI=") && Character.isDigit(s.charAt(7));
        }
        return false;
    }

    @Override
    public String guessFormat(String line) {
        return isInchiLine(line) ? MFileFormat.INCHI.getName() : null;
    }
}

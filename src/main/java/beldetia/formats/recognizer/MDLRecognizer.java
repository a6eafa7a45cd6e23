/*
 * Keeps per-input state in v3 and ctabEnded, reset at the first line, and walks the lines in
 * order: $RXN and $MDL headers decide at once, the fourth line must be a counts line, and later
 * lines are passed over until M  END.
 */
package beldetia.formats.recognizer;

import beldetia.common.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Recognizes MDL molfiles, SDfiles, Rxnfiles and RGfiles (V2000 and V3000): a three line header,
 * a counts line, and the connection table up to "M  END"; the line after it tells an SDfile
 * (data items or "$$$$") from a molfile.
 */
public class MDLRecognizer extends Recognizer {

    /**
     * Returned on failure, so every MDL name listed here is ruled out at once.
     */
    private static final List<String> ALL = Arrays.asList("mol", "rgf", "mol:V3", "rxn", "rxn:V3",
            "sdf", "sdf:V3", "csmdl", "csmol", "csrxn", "cssdf");

    /**
     * Set from the counts line; adds the ":V3" suffix to the mol or sdf answer.
     */
    private boolean v3;
    /**
     * True once M  END has been seen; the next non-blank line then chooses between sdf and mol.
     */
    private boolean ctabEnded;

    @Override
    public Pair<Boolean, Collection<String>> tryToRecognize(String line, int lineNumber) {
        if (lineNumber == 1) {
            v3 = false;
            ctabEnded = false;
            // "$RXN V3000" gives rxn:V3, any other $RXN line gives rxn.
            if (line.startsWith("$RXN")) {
                needsMore = false;
                return recognized(line.startsWith("$RXN V3000") ? "rxn:V3" : "rxn");
            }
            if (line.startsWith("$MDL ")) {
                needsMore = false;
                return recognized("rgf");
            }
        }
        // The three header lines are not checked; input that ends before the counts line is no MDL
        // file.
        if (lineNumber < 4) {
            return isLastLine() ? fail() : notYet();
        }
        if (lineNumber == 4) {
            int cl = countsLine(line);
            if (cl == 0) {
                return fail();
            }
            // For example, "  5  4  0  0  0  0  0  0  0  0999 V2000" has no V3000, and its fields
            // "  5" and "  4" parse to 5 and 4, so countsLine gives 2 and v3 stays false.
            v3 = cl == 3;
            // Input that ends right at the counts line is still taken as a molfile.
            if (isLastLine()) {
                return molOrSdf(false);
            }
            return notYet();
        }
        if (ctabEnded) {
            // Blank lines after M  END are passed over; then "> <NAME>" or "$$$$" gives sdf, and
            // any other line, or a blank last line, gives mol.
            if (line.trim().length() == 0 && !isLastLine()) {
                return notYet();
            }
            return molOrSdf(line.startsWith(">") || line.startsWith("$$$$"));
        }
        // Atom, bond and property lines before M  END are not checked.
        if (line.startsWith("M  END")) {
            ctabEnded = true;
        }
        if (isLastLine()) {
            return molOrSdf(false);
        }
        return notYet();
    }

    /**
     * 2 for a V2000 counts line, 3 for V3000, 0 if the line is not a counts line.
     */
    static int countsLine(String line) {
        if (line.contains("V3000")) {
            return 3;
        }
        // Fewer than six characters cannot hold the two three-character count fields.
        if (line.length() < 6) {
            return 0;
        }
        try {
            int na = Integer.parseInt(line.substring(0, 3).trim());
            int nb = Integer.parseInt(line.substring(3, 6).trim());
            // A negative count such as "-1" in either field means the line is no counts line.
            return (na >= 0 && nb >= 0) ? 2 : 0;
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private Pair<Boolean, Collection<String>> molOrSdf(boolean sdf) {
        needsMore = false;
        String f = sdf ? "sdf" : "mol";
        return recognized(v3 ? f + ":V3" : f);
    }

    private static Pair<Boolean, Collection<String>> recognized(String fmt) {
        return new Pair<Boolean, Collection<String>>(true, Collections.singletonList(fmt));
    }

    private Pair<Boolean, Collection<String>> notYet() {
        needsMore = true;
        return new Pair<Boolean, Collection<String>>(false, new ArrayList<String>());
    }

    private Pair<Boolean, Collection<String>> fail() {
        needsMore = false;
        return new Pair<Boolean, Collection<String>>(false, ALL);
    }
}

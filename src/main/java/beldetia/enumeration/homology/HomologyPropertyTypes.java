package beldetia.enumeration.homology;

import beldetia.common.util.IntRange;
import beldetia.struc.MolAtom;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The reserved atom properties that narrow down a homology group, and the syntax of their text
 * values: SIZE (low 1-6, mid 7-10, high 11- carbon atoms; several comma separated), RINGTYPE
 * (monocyclic, multicyclic), BRANCHING (branched, straight), SATURATION (saturated, unsaturated),
 * DTCOUNT (deuterium and tritium counts, e.g. "D1-4T3") and TEXTNOTES (comma separated counts,
 * e.g. "N1-3,NR4,E1-2,>>C").
 */
public class HomologyPropertyTypes {

    static final String BRANCHING = "BRANCHING";
    static final String RINGTYPE = "RINGTYPE";
    static final String SATURATION = "SATURATION";
    static final String SIZE = "SIZE";
    static final String DTCOUNT = "DTCOUNT";
    static final String TEXTNOTES = "TEXTNOTES";

    /**
     * Digits, optionally followed by a hyphen and more digits; the upper limit may be left out.
     */
    private static final String RANGE = "(\\d+(?:-\\d*)?)";
    /**
     * Both parts are optional, but D must come before T.
     */
    static final Pattern DT = Pattern.compile("(?:D" + RANGE + ")?(?:T" + RANGE + ")?");
    /**
     * Letters are matched greedily, so "NR4" reads as NR with count 4. One or two > mark an
     * attachment entry.
     */
    static final Pattern NOTE = Pattern.compile("(>>?)?([A-Za-z]+)" + RANGE + "?");

    private HomologyPropertyTypes() {
    }

    /** @return the names of all reserved homology properties */
    public static String[] getAllReservedPropertyNames() {
        return new String[] {BRANCHING, RINGTYPE, SATURATION, SIZE, DTCOUNT, TEXTNOTES};
    }

    /**
     * @param atom a homology pseudo atom
     * @return the reserved properties that apply to its group: chains take branching, rings the
     *         ring type; other atoms take none
     */
    public static String[] getApplicableReservedPropertyNames(MolAtom atom) {
        HomologyGroup g = HomologyGroup.get(atom.getAliasstr());
        if (g != null && g.isAcyclic()) {
            return new String[] {BRANCHING, SATURATION, SIZE, DTCOUNT, TEXTNOTES};
        }
        if (g != null && g.isCyclic()) {
            return new String[] {RINGTYPE, SATURATION, SIZE, DTCOUNT, TEXTNOTES};
        }
        return new String[0];
    }

    /**
     * Parses a count range: "3", "1-4", or "11-" (no upper limit).
     *
     * @throws IllegalArgumentException if it is not a range
     */
    static IntRange range(String s) {
        Matcher m = Pattern.compile(RANGE).matcher(s == null ? "" : s.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Not a count range: " + s);
        }
        // Limit -1 keeps the empty part after a trailing hyphen, so "11-" gives 11 to MAX_VALUE.
        String[] p = s.trim().split("-", -1);
        // Counts beyond the int range throw NumberFormatException, which is an
        // IllegalArgumentException.
        int min = Integer.parseInt(p[0]);
        int max = p.length == 1 ? min : p[1].isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(p[1]);
        // The pattern accepts "4-2", so reversed ranges are refused here.
        if (max < min) {
            throw new IllegalArgumentException("Empty count range: " + s);
        }
        return new IntRange(min, max);
    }

    /** The DTCOUNT property. */
    public static final class DeuteriumTritium {
        private DeuteriumTritium() {
        }

        /** @return whether the text is a valid deuterium and tritium count, e.g. "D1-4T3" */
        public static boolean isValidPropertyString(String value) {
            return DT.matcher(value.trim()).matches();
        }
    }

    /** The TEXTNOTES property. */
    public static final class Textnotes {
        private Textnotes() {
        }

        /** @return whether each comma separated entry is a parameter with a count or an attachment */
        public static boolean isValidPropertyString(String value) {
            if (value.trim().isEmpty()) {
                return true;
            }
            for (String entry : value.split(",")) {
                Matcher m = NOTE.matcher(entry.trim());
                // Needs exactly one of an attachment marker and a count: ">>C" and "N1-3" pass,
                // "N" and ">C2" fail.
                if (!m.matches() || (m.group(1) == null) == (m.group(3) == null)) {
                    return false;
                }
            }
            return true;
        }
    }
}

package beldetia.marvin.io.formats.smiles;

import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Query atoms from SMARTS atom expressions (the text between '[' and ']') and back. Simple
 * expressions (an "and" of primitives: element or atomic number, aromatic or aliphatic, any
 * atom, isotope, charge, hydrogen count H, implicit hydrogens h, degree D, connectivity X, ring
 * count R, smallest ring r, valence v, ring connectivity x, !R, !r, !x for none, atom map) become
 * the atom's query properties; an element list ([C,N,O]) or negated elements ([!C;!N]) become an
 * atom list; any other expression is kept as the atom's query string.
 */
public final class SmartsAtomQuerifier {

    /** Query properties in the order they are written. */
    private static final String[] PROPS = {"H", "h", "D", "X", "R", "r", "rb"};

    private SmartsAtomQuerifier() {
    }

    /**
     * Sets the atom type and query properties of the atom from a SMARTS atom expression (the
     * molfile's "M  MRV SMA" text keeps its brackets).
     */
    public static void setSMARTS(MolAtom a, String s) {
        // Brackets are removed only when both are there.
        if (s.startsWith("[") && s.endsWith("]")) {
            s = s.substring(1, s.length() - 1);
        }
        // Earlier query settings are cleared first so none of them survive.
        a.clearQProps();
        a.setQueryString(null);
        // On failure, partial settings are dropped and the whole expression becomes the query
        // string of an ANY atom, e.g. "$(CO)".
        if (!parseConjunction(a, s)) {
            a.clearQProps();
            a.setAtno(MolAtom.ANY);
            a.setQueryString(s);
        }
    }

    /**
     * Stores a SMARTS or SMILES query expression as the atom's query string.
     */
    public static void setQuerystr(MolAtom a, String s) {
        setQuerystr(a, s, 0);
    }

    public static void setQuerystr(MolAtom a, String s, int options) {
        // An empty string is stored as null.
        a.setQueryString(s == null || s.length() == 0 ? null : s);
    }

    /**
     * True if the atom has query properties (or a valence) other than the ones named in
     * exceptions (names written one after the other, e.g. "vrbsu" for v, rb, s and u).
     */
    public static boolean hasSMARTSPropsExcluding(MolAtom a, String exceptions) {
        List<String> ex = new ArrayList<String>();
        String e = exceptions == null ? "" : exceptions;
        // "rb" is read as one name, every other letter alone: "vrbsu" gives v, rb, s, u.
        for (int i = 0; i < e.length();) {
            if (e.startsWith("rb", i)) {
                ex.add("rb");
                i += 2;
            } else {
                ex.add(e.substring(i, i + 1));
                ++i;
            }
        }
        // The valence counts as a query property here, though it is stored apart from the others.
        if (a.getValenceProp() >= 0 && !ex.contains("v")) {
            return true;
        }
        String[] names = a.getQPropNames();
        if (names != null) {
            for (String n : names) {
                // parentAtom is never counted.
                if (!ex.contains(n) && !n.equals("parentAtom")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True if the expression is an aromatic atom ('a' or a lower case element).
     */
    static boolean isAromatic(String s) {
        // Leading isotope digits are dropped, so "13c" is aromatic. "#6;a" is aromatic too.
        String t = s.replaceAll("^[0-9]+", "");
        return t.startsWith("a") || t.length() > 0 && "bcnops".indexOf(t.charAt(0)) >= 0
                || t.startsWith("#") && t.contains(";a");
    }

    /**
     * 1 for @, -1 for @@ in the expression, 0 if none.
     */
    static int chirality(String s) {
        int i = s.indexOf('@');
        if (i < 0) {
            return 0;
        }
        // Only the first '@' counts: "@@" gives -1, "@" gives 1.
        return i + 1 < s.length() && s.charAt(i + 1) == '@' ? -1 : 1;
    }

    /**
     * Reads an "and" of primitives and of one element list; false if the expression has
     * anything else.
     */
    private static boolean parseConjunction(MolAtom a, String s) {
        // Empty and recursive "$(" expressions are not parsed.
        if (s.length() == 0 || s.contains("$(")) {
            return false;
        }
        // Stays ANY until a type primitive sets it.
        a.setAtno(MolAtom.ANY);
        boolean typeSet = false;
        List<Integer> notList = new ArrayList<Integer>();
        // ';' and '&' both mean "and"; ',' is allowed only inside one term, as an element list. An
        // empty term, as in "C;;N", fails.
        for (String term : s.split("[;&]")) {
            if (term.length() == 0) {
                return false;
            }
            if (term.indexOf(',') >= 0) {
                if (typeSet) {
                    return false;
                }
                List<Integer> list = new ArrayList<Integer>();
                for (String el : term.split(",")) {
                    int z = element(el);
                    if (z <= 0) {
                        return false;
                    }
                    list.add(z);
                }
                // Every member must be an element, else the whole expression is kept as a query
                // string.
                a.setAtno(MolAtom.LIST);
                a.setList(toArray(list));
                typeSet = true;
                continue;
            }
            if (term.charAt(0) == '!') {
                if (term.length() == 2 && "Rrx".indexOf(term.charAt(1)) >= 0) {
                    primitive(a, term.charAt(1) + "0", 0, typeSet); // not in a ring: R0, r0, x0
                    continue;
                }
                // Other negations must be elements. They are gathered into one NOTLIST: "!C;!N"
                // gives [6, 7].
                int z = element(term.substring(1));
                if (z <= 0) {
                    return false;
                }
                notList.add(z);
                continue;
            }
            int i = 0;
            int n = term.length();
            while (i < n) {
                int j = primitive(a, term, i, typeSet);
                if (j < 0) {
                    return false;
                }
                // typeSet records that the atom type is given. A later list or negation then
                // fails, and a later H is read as a count.
                if (j > i && isTypePrimitive(term, i)) {
                    typeSet = true;
                }
                i = j;
            }
        }
        if (!notList.isEmpty()) {
            // A negated list cannot combine with a positive type.
            if (typeSet) {
                return false;
            }
            a.setAtno(MolAtom.NOTLIST);
            a.setList(toArray(notList));
        }
        return true;
    }

    private static int[] toArray(List<Integer> l) {
        int[] x = new int[l.size()];
        for (int i = 0; i < x.length; ++i) {
            x[i] = l.get(i);
        }
        return x;
    }

    private static boolean isTypePrimitive(String t, int i) {
        char c = t.charAt(i);
        // Primitives that fix the atom type: #n, *, element letters that are not count letters or
        // are two-letter R/D elements, and a leading isotope.
        return c == '#' || c == '*'
                || Character.isLetter(c) && ("HhDXRrvx".indexOf(c) < 0 || isTwoLetterElement(t, i))
                || Character.isDigit(c) && i == 0;
    }

    /**
     * Atomic number of an element primitive ("C", "c", "#6", "Cl"), or 0.
     */
    private static int element(String el) {
        // "#6" gives 6. "#" or "#x" gives 0.
        if (el.startsWith("#")) {
            try {
                return Integer.parseInt(el.substring(1));
            } catch (NumberFormatException ex) {
                return 0;
            }
        }
        if (el.length() == 0) {
            return 0;
        }
        // The first letter is raised to upper case, so "c" and "cl" resolve. The symbol must map
        // back exactly, so non-elements give 0.
        String sym = Character.toUpperCase(el.charAt(0)) + el.substring(1);
        int z = MolAtom.numOf(sym);
        return z > 0 && z <= 118 && sym.equals(MolAtom.symbolOf(z)) ? z : 0;
    }

    /**
     * Reads one primitive at i and applies it; returns the index after it, or -1.
     */
    private static int primitive(MolAtom a, String t, int i, boolean typeSet) {
        int n = t.length();
        char c = t.charAt(i);
        if (Character.isDigit(c)) {
            int j = digitsEnd(t, i);
            a.setMassno(Integer.parseInt(t.substring(i, j)));
            return j;
        }
        if (c == '#') {
            int j = digitsEnd(t, i + 1);
            if (j == i + 1) {
                return -1;
            }
            a.setAtno(Integer.parseInt(t.substring(i + 1, j)));
            return j;
        }
        if (c == '*') {
            a.setAtno(MolAtom.ANY);
            return i + 1;
        }
        if (c == 'a' || c == 'A') {
            // "as" is read as aromatic arsenic (33), not as 'a' followed by 's'.
            if (c == 'a' && i + 1 < n && t.charAt(i + 1) == 's') {
                a.setAtno(33);
                a.setQProp("a", 1);
                return i + 2;
            }
            // Sets only the aromaticity flag, not the type.
            a.setQProp("a", c == 'a' ? 1 : 0);
            return i + 1;
        }
        if (c == '+' || c == '-') {
            int q = 0;
            int j = i;
            // "++" gives +2. "+2" gives +2. A count is read only after a single sign.
            while (j < n && t.charAt(j) == c) {
                ++q;
                ++j;
            }
            if (q == 1 && j < n && Character.isDigit(t.charAt(j))) {
                int k = digitsEnd(t, j);
                q = Integer.parseInt(t.substring(j, k));
                j = k;
            }
            a.setCharge(c == '+' ? q : -q);
            return j;
        }
        if (c == '@') {
            // Chirality is skipped here and read by chirality().
            return t.startsWith("@@", i) ? i + 2 : i + 1;
        }
        if (c == ':') {
            int j = digitsEnd(t, i + 1);
            if (j == i + 1) {
                return -1;
            }
            a.setAtomMap(Integer.parseInt(t.substring(i + 1, j)));
            return j;
        }
        // An H that starts the expression, has no count and comes before any type is the element:
        // "[H]". "Rh" and "Dy" are read as elements, not counts.
        if ("HhDXRrvx".indexOf(c) >= 0 && !(c == 'H' && i == 0 && !typeSet && !hasCount(t, i))
                && !isTwoLetterElement(t, i)) {
            int j = digitsEnd(t, i + 1);
            // Without a number R gives 256 and the other letters 1, e.g. "D" means D1.
            int v = j > i + 1 ? Integer.parseInt(t.substring(i + 1, j)) : defaultCount(c);
            if (c == 'v') {
                a.setValenceProp(v);
            } else if (c == 'x') {
                a.setQProp("rb", v);
            } else {
                a.setQProp(String.valueOf(c), v);
            }
            return j;
        }
        if (Character.isLetter(c)) {
            // element symbol: two letters if that is an element
            if (i + 1 < n && Character.isLowerCase(t.charAt(i + 1)) && Character.isUpperCase(c)) {
                int z = element(t.substring(i, i + 2));
                if (z > 0) {
                    a.setAtno(z);
                    a.setQProp("a", 0);
                    return i + 2;
                }
            }
            int z = element(String.valueOf(c));
            if (z <= 0) {
                return -1;
            }
            a.setAtno(z);
            // Lower-case letters set a=1 and other elements a=0. An upper-case H gets no flag.
            if (Character.isLowerCase(c) || z != 1) {
                a.setQProp("a", Character.isLowerCase(c) ? 1 : 0);
            }
            return i + 1;
        }
        return -1;
    }

    private static boolean hasCount(String t, int i) {
        return i + 1 < t.length() && Character.isDigit(t.charAt(i + 1));
    }

    /**
     * True if R or D at i starts a two-letter element symbol (e.g. Rh, Ru, Dy).
     */
    private static boolean isTwoLetterElement(String t, int i) {
        return i + 1 < t.length() && "RD".indexOf(t.charAt(i)) >= 0
                && Character.isLowerCase(t.charAt(i + 1)) && element(t.substring(i, i + 2)) > 0;
    }

    /**
     * Value of a count primitive without number: R means "in a ring", the others 1.
     */
    private static int defaultCount(char c) {
        // toSMARTS writes R with 256 as a bare "R", so the value survives a round trip.
        return c == 'R' ? 256 : 1;
    }

    private static int digitsEnd(String t, int i) {
        int j = i;
        while (j < t.length() && Character.isDigit(t.charAt(j))) {
            ++j;
        }
        return j;
    }

    /**
     * The SMARTS atom expression of a query atom (without brackets).
     */
    static String toSMARTS(MolAtom a) {
        // A stored query string is returned as is and wins over all properties.
        String qs = a.getQueryString();
        if (qs != null) {
            return qs;
        }
        StringBuilder sb = new StringBuilder();
        int atno = a.getAtno();
        Object arom = a.getQProp("a");
        // Aromatic if flagged a=1 or if the atom has an aromatic bond.
        boolean isArom = arom instanceof Integer && (Integer) arom == 1 || a.hasAromaticBond();
        if (a.getMassno() > 0) {
            sb.append(a.getMassno());
        }
        if (atno == MolAtom.LIST || atno == MolAtom.NOTLIST) {
            int[] list = a.getList();
            for (int i = 0; list != null && i < list.length; ++i) {
                if (i > 0) {
                    // LIST is joined with ',' ("#6,#7") and NOTLIST with ';' ("!#6;!#7"), the
                    // forms parseConjunction reads back.
                    sb.append(atno == MolAtom.LIST ? "," : ";");
                }
                if (atno == MolAtom.NOTLIST) {
                    sb.append('!');
                }
                sb.append('#').append(list[i]);
            }
        } else if (atno == MolAtom.ANY) {
            // With no aromaticity flag, ANY is written as "*".
            sb.append(arom instanceof Integer ? ((Integer) arom == 1 ? "a" : "A") : "*");
        } else if (atno > 0 && atno <= 118) {
            String sym = MolAtom.symbolOf(atno);
            if (isArom && Arrays.asList("B", "C", "N", "O", "P", "S", "As", "Se").contains(sym)) {
                sb.append(sym.toLowerCase());
            } else if (arom instanceof Integer || atno == 1) {
                sb.append(sym);
            } else {
                sb.append('#').append(atno);
            }
        } else {
            sb.append('*');
        }
        // Written in PROPS order: "rb" as x, R with 256 as a bare R.
        for (String p : PROPS) {
            Object v = a.getQProp(p);
            if (v instanceof Integer) {
                int x = (Integer) v;
                String name = p.equals("rb") ? "x" : p;
                sb.append(';').append(name);
                if (!(p.equals("R") && x == 256)) {
                    sb.append(x);
                }
            }
        }
        if (a.getValenceProp() >= 0) {
            sb.append(";v").append(a.getValenceProp());
        }
        int q = a.getCharge();
        if (q != 0) {
            // +1 gives "+" and -2 gives "-2". Charged carbon with a=0 and R=256 gives "C;R+".
            sb.append(q > 0 ? "+" : "-");
            if (Math.abs(q) > 1) {
                sb.append(Math.abs(q));
            }
        }
        if (a.getAtomMap() > 0) {
            sb.append(':').append(a.getAtomMap());
        }
        return sb.toString();
    }
}

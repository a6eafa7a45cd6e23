/*
 * Checks whether one line of text can be SMILES or SMARTS by walking the first word character by
 * character. The constructor splits the line once into that word and the rest, and records whether
 * the rest is a bar-enclosed extension. canBeSmiles and canBeSmarts run the same check with and
 * without the SMARTS extras, and the CX tests combine that result with the extension flag. check
 * tracks branch depth, open ring closures and reaction arrows, and hands bracket atoms to
 * checkBracket.
 */
package beldetia.formats.recognizer;

import beldetia.struc.MolAtom;

/**
 * Tells whether one line of text can be a SMILES, SMARTS, CXSMILES or CXSMARTS line: the
 * string (up to the first white space) is checked against the syntax, the extension in bars
 * after it makes the CX forms.
 */
class SmilesLineRecognizer {

    /**
     * Tested with contains on single letters, so "l" and "r" from Cl and Br would also match;
     * check excludes them.
     */
    private static final String ORGANIC = "B C N O P S F Cl Br I b c n o p s *";
    private static final String SMARTS_ONLY_ORGANIC = "a A";

    private final String line;
    private final String smiles;
    private final boolean cxExtension;

    SmilesLineRecognizer(String line) {
        this.line = line;
        String s = line.trim();
        // Cuts at the first white space: "CCO |$;;$|" gives "CCO" and the rest "|$;;$|".
        int ws = indexOfWhitespace(s);
        smiles = ws < 0 ? s : s.substring(0, ws);
        String rest = ws < 0 ? "" : s.substring(ws).trim();
        // Needs a bar at the start of the rest and a second bar after it; a lone "|" is not an
        // extension.
        cxExtension = rest.length() > 1 && rest.charAt(0) == '|' && rest.indexOf('|', 1) > 0;
    }

    private static int indexOfWhitespace(String s) {
        for (int i = 0; i < s.length(); ++i) {
            if (Character.isWhitespace(s.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    boolean isComment() {
        return line.trim().startsWith("#");
    }

    boolean isCxSmiles() {
        return cxExtension && canBeSmiles();
    }

    boolean isCxSmarts() {
        // A string valid as SMILES counts as CXSMILES, so CXSMARTS is only chosen when the SMILES
        // check fails.
        return cxExtension && !canBeSmiles() && canBeSmarts();
    }

    boolean canBeSmiles() {
        return check(smiles, false);
    }

    boolean canBeSmarts() {
        return check(smiles, true);
    }

    /**
     * Checks atoms, bonds, branches, ring closure pairs and reaction arrows.
     */
    private static boolean check(String s, boolean smarts) {
        // An empty first word, as from a blank line, is never a SMILES or SMARTS.
        if (s.length() == 0) {
            return false;
        }
        int depth = 0;
        int arrows = 0;
        // Ring digits, branches and bonds need an atom before them; '.' and '>' start a new
        // component and clear this.
        boolean atomBefore = false; // an atom may end here
        // Each ring number is toggled: its first use opens it, its second closes it, and all must
        // be closed at the end.
        java.util.Set<Integer> open = new java.util.HashSet<Integer>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (c == '[') {
                int j = closingBracket(s, i);
                if (j < 0 || !checkBracket(s.substring(i + 1, j), smarts)) {
                    return false;
                }
                i = j + 1;
                atomBefore = true;
            } else if (Character.isLetter(c) || c == '*') {
                // Two-letter symbols are tried first, so "Cl" is chlorine rather than C followed
                // by an invalid l.
                String two = i + 1 < n ? s.substring(i, i + 2) : "";
                if (two.equals("Cl") || two.equals("Br")) {
                    i += 2;
                } else if (ORGANIC.contains(String.valueOf(c)) && c != 'l' && c != 'r'
                        || smarts && SMARTS_ONLY_ORGANIC.contains(String.valueOf(c))) {
                    ++i;
                } else {
                    return false;
                }
                atomBefore = true;
            } else if (Character.isDigit(c) || c == '%') {
                if (!atomBefore) {
                    return false;
                }
                int rn;
                if (c == '%') {
                    // The %(n) form reads any number up to the next ')', e.g. "%(123)" gives 123.
                    if (i + 2 < n && s.charAt(i + 1) == '(') {
                        int j = s.indexOf(')', i);
                        if (j < 0) {
                            return false;
                        }
                        try {
                            rn = Integer.parseInt(s.substring(i + 2, j));
                        } catch (NumberFormatException ex) {
                            return false;
                        }
                        i = j + 1;
                    } else if (i + 2 < n && Character.isDigit(s.charAt(i + 1))
                            && Character.isDigit(s.charAt(i + 2))) {
                        // The %nn form takes exactly two digits: "%12" gives 12 and moves past
                        // three characters.
                        rn = Integer.parseInt(s.substring(i + 1, i + 3));
                        i += 3;
                    } else {
                        return false;
                    }
                } else {
                    // A plain digit is a one-digit ring number: in "C1CC1" the first 1 opens and
                    // the second closes.
                    rn = c - '0';
                    ++i;
                }
                if (!open.remove(rn)) {
                    open.add(rn);
                }
            } else if (c == '(') {
                if (!atomBefore) {
                    return false;
                }
                ++depth;
                ++i;
            } else if (c == ')') {
                if (--depth < 0) {
                    return false;
                }
                ++i;
            } else if ("-=#$:/\\".indexOf(c) >= 0 || smarts && "~@!&;,".indexOf(c) >= 0) {
                // In SMARTS, '!' may begin a bond expression without an atom before it.
                if (!atomBefore && c != '!') {
                    return false;
                }
                ++i;
            } else if (c == '.') {
                ++i;
                atomBefore = false;
            } else if (c == '>') {
                // At most two arrows and never inside a branch; at the end 0 or 2 are required, as
                // in "CC>>CO" or "A>B>C".
                if (++arrows > 2 || depth != 0) {
                    return false;
                }
                ++i;
                atomBefore = false;
            } else {
                return false;
            }
        }
        return depth == 0 && open.isEmpty() && (arrows == 0 || arrows == 2);
    }

    /**
     * The index of the ']' closing the '[' at i (recursive SMARTS nests brackets), or -1.
     */
    private static int closingBracket(String s, int i) {
        // Counting from the opening '[' lets nested brackets such as "[$([#6]=O)]" find their own
        // closing ']'.
        int depth = 0;
        for (int j = i; j < s.length(); ++j) {
            if (s.charAt(j) == '[') {
                ++depth;
            } else if (s.charAt(j) == ']' && --depth == 0) {
                return j;
            }
        }
        return -1;
    }

    /**
     * Checks the text between brackets: an isotope, an element symbol (or SMARTS primitives),
     * chirality, hydrogens, charge and atom map.
     */
    private static boolean checkBracket(String b, boolean smarts) {
        if (b.length() == 0) {
            return false;
        }
        // For SMARTS only the characters are checked, against the allowed set; the structure
        // inside the brackets is not.
        if (smarts) {
            for (int i = 0; i < b.length(); ++i) {
                char c = b.charAt(i);
                if (!(Character.isLetterOrDigit(c) || "#@+-!&;,*$()=:~/\\.[]".indexOf(c) >= 0)) {
                    return false;
                }
            }
            return true;
        }
        int i = 0;
        int n = b.length();
        // Leading digits are the isotope; a bracket holding only digits fails.
        while (i < n && Character.isDigit(b.charAt(i))) {
            ++i;
        }
        if (i >= n) {
            return false;
        }
        char c = b.charAt(i);
        if (c == '*') {
            ++i;
        } else if (Character.isUpperCase(c)) {
            // A capital with a lowercase letter after it is tried as a two-letter element first;
            // if that is not an element, one letter is tried.
            int z = i + 1 < n && Character.isLowerCase(b.charAt(i + 1))
                    ? MolAtom.numOf(b.substring(i, i + 2)) : 0;
            if (z > 0 && z <= MolAtom.ELEMENT_COUNT) {
                i += 2;
            } else if ((z = MolAtom.numOf(b.substring(i, ++i))) <= 0 || z > MolAtom.ELEMENT_COUNT && z != MolAtom.ANY) {
                return false; // not an element: R, X ... are SMARTS primitives
            }
        } else if ("bcnops".indexOf(c) >= 0) {
            ++i;
            if (c == 's' && i < n && b.charAt(i) == 'e' || c == 'a' && i < n && b.charAt(i) == 's') {
                ++i;
            }
        } else {
            return false;
        }
        // Whatever follows the element may hold only digits and the listed signs and letters:
        // "[13CH3+]" passes as isotope 13, C, then "H3+".
        for (; i < n; ++i) {
            c = b.charAt(i);
            if (!(Character.isDigit(c) || "@+-H:THALSPOB".indexOf(c) >= 0)) {
                return false;
            }
        }
        return true;
    }
}

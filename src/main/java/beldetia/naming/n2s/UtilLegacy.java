/*
 * Static helpers that turn locant strings into integer codes, trim and classify CXSMILES text,
 * find the character span of an atom in a SMILES string, and match names. A locant code combines
 * its digits with letters, each letter shifting the value by LETTER, and adds PRIME for each prime
 * mark. Four greek constants occupy the very top of the int range. The class holds no mutable
 * state, and each method works only on its arguments.
 */
package beldetia.naming.n2s;

import beldetia.naming.n2s.lexer.data.Str;
import beldetia.naming.n2s.parser.HeteroAtomStr;
import beldetia.struc.MolAtom;

/**
 * Utility methods from the old name2structure
 */
public class UtilLegacy {

    // Value added to a locant for each prime mark
    private static final int PRIME = 1000000;
    /**
     * Each letter shifts the numeric part left by two decimal places, so "2a" encodes as 2*100+1 =
     * 201.
     */
    public static final int LETTER = 100;
    /**
     * The four greek codes are the highest int values. isGreekLetter and greekLetterToNumbering
     * accept only ALPHA, BETA and GAMMA, so OMEGA maps to -1.
     */
    public static final int ALPHA = Integer.MAX_VALUE - 3;
    public static final int BETA = Integer.MAX_VALUE - 2;
    public static final int GAMMA = Integer.MAX_VALUE - 1;
    public static final int OMEGA = Integer.MAX_VALUE;

    /**
     * Returns true if the locant represents alfa, beta or gamma numbering.
     */
    public static boolean isGreekLetter(int numbering) {
        return numbering == ALPHA || numbering == BETA || numbering == GAMMA;
    }

    /**
     * Converts greek leters alfa, beta, gamma into numbering.
     * If not greek letter, -1 is returned.
     */
    public static int greekLetterToNumbering(int greekLetter) {
        switch (greekLetter) {
            case ALPHA:
                return 1;
            case BETA:
                return 2;
            case GAMMA:
                return 3;
        }

        return -1;
    }

    /**
     * Returns locant number value.
     */
    public static int stringToLocant(String locant) {
        // Plain integers such as "12" return directly; anything else falls through to the
        // character-by-character encoding below.
        try {
            return Integer.parseInt(locant);
        } catch (NumberFormatException e) {
            // Only the exact lowercase words alpha, beta and gamma map to greek codes; other
            // spellings are encoded character by character.
            if (locant.equals("alpha")){
                return UtilLegacy.ALPHA;
            }
            if (locant.equals("beta")){
                return UtilLegacy.BETA;
            }
            if (locant.equals("gamma")){
                return UtilLegacy.GAMMA;
            }

            int value = 0, alpha;
            char[] chloc = locant.toCharArray();
            for (int i = 0; i < chloc.length; ++i) {
                if (Character.isDigit(chloc[i])) {
                    value *= 10;
                    value += Character.getNumericValue(chloc[i]);
                } else if (Character.isLowerCase(chloc[i])) {
                    // A lowercase letter with no digit before it, as in "a", is rejected with -1.
                    if (value == 0) {
                        return -1;
                    }
                    value *= LETTER;
                    alpha = (int) chloc[i];
                    // Lowercase a..z become 1..26 ("2a" gives 201), and uppercase A..Z become
                    // 30..55 ("2A" gives 230).
                    value += alpha - 96;
                } else if (Character.isUpperCase(chloc[i])) {
                    value *= LETTER;
                    alpha = (int) chloc[i];
                    value += 30 + alpha - 65;
                } else if (chloc[i] == '\'') {
                    value += PRIME;
                } else if (chloc[i] == '"') {
                    value += 2 * PRIME;
                }
            }

            // Characters matching no branch add nothing, so "-" gives 0, which is raised to 1.
            return Math.max(value, 1);
        }
    }

    /**
     * Returns the "plain" smiles part of CXSMILES (without position variation, 'or').
     */
    public static String basicSmiles(String cxsmiles) {
        String res = cxsmiles;

        if (res == null) {
            return "";
        }

        // Cuts at the " |" extension block and then at the first "{", so "CCO |$;;$|" becomes
        // "CCO".
        int start = res.indexOf(" |");
        if (start != -1) {
            res = res.substring(0, start);
        }

        start = res.indexOf("{");
        if (start != -1) {
            res = res.substring(0, start);
        }

        return res;
    }

    /**
     * Checks if a substructure is a chain or not.
     *
     */
    public static boolean isChain(String cxsmiles) {
        if (cxsmiles.endsWith("Chain}")) {
            return true;
        }

        String smiles = basicSmiles(cxsmiles);
        // A chain's basic SMILES contains only C, = and #. "C=CC#C" leaves nothing and gives true,
        // "CCO" leaves "O" and gives false, and an empty SMILES also counts as a chain.
        return smiles.replaceAll("[C=#]", "").length() == 0;
    }

    /**
     * Tells whether this structure is pure hetero structure or not.
     */
    public static boolean isHetero(Str struc) {
        return struc instanceof HeteroAtomStr;
    }

    /**
     * SMILES index handling.
     * String smiles, it is sent which index of element do we want to get (eg.: "C-2") index = 2
     * If we want the last index of the last element then give the length of the smiles as the index
     */
    public static int getLastIndexOfElement(String smiles, int position) {
        int i;
        int tmppos;
        // First looks for an atom-map suffix ":position]", as in "[CH3:2]".
        tmppos = smiles.indexOf(":" + Integer.toString(position) + "]");
        int j = 0;
        int bracketCounter = 0;
        if (tmppos > -1) {
            // tmp starts just after that atom's closing bracket. The scan skips balanced
            // parentheses and stops at the next top-level "[" or at an unmatched ")".
            String tmp = smiles.substring(tmppos + Integer.toString(position).length() + 2);
            while (j < tmp.length()) {
                if (bracketCounter == 0 && (tmp.charAt(j) == '[' || tmp.charAt(j) == ')')) {
                    break;
                }
                if (tmp.charAt(j) == '(') {
                    bracketCounter++;
                }
                if (tmp.charAt(j) == ')') {
                    bracketCounter--;
                }
                j++;
            }
            // Example: in "[CH3:2]C(C)[OH:3]" with position 2, tmppos is 4 and ']' is 2 further
            // on. j stops at 4 before "[OH:3]", giving 10, the ")" that closes the branch.
            return tmppos + smiles.substring(tmppos).indexOf(']') + j;
        }
        char[] charsmiles = smiles.toCharArray();
        // Without a map number, positions below 1 are treated as 1, and positions beyond the
        // string length return the length.
        if (position <= 0) {
            position = 1;
        }
        if (position > charsmiles.length) {
            return charsmiles.length;
        }
        int counter = 0;
        i = -1;
        while (counter <= position && i < charsmiles.length - 1) {
            i++;
            // Outside brackets, a letter counts as a new atom if it is uppercase, 'c', the first
            // character, or not preceded by an uppercase letter, so the 'l' of "Cl" is not
            // counted. Each top-level '[' also counts as one atom.
            if (bracketCounter == 0 && Character.isLetter(charsmiles[i])
                    && (Character.isUpperCase(charsmiles[i])
                    || charsmiles[i] == 'c'
                    || (i > 0
                    && !Character.isUpperCase(charsmiles[i - 1]))
                    || i == 0)) {
                counter++;
            } else if (counter == position && charsmiles[i] == '[' && bracketCounter == 0) {
                break;
            }
            if (charsmiles[i] == '[') {
                if (bracketCounter == 0) {
                    counter++;
                }
                bracketCounter++;
            }
            if (charsmiles[i] == ']') {
                bracketCounter--;
            }
        }
        // Steps back over a '=' or '#' just before the stop point so that the bond symbol is left
        // out of the atom's span.
        if (i > 0 && (charsmiles[i - 1] == '#' || charsmiles[i - 1] == '=')) {
            i--;
        }
        // Example: "CCO" with position 2 stops at i=2 after counting the O as a third atom, so i-1
        // = 1, the second C, is returned.
        if (i == 0 || (i == charsmiles.length - 1 && counter <= position)) {
            return i;
        } else {
            return i - 1;
        }
    }

    public static boolean isName(String name, String key) {
        if (key.equals(name)) {
            return true;
        }
        // A key with a trailing "e" also matches its stem, so key "propane" matches name "propan".
        if (key.endsWith("e") && key.substring(0, key.length() - 1).equals(name)) {
            return true;
        }
        return false;
    }

    /**
     * Checks if the atom is part of a ring.
     */
    public static boolean isRingAtom(MolAtom a) {
        try {
            // Any ring bond makes the atom a ring atom, and any RuntimeException raised during the
            // lookups yields false.
            for (int i = a.getBondCount(); --i >= 0;) {
                if (a.getParent().isRingBond(a.getParent().indexOf(a.getBond(i)))) {
                    return true;
                }
            }
        } catch (RuntimeException e) {
            return false;
        }
        return false;
    }
}

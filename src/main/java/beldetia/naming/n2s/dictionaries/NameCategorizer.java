package beldetia.naming.n2s.dictionaries;

import beldetia.naming.n2s.NameStandardizer;
import beldetia.util.LoggingUtil;

import java.util.logging.Logger;

/**
 * Categorizes names by looking at them.
 *
 */
public class NameCategorizer {

    private static final Logger logger = LoggingUtil.getLogger(NameCategorizer.class);

    /**
     * Any text containing "CH" or starting with "[" is treated as a formula, so names like
     * "CHOLINE" also qualify.
     */
    public static boolean isChemicalFormula(String text) {
        return text.contains("CH")
                || text.startsWith("[")
                || isCondensedFormula(text);
    }

    /**
     * A crude check that the text consists only of capital letters, each
     * followed by at most 2 digits, with digits making up at least a third of
     * the length.
     *
     * @param text the text
     * @return true, if it looks like a condensed chemical formula
     */
    private static boolean isCondensedFormula(String text) {
        // Example: "C6H12O6" has 7 characters with 5 digits, and 5 >= 7/3 = 2, so it passes. "ABC"
        // has no digits and 0 >= 1 fails. The empty string gives 0 >= 0 and passes.
        int pos = 0;
        int digits = 0;
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c < 'A' || c > 'Z') {
                return false;
            }
            int curDigits = 0;
            while (pos < text.length() && isDigit(text.charAt(pos))) {
                pos++;
                digits++;
                // Three digits in a row after one letter rule out a formula, e.g. "C100".
                if (++curDigits > 2) {
                    return false;
                }
            }
        }
        // Integer division, so a length under 3 needs no digits at all, e.g. "NA" passes.
        return digits >= text.length() / 3;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    public static boolean looksSystematic(String text) {
        if (!text.contains("-")) {
            return false;
        }
        // Only texts that are both hyphenated and longer than 30 characters count as systematic.
        if (text.length() > 30) {
            return true;
        }
        return false;
    }

    /**
     * Checks that the text is not a chemical formula and that more than half
     * of the characters are letters.
     *
     * @param text the text
     * @return true, if the text looks like a name
     */
    public static boolean looksLikeName(String text) {
        if (isChemicalFormula(text)) {
            return false;
        }
        int letters = 0;
        for (char c : text.toCharArray()) {
            if (Character.isLetter(c)) {
                letters++;
            }
        }
        // Strictly more than half: integer division makes 5 letters out of 9 enough (5 > 4) but 2
        // out of 4 not enough.
        return letters > text.length() / 2;
    }

    /**
     * A crude way of telling two human-like names that they refer to the same
     * chemical compound. It uses chemical name standardization, keeps only the
     * universal characters, and compares the results.
     *
     * @param name1 one name of the compound
     * @param name2 another name of the compound
     * @return true, if the names are likely of the same compound
     */
    public static boolean isSameName(String name1, String name2) {
        name1 = NameStandardizer.get(name1);
        name2 = NameStandardizer.get(name2);
        name1 = keepUniversalChars(name1);
        name2 = keepUniversalChars(name2);
        // Names that keep fewer than 3 universal characters never match, even when equal, since
        // too little of them is left to compare. Only name1 is checked, but a match requires equal
        // strings.
        if (name1.length() < 3) {
            return false;
        }
        if (name1.equals(name2)) {
            return true;
        }
        logger.fine("Different:\n" + name1 + "\n" + name2);
        return false;
    }

    /**
     * Keeps only digits, '(', ')', '-', '[' and ']', turning square brackets
     * into round ones.
     *
     * @param name the name
     * @return the universal characters of name
     */
    private static String keepUniversalChars(String name) {
        StringBuilder res = new StringBuilder();
        for (char c : name.toCharArray()) {
            char universal = toUniversal(c);
            // '\0' marks a dropped character, so a literal NUL in the input is dropped as well.
            if (universal != '\0') {
                res.append(universal);
            }
        }
        return res.toString();
    }

    /**
     * Returns a universal character if c is one, or '\0'.
     */
    private static char toUniversal(char c) {
        if ('0' <= c && c <= '9') {
            return c;
        }
        switch (c) {
            case '(':
            case ')':
            case '-':
                return c;
            case '[':
                return '(';
            case ']':
                return ')';
            default:
                return '\0';
        }
    }

}

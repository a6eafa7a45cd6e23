package beldetia.naming.s2n;

import beldetia.formats.MolExporter;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;

import java.util.List;
import java.util.Random;

/**
 * Text and array helpers of the namer: vowel elision, dashes, parentheses, primes, and the
 * dictionary key of a structure.
 */
public class Util {

    private Util() {
    }

    /** The key of a structure in the SMILES dictionaries: its unique SMILES. */
    public static String getDictionarySmiles(Molecule m) {
        try {
            return MolExporter.exportToFormat(m, "smiles:u");
        } catch (MolExportException e) {
            throw new S2NRuntimeException(e.getMessage());
        }
    }

    public static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    public static boolean isVowel(char c) {
        return "aeiouy".indexOf(c) >= 0;
    }

    public static boolean isLatinLetter(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
    }

    public static boolean startsWithVowel(String s) {
        return !s.isEmpty() && isVowel(s.charAt(0));
    }

    /** True if the text, read after the locants and dashes that may open it, starts with a vowel. */
    public static boolean startsWithVowel(CharSequence res, String suffix) {
        for (int i = 0; i < suffix.length(); i++) {
            char c = suffix.charAt(i);
            if (isLatinLetter(c)) {
                return isVowel(c);
            }
        }
        return false;
    }

    public static boolean startsWithNumber(String s) {
        return !s.isEmpty() && isDigit(s.charAt(0));
    }

    /** Drops a final vowel ("a" or "e") of the text, as before a suffix starting with a vowel. */
    public static void removeTrailingVowel(StringBuffer res) {
        int last = res.length() - 1;
        if (last >= 0 && (res.charAt(last) == 'a' || res.charAt(last) == 'e' || res.charAt(last) == 'o')) {
            res.setLength(last);
        }
    }

    /** Appends the ending, eliding a final vowel of the text when the ending starts with a vowel. */
    public static void appendRemovingVowel(String ending, StringBuffer res) {
        if (startsWithVowel(ending)) {
            removeTrailingVowel(res);
        }
        res.append(ending);
    }

    /** Appends a dash unless the text is empty or already ends with one. */
    public static void appendDash(StringBuffer res) {
        if (res.length() > 0 && res.charAt(res.length() - 1) != '-') {
            res.append('-');
        }
    }

    /** Encloses in the next kind of bracket not used inside: (), [], {}. */
    public static String parenthesize(String name) {
        if (name.indexOf('[') >= 0 || name.indexOf('{') >= 0) {
            return '{' + name + '}';
        }
        if (name.indexOf('(') >= 0) {
            return '[' + name + ']';
        }
        return '(' + name + ')';
    }

    /** n prime marks. */
    public static String primes(int n) {
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < n; i++) {
            res.append('\'');
        }
        return res.toString();
    }

    public static boolean allTrue(boolean[] values) {
        for (boolean v : values) {
            if (!v) {
                return false;
            }
        }
        return true;
    }

    public static int indexOf(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /** Inserts the value into the sorted list and returns its position. */
    public static int insertSorted(int value, List<Integer> sorted) {
        int i = 0;
        while (i < sorted.size() && sorted.get(i) <= value) {
            i++;
        }
        sorted.add(i, value);
        return i;
    }

    public static String print(int[] values) {
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            res.append(i == 0 ? "" : ",").append(values[i]);
        }
        return res.toString();
    }

    private static final Random random = new Random(0);

    /** A repeatable choice between equal candidates. */
    public static boolean randomBoolean() {
        return random.nextBoolean();
    }

    public static int randomInt(int bound) {
        return random.nextInt(bound);
    }
}

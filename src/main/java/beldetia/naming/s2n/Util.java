package beldetia.naming.s2n;

import beldetia.common.util.IntVector;
import beldetia.formats.MolExporter;
import beldetia.marvin.io.MolExportException;
import beldetia.naming.util.TextUtils;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Text and array helpers of the namer: vowel elision, dashes, parentheses, primes, locants, the
 * comparisons of locant sets that the lowest-locant rules rest on, and the dictionary key of a
 * structure.
 * <p>
 * A locant is an int: the number in the low 16 bits, then the letter ('a' is 1) in 5 bits, the
 * superscript in 4 bits and the primes in 5 bits, so a plain number is its own locant. Negative
 * values are the letter locants of characteristic groups ("N", "O", " "), see {@link #groupLocant}.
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

    // ------------------------------------------------------------ characters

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
        return s != null && !s.isEmpty() && isVowel(s.charAt(0));
    }

    /** True if the text from the given position, after the locants and dashes, starts with a vowel. */
    public static boolean startsWithVowel(CharSequence res, int from) {
        for (int i = from; i < res.length(); i++) {
            char c = res.charAt(i);
            if (isLatinLetter(c) && (i + 1 >= res.length() || res.charAt(i + 1) != '-' && res.charAt(i + 1) != ',')) {
                return isVowel(c);
            }
        }
        return false;
    }

    public static boolean startsWithNumber(String s) {
        return !s.isEmpty() && isDigit(s.charAt(0));
    }

    /** Drops a final vowel ("a", "e" or "o") of the text, as before a suffix starting with a vowel. */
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

    // ------------------------------------------------------------ locants

    private static final int LETTER_SHIFT = 16;
    private static final int SUPERSCRIPT_SHIFT = 21;
    private static final int PRIME_SHIFT = 25;

    /** The locant of number, primes, letter (0 or 'a'...) and superscript. */
    public static int locant(int number, int prime, char letter, int superscript) {
        int l = letter == 0 ? 0 : letter - 'a' + 1;
        return number | l << LETTER_SHIFT | superscript << SUPERSCRIPT_SHIFT | prime << PRIME_SHIFT;
    }

    /** The locant with primes added, as numbering value n of an atom in the primed component. */
    public static int locant(int locant, int prime) {
        return locant < 0 ? locant : locant + (prime << PRIME_SHIFT);
    }

    /** The locant of the atom in the numbering, 0 without numbering, the atom itself if negative. */
    public static int locant(int atom, int[] numbering, int[] primes) {
        if (atom < 0) {
            return atom;
        }
        if (numbering == null) {
            return 0;
        }
        return locant(numbering[atom], primes == null ? 0 : GeneralSpiroNamer.decode2(primes[atom]));
    }

    /** The locants of the atoms in the numbering. */
    public static int[] locants(int[] numbering, int[] primes, int[] atoms) {
        if (atoms == null) {
            return new int[0];
        }
        int[] res = new int[atoms.length];
        for (int i = 0; i < atoms.length; i++) {
            res[i] = locant(atoms[i], numbering, primes);
        }
        return res;
    }

    public static int getNumber(int locant) {
        return locant < 0 ? locant : locant & 0xffff;
    }

    /** The letter of a locant ('a' for 4a), 0 if none. */
    public static char getLetter(int locant) {
        int l = locant < 0 ? 0 : locant >> LETTER_SHIFT & 0x1f;
        return l == 0 ? 0 : (char) ('a' + l - 1);
    }

    public static int getSuperscript(int locant) {
        return locant < 0 ? 0 : locant >> SUPERSCRIPT_SHIFT & 0xf;
    }

    public static int getPrime(int locant) {
        return locant < 0 ? 0 : locant >> PRIME_SHIFT & 0x1f;
    }

    /** Reads a locant written as in a name: "2", "4a", "1'", "3a^1"; 0 for none. */
    public static int locant(String s) {
        if (s == null || s.isEmpty() || !isDigit(s.charAt(0))) {
            return 0;
        }
        int i = 0;
        int number = 0;
        while (i < s.length() && isDigit(s.charAt(i))) {
            number = number * 10 + s.charAt(i++) - '0';
        }
        char letter = 0;
        if (i < s.length() && s.charAt(i) >= 'a' && s.charAt(i) <= 'z') {
            letter = s.charAt(i++);
        }
        int superscript = 0;
        if (i < s.length() && s.charAt(i) == '^') {
            i++;
            while (i < s.length() && isDigit(s.charAt(i))) {
                superscript = superscript * 10 + s.charAt(i++) - '0';
            }
        }
        int prime = 0;
        while (i < s.length() && s.charAt(i) == '\'') {
            prime++;
            i++;
        }
        return locant(number, prime, letter, superscript);
    }

    /** Writes a locant as in a name: "2", "4a", "1'", "3a¹"; "" for 0, a group locant as its letters. */
    public static String locant(int locant) {
        if (locant == 0) {
            return "";
        }
        if (locant < 0) {
            String res = groupLocantString(locant);
            return res == null ? "" : res;
        }
        StringBuilder res = new StringBuilder();
        res.append(getNumber(locant));
        if (getLetter(locant) != 0) {
            res.append(getLetter(locant));
        }
        int sup = getSuperscript(locant);
        if (sup != 0) {
            if (State.getState() == null || State.getOptions().unicode) {
                res.append(TextUtils.unicodeSuperscriptNumber(sup));
            } else {
                res.append('^').append(sup);
            }
        }
        res.append(primes(getPrime(locant)));
        return res.toString();
    }

    /** Appends the locants separated by commas. */
    public static void printLocants(int[] locants, StringBuffer res) {
        for (int i = 0; i < locants.length; i++) {
            if (i > 0) {
                res.append(',');
            }
            res.append(locant(locants[i]));
        }
    }

    /** The encoded locants of characteristic groups: the label " " is -900, the others from -1000 down. */
    private static final List<String> groupLabels = new ArrayList<>();

    /** The locant of a group atom labelled such as "N", "N'", "O"; null for no label. */
    public static Integer groupLocant(String label) {
        if (label == null || label.isEmpty()) {
            return null;
        }
        if (label.equals(" ")) {
            return -900;
        }
        synchronized (groupLabels) {
            int i = groupLabels.indexOf(label);
            if (i == -1) {
                groupLabels.add(label);
                i = groupLabels.size() - 1;
            }
            return -1000 - i;
        }
    }

    /** The label of a group locant, null if the value is none. */
    public static String groupLocantString(int locant) {
        if (locant == -900) {
            return " ";
        }
        int i = -1000 - locant;
        synchronized (groupLabels) {
            return i >= 0 && i < groupLabels.size() ? groupLabels.get(i) : null;
        }
    }

    /** True for the locant of a group atom, such as N. */
    public static boolean letterLocant(int locant) {
        return locant <= -1000;
    }

    /** The numbering of a ring whose atoms are in ring order, going up from start. */
    public static int[] leftRingNumbering(int start, int len) {
        int[] res = new int[len];
        for (int k = 0; k < len; k++) {
            res[(start + k) % len] = k + 1;
        }
        return res;
    }

    /** The numbering of a ring whose atoms are in ring order, going down from start. */
    public static int[] rightRingNumbering(int start, int len) {
        int[] res = new int[len];
        for (int k = 0; k < len; k++) {
            res[(start - k + len) % len] = k + 1;
        }
        return res;
    }

    // ------------------------------------------------------------ comparisons (P-14.3.5)

    /** Sort key of a locant: number, then letter, superscript and primes; group locants stay. */
    private static long key(long locant) {
        if (locant < 0 || locant > Integer.MAX_VALUE) {
            return locant;
        }
        int l = (int) locant;
        return (long) getNumber(l) << 20 | (l >> LETTER_SHIFT & 0x1f) << 14 | getSuperscript(l) << 8 | getPrime(l);
    }

    /**
     * The rule of first point of difference on the sorted locant sets: negative if the first set
     * is lower, e.g. {1,2,4} is lower than {1,3,3}.
     */
    public static int setComparison(int[] a, int[] b) {
        long[] x = new long[a.length];
        long[] y = new long[b.length];
        for (int i = 0; i < a.length; i++) {
            x[i] = key(a[i]);
        }
        for (int i = 0; i < b.length; i++) {
            y[i] = key(b[i]);
        }
        return sortedComparison(x, y);
    }

    public static int setComparison(long[] a, long[] b) {
        return sortedComparison(a.clone(), b.clone());
    }

    /** Compares the locants that two numberings give to the atoms. */
    public static int setComparison(int[] numbering1, int[] numbering2, IntVector atoms) {
        int[] a = new int[atoms.size()];
        int[] b = new int[atoms.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = numbering1[atoms.get(i)];
            b[i] = numbering2[atoms.get(i)];
        }
        return setComparison(a, b);
    }

    private static int sortedComparison(long[] a, long[] b) {
        Arrays.sort(a);
        Arrays.sort(b);
        for (int i = 0; i < a.length && i < b.length; i++) {
            if (a[i] != b[i]) {
                return a[i] < b[i] ? -1 : 1;
            }
        }
        return a.length - b.length;
    }

    /** The lowest locant set rule, as {@link #setComparison(int[], int[])}. */
    public static int orderedComparison(int[] a, int[] b) {
        return setComparison(a, b);
    }

    /** Compares the locants in the order given (as in the order of citation). */
    public static int pointToPointComparison(int[] a, int[] b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        for (int i = 0; i < a.length && i < b.length; i++) {
            long x = key(a[i]);
            long y = key(b[i]);
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return a.length - b.length;
    }

    /** Compares the locants of the atoms1 in numbering1 with those of atoms2 in numbering2, in order. */
    public static int pointToPointComparison(int[] numbering1, int[] numbering2, IntVector atoms1, IntVector atoms2) {
        int[] a = new int[atoms1.size()];
        int[] b = new int[atoms2.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = numbering1[atoms1.get(i)];
        }
        for (int i = 0; i < b.length; i++) {
            b[i] = numbering2[atoms2.get(i)];
        }
        return pointToPointComparison(a, b);
    }

    /** Compares the names in the order given, alphabetically; null comes first. */
    public static int alphabeticalPointToPointComparison(List<String> a, List<String> b) {
        for (int i = 0; i < a.size() && i < b.size(); i++) {
            String x = a.get(i);
            String y = b.get(i);
            if (x == null || y == null) {
                if (x != y) {
                    return x == null ? -1 : 1;
                }
                continue;
            }
            int diff = alphabeticalOrder(x, y);
            if (diff != 0) {
                return diff;
            }
        }
        return a.size() - b.size();
    }

    /**
     * The alphanumerical order of substituent prefixes (P-14.5): locants, enclosing marks and the
     * italic prefixes (tert-, sec-, N- ...) are passed over; then the first point of difference.
     */
    public static int alphabeticalOrder(String a, String b) {
        int diff = alphabeticalKey(a).compareTo(alphabeticalKey(b));
        return diff != 0 ? diff : a.compareTo(b);
    }

    private static String alphabeticalKey(String s) {
        StringBuilder res = new StringBuilder();
        for (String part : s.split("-")) {
            if (part.equals("tert") || part.equals("sec") || part.equals("cis") || part.equals("trans")) {
                continue;
            }
            for (int i = 0; i < part.length(); i++) {
                char c = part.charAt(i);
                if (c >= 'a' && c <= 'z') {
                    res.append(c);
                }
            }
        }
        return res.toString();
    }

    /** Inserts the name into the alphabetically sorted list. */
    public static void insertSortedAlphabetically(String name, ArrayList<String> sorted) {
        int i = 0;
        while (i < sorted.size() && alphabeticalOrder(sorted.get(i), name) <= 0) {
            i++;
        }
        sorted.add(i, name);
    }

    /** Joins sorted names with spaces, equal ones counted by a multiplier: "dichloride", "bromide chloride". */
    public static String multipliedNames(ArrayList<String> names) {
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < names.size();) {
            int j = i;
            while (j < names.size() && names.get(j).equals(names.get(i))) {
                j++;
            }
            if (res.length() > 0) {
                res.append(' ');
            }
            res.append(Chem.diMultiplier(j - i)).append(names.get(i));
            i = j;
        }
        return res.toString();
    }

    /** Pads the list with nulls until index n is in it. */
    public static void addNulls(ArrayList<String> list, int n) {
        while (list.size() <= n) {
            list.add(null);
        }
    }

    // ------------------------------------------------------------ arrays

    public static boolean allTrue(boolean[] values) {
        for (boolean v : values) {
            if (!v) {
                return false;
            }
        }
        return true;
    }

    public static int indexOf(int value, int[] array) {
        if (array == null) {
            return -1;
        }
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOf(Object value, Object[] array) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the bond between the atoms, -1 if they are not bonded. */
    public static int getBondIndex(Molecule m, int atom1, int atom2) {
        MolBond b = m.getAtom(atom1).getBondTo(m.getAtom(atom2));
        return b == null ? -1 : m.indexOf(b);
    }

    /** The values of map at the indexes. */
    public static int[] apply(int[] map, int[] indexes) {
        int[] res = new int[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            res[i] = map[indexes[i]];
        }
        return res;
    }

    public static int[] flatten(ArrayList<int[]> arrays) {
        IntVector res = new IntVector();
        for (int[] a : arrays) {
            res.addAll(a);
        }
        return res.toArray();
    }

    /** True if both hold the same values. */
    public static boolean sameElements(int[] a, int[] b) {
        if (a.length != b.length) {
            return false;
        }
        int[] x = a.clone();
        int[] y = b.clone();
        Arrays.sort(x);
        Arrays.sort(y);
        return Arrays.equals(x, y);
    }

    /** The number of common values, then at most max of them. */
    public static int[] intersection(int[] a, int[] b, int max) {
        int[] res = new int[max + 1];
        for (int x : a) {
            if (indexOf(x, b) != -1) {
                if (res[0] < max) {
                    res[res[0] + 1] = x;
                }
                res[0]++;
            }
        }
        return res;
    }

    /** The number of common values, then at most max pairs of their indexes in a and in b. */
    public static int[] intersectionIndexes(int[] a, int[] b, int max) {
        int[] res = new int[2 * max + 1];
        for (int i = 0; i < a.length; i++) {
            int j = indexOf(a[i], b);
            if (j != -1) {
                if (res[0] < max) {
                    res[2 * res[0] + 1] = i;
                    res[2 * res[0] + 2] = j;
                }
                res[0]++;
            }
        }
        return res;
    }

    /** Inserts the value into the sorted vector and returns its position. */
    public static int insertSorted(int value, IntVector sorted) {
        int i = 0;
        while (i < sorted.size() && key(sorted.get(i)) <= key(value)) {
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

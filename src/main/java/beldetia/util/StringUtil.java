package beldetia.util;

import beldetia.common.util.BasicEnvironment;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contains various general purpose string manipulation methods.
 * 
 */
public class StringUtil {

    private static final char[] hex = new char[] {
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    /**
     * Splits a text into tokens separated by a set of delimiters and returns the tokens in an array.
     * Each token is trimmed from leading and tailing whitespaces. Tokens consisting of only whitespaces
     * are kept. If the text is null then also null is returned.
     *
     * @param  text    the text to be split
     * @param  pattern the string of delimiter characters
     * @return the array of tokens
     */
    public static String[] split(String text, String pattern) {
        if (text == null) {
            return null;
        }
        // StringTokenizer drops empty tokens, so "a,,b" split on "," gives two tokens, not three.
        // A token of only spaces becomes "" after trim.
        StringTokenizer tok = new StringTokenizer(text, pattern);
        int s = tok.countTokens();
        String ret[] = new String[s];
        for (int i = 0; i < s; ++i) {
            ret[i] = tok.nextToken().trim();
        }
        return ret;
    }

    /**
     * Splits lines which are longer than a cetrain length into new lines
     * by inserting new line character at delimiters. Returns the multi line text.
     *
     * @param  chars       characters used as delimiters while scanning a line
     * @param  text        the text to be split
     * @param  lineLength  the requested maximum length of the single lines
     * @return multi line text
     */
    public static String convertToMultiLine(String text, String chars, int lineLength) {
        return convertToMultiLine(text, chars, "\n", lineLength);
    }

    /**
     * Splits lines which are longer than a cetrain length into new lines
     * by inserting new line character at delimiters. Returns the multi line text.
     *
     * @param  chars       characters used as delimiters while scanning a line
     * @param  text        the text to be split
     * @param  newLine     the line seperator string
     * @param  lineLength  the requested maximum length of the single lines
     * @return multi line text
     */
    public static String convertToMultiLine(String text, String chars, String newLine, int lineLength) {
        // Delimiters are returned as tokens (the true flag), and the length test token.length() >
        // 1 skips them, so a break is only ever placed before a word, never before a one-character
        // token. A single word longer than lineLength stays on one line.
        StringTokenizer st = new StringTokenizer(text, chars, true);
        StringBuffer buf = new StringBuffer();
        StringBuffer line = new StringBuffer();
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if ((token.length() > 1) &&
                    (line.length() > 0) &&
                    (line.length() + token.length() > lineLength)
            ) {
                buf.append(line.toString());
                buf.append(newLine);
                line = new StringBuffer();
            }
            line.append(token);
        }
        buf.append(line.toString());
        return new String(buf);
    }

    /**
     * Each find returns one run of digits; everything else acts as a separator. Example:
     * "5.2.3b12" gives [5, 2, 3, 12]; a string with no digits gives an empty array.
     */
    private static final Pattern INTEGER_PARSER_PATTERN = Pattern.compile("(?<=[^0-9])*([0-9])+(?=[^0-9])*");

    /**
     * Creates an integer array from the input string. The string
     * consist of integers separated by non digits.
     * @param intsString string with integers
     * @return array of the integers
     * @throws NumberFormatException if a number does not fit into an int
     */
    public static int[] parseInts(String intsString) throws NumberFormatException {
        Matcher matcher = INTEGER_PARSER_PATTERN.matcher(intsString);

        ArrayList<String> res = new ArrayList<String>();

        while (matcher.find()) {
            res.add(matcher.group());
        }

        int[] ret = new int[res.size()];
        int i=0;
        for (String s : res) {
            ret[i++] = Integer.parseInt(s);
        }
        return ret;
    }

    /**
     * Converts any style of END OF LINE strings to UNIX style.
     *
     * @param input input which will be converted
     * @return converted input
     */
    public static String convertToUNIXStyle(String input) {
        String value = input;
        // "\r\n" is replaced first; replacing lone "\r" first would turn each Windows line end
        // into two newlines.
        value = value.replaceAll("\r\n", "\n");
        value = value.replaceAll("\r", "\n");
        return value;
    }

    /**
     * Skips a number of block delimiters in the given string
     * and returns the index of the first character behind the
     * skipped delimiters. The delimiter number of <code>count</code> is skipped
     * only if it is succeded by a non-delimiter string.
     * @param  s the string to be scanned for delimiters
     * @param  delimiters characters that are counted as delimiters
     * @param  i the index where we start scanning for delimiters
     * @param  count the number of delimiter blocks to skip
     * @return the index behind the skipped delimiters, or -1 if not found
     */
    public static int skipDelimiters(String s, String delimiters, int i, int count) {
        // The state starts from the character at index 0, not at i, so a delimiter at the start of
        // the string counts as an open block. Throws on an empty string.
        boolean inDelimBlock = delimiters.indexOf(s.charAt(0)) != -1;
        int skipped = 0;
        for (; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (delimiters.indexOf(ch) != -1) {
                inDelimBlock = true;
            } else {
                if (inDelimBlock) {
                    inDelimBlock = false;
                    ++skipped;
                    if (skipped >= count) {
                        break;
                    }
                }
            }
        }
        // Also returns -1 when the count is reached exactly at a delimiter block that ends the
        // string.
        return (i == s.length()) ? -1 : i;
    }

    /**
     * The key is the bytes of this class's own name, so renaming or moving the class changes the
     * encoded output and earlier encoded strings no longer decode.
     */
    private static final byte[] ENCRYPTION_KEY = StringUtil.class.getName().getBytes(StandardCharsets.US_ASCII);

    /**
     * Obfuscates the string by XOR-ing it with a fixed key. Line break characters are kept.
     * Should not be considered secure.
     * @param in the string to be obfuscated
     * @return in encrypted format
     */
    public static String encrypt(String in) {
        StringBuilder out = new StringBuilder(in);
        int k = 0;
        int length = in.length();
        for (int i = 0; i < length; ++i) {
            char c = out.charAt(i);
            // XOR with the same key undoes itself, so calling encrypt twice gives the original
            // back. Characters that are, or would become, CR or LF are left unchanged so line
            // structure survives, and the same rule on decoding keeps them unchanged again. The
            // key index advances for every character, kept or not.
            char enc = (char)(c ^ ENCRYPTION_KEY[k]);
            boolean keepOriginal = c == '\n' || c == '\r' || enc == '\n' || enc == '\r';
            if (!keepOriginal) {
                out.setCharAt(i, enc);
            }
            ++k;
            if (k == ENCRYPTION_KEY.length) {
                k = 0;
            }
        }
        return out.toString();
    }

    public static String getMD5String(String src) {

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError("MD5 algorithm is unknown");
        }
        byte[] inb = new byte[0];
        try {
            // Non-ASCII characters are mapped to a replacement byte before hashing, so different
            // non-ASCII strings can give the same digest.
            inb = src.getBytes("ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError("ASCII encoding is unknown");
        }
        byte[] outb = md.digest(inb);
        return bytesToHexString(outb);
    }

    public static final String bytesToHexString(byte[] arr){
        int len = arr.length;
        StringBuilder sb = new StringBuilder(len * 2);

        for (int i = 0; i < len; i++) {
            // The shift is applied to the sign-extended int and then masked to 4 bits. Example:
            // byte 0xAB (-85) gives hi 0xa and low 0xb, so "ab".
            int hi = arr[i] >>> 4 & 0xf;
            sb.append(hex[hi]);
            int low =  arr[i] & 0xf;
            sb.append(hex[low]);
        }
        return sb.toString();
    }

    /**
     * Concatenates int[] to String using the separator string.
     * @param a Integer array.
     * @param depiction practically a separator
     * @return String containing the numbers separated by the separator
     */
    public static final String arrayToString(int[] a, String depiction){
        return arrayToString(a, 0, depiction);
    }

    /**
     * Concatenates int[] to String using the separator string.
     * @param a integer array
     * @param offset adds it to each value in the array. (For atomnumbers:
     *     Java starts the counting from 0, chemists from 1.)
     * @param depiction practically a separator
     * @return String containing the numbers separated by the separator
     */
    public static final String arrayToString(int[] a, int offset, String depiction){
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < a.length; i++) {
            if (i > 0) {
                b.append(depiction);
            }
            // The offset only changes the printed value. Example: {0, 2} with offset 1 and
            // separator "," gives "1,3".
            b.append(a[i] + offset);
        }
        return new String(b);
    }

    /**
     *
     * @param text the string to be tested
     * @return true if the string is null or if consists of whitespaces only, else returns false
     */
    public static boolean isBlank(String text) {
        return isNullOrEmpty(text) || text.trim().isEmpty();
    }

    /**
     *
     * @param text the string to be tested
     * @return true if the string is null or empty, else returns false
     */
    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * Appends numOfZeros entries of "0" after a copy of the array; a negative count throws
     * NegativeArraySizeException.
     */
    public static String[] fillWithZeros(String[] array, int numOfZeros) {
        String[] newArray = new String[array.length + numOfZeros];
        System.arraycopy(array, 0, newArray, 0, array.length);

        for (int i = array.length; i < newArray.length; i++) {
            newArray[i] = "0";
        }
        return newArray;
    }

    /**
     * Compares two version strings. Note: A version "X.Y.Z" is equivalent with "X.Y.Z.0" and "X.Y.Z.0.0" respectively.
     * @param v1 version string like "5.2.3.12345"
     * @param v2 version string like "5.2.4" 
     * @return 0 if equal version, -1 if the 1st string represents older version,
     * +1 if the first string is a newer revision or minor version of a product.
     */
    public static int compareVersions(String v1, String v2) {
        if (v1 == null) {
            if (v2 == null) {
                return 0;
            } else {
                return -1;
            }
        } 
        if (v2 == null) {
            return 1;
        }

        int[] v1Arr = parseInts(v1);
        int[] v2Arr = parseInts(v2);

        for (int i = 0; i < v1Arr.length || i < v2Arr.length; i++) {
            final int e1 = (i < v1Arr.length) ? v1Arr[i] : 0;
            final int e2 = (i < v2Arr.length) ? v2Arr[i] : 0;
            if (e1 < e2) {
                return -1;
            }
            if (e1 > e2) {
                return 1;
            }
        }

        return 0;
    }

    /**
     * Starting at the end, each uppercase or other symbol is copied before the run of digits and
     * lowercase letters that followed it, and that run keeps its own order. Example: "CH3" becomes
     * "H3C". Input starting with a lowercase letter is returned unchanged. Throws on an empty
     * string.
     */
    public static String reverseSubscript(String subscript) {
        if (Character.isLowerCase(subscript.charAt(0))) { // element symbol
            return subscript;
        } else {
            StringBuffer reversed = new StringBuffer();
            for (int i = 1; i < subscript.length() + 1; ) {
                Character ch = subscript.charAt(subscript.length() - i);
                if (!Character.isDigit(ch) && !Character.isLowerCase(ch)) {
                    reversed.append(subscript.charAt(subscript.length() - i++));
                } else {
                    StringBuffer numbers = new StringBuffer(); //reverse numbers in brackets
                    // The i < length guard stops the run before index 0, so the first character of
                    // the string is always appended as a symbol of its own.
                    while ((Character.isDigit(ch) || Character.isLowerCase(ch)) && i < subscript.length()) {
                        numbers.append(subscript.charAt(subscript.length() - i++));
                        ch = subscript.charAt(subscript.length() - i);
                    }
                    reversed.append(subscript.charAt(subscript.length() - i++));
                    reversed.append(numbers.reverse().toString());
                }
            }
            return reversed.toString();
        }
    }

    private static final Pattern CONTAINS_ONLY_NUMBER_PATTERN = Pattern.compile("[0-9]+");

    /**
     *
     * @param string the string to be tested for numerical value
     * @return true if the string contains numbers only, returns false otherwise
     */
    public static boolean isNumeric(String string) {
        return CONTAINS_ONLY_NUMBER_PATTERN.matcher(string).matches();
    }

    private static final Pattern URL_MATCHING_PATTERN = Pattern.compile("^www[^ ]*\\.[^ ]*\\.[^ ]*");

    /**
     *
     * @param s string to be tested for URL form
     * @return true if the string is recognised as an URL
     */
    public static boolean isURL(String s) {
        try {
            // Any string that java.net.URL accepts, with a known protocol, counts. Without a
            // protocol the string must start with "www" and hold at least two more dots, with no
            // spaces.
            new URL(s);
            return true;
        } catch (MalformedURLException e) {
            return URL_MATCHING_PATTERN.matcher(s).matches();
        }
    }

    private static final String DEFAULT_SEPARATOR = ";";

    /**
     * Converts a list of objects to a string which consist of the objects separated by a character (;).
     * toString() method will be used to generate the string representation of the objects to be concatenated.
     *
     * @param values the objects to be converted
     * @return the concatenated string
     */
    public static String toSeparatedValues(Iterable<?> values) {
        return toSeparatedValues(values, DEFAULT_SEPARATOR);
    }

    /**
     * Converts a list of objects to a string which consist of the objects separated by a character (;).
     * toString() method will be used to generate the string representation of the objects to be concatenated.
     *
     * @param values the objects to be converted
     * @return the concatenated string
     */
    public static String toSeparatedValues(Iterator<?> values) {
        return toSeparatedValues(values, DEFAULT_SEPARATOR);
    }

    /**
     * Converts a list of objects to a string which consist of the objects separated by a character (;).
     * toString() method will be used to generate the string representation of the objects to be concatenated.
     *
     * @param values the objects to be converted
     * @param separator separator character between the elements
     * @return the concatenated string
     */
    public static String toSeparatedValues(Iterable<?> values, String separator) {
        return toSeparatedValues(values.iterator(), separator);
    }

    /**
     * Converts a list of objects to a string which consist of the objects separated by a character (;).
     * toString() method will be used to generate the string representation of the objects to be concatenated.
     *
     * @param values the objects to be converted
     * @param separator separator character between the elements
     * @return the concatenated string
     */
    public static String toSeparatedValues(Iterator<?> values, String separator) {
        StringBuilder str = new StringBuilder();
        while (values.hasNext()) {
            str.append(values.next().toString());
            str.append(separator);
        }
        // Removes the trailing separator added after the last element. If every element prints as
        // "" and the separator is "", nothing is removed.
        str.setLength(str.length() > 0 ? str.length() - separator.length() : 0);
        return str.toString();
    }

    /**
     * Converts the values of map entries to a string which consist of the values separated by a separator.
     * toString() method will be used to generate the string representation of the values to be concatenated.
     *
     * @param values the map entries to be converted
     * @param separator separator character between the elements
     * @return the concatenated string
     */
    public static String toSeparatedValues(Collection<? extends Map.Entry<?, ?>> values, String separator) {
        StringBuilder str = new StringBuilder();
        Iterator<? extends Map.Entry<?, ?>> it = values.iterator();
        while (it.hasNext()) {
            str.append(it.next().getValue().toString());
            str.append(separator);
        }
        str.setLength(str.length() > 0 ? str.length() - separator.length() : 0);
        return str.toString();
    }

    /**
     * Converts the values of map entries to a string which consist of the values separated by a character (;).
     * toString() method will be used to generate the string representation of the values to be concatenated.
     *
     * @param values the map entries to be converted
     * @return the concatenated string
     */
    public static String toSeparatedValues(Collection<? extends Map.Entry<?, ?>> values) {
        return toSeparatedValues(values, DEFAULT_SEPARATOR);
    }

    /**
     * Computed while the class initializes, before the constants below; it only calls the
     * environment check, so the order of the fields does not matter for it.
     */
    private static final boolean isCaseSwitchingCorrectInJava = checkCaseSwitchingCorrectness();
    private static final String LOWERCASE_DOTTED_I = "i";
    private static final String LOWERCASE_DOTTED_I_WITH_DOT = "i\u0307"; // i + combining dot above
    private static final String LOWERCASE_DOTTLESS_I = "\u0131"; // latin small letter dotless i, U+0131
    private static final String LOWERCASE_DOTLESS_I_WITH_DOT = "\u0131\u0307"; // dotless i + combining dot above
    private static final String LOWERCASE_DOTTED_I_WITH_DOUBLE_DOT = "i\u0307\u0307";
    private static final List<String> DOTTLESS_I_COUNTRIES = Arrays.asList("TR", "LT", "AZ"); // "The Turkish I problem"
    private static final List<String> LANGUAGES_WITH_DOTLESS_I = Arrays.asList("tur","lit","aze");

    private static boolean checkCaseSwitchingCorrectness() {
        // older Java versions switch the case of the dotted and dotless i letters incorrectly
        return BasicEnvironment.isJavaVersionAtLeast(8, 20);
    }

    private static final Pattern LOWERCASE_DOTTED_I_WITH_DOT_PATTERN = Pattern.compile(LOWERCASE_DOTTED_I_WITH_DOT);
    /**
     * The lookahead leaves an i followed by a combining dot to the with-dot patterns, which run
     * later.
     */
    private static final Pattern LOWERCASE_DOTTED_I_PATTERN = Pattern.compile(LOWERCASE_DOTTED_I + "(?!\u0307)");
    private static final Pattern LOWERCASE_DOTLESS_I_WITH_DOT_PATTERN = Pattern.compile(LOWERCASE_DOTLESS_I_WITH_DOT);
    private static final Pattern LOWERCASE_DOTLESS_I_PATTERN = Pattern.compile(LOWERCASE_DOTTLESS_I + "(?!\u0307)");
    private static final String UPPERCASE_DOTTED_I = "\u0130";
    private static final String UPPERCASE_DOTLESS_I_WITH_DOT = "I" + "\u0307";
    private static final String UPPERCASE_DOTTED_I_WITH_DOT = UPPERCASE_DOTTED_I + "\u0307";
    private static final String UPPERCASE_DOTTLESS_I = "I";
    private static final Pattern UPPERCASE_DOTTED_I_PATTERN = Pattern.compile(UPPERCASE_DOTTED_I + "(?!\u0307)");
    private static final Pattern UPPERCASE_DOTLESS_I_PATTERN = Pattern.compile(UPPERCASE_DOTTLESS_I + "(?!\u0307)");
    private static final Pattern UPPERCASE_DOTLESS_I_WITH_DOT_PATTERN = Pattern.compile(UPPERCASE_DOTLESS_I_WITH_DOT);
    private static final Pattern UPPERCASE_DOTTED_I_WITH_DOT_PATTERN = Pattern.compile(UPPERCASE_DOTTED_I_WITH_DOT);

    /**
     * Converts all of the characters in this {@code String} to lower
     * case. It uses {@code String.toLowerCase()} directly if the JVM switches
     * the case correctly; otherwise the dotted and dotless capital i letters
     * are replaced explicitly first, following the dotless i rules in the
     * locales that use them.
     *
     * @param s the string to be converted
     * @return  the {@code String}, converted to lowercase.
     */
    public static String toLowerCase(String s) {
        String result = s;
        if (isCaseSwitchingCorrectInJava) {
            return result.toLowerCase();
        }
        if (DOTTLESS_I_COUNTRIES.contains(Locale.getDefault().getCountry()) &&
                LANGUAGES_WITH_DOTLESS_I.contains(Locale.getDefault().getISO3Language())) {
            // The order matters: the plain forms first, then the forms with a combining dot, so a
            // replacement never feeds into a later pattern. The final toLowerCase lowers the
            // remaining characters.
            result = UPPERCASE_DOTLESS_I_PATTERN.matcher(result).replaceAll(LOWERCASE_DOTTLESS_I);
            result = UPPERCASE_DOTTED_I_PATTERN.matcher(result).replaceAll(LOWERCASE_DOTTED_I);
            result = UPPERCASE_DOTLESS_I_WITH_DOT_PATTERN.matcher(result).replaceAll(LOWERCASE_DOTTED_I);
            result = UPPERCASE_DOTTED_I_WITH_DOT_PATTERN.matcher(result).replaceAll(LOWERCASE_DOTTED_I_WITH_DOT);
        } else {
            result = UPPERCASE_DOTTED_I_PATTERN.matcher(result).replaceAll(LOWERCASE_DOTTED_I_WITH_DOT);
            result = UPPERCASE_DOTTED_I_WITH_DOT_PATTERN.matcher(result).replaceAll(LOWERCASE_DOTTED_I_WITH_DOUBLE_DOT);
        }
        return result.toLowerCase();
    }

    /**
     * Converts all of the characters in this {@code String} to upper
     * case. It uses {@code String.toUpperCase()} directly if the JVM switches
     * the case correctly; otherwise, in the locales that use a dotless i,
     * the dotted and dotless small i letters are replaced explicitly first.
     *
     * @param s the string to be converted
     * @return  the {@code String}, converted to uppercase.
     */
    public static String toUpperCase(String s) {
        String result = s;
        if (isCaseSwitchingCorrectInJava) {
            return result.toUpperCase();
        }
        if (DOTTLESS_I_COUNTRIES.contains(Locale.getDefault().getCountry()) &&
                LANGUAGES_WITH_DOTLESS_I.contains(Locale.getDefault().getISO3Language())) {
            // The plain dotted i goes to capital dotted I, and the dotless i goes to plain I,
            // before the final toUpperCase runs.
            result = LOWERCASE_DOTTED_I_PATTERN.matcher(result).replaceAll(UPPERCASE_DOTTED_I);
            result = LOWERCASE_DOTLESS_I_PATTERN.matcher(result).replaceAll(UPPERCASE_DOTTLESS_I);
            result = LOWERCASE_DOTLESS_I_WITH_DOT_PATTERN.matcher(result).replaceAll(UPPERCASE_DOTLESS_I_WITH_DOT);
            result = LOWERCASE_DOTTED_I_WITH_DOT_PATTERN.matcher(result).replaceAll(UPPERCASE_DOTTED_I_WITH_DOT);
        }
        return result.toUpperCase();
    }
}

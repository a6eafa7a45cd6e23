/*
 * Stateless string helpers: separator splitting, digit and whitespace checks with optional
 * fullwidth digits, prefix and suffix trimming, URL encoding for paths, and conversion between
 * ASCII digits and Unicode superscript or subscript digit characters.
 */
package beldetia.naming.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class TextUtils {

    /**
     * Unlike String.split this uses no regex and keeps all empty parts, trailing ones too: "a,,b,"
     * with ',' gives ["a", "", "b", ""], and "" gives [""].
     */
    public static String[] split(String line, char separator) {
        if (line == null) {
            return null;
        }
        ArrayList<String> res = new ArrayList<String>();
        int cur = 0;
        int end = line.length();
        start:
        while (true) {
            int start = cur;
            while (true) {
                if (cur == end) {
                    String part = line.substring(start, cur);
                    res.add(part);
                    return res.toArray(new String[res.size()]);
                }
                if (line.charAt(cur) == separator) {
                    String part = line.substring(start, cur);
                    res.add(part);
                    cur++;
                    continue start;
                }
                cur++;
            }
        }
    }

    /**
     * Splits only at the first separator: "k=v=w" with '=' gives ["k", "v=w"]; with no separator
     * the result has one element.
     */
    public static String[] splitFirst(String line, char separator) {
        if (line == null) {
            return null;
        }
        int sep = line.indexOf(separator);
        if (sep == -1) {
            return new String[]{line};
        }
        String[] res = new String[2];
        res[0] = line.substring(0, sep);
        res[1] = line.substring(sep + 1);
        return res;
    }

    public static String[] splitWhitespaceSeparated(String line) {
        List<String> res = new ArrayList<String>();
        // Default StringTokenizer delimiters are space, tab, newline, carriage return and form
        // feed, and runs of them yield no empty tokens.
        StringTokenizer st = new StringTokenizer(line);
        while (st.hasMoreElements()) {
            res.add(st.nextToken());
        }
        return res.toArray(new String[res.size()]);
    }

    public static String removeSuffix(String text, String suffix) {
        // Removes only one trailing occurrence; an empty suffix returns text unchanged.
        if (text.endsWith(suffix)) {
            return text.substring(0, text.length() - suffix.length());
        } else {
            return text;
        }
    }

    public static String removeStartingFrom(String string, String from) {
        // Cuts at the first occurrence: "a.b.c" with "." gives "a"; an empty from matches at 0 and
        // gives "".
        int start = string.indexOf(from);
        if (start == -1) {
            return string;
        } else {
            return string.substring(0, start);
        }
    }

    public static boolean isNumber(String text) {
        return isNumber(text, false);
    }

    /**
     * @param loose accept fullwidth digits too
     */
    public static boolean isNumber(String text, boolean loose) {
        // Signs, decimal points and grouping characters are all rejected, so "-1" is not a number
        // here.
        if (text == null || text.isEmpty()) {
            return false;
        }
        for (int i = text.length(); --i >= 0; ) {
            if (!isDigit(text.charAt(i), loose)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isDigit(char c, boolean loose) {
        if (c >= '0' && c <= '9') {
            // U+FF10 to U+FF19 are the fullwidth digits zero to nine.
            return true;
        } else if (loose && c >= '\uFF10' && c <= '\uFF19') {
            //Fullwidth digits
            return true;
        } else {
            return false;
        }
    }

    public static boolean isWhitespace(String text) {
        // An empty string has no non-whitespace character and so counts as whitespace.
        for (int i = text.length(); --i >= 0; ) {
            if (!isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isWhitespace(char c) {
        return Character.isWhitespace(c);
    }

    public static String URLencode(String name) {
        try {
            // UTF-8 is a charset every Java platform must support, so the catch below is not
            // expected to run.
            String encodedName = URLEncoder.encode(name, "UTF-8");
            // URLEncoder uses form encoding, writing spaces as "+"; an input "+" is already "%2B"
            // by now, so this replace touches only spaces.
            encodedName = encodedName.replace("+", "%20");
            return encodedName;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String plural(int number) {
        // Gives "s" for 0, 2 and negative counts.
        if (number == 1) {
            return "";
        }
        return "s";
    }

    public static int lastIndexAfter(String string, String key) {
        // Example: "a/b/c" with "/" finds the last slash at 3 and returns 4, the index of "c".
        int index = string.lastIndexOf(key);
        if (index == -1) {
            return -1;
        }
        return index + key.length();
    }

    public static String firstLine(String string) {
        // Empty tokens are skipped, so leading line breaks are ignored: "\n\nabc\ndef" gives
        // "abc"; text made only of line breaks, or empty text, gives null.
        StringTokenizer tokenizer = new StringTokenizer(string, "\r\n", false);
        if (tokenizer.hasMoreTokens()) {
            return tokenizer.nextToken();
        } else {
            return null;
        }
    }


    public static String convertToSubscript(String string) {
        char[] chars = string.toCharArray();
        convertToSubscript(chars);
        return new String(chars);
    }

    public static void convertToSubscript(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c >= '0' && c <= '9') {
                // Subscript digits zero to nine sit contiguously at U+2080 to U+2089; non-digits
                // are left as they are.
                chars[i] = (char) (0x2080 + (c - '0'));
            }
        }
    }

    public static String convertToSuperscript(String string) {
        char[] chars = string.toCharArray();
        convertToSuperscript(chars);
        return new String(chars);
    }

    public static void convertToSuperscript(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c >= '0' && c <= '9') {
                // Superscript one, two and three sit in Latin-1 at U+00B9, U+00B2 and U+00B3,
                // because U+2071 to U+2073 do not hold those digits.
                if (c == '1') {
                    chars[i] = '\u00B9';
                } else if (c == '2') {
                    chars[i] = '\u00B2';
                } else if (c == '3') {
                    chars[i] = '\u00B3';
                } else {
                    chars[i] = (char) (0x2070 + (c - '0'));
                }
            }
        }
    }

    /**
     * @return the numeric value of the decimal subscript character, or -1 in
     * case not converted as such
     */
    public static int unicodeSubscriptNumberValue(char c) {
        if (c >= '\u2080' && c <= '\u2089') {
            return c - '\u2080';
        } else {
            return -1;
        }
    }

    /**
     * @return the numeric value of the decimal superscript character, or -1 in
     * case not converted as such
     */
    public static int unicodeSuperscriptNumberValue(char c) {
        // Inverse of convertToSuperscript, covering the same three Latin-1 characters and the
        // U+207x digits.
        switch (c) {
            case '\u00B2':
                return 2;
            case '\u00B3':
                return 3;
            case '\u00B9':
                return 1;
            case '\u2070':
                return 0;
            case '\u2074':
                return 4;
            case '\u2075':
                return 5;
            case '\u2076':
                return 6;
            case '\u2077':
                return 7;
            case '\u2078':
                return 8;
            case '\u2079':
                return 9;
            default:
                return -1;
        }
    }

    public static boolean isUnicodeSuperscriptNumber(char c) {
        return unicodeSuperscriptNumberValue(c) >= 0;
    }

    public static String unicodeSuperscriptNumber(int n) {
        StringBuilder res = new StringBuilder();
        int start = 0;
        // U+207B is the superscript minus; start then keeps digits inserted after the sign.
        if (n < 0) {
            res.append('\u207b');
            n = -n;
            start = 1;
        }
        // Digits come out least significant first and each is inserted at start, so -42 gives the
        // sign, then "²", then "⁴" before it; for 0 the loop runs once and yields a single
        // superscript zero.
        for (;;) {
            int d = n % 10;
            char c;
            switch (d) {
                case 1:
                    c = '\u00B9';
                    break;
                case 2:
                    c =  '\u00B2';
                    break;
                case 3:
                    c =  '\u00B3';
                    break;
                default:
                    c = (char)('\u2070' + d);
                    break;
            }
            res.insert(start, c);
            n /= 10;
            if (n == 0) {
                break;
            }
        }
        return res.toString();
    }

    public static String unicodeSubscriptNumber(int n) {
        StringBuilder res = new StringBuilder();
        int start = 0;
        if (n < 0) {
            res.append('\u207b');
            n = -n;
            start = 1;
        }
        for (;;) {
            int d = n % 10;
            // Same contiguous U+2080 block as convertToSubscript, built by inserting digits in the
            // same way.
            char c = (char)('\u2080' + d);
            res.insert(start, c);
            n /= 10;
            if (n == 0) {
                break;
            }
        }
        return res.toString();
    }

    public static char correspondingClosingBracket(char c) {
        switch (c) {
            case '\u3010':
                return '\u3011';
            case '\uFF3B':
                return '\uFF3D';
            default:
                // Only two opening brackets are known, U+3010 and the fullwidth U+FF3B; any other
                // character yields '\0'.
                return '\0';
        }
    }
}

package beldetia.marvin.util.text;

/**
 * Escapes texts with backslash sequences so that they fit into the field they are written to,
 * and reads them back.
 */
public final class EncodingUtil {

    private EncodingUtil() {
    }

    /**
     * Escapes a text: backslashes always, and by mode:
     * <ul>
     * <li>0: characters that XML documents cannot hold (control characters other than tab, line
     * feed and carriage return), as \\uXXXX;</li>
     * <li>1: line ends, so that the text fits on one line (for example an SDF field);</li>
     * <li>2: line ends, commas and colons, the separators of field lists.</li>
     * </ul>
     *
     * @return the escaped text, {@link #unescape} gives it back
     */
    public static String escape(String s, int mode) {
        if (s == null) {
            return null;
        }
        // Escaping only lengthens the text, so its length is a lower bound for the capacity.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Backslashes are escaped first so that unescape can tell a literal backslash from the
            // start of a sequence: a\b becomes a\\b.
            if (c == '\\') {
                sb.append("\\\\");
            } else if (mode >= 1 && c == '\n') {
                sb.append("\\n");
            } else if (mode >= 1 && c == '\r') {
                sb.append("\\r");
            } else if (mode == 2 && (c == ',' || c == ':')) {
                sb.append('\\').append(c);
            } else if (mode == 0 && c < 0x20 && c != '\t' && c != '\n' && c != '\r') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Reads back a text escaped by {@link #escape}: \\n, \\r, \\t, \\uXXXX, and a backslash
     * before any other character stands for that character.
     */
    public static String unescape(String s) {
        // A text without a backslash is returned as the same object.
        if (s == null || s.indexOf('\\') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A lone backslash at the end is kept as it is.
            if (c != '\\' || i + 1 == s.length()) {
                sb.append(c);
                continue;
            }
            char n = s.charAt(++i);
            if (n == 'n') {
                sb.append('\n');
            } else if (n == 'r') {
                sb.append('\r');
            } else if (n == 't') {
                sb.append('\t');
            } else if (n == 'u' && i + 4 < s.length() && isHex(s, i + 1, 4)) {
                sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                // Together with the loop's increment, this steps past the four digits.
                i += 4;
            } else {
                sb.append(n);
            }
        }
        return sb.toString();
    }

    /**
     * Decodes a text encoded by the JavaScript escape() function (%XX and %uXXXX sequences).
     *
     * @return the decoded text, or the same string object if it holds no such sequence
     */
    public static String decodeJs(String s) {
        if (s == null || s.indexOf('%') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        boolean decoded = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // The digits sit at i+2..i+5. For example, %u0041 gives 'A'.
            if (c == '%' && i + 5 < s.length() && s.charAt(i + 1) == 'u' && isHex(s, i + 2, 4)) {
                sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 5;
                decoded = true;
            } else if (c == '%' && i + 2 < s.length() && isHex(s, i + 1, 2)) {
                sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
                decoded = true;
            } else {
                sb.append(c);
            }
        }
        // Returns the same object when nothing was decoded.
        return decoded ? sb.toString() : s;
    }

    private static boolean isHex(String s, int from, int n) {
        if (from + n > s.length()) {
            return false;
        }
        for (int i = from; i < from + n; i++) {
            // Accepts both upper- and lower-case hex digits.
            if (Character.digit(s.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }
}

/*
 * Finds name-like substrings in free text as runs of characters drawn from a bit set of allowed
 * characters. create builds that set and derives a narrower set of characters a run may start
 * with. findNamePart returns the best-scoring run, and findNameCandidates reports runs broken by
 * one unlisted character. Both pass raw runs through result, which strips leading and trailing
 * fragments that are not part of the name.
 */
package beldetia.naming.n2s;

import beldetia.naming.util.TextUtils;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

public class NameRunRecognizer {
    public BitSet validChars;
    private BitSet validStartChars;

    /**
     * When one of these characters interrupts a run in findNameCandidates, the whole run is
     * dropped instead of being reported.
     */
    static final String knownInvalidChars = "\u3001\u7684\u548c\u6216\uff1b\u3002\u5728\u4e0e/\u4e2d\u5982%\u4e3a\u4e2a\u53d6\u5176\u79cd\u4f7f\u662f\u7c7b\u5c06\u6210\u5e94\u4ea7\u4e8e\u901a\u6df7";
    private static final boolean dbg = false;
    /**
     * Clones the given set so the caller's BitSet is not changed, then adds a fixed repertoire of
     * characters; validStartChars is filled only by create.
     */
    private NameRunRecognizer(BitSet initialValidChars) {
        validChars = (BitSet) initialValidChars.clone();
        addChars("0123456789");
        addChars("\u2080\u2081\u2082\u2083\u2084\u2085\u2086\u2087\u2088\u2089");
        addChars("\u2070\u00B9\u00B2\u00B3\u2074\u2075\u2076\u2077\u2078\u2079");
        addChars("\uFF0E,'\u2019\u2032\uFF0D\u2212_");
        addChars("(){}[]\u3010\u3011\u3008\u3009");
        addChars(" HRSEZ");
        addChars("NOP");
        addChars("M");
        addChars("abcd");
        addChars("h");
        addChars("sec");
        addChars("tert");
        addChars("C");
        addChars("=\uff1d");
        addChars("\u03b1\u03b2\u03b3\u03b4");
        addChars("lI");
        addChars("\u66f1\u57b8\u7b28\u6c23\u514b");
        addChars("\u0397\u30fb\u2010\u2012\u2013\u2014\u2015\u2212\uff0d");
        addChars("\u200b"); // 200B, zero-width space
    }

    /**
     * Reads prRules as token/value pairs and adds only the tokens' characters. The start set is
     * derived afterwards, so rule characters can also begin a run.
     */
    public static NameRunRecognizer create(List<String> prRules, BitSet validChars) {
        NameRunRecognizer res = new NameRunRecognizer(validChars);
        for (Iterator<String> it = prRules.iterator(); it.hasNext(); ) {
            String token = it.next();
            String value = it.next();
            res.addChars(token);
        }
        res.validStartChars = retainValidStarts(res.validChars);
        return res;
    }

    /**
     * Excludes space, ASCII lowercase letters, ASCII closing brackets and two further characters,
     * so a run cannot begin inside a word or after a group.
     */
    private static BitSet retainValidStarts(BitSet validChars) {
        BitSet validStartChars = (BitSet) validChars.clone();
        validStartChars.clear(' ');
        for (char c = 'a'; c <= 'z'; c++)
            validStartChars.clear(c);
        validStartChars.clear(')');
        validStartChars.clear(']');
        validStartChars.clear('}');
        validStartChars.clear('\u4ee3');
        validStartChars.clear('\u7684');
        return validStartChars;
    }

    private void addChars(String token) {
        for (int i = token.length(); --i >= 0; ) {
            char c = token.charAt(i);
            validChars.set(c);
        }
    }

    /**
     * Scores each run as its length minus its spaces; for example, a 5-character run with 2 spaces
     * scores 3. Only a strictly higher score replaces the best, so ties keep the earlier run.
     * Scanning stops once the best run exceeds 5 characters, and null means no run was found.
     */
    public String findNamePart(String text) {
        boolean dbg = false;
        int cur = 0;
        int bestLen = 0;
        int bestScore = 0;
        int bestStart = -1;
        int len = text.length();
        while (cur < len) {
            while (cur < len && !validStartChars.get(text.charAt(cur)))
                ++cur;
            int start = cur;
            int discount = 0;
            char c;
            while (cur < len && validChars.get(c = text.charAt(cur))) {
                ++cur;
                if (c == ' ') ++discount;
            }
            int runLen = cur - start;
            int runScore = runLen - discount;
            // The invalid character that ended this run is never a start character, so the next
            // pass skips past it.
            if (runScore <= bestScore) continue;
            bestStart = start;
            bestLen = runLen;
            bestScore = runScore;
            if (bestLen > 5) break;
        }
        if (bestLen < 1) return null;
        String res = result(text, bestStart, bestLen);
        return res;
    }

    /**
     * start is kept so the Roman-numeral check can look at the character just before the run in
     * text.
     */
    private String result(String text, int start, int len) {
        String res = text.substring(start, start + len);
        int toCut;
        for (; !res.isEmpty(); res = res.substring(toCut)) {
            if ((toCut = isNotStartingCharacter(res.charAt(0), res)) <= 0) break;
        }
        for (; !res.isEmpty(); res = res.substring(0, res.length() - toCut)) {
            if ((toCut = isNotEndingCharacter(res.charAt(res.length() - 1), res)) <= 0) break;
        }
        // removes trailing 对 / 异, together with a preceding -
        int length = res.length();
        if (length > 0) {
            char last = res.charAt(length - 1);
            if ("\u5bf9\u5f02".indexOf(last) != -1) {
                // Dropping the '-' first means the cut below removes two characters in total.
                if (length >= 2) {
                    char prev = res.charAt(length - 2);
                    if (prev == '-') {
                        --length;
                        res = res.substring(0, length);
                    }
                }
                res = res.substring(0, length - 1);
            }
        }
        // removes 的 when it is followed by a single last character
        len = res.length();
        if (len >= 2 && res.charAt(len - 2) == '\u7684') { res = res.substring(0, len - 2); }

        // removes leading -digits following a roman numeral
        if (res.startsWith("-") && start > 0 && isRomanNumeralLetter(text.charAt(start - 1))) {
            // This covers a run that starts with '-' right after I, V or X in the text. For
            // example, "-12Foo" gives nameStart 3 and returns "Foo"; this early return skips
            // removeLeadingNumber.
            int nameStart = 1;
            while (nameStart < res.length()) {
                if (!beldetia.naming.s2n.Util.isDigit(res.charAt(nameStart))) break;
                ++nameStart;
            }
            if (nameStart <= 4)
                return res.substring(nameStart);
        }
        // For example, "II-3Foo" reaches index 4, which is within the limit of 6, and returns
        // "Foo". Without a '-', the letters stay.
        if (!res.isEmpty() && isRomanNumeralLetter(res.charAt(0))) {
            int nameStart = 1;
            while (nameStart < res.length()) {
                if (!isRomanNumeralLetter(res.charAt(nameStart))) break;
                ++nameStart;
            }
            if (nameStart < res.length() && res.charAt(nameStart) == '-') {
                ++nameStart;
                while (nameStart < res.length()) {
                    if (!beldetia.naming.s2n.Util.isDigit(res.charAt(nameStart))) break;
                    ++nameStart;
                }
                if (nameStart <= 6)
                    return res.substring(nameStart);
            }
        }
        res = removeLeadingNumber(res);
        return res;
    }

    /**
     * For example, "(12)Foo" becomes "Foo" if TextUtils.isNumber accepts "12". The closing bracket
     * must appear by index 8, and a '\0' result from correspondingClosingBracket leaves the name
     * unchanged.
     */
    private String removeLeadingNumber(String name) {
        if (name.length() == 0) return name;
        char open = name.charAt(0);
        char close = TextUtils.correspondingClosingBracket(open);
        if (close == '\0') return name;
        int closeIndex = name.indexOf(close, 1);
        if (closeIndex != -1 && closeIndex <= 8) {
            String inside = name.substring(1, closeIndex);
            if (!TextUtils.isNumber(inside, true)) return name;
            return name.substring(closeIndex + 1);
        }
        return name;
    }

    private int isNotStartingCharacter(char c, String name) {
        switch (c) {
            case '\u3011':
            case '\uff09':
            case '\uff3d':
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Returns how many trailing characters to cut, and 0 stops the loop in result. A trailing
     * ASCII lowercase letter is always cut, so the whole lowercase tail goes. For example,
     * "AB(12)" cuts 3 to give "AB(", and then '(' is cut to give "AB".
     */
    private int isNotEndingCharacter(char c, String name) {
        if ("([{0123456789I\u514b\u7684\uff10\uff11\uff12\uff13\uff14\uff15\uff16\uff17\uff18\uff19\uff08\uff09=\uff1d\uff0e\uff0c\uff47\uff4c\uff4d\uff4f\u3010".indexOf(c) != -1) {
            if (name.length() > 1 && name.charAt(name.length() - 2) == '-')
                return 2;
            return 1;
        }
        if (c >= 'a' && c <= 'z')
            return 1;
        if (name.length() <= 1)
            return 0;
        if (c == ')' && isDigitLike(name.charAt(name.length() - 2))) {
            int numberLength = 2;
            // This bound keeps the count no larger than the name's length.
            while (numberLength < name.length() && isDigitLike(name.charAt(name.length() - numberLength - 1)))
                ++numberLength;
            return numberLength;
        }
        return 0;
    }

    private boolean isDigitLike(char c) {
        if (c == 'I') return true;
        if (c >= '0' && c <= '9') return true;
        if (c == '-' || c == '_') return true;
        return false;
    }

    private boolean isRomanNumeralLetter(char c) {
        return "IVX".indexOf(c) != -1;
    }

    /**
     * A run that reaches the end of the text is discarded. Otherwise the run takes in the single
     * unknown character and the valid run after it. Kept entries have the form unknown characters,
     * tab, candidate.
     */
    List<String> findNameCandidates(String text) {
        text = NameStandardizer.get(text);
        List<String> res = new ArrayList<String>();
        int len = text.length();
        int cur = 0;
        nextNamePart:
        for (;;) {
            while (cur < len && !validChars.get(text.charAt(cur)))
                ++cur;
            if (cur == len) break;
            int start = cur;
            for (;;) {
                if (!validChars.get(text.charAt(cur))) {
                    char unknown = text.charAt(cur);
                    if (knownInvalidChars.indexOf(unknown) != -1) continue nextNamePart;
                    int end = cur;
                    if (cur < len - 1) {
                        while (cur + 1 < len && validChars.get(text.charAt(cur + 1)))
                            ++cur;
                        // end moves only if a valid run follows; otherwise the unknown character
                        // is excluded. cur then lands past that run, so its characters never start
                        // a new candidate.
                        if (cur > end) end = cur + 1;
                        ++cur;
                    }
                    int MIN_SIZE = 6;
                    if (end < start + MIN_SIZE)
                        continue nextNamePart;
                    String candidate = result(text, start, end - start);
                    if (candidate.length() >= MIN_SIZE) {
                        int numCJK = 0;
                        for (char c : candidate.toCharArray()) if (Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) ++numCJK;
                        // Integer division applies here: a 7-character candidate needs at least 3
                        // CJK ideographs.
                        if (numCJK < candidate.length() / 2) continue nextNamePart;
                        String nonNamePart = nonNamePart(candidate);
                        if (!nonNamePart.isEmpty()) {
                            // Tabs in the unknown part are escaped, so the first raw tab marks
                            // where the candidate begins.
                            res.add(nonNamePart.replace("\t", "\\t") + "\t" + candidate);
                        }
                    }
                    continue nextNamePart;
                }
                if (++cur == len) break nextNamePart;
            }
        }
        return res;
    }

    private String nonNamePart(String candidate) {
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < candidate.length(); ++i) {
            char c = candidate.charAt(i);
            if (!validChars.get(c)) res.append(c);
        }
        return res.toString();
    }
}

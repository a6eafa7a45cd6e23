/*
 * Rewrites an input string by repeatedly taking the longest rule match at its front, using the
 * inherited automaton matcher and replacement lookup, and appending each replacement to a builder
 * through a joining step that may reject it. When a join is rejected or the remainder cannot be
 * rewritten, the recursion restores the builder and retries with a match one character shorter, so
 * it backtracks over match lengths. Joining looks at the last character already written and the
 * first and last characters of the new chunk, treating marker characters as instructions to
 * delete, replace or insert text, and consults fixed string sets and alternative-ending maps.
 * After a full pass, markers left at the end are resolved, partly depending on the character that
 * follows the input, and the superclass finishes the result.
 */
package beldetia.naming.n2s;

import beldetia.naming.n2s.util.AutomatonRewriter;
import beldetia.naming.util.TextUtils;

import dk.brics.automaton.AutomatonMatcher;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class JapaneseAutomatonRewriter extends AutomatonRewriter {

    /**
     * Read once when the class loads; any value of the property, even an empty one, turns on
     * tracing of every append to standard error.
     */
    private static final boolean verbose = System.getProperty("aar.verbose") != null;

    public JapaneseAutomatonRewriter(List<String> rules) {
        super(rules);
    }

    @Override
    public String rewrite(String input) {
        // '\0' stands for "no following character", so computeFinalResult treats this input as the
        // last part of the name.
        return rewrite(input, '\0');
    }

    /**
     * next only influences how a marker left at the end is resolved. If no complete rewrite of the
     * whole input exists, the input is returned unchanged rather than a partial result.
     */
    public String rewrite(String input, char next) {
        final StringBuilder res = new StringBuilder();
        // The builder starts empty and there is no previous replacement yet, so lastEng is null.
        if (rewrite(res, input, "", null)) {
            return computeFinalResult(res, next);
        }
        return input;
    }

    /*
     * Recursively rewrites current followed by after into res, backtracking to shorter matches on failure.
     */
    private boolean rewrite(StringBuilder res, String current, String after, String lastEng) {
    	// When current is used up, the pending after part becomes the new current; only when both
    	// are empty has the whole input been consumed.
    	if (current.isEmpty()) {
            if (after.isEmpty()) {
                return true;
            }
            return rewrite(res, after, "", lastEng);
        }
        // Try to rewrite as much as possible
        AutomatonMatcher matcher = newMatcher(current);
        // If no rewrite
        if (!(matcher.find() && matcher.start() == 0)) {
            // A match that does not start at position 0 would skip characters, so it counts as no
            // rewrite and this path fails.
            return false;
        }
        // If a rewrite was made
        String savedState = res.toString(); // FIXME can avoid this clone with a smarter impl
        String matched = matcher.group();
        String replaced = replacement(matched);
        // Append the match to the result
        if (appendReplaced(res, replaced, lastEng)) {
            // The unmatched rest of current is joined with after and becomes the new current; the
            // replacement just appended is passed as lastEng so the next chunk's '&' and '*'
            // checks can see it.
            if (rewrite(res, current.substring(matcher.end()) + after, "", replaced)) {
                return true;
            }
        }
        // Restore current state to backtrack a smaller matching part
        res.setLength(0);
        res.append(savedState);
        // Choose a smaller suffix
        int end = matcher.end();
        // A one-character match cannot be shortened further, so this branch gives up and lets the
        // caller backtrack.
        if (end == 1) {
            return false;
        }
        // Example: current "abcd" matched "abc" (end 3); the retry uses current "ab" with "cd"
        // pushed in front of after, so the next match is at most two characters long.
        String shorter = current.substring(0, end - 1);
        after = current.substring(end - 1) + after;
        return rewrite(res, shorter, after, lastEng);
    }

    /**
     * Appends the whole replacement; a false result is what makes rewrite backtrack. Being
     * protected, it is the hook a subclass can override.
     */
    protected boolean appendReplaced(StringBuilder destination, String replaced, String lastEng) {
        return append(destination, replaced, 0, replaced.length(), true, lastEng);
    }

    /*
     * Append a match subword to the result.
     * This method can fail - meaning its return values is false -.
     */
    private boolean append(StringBuilder destination, String chunk, int start, int end, boolean replaced, String lastEng) {
        if (verbose) {
            System.err.println("╭" + destination + " <+> " + chunk.substring(start, end));
        }
        boolean res = append0(destination, chunk, start, end, replaced, lastEng);
        if (verbose) {
            System.err.println("╰" + destination);
        }
        return res;
    }

    /*
     * Core constructing step of the Japanese case algorithm.
     */
    private boolean append0(StringBuilder destination, String chunk, int start, int end, boolean replaced, String lastEng) {
        // Skip empties
        if (start == end) {
            // An empty range is accepted and leaves the builder untouched.
            return true;
        }
        // Obtain relevant characters from proposed chunk segment
        final char plast;
        // plast is the last character already written, or '\0' at the start of the result; every
        // joining rule below keys on this value as read here, even after later steps change the
        // builder.
        if (destination.length() == 0) {
            plast = '\0';
        } else {
            plast = destination.charAt(destination.length() - 1);
        }
        // rfirst and rlast come from the start..end range, not from the whole chunk string.
        char rfirst = chunk.charAt(start);
        char rlast = chunk.charAt(end - 1);
        // Consistency check
        {
            // Check whether both left and right hand sides are valid
            int type_y = 0;
            // type_y adds 1 when the chunk starts with '<', plus 2, 4 or 6 for a previous '>', '='
            // or '+'; an odd value therefore means the chunk starts with '<'.
            if (rfirst == '<') {
                type_y++;
            }
            if (plast == '>') {
                type_y += 2;
            } else if (plast == '=') {
                type_y += 4;
            } else if (plast == '+') {
                type_y += 6;
            }
            // The final else is reached only for type_y 1: a chunk starting with '<' after any
            // character other than '>', '=' or '+', including the empty start.
            if (plast == '>' || plast == '=' || plast == '+') {
                // 1. Case left side ends with '>', '=' or '+'
                // So, right hand side has to start with '<'
                if (type_y == 1 || type_y == 3 || type_y == 5 || type_y == 7) {
                    // Consistent
                } else {
                    return false; // Dead end
                }
            } else if (type_y == 2 || type_y == 4 || type_y == 6 || type_y == 0) {
                // 2. Case right side does not start with '<'
                // Consistent
            } else {
                // Replace -yend by the correct one
                String alternative = replace_yend(chunk.substring(start, end));
                // Example: "<yl" in that position is swapped for its altYend pair "0l"; a '<'
                // chunk with no entry in the map rejects the join.
                if (alternative == null) {
                    return false; // Dead end
                }
                // Reset relevant values
                chunk = alternative;
                // The alternative replaces only the former range, so positions and edge characters
                // are recomputed from it.
                start = 0;
                end = chunk.length();
                rfirst = chunk.charAt(start);
                rlast = chunk.charAt(end - 1);
            }
        }
        // Transform -oend in compound name to -yend if necessary
        boolean with_l1 = rfirst == ';';
        // withT1 is tested against the whole chunk string, while with_l1 only looks at the range
        // start.
        boolean with_t1 = isWithT1(chunk);
        // The ending is swapped through altOend unless the previous character exempts it: ':' for
        // a ';' chunk, '`' for a withT1 chunk. Example: ";l" after 'x' becomes "l". A chunk with
        // no entry is kept as it is.
        if ((with_t1 || with_l1) && !(with_l1 && plast == ':') && !(with_t1 && plast == '`')) {
            String alternative = replace_oend(chunk.substring(start, end));
            if (alternative != null) {
                // Reset relevant values
                chunk = alternative;
                start = 0;
                end = chunk.length();
                rfirst = chunk.charAt(start);
                rlast = chunk.charAt(end - 1);
            }
        }
        boolean with_k = rfirst == '0';
        boolean with_o = isWithO3(chunk);
        // A set flag needs its own preceding character, '1' for a leading '0' and '3' or '4' for a
        // withO3 chunk; meeting either exemption is enough. Example: "0late" sets both flags, so
        // it passes after '1' or '3' and fails after 'x'.
        if ((with_k || with_o) && !(with_k && plast == '1') && !(with_o && (plast == '3' || plast == '4'))) {
            // Impossible nomenclature
            return false;
        }
        // A trailing '%' is dropped; an 'o' takes its place unless the chunk starts with 'a', 'o'
        // or 'i'.
        if (plast == '%') { // Replace
            deleteLast(destination);
            if (rfirst != 'a' && rfirst != 'o' && rfirst != 'i') {
                destination.append('o');
            }
        }
        // After '+' only a chunk starting with "<yl" is accepted; both the '+' and the chunk's '<'
        // are dropped.
        if (plast == '+') {
            if (!startsWith(chunk, "<yl", start)) {
                return false;
            }
            deleteLast(destination);
            start++;
        }
        // Remove unnecessary 'o' if necessary
        if (plast == '1') {
            // With a "<yl" chunk the '1' and the chunk's "<y" are dropped, keeping the 'l'; with
            // any other chunk only the '1' is dropped.
            if (startsWith(chunk, "<yl", start)) { // Replace
                deleteLast(destination);
                start += 2;
            } else { // Remove
                deleteLast(destination);
            }
        }
        // (CO)
        if (plast == '‾') { // = overline, \u203e
            // A leading '_' cancels the '‾'. A "<yl" chunk is accepted only when the result ends
            // in "nyn‾", whose last three characters "yn‾" are removed together with the '<';
            // anything else is rejected.
            if (rfirst == '_') {
                deleteLast(destination);
                start++;
            } else if (startsWith(chunk, "<yl", start) && endsWith(destination, "nyn‾")) {
                deleteLast(destination, 3);
                start++;
            } else {
                // Invalid input
                return false;
            }
        }
        // 4 6 8-dimethylhexane-1-|ate: choose a single acid
        // 4 6 8-dimethylhexane-1-|acid: choose a single acid
        // Acid names are separated with white spaces for now, let me use '|' to separate acid
        if (plast == '|') {
            // The chunk is compared as a whole with withAte. On a match the last pending option is
            // kept and the chunk itself is not appended.
            if (isWithAte(chunk)) {
                chooseAte(destination);
                return true; // Done
            } else {
                chooseAcid(destination);
                // Keep an extra space
                destination.append(' ');
            }
        }
        // Remove acid postfix
        if (startsWith(chunk, "|^", start)) {
            replaceLast(destination, 'o');
            chunk = "|" + chunk.substring(start + 2, end);
            start = 0;
            end = chunk.length();
            rfirst = '^';
        }
        // Fix (meth)acrylate et. al: D-glucopyran|oseldopyran|ose
        if (plast == '>' && rfirst == '<') {
            // A '>' followed by '<' cancel each other and both are dropped.
            deleteLast(destination);
            start++;
        }
        // Replace trailing ':e' if proposed separator is ';' (semicolon): Ph(O)-l-lactate|oyl
        // FIXME probably should consider whether the previous chunk string was oe
        boolean eto = plast == ':' && destination.charAt(destination.length() - 2) == 't';
        // A trailing '.', or the ':' of "t:", becomes 'e', or 'o' when the chunk starts with '^'
        // or, for "t:", with ';'.
        if (plast == '.' || eto) {
            if (rfirst != '^' && !(eto && rfirst == ';')) {
                replaceLast(destination, 'e'); // e = /kE/
            } else {
                replaceLast(destination, 'o');
            }
        }
        // Remove improper spaces
        // Remove unnecessary -·, -·? and ?·
        if (rfirst == '_' && plast != '‾') { // = overline, \u203e
            // Since plast still holds '‾' here even though it was deleted above, a '_' chunk
            // passes only in that case.
            return false;
        }
        // FIXME use aar.lastZa
        if (rfirst == '&' && (lastEng == null || !isWithZa(lastEng))) {
            // '&' needs the previous replacement to be in withZa and '*' needs it in withXa; with
            // no previous replacement both are rejected.
            return false;
        }
        // FIXME use aar.lastXa
        if (rfirst == '*' && (lastEng == null || !isWithXa(lastEng))) {
            return false;
        }
        // Single-character markers listed in discardLast and discardFirst are removed at the join.
        if (discardLast(plast)) {
            deleteLast(destination);
        }
        if (discardFirst(rfirst)) {
            start++;
        }
        // A trailing 'œ' becomes 'e' plus a space before "hydro", and 'o' before anything else.
        if (plast == '\u0153') { // = œ = \{LATIN_SMALL_LIGATURE_OE}
            if (startsWith(chunk, "hydro", start)) {
                replaceLast(destination, 'e');
                destination.append(' ');
            } else {
                replaceLast(destination, 'o');
            }
        }
        // A trailing '⒠' is dropped before a character that isVowel accepts, and becomes 'e'
        // otherwise.
        if (plast == '\u24A0') { // = ⒠ = \{PARENTHESIZED LATIN SMALL LETTER E}
            if (beldetia.naming.s2n.Util.isVowel(rfirst)) {
                deleteLast(destination);
            } else {
                replaceLast(destination, 'e');
            }
        }
        // Only the possibly narrowed range is appended, so skipped markers and prefixes never
        // reach the result.
        destination.append(chunk, start, end);
        // Replace trailing '@' with 'a'
        if (rlast == '@') {
            replaceLast(destination, 'a');
        }
        return true;
    }

    /**
     * Expects two earlier '|' marks and one more character at the end. Example: "p|x|y|" gives
     * acidEnd 3 and acidStart 1, cut to "p|x" and then "px", keeping the middle option.
     */
    private void chooseAcid(StringBuilder destination) {
        int acidEnd = destination.lastIndexOf("|", destination.length() - 2);
        int acidStart = destination.lastIndexOf("|", acidEnd - 1);
        destination.setLength(acidEnd);
    	destination.delete(acidStart, acidStart + 1);
	}

	/**
	 * Same marks as chooseAcid but keeps the last option: "p|x|y|" loses "|x|" to give "py|", then
	 * its final character, giving "py".
	 */
	private void chooseAte(StringBuilder destination) {
        int acidEnd = destination.lastIndexOf("|", destination.length() - 2);
        int acidStart = destination.lastIndexOf("|", acidEnd - 1);
        destination.delete(acidStart, acidEnd + 1);
    	destination.setLength(destination.length() - 1);
    }

    /**
     * Matched against the entire chunk string, so a chunk with extra characters around these
     * entries does not count.
     */
    private static final HashSet<String> withAte = new HashSet<String>(Arrays.asList(
        "anion",
        " ester",
        "/ion",
        "/salt"
    ));
    private boolean isWithAte(String chunk) {
        return withAte.contains(chunk);
    }

    /**
     * Membership sets with_t1 in append0, which allows the altOend swap.
     */
    private static final HashSet<String> withT1 = new HashSet<String>(Arrays.asList(
        "te",
        "to$",
        "se",
        ";l",
        ";late",
        ";lato$",
        ";lase"
    ));
    private boolean isWithT1(String chunk) {
        return withT1.contains(chunk);
    }

    /**
     * Membership requires a preceding '3' or '4' unless a leading '0' is already exempted by a
     * preceding '1'.
     */
    private static final HashSet<String> withO3 = new HashSet<String>(Arrays.asList(
        "0late",
        "0lato$",
        "0lase",
        "l"
    ));
    private boolean isWithO3(String chunk) {
        return withO3.contains(chunk);
    }

    /**
     * Checked against lastEng, the previous full replacement, to allow a chunk that starts with
     * '*'.
     */
    private static final HashSet<String> withXa = new HashSet<String>(Arrays.asList(
        "benz%",
        "tetr%",
        "pent%",
        "hex%",
        "hept%",
        "oct%",
        "non%",
        "!dec%",
        "undec%",
        "thio$",
        "seleno$",
        "telluro$",
        "fluoro$",
        "chloro$",
        "bromo$",
        "iodo$",
        "astato$",
        "halo$",
        "halogeno$",
        "chalcogeno$",
        "hetero$",
        "metallo$"
    ));
    private boolean isWithXa(String chunk) {
        return withXa.contains(chunk);
    }

    /**
     * Checked against lastEng to allow a chunk that starts with '&'.
     */
    private static final HashSet<String> withZa = new HashSet<String>(Arrays.asList(
        "tetra$",
        "!decaza$",
        "!decarsa$",
        "!dec@",
        "undecaza$",
        "undecarsa$",
        "undec@",
        "pentaza$",
        "pentarsa$",
        "pent@",
        "hexaza$",
        "hexarsa$",
        "hex@",
        "heptaza$",
        "heptarsa$",
        "hept@",
        "octaza$",
        "octarsa$",
        "oct@",
        "nonaza$",
        "nonarsa$",
        "non@",
        "tetraza$",
        "tetrarsa$",
        "bora$",
        "carba$",
        "aza$",
        "oxa$",
        "*xa$",
        "fluora$",
        "sila$",
        "phospha$",
        "thia$",
        "chlora$",
        "germa$",
        "arsa$",
        "selena$",
        "broma$",
        "stanna$",
        "stiba$",
        "tellura$",
        "ioda$",
        "mercura$",
        "plumba$",
        "bisma$",
        "epoxa$",
        "hala$",
        "halogena$",
        "chalcogena$",
        "hetera$",
        "metalla$",
        "benza$",
        "phenoxa$",
        "phenaza$",
        "phenarsa$",
        "halogenaza$",
        "halaza$",
        "fluoraza$",
        "chloraza$",
        "bromaza$",
        "iodaza$",
        "chalcogenaza$",
        "oxaza$",
        "*xaza$",
        "thiaza$",
        "selenaza$",
        "telluraza$",
        "heteraza$",
        "metallaza$",
        "halogenarsa$",
        "halarsa$",
        "fluorarsa$",
        "chlorarsa$",
        "bromarsa$",
        "iodarsa$",
        "chalcogenarsa$",
        "oxarsa$",
        "*xarsa$",
        "thiarsa$",
        "selenarsa$",
        "tellurarsa$",
        "azarsa$",
        "&zarsa$",
        "phospharsa$",
        "heterarsa$",
        "metallarsa$"
    ));
    private boolean isWithZa(String chunk) {
        return withZa.contains(chunk);
    }

    /**
     * Filled from paired entries: the key is the second '-'-separated field of a source entry, the
     * value the same field of its partner; the part before '-' is discarded.
     */
    private static final Map<String, String> altOend = new HashMap<String, String>();
    static {
        // First half holds the sources, second half the replacements, paired by index
        String[] alt_oend =  {
            "HHRU-;l",
            "KISI-;xy$",
            "NN-;ne",
            "QAHHTO-;ate",
            "QATO-;ato$",
            "QEHHTO-;ate",
            "QEQITO-;ate",
            "QINN-;in",
            "RAHHTO-;late",
            "RAHHZE-;lase",
            "RATO-;lato$",
            "REHHTO-;late",
            "REQITO-;late",
            "HHRU-l",
            "KISI-*xin~",
            "NN-_.",
            "QAHHTO-ate",
            "QATO-ato$",
            "QEHHTO-ate",
            "QEQITO-ate",
            "QINN-yn.",
            "RAHHTO-0late",
            "RAHHZE-0lase",
            "RATO-0lato$",
            "REHHTO-0late",
            "REQITO-0late",
        };
        // Pairing relies on an even array length. Duplicate sources overwrite earlier ones, and
        // here each duplicate maps to the same value.
        int num = alt_oend.length / 2;
        for (int i = 0; i < num; i++) {
            String from = TextUtils.split(alt_oend[i], '-')[1];
            String to = TextUtils.split(alt_oend[num + i], '-')[1];
            altOend.put(from, to);
        }
    }
    /**
     * Consulted when a chunk starting with '<' follows a character other than '>', '=' or '+'.
     */
    private static final Map<String, String> altYend = new HashMap<String, String>();
    static {
        // First half holds the sources, second half the replacements, paired by index
        String[] alt_yend =  {
            "DO-<ide",
            "RAHHTO-<ylate",
            "RAHHZE-<ylase",
            "RATO-<ylato$",
            "REHHTO-<ylate",
            "REQITO-<ylate",
            "RIDO-<ylide",
            "RIQUMU-<ylium",
            "RIZINN-<ylidyne",
            "RU-<yl",
            "RUQAMINN-<ylamine"
            ,
            "DO-2do$", // = methanid|o
            "RAHHTO-;late",
            "RAHHZE-;lase",
            "RATO-;lato$",
            "REHHTO-;late",
            "REQITO-;late",
            "RIDO-;lide",
            "RIQUMU-0lium",
            "RIZINN-lysin(e)",
            "RU-0l",
            "RUQAMINN-0lamine",
        };
        int num = alt_yend.length / 2;
        for (int i = 0; i < num; i++) {
            String from = TextUtils.split(alt_yend[i], '-')[1];
            String to = TextUtils.split(alt_yend[num + i], '-')[1];
            altYend.put(from, to);
        }
    }

    /**
     * Returns null when the segment has no alternative; append0 then keeps the chunk as it is.
     */
    private String replace_oend(String end) {
        return altOend.get(end);
    }

    /**
     * Returns null when there is no alternative, and append0 rejects the join in that case.
     */
    private String replace_yend(String end) {
        return altYend.get(end);
    }

    /**
     * Resolves a marker left as the very last character, as append0 would for a following chunk,
     * then hands off to the superclass. Example: a final 'œ' becomes 'e' when next is ' ' or '\0',
     * and 'o' when next is 'x'.
     */
    public String computeFinalResult(StringBuilder result, char next) {
        boolean isLast = (next == '\0');
        if (result.length() > 0) {
            char lastChar = result.charAt(result.length() - 1);
            if (lastChar == '|') {
                // A trailing '|' means a choice is still pending; the middle option is kept.
                chooseAcid(result);
                // Replace the '|' with a ' ' preserving the whitespace from after the '|'
                if (!isLast) {
                    result.append(' '); // It's important to preserve whitespaces after '|' for Ph(O)-l-lactate|oyl
                }
            } else if (lastChar == '.') {
                replaceLast(result, 'e');
            } else if (lastChar == '%') {
                replaceLast(result, 'o');
            } else if (lastChar == '\u0153') {
                replaceLast(result, (isLast || next == ' ') ? 'e' : 'o');
            } else if (lastChar == '\u24A0') {
                replaceLast(result, 'e');
            } else if (discardTrailing(lastChar)) {
                deleteLast(result);
            }
        }
        return super.computeFinalResult(result);
    }

    /**
     * Compares backwards from start plus the substring length; it returns false when the chunk is
     * too short, so no index goes past its end.
     */
    private boolean startsWith(final String chunk, final String substring, int start) {
        int index = substring.length(); // Set a last index
        // Overflow in advance, for extra performance
        int pos = start + index;
        if (chunk.length() < pos) {
            return false;
        }
        while (pos > start) {
            char c = chunk.charAt(--pos);
            if (c != substring.charAt(--index)) {
                return false;
            }
        }
        return true;
    }

    private boolean endsWith(StringBuilder s, String substring) {
        int pos = s.length() - substring.length(); // Set a last index
        if (pos < 0) { // If out of bound
            return false;
        }
        // Compares from the last character backwards, stopping at the first mismatch.
        for (int i = substring.length(); --i >= 0;) { // Check inversely
            if (substring.charAt(i) != s.charAt(pos + i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The builder must not be empty, as setLength throws on a negative length.
     */
    private void deleteLast(StringBuilder destination) {
        destination.setLength(destination.length() - 1);
    }

    private void deleteLast(StringBuilder destination, int num) {
        destination.setLength(destination.length() - num);
    }

    /**
     * Does nothing on an empty builder instead of throwing.
     */
    private void replaceLast(StringBuilder prev, char c) {
        if (prev.length() == 0) {
            return;
        }
        prev.setCharAt(prev.length() - 1, c);
    }

    /**
     * Markers deleted from the end of the result when the next chunk is joined.
     */
    private boolean discardLast(final char c) {
        switch (c) {
        case '$':
        case ',':
        case '3':
        case '4':
        case ':':
        case '`':
            return true;
        }
        return false;
    }

    /**
     * Markers skipped at the start of a chunk when it is joined.
     */
    private boolean discardFirst(final char c) {
        switch (c) {
        case '!':
        case '&':
        case '*':
        case '0':
        case '2':
        case ';':
        case '?':
            return true;
        }
        return false;
    }

    /**
     * Markers deleted by computeFinalResult when they remain at the very end of the whole result.
     */
    private boolean discardTrailing(final char c) {
        switch (c) {
        case '$':
        case '1':
        case '4':
        case ':':
        case '>':
            return true;
        }
        return false;
    }
}

/*
 * Decides line by line whether text input is a list of chemical names, and offers a static test
 * for a single string. tryToRecognize classifies each line through isNameLine, counts the lines
 * that are surely names in sureNames, and asks recognitionFailed whether the name format should be
 * dropped. A string is surely a name when every character passes a filter and it then parses with
 * the name lexer and parser, is a CAS or EC number, is found in a dictionary, or is recognized by
 * a registered converter.
 */
package beldetia.marvin.io.formats.name;

import beldetia.common.util.Pair;
import beldetia.formats.recognizer.Recognizer;
import beldetia.naming.Bridge;
import beldetia.naming.NameConverter;
import beldetia.naming.n2s.CASNumberConverter;
import beldetia.naming.n2s.Dictionary;
import beldetia.naming.n2s.ECNumberConverter;
import beldetia.naming.n2s.LanguageRewriter;
import beldetia.naming.n2s.NameStandardizer;
import beldetia.naming.n2s.WebserviceNameConverter;
import beldetia.naming.n2s.dictionaries.Blacklist;
import beldetia.naming.n2s.lexer.NameLexer;
import beldetia.naming.n2s.lexer.data.Token;
import beldetia.naming.n2s.parser.RevolutionParser;
import beldetia.naming.n2s.util.FormatRecognizer;
import beldetia.naming.util.TextUtils;
import beldetia.util.LoggingUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NameRecognizer extends Recognizer {

    /**
     * More lines are needed until at least one line is surely a name.
     */
    public boolean needsMore() {
        return sureNames == 0;
    }

    /**
     * Counts SURELY_NAME lines over all tryToRecognize calls on this instance and is not reset
     * here, so one instance serves one input.
     */
    private int sureNames = 0;

    /**
     * The first element of the returned pair is always false; the second is empty or holds only
     * "name", which rules the name format out for this input.
     */
    public Pair<Boolean, Collection<String>> tryToRecognize(String line, int lineNumber) {
        List<String> formatNamesToRemove = new ArrayList<>();
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(String.format("Line %d: >>%s<<", lineNumber, line));
        }
        // Classifying first lets a surely-name line raise sureNames before the thresholds for this
        // same line are checked.
        int res = isNameLine(line, isLastLine());
        if (res == SURELY_NAME) {
            sureNames++;
        }
        if (recognitionFailed(res, lineNumber)) {
            formatNamesToRemove.add("name");
        }
        return new Pair<Boolean, Collection<String>>(false, formatNamesToRemove);
    }

    private boolean recognitionFailed(int res, int linenum) {
        if (res == NOT_NAME) {
            return true;
        }
        if (linenum >= 5 && sureNames == 0) {
            return true;
        }
        if (linenum > 10 && sureNames <= 1) {
            return true;
        }
        if (isLastLine() && sureNames < Math.min(linenum, 2)) {
            return true;
        }
        return false;
    }

    private static final int NOT_NAME = 0;
    private static final int MAYBE_NAME = 1;
    static final int SURELY_NAME = 2;

    /**
     * Unlike evaluateName, this copes with empty and tab-separated lines; an empty last line
     * counts as SURELY_NAME and so also raises sureNames.
     */
    static int isNameLine(String line, boolean isLastLine) {
        if (line.length() == 0) {
            // this is important to support last empty line!
            if (isLastLine) {
                return SURELY_NAME;
            } else {
                return MAYBE_NAME;
            }
        }
        // Text after the first tab is ignored, so "benzene\t64" is judged as "benzene"; a line
        // without a tab is not trimmed.
        int tab = line.indexOf('\t');
        if (tab != -1) {
            /* only the part before the first tab is checked,
             * a line starting with a tab is not a name.
             */
            line = line.substring(0, tab).trim();
            if (line.length() == 0) {
                return NOT_NAME;
            }
        }

        int isName = evaluateName(line);
        if (isName == NOT_NAME || isName == SURELY_NAME) {
            return isName;
        } else {
            return MAYBE_NAME;
        }
    }

    /**
     * Returns true if the input string is definitely a name,
     * false means possibly not a name.
     *
     * @param name name candidate
     */
    public static boolean isName(String name) {
        // An empty string gives false here, because canBeName rejects it, although isSurelyName
        // alone returns true for it.
        return evaluateName(name) == SURELY_NAME;
    }

    private static int evaluateName(String name) {
        if (!canBeName(name)) {
            return NOT_NAME;
        }
        if (isSurelyName(name)) {
            return SURELY_NAME;
        } else {
            return MAYBE_NAME;
        }
    }

    /**
     * A single character outside isNameChar, such as '@' or '%', makes the whole string NOT_NAME
     * before any parsing is tried.
     */
    private static boolean canBeName(String name) {
        if (noNeedToTry(name)) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!isNameChar(c)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isNameChar(char c) {
        if (Character.isLetter(c)) {
            return true;
        }
        if (Character.isDigit(c)) {
            return true;
        }
        // other symbols allowed in names
        if (" _-+()[]{},.:?$^*~'′\"&#;\n\u00ad\u200b‐".indexOf(c) != -1) {
            return true;
        }
        if (isUnicodeSuperscriptNumber(c)) {
            return true;
        }
        // Asian alphabets
        if (LanguageRewriter.isAsianNameChar(c)) {
            return true;
        }
        return false;
    }

    private static boolean isUnicodeSuperscriptNumber(char c) {
        switch (c) {
            case '¹':
            case '²':
            case '³':
            case '⁰':
            case '⁴':
            case '⁵':
            case '⁶':
            case '⁷':
            case '⁸':
            case '⁹':
                return true;
            default:
                return false;
        }
    }

    /**
     * CAS and EC forms are tested on the raw string before standardizing. A standardized string
     * containing ';' is surely a name only if every part is, each checked recursively; otherwise
     * the rewritten, trimmed name counts when the lexer and parser finish without throwing.
     */
    public static boolean isSurelyName(String name) {
        if (name.length() == 0) {
            return true;
        }
        // CAS and EC numbers are accepted as names, their converters handle them.
        if (CASNumberConverter.isCASNumber(name)) {
            return true;
        }
        if (ECNumberConverter.isECNumber(name)) {
            return true;
        }
        name = NameStandardizer.get(name);
        if (name.indexOf(';') != -1) {
            // chemical groups and other lists of word tokens
            String[] names = TextUtils.split(name, ';');
            for (String n : names) {
                if (!isSurelyName(n)) {
                    return false;
                }
            }
            return true;
        }

        name = LanguageRewriter.rewrite(name).trim();

        try {
            ArrayList<Token> tokens = NameLexer.parse(name, false);
            new RevolutionParser().parse(tokens, false);
            return true;
        } catch (Exception e) {
            // Parsing failed: a traditional-dictionary entry counts only when the blacklist
            // reports Unknown rather than a common word, and a user-dictionary entry always
            // counts.
            if (Dictionary.getTraditionalDict().containsStandardizedName(name)) {
                return Blacklist.isCommonLanguageWord(name, true, true, null) == Blacklist.Status.Unknown;
            } else if (Dictionary.getUserDict().containsStandardizedName(name)) {
                return true;
            } else {
                WebserviceNameConverter.update();
                // for example synonyms, trivial names
                for (NameConverter cv : Bridge.getNameConverters()) {
                    // Only converters that also implement FormatRecognizer are asked, in the order
                    // Bridge returns them; the first that recognizes the name ends the search.
                    if (cv instanceof FormatRecognizer && ((FormatRecognizer) cv).recognize(name)) {
                        return true;
                    }
                }

                return false;
            }
        }
    }

    /**
     * Returns true if the line surely is not a name.
     */
    static boolean noNeedToTry(String line) {
        if (line == null || line.length() == 0) {
            return true;
        }
        // An empty string here is treated as not a name. isNameLine handles the empty case before
        // calling this.
        char firstChar = line.charAt(0);
        if (firstChar == '<') {
            // markup content
            return true;
        }
        if (line.startsWith("  Marvin") || line.startsWith("  Mrv")) {
            return true;
        }
        return false;
    }

    /**
     * Uses the strict isName test, so a line that only might be a name gives null.
     */
    public String guessFormat(String line) {
        if (isName(line)) {
            return "name";
        } else {
            return null;
        }
    }

    private static final Logger logger = LoggingUtil.getLogger(NameRecognizer.class);
}

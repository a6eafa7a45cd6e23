package beldetia.naming.n2s;

import beldetia.naming.n2s.lexer.NewStructureLexer;
import beldetia.naming.n2s.util.AutomatonRewriter;
import beldetia.naming.util.StringRewriter;
import beldetia.util.LoggingUtil;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Normalizes chemical names, attempts to correct some common errors,
 * without modifying the chemical structure.
 */
public class NameStandardizer {


    /**
     * Reformats a name and decode HTML entities
     * Equivalent to <code>get(name, true)</code>.
     * @param name name to be standardized
     * @return the standard form of the given name
     */
    public static String get(String name) {
        return get(name, true);
    }

    public static String get(String name, boolean decodeHTML) {
        return  get(name, decodeHTML, false);
    }

    /**
     * Reformats a name. Attempts to correct common errors.
     * @param name name to be standardized
     * @param decodeHTML set to <code>true</code> if the name might contain HTML entities
     * @return the standard form of the given name
     */
    public static String get(String name, boolean decodeHTML, boolean d2s) {
        if (decodeHTML) {
            name = decodeHTML(name);
        }
        name = trim(name, d2s);
        // Unicode punctuation is normalized before case analysis so dashes and brackets are seen
        // as the ASCII forms the case rules check for.
        name = fastRewriter.rewrite(name);

        name = toLowerCase(name);



        // These spellings are rewritten after lowercasing, so "$a" or "[alpha]" in the input are
        // matched only in their lowercase form.
        name = fastRewriter2.rewrite(name);


        name = rewriter.rewrite(name).trim();
        // starts with a- or b-? replace the leading letter with the greek char
        if (name.startsWith("a-") || name.startsWith("A-")) {
            name = "α" + name.substring(1);
        }
        if (name.startsWith("b-") || name.startsWith("B-")) {
            name = "β" + name.substring(1);
        }
        return name;
    }

    private static final AutomatonRewriter fastRewriter =
            new AutomatonRewriter(
                    "\u0092", "'", // should be right single closing quotation mark
                    "\u0094", "\"", // should be right double quotation mark
                    "\u30fb", ",", // katakana middle dot, should be comma
                    "\u2032", "'", // apostrophe like sign instead of single quotation mark
                    "\u2033", "\"", // double prime instead of double apostrophe (wrong!)
                    "\u2034", "'''", //triple prime instead of triple apostrophe
                    "\u2057", "\"\"", //quadruple prime instead of quadruple apostrophe
                    "\u2018", "'", // opening single quotation mark
                    "\u2019", "'", // closing single quotation mark
                    "\u2010", "-",// hyphen
                    "\u2012", "-",// figure dash
                    "\u2013", "-", // en dash
                    "\u2014", "-", // em dash
                    "\u2015", "-",// horizontal bar
                    "\u2212", "-", // minus sign
                    "\uff0d", "-", // fullwidth hyphen-minus
                    "\u00ad", "", // soft hyphen, should be removed
                    "\u3010", "[", // left black lenticular bracket
                    "\u3011", "]", // right black lenticular bracket
                    "\u3008", "(", // left angle bracket
                    "\u3009", ")", // right angle bracket
                    "\uff08", "(", // fullwidth left parenthesis
                    "\uff09", ")", // fullwidth right parenthesis
                    "\uff3b", "[", // fullwidth left square bracket
                    "\uff3d", "]", // fullwidth right square bracket
                    "\uff5b", "{", // fullwidth left curly bracket
                    "\uff5d", "}", // fullwidth right curly bracket
                    "\uff0e", ".", // fullwidth full stop
                    "\uff0c", ",", // fullwidth comma
                    "\uff1a", ":", // fullwidth colon
                    // numbers written between tildes
                    "~0~", "0",
                    "~1~", "1",
                    "~2~", "2",
                    "~3~", "3",
                    "~4~", "4",
                    "~5~", "5",
                    "~6~", "6",
                    "~7~", "7",
                    "~8~", "8",
                    "~9~", "9",
                    "\u0397", "H", // greek capital eta, to prevent confusing it with h (eta)
                    "\u00a0", " ", // no breaking space unicode

                    // literal encodings
                    "\u2022TFA", ".TFA", // tfa salt with bullet
                    "\u00bbTFA", ".TFA", // tfa salt, wrongly => probably >TFA<
                    "\u00bbHCl", ".HCl", // hcl salt, wrongly, => probably >HCl<
                    "\u2022HCl", ".HCl", // hcl salt with bullet
                    "\u2022HBr", ".HBr", // hbr salt with bullet
                    "<plusmn/>", "\u00b1" // plusmn represented literally
            );


    private static final AutomatonRewriter fastRewriter2 =
            new AutomatonRewriter(
                    // wrong encodings 
                    ".alpha.", "\u03b1",
                    ".beta.", "\u03b2",
                    "\u00df","\u03b2", // German SZ instead of beta
                    ".gamma.", "\u03b3",
                    ".lambda.", "\u03bb",
                    ".omega.", "\u03c9",
                    "$a", "\u03b1",
                    "$b", "\u03b2",
                    "$g", "\u03b3",
                    "[alpha]", "\u03b1",
                    "[beta]", "\u03b2",
                    "[gamma]", "\u03b3",
                    "[lambda]", "\u03bb",
                    "[omega]", "\u03c9")
            ;

    private static final StringRewriter rewriter = getRewriter();

    private static StringRewriter getRewriter() {
        StringRewriter res = new StringRewriter();
        // The word is replaced only when not followed by a lowercase letter, so "alphabet" stays
        // while "alpha-" becomes the Greek letter.
        res.replaceAll("alpha([^a-z]|$)", "\u03b1$1");
        res.replaceAll("beta([^a-z]|$)", "\u03b2$1");
        res.replaceAll("omega([^a-z]|$)", "\u03c9$1");
        res.replaceAll(" +", " ");
        // Each "#...&" span keeps its inner text; a "#" with no later "&" is left in place.
        res.replaceAll("#([^&]*)&","$1"); // strip the # and & markers around a part
        return res;
    }

    //from HTML token might appear, translate them to unicoded characters
    public static String decodeHTML(String name) {

        // Numeric references are decoded before named ones, so "&#38;" becomes "&" and may then
        // start a named entity.
        name = decodeHTMLNumeric(name);

        name = HTMLrewriter.rewrite(name);
        // Only an italic tag with no other tag inside is unwrapped; nested markup stays.
        name = removeITag.matcher(name).replaceAll("$1");
        return name;
    }

    private static final Pattern removeITag = Pattern.compile("<[iI]>([^<]*)</[iI]>");


    public static String decodeHTMLNumeric(String name) {

        int entityIndex = name.indexOf("&#");
        if (entityIndex == -1) {
            return name;
        }

        // Text before the first numeric reference is copied unchanged; each later reference is
        // replaced by one char and the text between references is copied verbatim.
        StringBuilder res = new StringBuilder(name.substring(0, entityIndex));

        entityIndex += 2;
        while (true) {
            int endEntity = name.indexOf(';', entityIndex);
            if (endEntity == -1) {
                // An unterminated reference makes the whole name come back untouched, discarding
                // any references already decoded.
                return name;
            }
            String entity = name.substring(entityIndex, endEntity);
            int base = 10;
            // Only a lowercase x marks hexadecimal, so "&#x3b1;" gives base 16 while "&#X3b1;"
            // fails to parse and returns the name unchanged.
            if (entity.startsWith("x")) {
                entity = entity.substring(1);
                base = 16;
            }
            try {
                int val = Integer.parseInt(entity, base);
                // The cast keeps only the low 16 bits, so a value above 0xFFFF does not become the
                // intended supplementary character.
                res.append((char)val);
            } catch (NumberFormatException e) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Ignoring invalid numeric character reference in '" + name + "'");
                }
                // Any reference that is not a valid number, including an empty "&#;", leaves the
                // entire name undecoded.
                return name;
            }
            endEntity += 1;
            entityIndex = name.indexOf("&#", endEntity);
            if (entityIndex == -1) {
                res.append(name.substring(endEntity));
                return res.toString();
            }
            res.append(name.substring(endEntity, entityIndex));
            entityIndex += 2;
        }
    }


    private static final AutomatonRewriter HTMLrewriter =
            new AutomatonRewriter(
                    "&alpha;", "\u03b1",
                    "&Alpha;", "\u03b1",
                    "&agr;", "\u03b1",
                    "&beta;", "\u03b2",
                    "&Beta;", "\u03b2",
                    "&bgr;", "\u03b2",
                    "&gamma;", "\u03b3",
                    "&Gamma;", "\u03b3",
                    "&ggr;", "\u03b3",
                    "&delta;", "\u03b4",
                    "&Delta;", "\u03b4",
                    "&dgr;", "\u03b4",
                    "&Dgr;", "\u0394",
                    "&egr;", "\u03b5",
                    "&eegr;", "\u03b7",
                    "&lambda;", "\u03bb",
                    "&lgr;", "\u03bb",
                    "&ohgr;", "\u03c9",
                    "&pgr;", "\u03c0",

                    "&lt;", "<",
                    "&gt;", ">",
                    "&laquo;", "\u00ab", // left double angle quotes
                    "&raquo;", "\u00bb", // right double angle quotes
                    "&prime;", "'", // minute sign
                    "&apos;", "'", // actually apostrophe
                    "&Prime;", "\"", // second, wrongly used for 7'' 7-prime
                    "&quot;", "\"", // quotation mark (")
                    "&lpar;", "(",
                    "&rpar;", ")",
                    "&lcub;", "{",
                    "&rcub;", "}",
                    "&lbrack;", "[",
                    "&rbrack;", "]",
                    "&amp;", "&",
                    "&lsqb;", "[",
                    "&rsqb;", "]",
                    "&hyphen;", "-",
                    "&sol;", "/", //solidus
                    "&middot;", "\u00b7", //middle dot
                    "&bull;", "\u2022",  //bullet
                    "&nbsp;", " ",
                    "&thinsp;", " ",
                    "&minus;", "-",
                    "&plus;", "+",
                    "&plusmn;","\u00b1" //plus-minus sign


            );


    private static String toLowerCase(String name) {
        int len = name.length();
        // Names of at most four characters keep their case, unless they are a capital followed by
        // lowercase letters or spaces that the lexer also knows as a short token.
        if (len <= 4 && (! firstUpperOnly(name) || ! NewStructureLexer.isShortToken(name))) {
            return name;
        }

        TextState state = analyze(name);
        if (state == TextState.ManyUpperAfterLower) {
            return name;
        }

        if (mostlyNumeric(name)) {
            return name;
        }

        if (PeptideConverter.isPeptide(name)) {
            return name;
        }

        // The buffer is created only at the first character that changes, so an unchanged name is
        // returned as the same instance without copying.
        StringBuffer buff = null;
        for (int i=0; i<len; i++) {
            char c = name.charAt(i);
            int keepUnchanged = keepCharsUnchanged(c, i, len, name);
            if (keepUnchanged > 0) {
                if (buff != null) {
                    buff.append(name.substring(i, i+keepUnchanged));
                }
                // Skips the extra characters that keepCharsUnchanged reported as one unchanged
                // group, e.g. 2 for "HT", so they are not lowercased separately.
                i += keepUnchanged-1;
            } else {
                if (buff == null) {
                    buff = new StringBuffer(name.substring(0,i));
                }
                buff.append(Character.toLowerCase(c));
            }
        }
        if (buff == null) {
            return name;
        }
        return buff.toString();
    }

    private static boolean firstUpperOnly(String name) {
        if (name.length() == 0) {
            return false;
        }
        if (! Character.isUpperCase(name.charAt(0))) {
            return false;
        }
        int i = name.length();
        while (--i >= 1) {
            char c = name.charAt(i);
            if (! Character.isLowerCase(c) && c != ' ') {
                return false;
            }
        }


        return true;
    }


    static enum TextState {
        AllUpper,
        ManyUpperAfterLower,
        Mixed
    }

    private static TextState analyze(String name) {
        int len = name.length();
        if (len == 0) {
            return TextState.Mixed;
        }
        boolean hasSeenLower = false;
        boolean currentWordHadLower = false;
        int numUpperAfterLower = 0;
        char prev = name.charAt(0);

        for (int i=1; i<len;  i++) {
            char curChar = name.charAt(i);
            if (Character.isLowerCase(curChar) &&
                    // full-width numeric tokens, like ~1~ -> ~(1)~  : false alarm fix:
                    ! (isPunctuation(prev) && isPunctuation(charAt(name, i+1)))) {
                hasSeenLower = true;
                currentWordHadLower = true;
            } else if (curChar == ' ') {
                currentWordHadLower = false;
            } else if (currentWordHadLower &&
                    Character.isUpperCase(curChar) &&
                    prev != ',' && prev != '-' && prev != '(' &&
                    ! Character.isDigit(prev) &&
                    ! isRomanNumeral(curChar, i, len, name)) {
                numUpperAfterLower +=1;
            }
            prev = curChar;
        }
        // Upper-after-lower counts of at least a tenth of the length mean deliberate mixed case,
        // e.g. 2 such capitals in a 20 character name (2*10 >= 20), so the name is left as is.
        if (numUpperAfterLower*10 >= len) {
            return TextState.ManyUpperAfterLower;
        }
        if (!hasSeenLower) {
            return TextState.AllUpper;
        }
        return TextState.Mixed;
    }


    private static char charAt(String name, int i) {
        if (i >= name.length()) {
            return 0;
        }
        return name.charAt(i);
    }

    private static boolean isPunctuation(char c) {
        return c == '-' || c == '(' || c == ')' || c == '[' || c == ']';
    }

    private static boolean mostlyNumeric(String name) {
        int len = name.length();
        int numeric = 0;
        int i = len;
        while (--i >= 0) {
            char c = name.charAt(i);
            if (Character.isDigit(c)) {
                numeric +=1;
            }
        }
        return 2*numeric >= len;
    }

    // i must be within the length of the name
    // returns the number of unchanged characters, 0 if char must be decapitalized
    static int keepCharsUnchanged(char c, int i, int len, String name) {
        // Characters from 256 upward, such as Greek letters, are never lowercased here.
        if (c >= 256) {
            return 1;
        }
        if (! Character.isUpperCase(c)) {
            return 1;
        }


        // Fusion locants and fusion letters are lowercased even when later rules would keep them,
        // so these checks must stay before isSingle and isDoubleUpper.
        if (isUppercaseFusionLocant(c, i, len, name)) { // 1A-, 2B,
            return 0;
        }

        if (isUppercaseFusionLetter(c, i, len, name)) { // [2,3,4-CD]
            return 0;
        }

        if (isSingle(c, i, len, name)) { // single letter
            return 1;
        }

        if (isDoubleUpper(c, i, len, name)) { // HT
            return 2;
        }
        if (isUpperAfterLocant(c, i, len, name)) {
            return 1;
        }
        if (isRomanNumeral(c, i, len, name)) { // II-
            return 1;
        }
        // Returns 3 so that "CI)" or "CI," is kept as one group, matching the three characters
        // checked in isCasNameVersion.
        if (isCasNameVersion(c, i, len, name)) { // C.I. Acid Yellow 99(2CI)
            return 3;
        }
        // Keeps a run of capitals ending in a digit, e.g. "AB01" from A gives offset 2 so "AB"
        // stays unchanged.
        int res = countUpperThenNumber(i, len, name);
        if (res != 0) { // AB01
            return res;
        }
        return 0;
    }

    private static boolean isUppercaseFusionLocant(char c, int i, int len, String name) {
        if (c < 'A' || c > 'B') {
            return false;
        }
        if (i == 0) {
            return false;
        }
        if (! Character.isDigit(name.charAt(i-1))) {
            return false;
        }
        if (i == len-1) {
            return false;
        }
        char next = name.charAt(i+1);
        if (next != ',' && next != '-') {
            return false;
        }
        return true;
    }


    // [2,3,4-CD]
    //[1,3-BC]-quin...
    private static boolean isUppercaseFusionLetter(char c, int i, int len, String name) {
        if (c < 'A' || c > 'Z') {
            return false;
        }
        if (i==0 || i == len-1) {
            return false;
        }
        char prev = name.charAt(i-1);
        if (prev != '[' ) {
            if (prev != ',') {
                return false;
            } else if (! name.substring(0, i).contains("[")) {
                return false;
            }
        }
        char next = name.charAt(i+1);
        if (next != ',' && next != ']') {
            return false;
        }

        return true;
    }


    // a letter with no letter on either side
    static boolean isSingle(char c, int i, int len, String name) {
        if (i != 0 && Character.isLetter(name.charAt(i-1))) {
            return false;
        }
        if (i+1 != len && Character.isLetter(name.charAt(i+1))) {
            return false;
        }
        return true;
    }


    //HT
    static boolean isDoubleUpper(char c, int i, int len, String name) {
        if (i+1 >= len) {
            return false;
        }
        // "YL" and "OL" are excluded from the two-capital rule so they are lowercased with the
        // rest of the word.
        if (c == 'Y' && name.charAt(i+1) == 'L') {
            return false;
        }
        if (c == 'O' && name.charAt(i+1) == 'L') {
            return false;
        }
        // "DI" followed by a hyphen is also lowercased instead of kept as an abbreviation.
        if (c == 'D' && i+2 < len && name.charAt(i+1) == 'I' && name.charAt(i+2) == '-') {
            return false;
        }


        if (i != 0 && Character.isLetter(name.charAt(i-1))) {
            return false;
        }
        if (! Character.isUpperCase(name.charAt(i+1))) {
            return false;
        }
        if (i+2 != len && Character.isLetter(name.charAt(i+2))) {
            return false;
        }
        return true;
    }

    // upper case letter after a locant (digit or prime) and a lower case letter
    static boolean isUpperAfterLocant(char c, int i, int len, String name) {
        if (i < 2) {
            return false;
        }
        char before = name.charAt(i-2);
        return (before == '\'' || Character.isDigit(before)) &&
                Character.isLowerCase(name.charAt(i-1));
    }


    static boolean isRomanNumeral(char c, int i, int len, String name) {
        if (! isRomanNumeral(c)) {
            return false;
        }

        // The scan stops at a space or parenthesis on each side, so the whole word must consist of
        // I, V and X; "XIV" qualifies, "XIVA" does not.
        int j = i;
        while (--j >= 0) {
            char prev = name.charAt(j);
            if (prev == ' ' || prev == '(') {
                break;
            }
            if (! isRomanNumeral(prev)) {
                return false;
            }
        }
        int k = i;
        while (++k < len) {
            char next = name.charAt(k);
            if (next == ' ' || next == ')') {
                break;
            }
            if (! isRomanNumeral(next)) {
                return false;
            }
        }
        return true;
    }

    static boolean isRomanNumeral(char c) {
        return c == 'I' || c == 'V' || c == 'X' ;
    }


    // C.I. Acid Yellow 99(2CI)
    static  boolean isCasNameVersion(char c, int i, int len, String name) {
        if (c != 'C') {
            return false;
        }
        // Needs a digit before and two characters after, so "2CI)" qualifies while a name ending
        // in "2CI" does not.
        if (i == 0 || i >= len-2) {
            return false;
        }
        if (! Character.isDigit(name.charAt(i-1))) {
            return false;
        }
        if (name.charAt(i+1) != 'I') {
            return false;
        }
        if (name.charAt(i+2) != ')' && name.charAt(i+2) != ',') {
            return false;
        }
        return true;
    }


    static int countUpperThenNumber(int i, int len, String name) {
        int offset = 1;
        while (i+offset < len) {
            char c = name.charAt(i+offset);
            if (Character.isDigit(c)) {
                return offset;
            }
            if (! Character.isUpperCase(c)) {
                return 0;
            }
            offset += 1;
        }
        return 0;
    }


	/**
	 * Removes standard qualifiers and, unless <code>d2s</code> is set,
	 * trailing qualifiers and surrounding characters, then trims whitespace.
	 */
	static String trim(String name, boolean d2s) {
		name = removeStandardQualifiers(name);
        if (!d2s) {
            name = removeQualifiers(name);
            name = removeSurroundingCharacters(name);
        }
        // Whitespace is trimmed last, so qualifiers and surrounding characters are removed only
        // when they sit at the very ends of the raw name.
        name = name.trim();
		return name;
	}

    private static final String[] qualifiers = {"(USAN)", "®", "(R)", "™", "(TM)"};
   
    public static String removeStandardQualifiers(String name) {
        for (String qual:qualifiers) {
            // Only the first matching qualifier at the very end is removed; "X(R)(USAN)" loses
            // "(USAN)" but keeps "(R)".
            if (name.endsWith(qual)) {
                return name.substring(0, name.length()-qual.length());
            }
        }
        return name;
    }

    private static String removeQualifiers(String name) {
        if (name.endsWith("]")) {
            int start = name.lastIndexOf(" [");
            // A bracketed suffix is dropped only if it starts with " [" and spans at most 12
            // characters from that space, e.g. " [1:1]".
            if (start != -1 && name.length() - start <= 12) {
                return name.substring(0, start);
            }
        }
        if (name.endsWith(")")) {
            int start = name.lastIndexOf("(");
            if (start != -1) {
                String end = name.substring(start+1, name.length()-1);
                if (end.equalsIgnoreCase("german") ||
                        end.equals("VAN")) {
                    return name.substring(0, start).trim();
                }
            }

        }

        return name;
    }



    /*
    * Removes a matching pair of parentheses or quotes around the whole name.
	*/
    public static String removeSurroundingCharacters(String name) {
		// Names of two or fewer characters are never unwrapped, so "()" and "''" stay as they are.
		if (name.length() <= 2) {
			return name;
		}
		char start = name.charAt(0);
		char end = name.charAt(name.length()-1);

		if (! pair(start, end)) {
			return name;
		}

		// only strip parentheses that enclose the whole name
		if (start == '(' && ! fullyParenthesized(name)) {
			return name;
		}



		return name.substring(1, name.length()-1);
	}

	private static boolean pair(char start, char end) {
		if (start == '(' && end == ')') {
			return true;
		}
		if (start == end && (start == '\'' || start == '"')) {
			return true;
		}
		if (start == '“' && end == '”') {
			return true;
		}
		return false;
	}

	static boolean fullyParenthesized(String word) {
		// Level starts at 1 for the leading character; reaching 0 before the last character means
		// the first parenthesis closed early.
		int level = 1;
		int len = word.length()-1;
		char open = word.charAt(0);
		char close = word.charAt(len);
		for (int i=1; i<len; i++) {
			char c = word.charAt(i);
			if (c == open) {
				level+=1;
			} else if (c == close) {
				level -=1;
				if (level == 0) {
					return false;
				}
			}
		}
		return true;
	}

    public static String normalize(String name) {
        name = name.replaceAll(" +", " ");
        name = name.replace("( ", "(");
        name = name.replace(" )", ")");
        name = name.replace(" -","-");
        name = name.replace("- ","-");
        return name;
    }


    private static final Logger logger = LoggingUtil.getLogger(NameStandardizer.class);
}

package beldetia.formats.recognizer;

import beldetia.common.util.Pair;
import beldetia.marvin.io.formats.peptide.BasicAminoAcidSource;

import com.beldetia.common.annotations.PublicAPI;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

@PublicAPI
@Deprecated
public class PeptideRecognizer extends Recognizer {

    @Override
    public Pair<Boolean, Collection<String>> tryToRecognize(String line, int lineNumber) {
        // Past line 5 the recognizer stops asking for lines, but the current line is still
        // classified.
        if (lineNumber > 5) {
            needsMore = false;
        }
        // Blank lines exclude nothing and do not change needsMore.
        if (line == null || line.trim().equals("")) {
            return super.tryToRecognize(line, lineNumber);
        }
        if (isInchiKey(line)) {
            /*
             * InChIKeys could be taken for 1-letter peptides,
             * so they are handled separately and rejected here.
             */
            needsMore = false;
            return new Pair<>(false, Arrays.asList("peptide",
                    "peptide:1",
                    "peptide:3"));

        }
        if (canBe3LetterPeptide(line)) {
            // A 3-letter match of at least 6 characters, or one on the last line, is taken as
            // certain; shorter ones wait for more lines.
            if (line.length() >= 6 || isLastLine()) {
                needsMore = false;
                return new Pair<>(true, Arrays.asList("peptide:3"));
            } else { // we need more lines, if indeed we have more
                if (!canBe1LetterPeptide(line)) {
                    return new Pair<>(false, Arrays.asList("peptide",
                            "peptide:1"));
                } else {
                    return new Pair<>(false, Arrays.asList("peptide"));
                }
            }
        } else if (canBe1LetterPeptide(line)) {
            // 1-letter only: needsMore is not cleared here, so further lines are checked until
            // line 5 is passed.
            return new Pair<>(false, Arrays.asList("peptide",
                    "peptide:3"));
        } else {
            needsMore = false;
            return new Pair<>(false, Arrays.asList("peptide",
                    "peptide:1",
                    "peptide:3"));
        }
    }

    private boolean isInchiKey(String line) {
        // 27 characters with hyphens at 14 and 25, as in the 14-10-1 layout of an InChIKey.
        return line.length() == 27 &&
                line.charAt(14) == '-' &&
                line.charAt(25) == '-';
    }

    /**
     * Tests whether the string can be a peptide sequence written with
     * 1-letter amino acid codes.
     * @param s amino acid sequence
     * @return info on whether this parameter consists of valid abbreviations
     */
    public static boolean canBe1LetterPeptide(String s) {
        if (s == null || s.trim().equals("")) {
            return false;
        }
        boolean canBe1Letter = !containsInvalidPeptideChar(s) && isCustomAAPatternValid(s);

        if (canBe1Letter) {
            // Custom residues written in parentheses are dropped before the upper-case test, so
            // lower case inside them does not reject the line.
            s = removeCustomAAs(s);

            String uc = s.toUpperCase();

            canBe1Letter = uc.equals(s);
        }
        if (canBe1Letter && isLetterSequence(s)) {
            /*
             * well, eliminate entries without polymerizable residues...
             */
            int xIdx = s.indexOf("X");
            int leftParen = s.indexOf("(");
            int rightParen = s.indexOf(")");

            // indexOf returns -1 when a character is absent, so an X after the first bracket, or
            // any X with no bracket, rejects the line.
            if (xIdx > leftParen || xIdx > rightParen) {
                /*
                 *  no X contained in a bracket
                 */
                canBe1Letter = false;
            } else {
                if (xIdx < 0 && (leftParen >= 0 || rightParen >= 0)) {
                    /*
                     * The string contains round brackets, but not X
                     */
                    canBe1Letter = false;

                } else if (xIdx < 0 && leftParen < 0 && rightParen < 0) {
                    /*
                     * The input string could be a UniPROT entry. Compare it
                     * with the possible symbols of 1 letter peptides.
                     */
                    String nonAcids = "xbjuoz1234567890";

                    for (int i = 0; i < s.length() && canBe1Letter; i++) {
                        char c = s.charAt(i);

                        if (c != '-') {
                            canBe1Letter = (nonAcids.indexOf(c) < 0);
                        }
                    }
                }
            }
        }
        return canBe1Letter;
    }

    /**
     * Get the suggested format in consideration of the sequence beginning.
     * Only the first line of the given string is considered.
     *
     * @param header
     * @return "peptide:3" if the given string can be interpreted as 3letter
     * peptide format, otherwise "peptide:1"
     */
    @Deprecated
    public static String guessPeptideFormat(String header) {
        String format = "peptide:1";
        // Only the first line of the trimmed header is examined; headers of 3 characters or fewer
        // give "peptide:1".
        header = header.trim();
        int fnlIdx = header.indexOf('\n');
        if (fnlIdx >= 0) {
            header = header.substring(0, fnlIdx);
        }

        if (header.length() > 3) {
            header = removeCustomAAs(header);
            // A length divisible by 3 with some lower case means 3-letter codes, e.g. "AlaGly" has
            // 6 characters.
            if (((header.length() % 3) == 0) && !header.toUpperCase().equals(header)) {
                format = "peptide:3";
            } else {
                format = "peptide:1";
            }
        }
        return format;
    }

    private static boolean isCustomAAPatternValid(String s) {
        /*
         * check if there is properly written pattern for customs
         */
        int xIdx = getIndexOfCustomAAX(s);

        // Parentheses are allowed only if some X is directly followed by '('.
        boolean areValidCAAs = (xIdx >= 0 || (s.indexOf('(') < 0) && (s.indexOf(')') < 0));

        if (areValidCAAs) {
            areValidCAAs = isLetterSequence(s);
        }
        /*
         * check # of opening and closing brackets
         */
        int parenIncr = 0; // pos. opening, neg. closing
        int i = 0;
        while (i < s.length() && areValidCAAs) {
            if (s.charAt(i) == '(') {
                parenIncr++;
            } else if (s.charAt(i) == ')') {
                parenIncr--;
            }
            // Brackets may not nest or close early: depth must stay 0 or 1, so "((" and ")(" fail.
            areValidCAAs = (parenIncr >= 0) && (parenIncr < 2);
            i++;
        }

        /*
         * check all X's in the string in order to avoid patterns like *(...)X*
         */
        while (areValidCAAs && xIdx >= 0 && xIdx < s.length() - 1) {
            char next = s.charAt(xIdx + 1);

            areValidCAAs = next == '(';

            s = s.substring(xIdx + 1);
            xIdx = s.indexOf('X');
        }
        return areValidCAAs;
    }

    private static boolean isLetterSequence(String s) {
        boolean numSeq = true;

        // Digits are rejected only when there is no complete pair of brackets, and only among the
        // first 100 characters.
        if (s.indexOf('(') < 0 || s.indexOf(')') < 0) {
            /*
             * no complete brackets are in the string
             */
            int sMaxLength = s.length() > 100 ? 100 : s.length();

            /*
             * only the first 100 characters are checked
             */
            String nums = "0123456789";
            int i = 0;
            while (i < sMaxLength && numSeq) {
                numSeq = nums.indexOf(s.charAt(i)) < 0;
                i++;
            }
        }
        return numSeq;
    }

    private static boolean containsInvalidPeptideChar(String s) {
        boolean containsInvalidChar = false;
        int sMaxLength = s.length() > 100 ? 100 : s.length();

        /*
         * only the first 100 characters are checked
         */
        String validChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-()";
        String validNonAlphabetic = "0123456789()-";
        int i = 0;

        while (i < sMaxLength && !containsInvalidChar) {
            char c = s.charAt(i);

            containsInvalidChar = validChars.indexOf(c) < 0;
            // Character.isLetter is checked as well, so non-ASCII letters are rejected even though
            // they are letters.
            containsInvalidChar |= (!Character.isLetter(c) && validNonAlphabetic.indexOf(c) < 0);
            i++;
        }
        return containsInvalidChar;
    }


    /**
     * Tests whether the first token of the string can be a peptide sequence
     * written with 3-letter amino acid codes. Terminal H and OH groups are
     * ignored.
     * @param s amino acid sequence
     * @return info on whether this parameter consists of valid abbreviations
     */
    public static boolean canBe3LetterPeptide(String s) {
        if (s == null || s.trim().equals("")) {
            return false;
        }
        boolean canBe3Letter = !containsInvalidPeptideChar(s) && isCustomAAPatternValid(s) && isLetterSequence(s);

        /*
         * check the amino acids one-by one...
         */
        StringTokenizer st = new StringTokenizer(s, " \t\n");

        // Only the first whitespace-separated token is tested; the earlier character checks looked
        // at the whole string.
        s = st.nextToken().trim();
        /*
         * strip N- and C-terminal groups
         */
        if (s.startsWith("H-")) {
            s = s.substring(2);
        } else if (s.startsWith("OH-")) {
            s = s.substring(3);
        }
        if (s.endsWith("-H")) {
            s = s.substring(0, s.length() - 2);
        } else if (s.endsWith("-OH")) {
            s = s.substring(0, s.length() - 3);
        }

        // Under 3 characters after terminal groups are stripped cannot hold one residue, e.g.
        // "H-OH" leaves "".
        if (!canBe3Letter || s.length() <= 2) {
            /*
             * should contains at least an amino acid
             */
            canBe3Letter = false;
        } else {
            s = removeCustomAAs(s);

            // If the format check fails, s is usually non-empty, so the test at the end rejects
            // it.
            if (isCorrect3LetterFormat(s)) {
                BasicAminoAcidSource baas = BasicAminoAcidSource.getInstance();
                List<String> acids = baas.getAminoAcid3Letter();

                /*
                 * hyphens between the 3 letter codes are ignored
                 */
                s = s.replace("-", "");
                /*
                 * check the length
                 */
                canBe3Letter = (s.length() % 3 == 0);

                if (canBe3Letter) { // should contain _only_ 3letter patterns
                    for (String acid : acids) {
                        // H and OH are terminal groups, not residues, so removing them here would
                        // drop single letters inside other codes.
                        if (!acid.equals("H") && !acid.equals("OH")) {
                            // do no consider N- and C- terminal amino acids
                            s = s.replace(acid, "");
                        }
                    }
                }
            }

            // has to be empty, not acceptable otherwise...
            canBe3Letter = s.equals("");
        }

        return canBe3Letter;
    }

    /**
     * Checks whether the string consists of capitalized 3 letter chunks,
     * ignoring the part from its last upper case letter on.
     */
    private static boolean isCorrect3LetterFormat(String s) {
        /*
         * check the letters individually...
         */
        boolean isCorrect = s.length() > 2; // it should at least Xxx

        if (isCorrect) {
            /*
             * sometimes 3letter peptide has modifications in the ends...
             */
            int ucIdx = 0;
            // Scans back to the last upper-case letter after index 0 and ignores it and everything
            // after it; "AlaGlyNH" keeps "AlaGly".
            for (int i = s.length() - 1; i > 0 && ucIdx == 0; i--) {
                if (Character.isUpperCase(s.charAt(i))) {
                    ucIdx = i;
                }
            }

            // When index 0 holds the only upper-case letter, ucIdx stays 0 and s becomes empty,
            // which passes.
            s = s.substring(0, ucIdx);

            isCorrect = ((s.length() % 3) == 0);
            String chunk;
            while (s.length() > 2 && isCorrect) {
                chunk = s.substring(0, 3);
                isCorrect = Character.isUpperCase(chunk.charAt(0)) && Character.isLowerCase(chunk.charAt(1)) && Character.isLowerCase(chunk.charAt(2));

                s = s.substring(3);
            }

        }
        return isCorrect;
    }

    /**
     * Get a copy of the given sequence after removing all custom patterns
     *
     * @param p the sequence
     * @return copy of the sequence
     */
    private static String removeCustomAAs(final String p) {

        String tp;

        int lastClosingParen = p.lastIndexOf(')');
        int lastStartParen = p.lastIndexOf('(');
        tp = p;
        // An '(' with no ')' after it cuts the string one character before that '(', which removes
        // an X written before it.
        if (lastStartParen >= 0 && lastClosingParen < lastStartParen) {
            /*
             * probably an InChI string, e.g., 'InChI=1S/X(SC/C=C\)O'
             */
            tp = tp.substring(0, Math.max(lastStartParen - 1, 0));
        }
        int spIdx = tp.indexOf('(');
        int epIdx = tp.indexOf(')');

        // Removes the text from the first '(' through the first ')'. If ')' comes before '(', the
        // substrings overlap and text is repeated.
        while (spIdx >= 0 && epIdx >= 0) {
            String ss = tp.substring(0, spIdx);
            String es = tp.substring(epIdx + 1);
            tp = ss + es;

            spIdx = tp.indexOf('(');
            epIdx = tp.indexOf(')');
        }

        /*
         * drop the X markers left behind by the custom patterns
         */
        tp = replaceCustomAAX(tp);
        return tp;
    }

    private static int getIndexOfCustomAAX(String s) {
        int xIdx = s.indexOf('X');
        if (xIdx > -1) {
            /*
             * single X are regarded as undetermined aminoacids
             */
            if (s.length() == xIdx + 1 || s.charAt(xIdx + 1) != '(') {
                xIdx = -1;
            }
        }
        return xIdx;
    }

    private static String replaceCustomAAX(String tp) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < tp.length(); i++) {
            // Keeps X only when lower case follows it and it is more than 2 characters from the
            // end, as in a 3-letter code such as "Xaa".
            if (tp.charAt(i) != 'X' || (i < tp.length() - 2 && tp.charAt(i) == 'X' && Character.isLowerCase(tp.charAt(i + 1)))) {
                sb.append(tp.charAt(i));
            }
        }

        return sb.toString();
    }

    @Override
    public String guessFormat(String line) {
        if (canBe3LetterPeptide(line)) {
            return "peptide:3";
        } else if (canBe1LetterPeptide(line)) {
            return "peptide:1";
        }
        return null;
    }
}

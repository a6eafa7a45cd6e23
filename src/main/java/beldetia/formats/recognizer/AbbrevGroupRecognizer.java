/*
 * Decides whether input lines are tab-separated abbreviation group definitions. testLine grades a
 * line as NO, CAN_BE or SURE from its name field, its SMARTS field and any attribute fields.
 * tryToRecognize turns that grade into a recognition result for "abbrevgroup" and sets the
 * inherited needsMore flag, and guessFormat reuses the same grading for a single line.
 */
package beldetia.formats.recognizer;

import beldetia.common.util.Pair;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

@PublicAPI
@Deprecated
public class AbbrevGroupRecognizer extends Recognizer {

    /**
     * Grades returned by testLine, ordered from rejected to certain; only SURE makes
     * tryToRecognize report a recognition.
     */
    public static final int NO = 0;
    public static final int CAN_BE = 1;
    public static final int SURE = 2;

    @Override
    public Pair<Boolean, Collection<String>> tryToRecognize(String line, int lineNumber) {
        List<String> formatNamesToRemove = new ArrayList<>();
        int r = testLine(line);
        if (r == NO) {
            formatNamesToRemove.add("abbrevgroup");
            needsMore = false;
        } else if (r == SURE) {
            needsMore = false;
            return new Pair<>(true, Arrays.asList("abbrevgroup"));
        } else {
            // A CAN_BE line keeps the format open, but more lines are asked for only while
            // lineNumber is below 2, so a later CAN_BE line neither recognizes nor removes the
            // format.
            needsMore = (lineNumber < 2);
        }
        return new Pair<>(false, formatNamesToRemove);
    }

    /**
     * Checks whether the line is an abbreviation group definition:
     * a group name, a SMARTS string and optional attribute fields,
     * separated by tabs. The attribute fields are checked as well.
     */
    public static int testLine(String line) {
        // StringTokenizer skips empty tokens, so a run of tabs acts as one separator and a line of
        // only tabs yields no token at all.
        StringTokenizer st = new StringTokenizer(line, "\t");
        String tok;
        if (!st.hasMoreTokens()) {
            return NO;
        }
        tok = st.nextToken();
        if (!canBeAbbrevGroupName(tok)) {
            return NO;
        }
        if (!st.hasMoreTokens()) {
            return NO;
        }
        tok = st.nextToken();
        if (!SMILESRecognizer.canBeSMARTS(tok)) {
            return NO;
        }
        return checkAbbreviationAttributes(st);
    }

    /**
     * Reads the remaining fields: each known attribute prefix or an integer makes the line SURE,
     * any other field makes it NO, and no fields at all leave it CAN_BE. For example, name, SMARTS
     * and "12" gives SURE, while name, SMARTS and "foo" gives NO.
     */
    private static int checkAbbreviationAttributes(StringTokenizer st) {
        boolean hasSpecificAttributeField = false;
        while(st.hasMoreTokens()) {
            try {
                String s = st.nextToken();
                if (s.startsWith("leftName=")) {
                    hasSpecificAttributeField = true;
                    // The offsets 9 and 10 skip the "leftName=" and "rightName=" prefixes, so only
                    // the value is checked as a group name.
                    if (!canBeAbbrevGroupName(s.substring(9))) {
                        return NO;
                    }
                }
                else if (s.startsWith("rightName=")) {
                    hasSpecificAttributeField = true;
                    if (!canBeAbbrevGroupName(s.substring(10))) {
                        return NO;
                    }
                }
                else if (s.startsWith("leavingGroup=")) {
                    hasSpecificAttributeField = true;
                }
                else if (s.startsWith("crossingBondType=")) {
                    hasSpecificAttributeField = true;
                }
                else if (s.startsWith("alternativeName=")) {
                    hasSpecificAttributeField = true;
                }
                else if (s.equals("center=AUTO")) {
                    hasSpecificAttributeField = true;
                }
                else if (s.startsWith("abbrevAtomProperties=")) {
                    hasSpecificAttributeField = true;
                }
                else {
                    // any other field has to be an integer
                    Integer.parseInt(s);
                    hasSpecificAttributeField = true;
                }
            }
            catch (NumberFormatException e) {
                return NO;
            }
        }
        return (hasSpecificAttributeField ? SURE : CAN_BE);
    }

    /**
     * Accepts ASCII letters and Character.isDigit digits anywhere, and '-' and '+' after the first
     * character; "CF3-" passes, "-Me" fails, and an empty string passes because the loop never
     * runs.
     */
    private static boolean canBeAbbrevGroupName(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean letter = c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z';
            boolean number = Character.isDigit(c);
            if (i == 0 && (!letter && !number)) {
                // no abbreviation group name can begin with a symbol
                return false;
            }
            if (!(letter ||
                    number ||
                    c == '-' ||
                    c == '+')) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String guessFormat(String line) {
        return testLine(line) == NO ? null : "abbrevgroup";
    }
}

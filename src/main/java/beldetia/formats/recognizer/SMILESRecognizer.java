/*
 * Sorts lines into the SMILES family of formats by handing each per-line test to a fresh
 * SmilesLineRecognizer. tryToRecognize skips empty and comment lines and recognizes CXSMILES or
 * CXSMARTS at once. Otherwise it removes the plain and CX variants of whichever of SMILES and
 * SMARTS the line rules out, and it stops once all four are gone or the line cap is passed. The
 * static helpers and guessFormat run the same checks on a single string.
 */
package beldetia.formats.recognizer;

import beldetia.common.util.Pair;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

@PublicAPI
@Deprecated
public class SMILESRecognizer extends Recognizer {

    /**
     * Maps each format to the name used in recognition results; values().length gives the four
     * names compared against in tryToRecognize.
     */
    private enum SmilesFormats {
        SMILES("smiles"),
        CXSMILES("cxsmiles"),
        SMARTS("smarts"),
        CXSMARTS("cxsmarts");

        private final String formatName;

        SmilesFormats(String formatName) {
            this.formatName = formatName;
        }
    }

    private static int MAX_NUMBER_OF_LINES_READ = 5;

    private int numCommentLines = 0;

    @Override
    public Pair<Boolean, Collection<String>> tryToRecognize(String line, int lineNumber) {
        List<String> formatNamesToRemove = new ArrayList<String>();
        SmilesLineRecognizer smilesLineRecognizer = new SmilesLineRecognizer(line);
        // Empty and comment lines take the base result: not recognized, nothing removed and
        // needsMore left as it is.
        if (line.length() == 0 || smilesLineRecognizer.isComment()) {
            return super.tryToRecognize(line, lineNumber);
        }
        // CXSMILES is tested before CXSMARTS, so a line passing both is reported as cxsmiles.
        if (smilesLineRecognizer.isCxSmiles()) {
            needsMore = false;
            return new Pair<Boolean, Collection<String>>(true, Arrays.asList(SmilesFormats.CXSMILES.formatName));
        }
        if (smilesLineRecognizer.isCxSmarts()) {
            needsMore = false;
            return new Pair<Boolean, Collection<String>>(true, Arrays.asList(SmilesFormats.CXSMARTS.formatName));
        }
        if (!smilesLineRecognizer.canBeSmiles()) {
            formatNamesToRemove.add(SmilesFormats.SMILES.formatName);
            formatNamesToRemove.add(SmilesFormats.CXSMILES.formatName);
        }
        if (!smilesLineRecognizer.canBeSmarts()) {
            formatNamesToRemove.add(SmilesFormats.SMARTS.formatName);
            formatNamesToRemove.add(SmilesFormats.CXSMARTS.formatName);
        }
        // All four names are listed only when both checks fail, which is what meets the size test.
        if (needsMore && formatNamesToRemove.size() >= SmilesFormats.values().length) {
            // all formats removed!
            needsMore = false;
        }
        if(smilesLineRecognizer.isComment()) {
            ++numCommentLines;
        }

        if(needsMore && (lineNumber - numCommentLines) > MAX_NUMBER_OF_LINES_READ) {
            needsMore = false;
        }
        return new Pair<Boolean, Collection<String>>(false, formatNamesToRemove);
    }


    public static boolean canBeSMILES(String s) {
        SmilesLineRecognizer smilesLineRecognizer = new SmilesLineRecognizer(s);
        return smilesLineRecognizer.canBeSmiles();
    }

    public static boolean canBeSMARTS(String s) {
        SmilesLineRecognizer smilesLineRecognizer = new SmilesLineRecognizer(s);
        return smilesLineRecognizer.canBeSmarts();
    }

    public static boolean isComment(String s) {
        SmilesLineRecognizer smilesLineRecognizer = new SmilesLineRecognizer(s);
        return smilesLineRecognizer.isComment();
    }

    public static boolean isCxSMILESLine(String s) {
        SmilesLineRecognizer smilesLineRecognizer = new SmilesLineRecognizer(s);
        return smilesLineRecognizer.isCxSmiles();
    }


    /**
     * The first matching test wins, so a line valid as both SMILES and SMARTS gives "smiles".
     */
    @Override
    public String guessFormat(String line) {
        SmilesLineRecognizer smilesLineRecognizer = new SmilesLineRecognizer(line);
        if (smilesLineRecognizer.isComment()) {
            return null;
        } else if (smilesLineRecognizer.isCxSmiles()) {
            return SmilesFormats.CXSMILES.formatName;
        } else if (smilesLineRecognizer.isCxSmarts()) {
            return SmilesFormats.CXSMARTS.formatName;
        } else if (smilesLineRecognizer.canBeSmiles()) {
            return SmilesFormats.SMILES.formatName;
        } else if (smilesLineRecognizer.canBeSmarts()) {
            return SmilesFormats.SMARTS.formatName;
        } else {
            return null;
        }
    }
}

package beldetia.formats.recognizer;

import beldetia.common.util.Pair;

import com.beldetia.common.annotations.PublicAPI;

import java.util.Collection;
import java.util.Collections;

/**
 * Base class of file format recognizers.
 * <p>
 * A recognizer examines the first lines of an input, one at a time, and
 * decides whether the input is in one of its formats, or which formats
 * can be excluded.
 * </p>
 */

@PublicAPI
public abstract class Recognizer {

    /**
     * true once the last line of the input has been passed.
     */
    private boolean lastLine = false;

    /**
     * true if it needs more header lines to be processed/read.
     */
    protected boolean needsMore = true;

    public Recognizer() {
    }

    /**
     * Recognizes the given line and updates the recognizer list: if the format
     * is recognized, all other formats are removed from the list, otherwise
     * the excluded formats are removed.
     *
     * @param s
     * @param linenum current line number
     * @param recognizerList
     */
    @Deprecated
    public void tryToRecognize(String s, int linenum, RecognizerList recognizerList) {
        Pair<Boolean, Collection<String>> result = tryToRecognize(s, linenum);
        if (result.left()) {
            StringBuilder sb = new StringBuilder();
            for (String subFormatName : result.right()) {
                sb.append(subFormatName).append(" ");
            }
            // A recognized result must name at least one format. The names are joined with single
            // spaces, and the trailing space is removed.
            assert sb.length() != 0;
            sb.deleteCharAt(sb.length() - 1);
            // A recognized result keeps only the named formats in the list.
            recognizerList.removeAllExcept(sb.toString());
        } else {
            for (String subFormatName : result.right()) {
                // An unrecognized result removes each returned format name.
                recognizerList.remove(subFormatName);
            }
        }
    }

    /**
     * Returns whether the format is recognized, together with the recognized
     * format names if it is, or with the format names to be removed if it is not.
     */
    public Pair<Boolean, Collection<String>> tryToRecognize(String s, int linenum) {
        // The default recognizes nothing and removes nothing. Subclasses call it for lines that
        // should not affect the result.
        return new Pair<Boolean, Collection<String>>(false, Collections.emptyList());
    }

    /**
     * is this recognizer still needs more lines?
     *
     * @return boolean
     */
    public boolean needsMore() {
        return needsMore;
    }

    /**
     * deprecated feature remains here only for the interface compatibility
     *
     * @return int
     */
    @Deprecated
    public int getLastProcessedLineNum() {
        return 0;
    }

    /**
     * If recognized needs more lines, this check if there were last line
     *
     * @return boolean
     */
    public boolean isLastLine() {
        return lastLine;
    }

    /**
     * Notifies the recognizer that the last line is there.
     */
    void setLastLine() {
        lastLine = true;
    }

    /**
     * Performs recognition on a single line, returning a string describing the
     * detected format.
     *
     * @param line
     * @return format string or null
     */
    public String guessFormat(String line) {
        return null;

    }

}

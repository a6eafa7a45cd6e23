package beldetia.common.util.text;

import beldetia.common.util.tex.EmptyTokenExchanger;
import beldetia.common.util.tex.shorttex.ShortTeXDocument;
import beldetia.common.util.tex.shorttex.ShortTexTokenExchanger;
import beldetia.common.util.tex.simpletex.SimpleTeXDocument;
import beldetia.common.util.tex.simpletex.SimpleTeXParser;
import beldetia.common.util.tex.simpletex.SimpleTeXTokenExchanger;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

/**
 * A text in the simple TeX format split into runs of equal style, and conversions between the
 * short format, the simple (TeX) format and the plain texts of MDL files. The style of a run is
 * given as bits: 1 subscript, 2 superscript, 4 small, 8 italic, 0x10 line break after the run.
 */
public class SimpleTeX {

    private static final int SUBSCRIPT = 1;
    private static final int SUPERSCRIPT = 2;
    private static final int SMALL = 4;
    private static final int ITALIC = 8;
    private static final int LINE_BREAK = 0x10;

    private final List<String> strings = new ArrayList<String>();
    private final List<Integer> attributes = new ArrayList<Integer>();
    private int alignStringIndex;
    private int alignCharIndex;

    /**
     * @param tex the text in the simple TeX format
     * @param align the index of the character (in the text without formatting) where the aligned
     *            part starts, negative for none
     */
    public SimpleTeX(String tex, int align) {
        // Automatic formatting is on, so numbers come out subscripted and charges superscripted.
        SimpleTeXParser parser = new SimpleTeXParser(tex, true);
        // The first block is read before the loop; a null current block ends it.
        parser.readBlock();
        int chars = 0;
        while (parser.getCurrentBlock() != null) {
            AttributeSet a = parser.getCurrentAttributes();
            int attr = (StyleConstants.isSubscript(a) ? SUBSCRIPT : 0)
                    | (StyleConstants.isSuperscript(a) ? SUPERSCRIPT : 0)
                    | (a.isDefined(StyleConstants.FontSize) ? SMALL : 0)
                    | (StyleConstants.isItalic(a) ? ITALIC : 0);
            // The limit -1 keeps trailing empty strings. A block ending in a newline therefore
            // still gives a final empty run, and the break before it is kept.
            String[] lines = parser.getCurrentBlock().split("\n", -1);
            for (int i = 0; i < lines.length; i++) {
                // align counts characters without the newlines. An empty run can never hold it. If
                // align is negative or not below the total length, both align indices stay 0.
                if (align >= chars && align < chars + lines[i].length()) {
                    alignStringIndex = strings.size();
                    alignCharIndex = align - chars;
                }
                chars += lines[i].length();
                strings.add(lines[i]);
                // Every line but the last of a block is followed by a break. For example, "a\nb"
                // gives "a" with the break bit (0x10) and "b" without.
                attributes.add(i < lines.length - 1 ? attr | LINE_BREAK : attr);
            }
            parser.readBlock();
        }
    }

    /**
     * @return the number of runs
     */
    public int getStringCount() {
        return strings.size();
    }

    /**
     * @return the text of the i-th run
     */
    public String getString(int i) {
        return strings.get(i);
    }

    /**
     * @return the style bits of the i-th run
     */
    public int getAttributes(int i) {
        return attributes.get(i);
    }

    /**
     * @return the index of the run where the aligned part starts
     */
    public int getAlignStringIndex() {
        return alignStringIndex;
    }

    /**
     * @return the index of the character in its run where the aligned part starts
     */
    public int getAlignCharIndex() {
        return alignCharIndex;
    }

    /**
     * Converts a text to the simple TeX format.
     *
     * @param s the text in the short format (mode 0) or a plain MDL text (mode 1)
     * @param mode 0 or 1
     * @return the text in the simple TeX format
     */
    public static String convertShort2TeX(String s, int mode) {
        if (mode == 1) {
            // a plain text: the characters of the markup are taken as they are
            s = s.replaceAll("([\\\\_^{}])", "\\\\$1");
        }
        return ShortTeXDocument.replaceTokens(new SimpleTeXTokenExchanger(), s);
    }

    /**
     * Converts a text in the simple TeX format.
     *
     * @param tex the text in the simple TeX format
     * @param mode 0 for the short format, 1 for a plain MDL text (formatting dropped)
     * @return the converted text
     */
    public static String convertTeX2Short(String tex, int mode) {
        // The empty exchanger drops every spelled token, so mode 1 keeps only the text.
        return SimpleTeXDocument.replaceTokens(mode == 1 ? new EmptyTokenExchanger() : new ShortTexTokenExchanger(), tex);
    }
}

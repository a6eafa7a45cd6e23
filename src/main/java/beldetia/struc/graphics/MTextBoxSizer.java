/*
 * Lays out an MTextBox's text into lines and, for boxes that size themselves, recomputes the
 * height and corner points. The constructor measures in the box's own frame:
 * MTextBoxTransformation supplies a Graphics2D carrying the box's rotation and scale, plus the
 * edge directions, and the base font's metrics come from that Graphics2D. resizeAndWrap is the
 * entry point: it hands those metrics to the box and wraps. For autoHeight or autoSize boxes it
 * then sums line heights and moves corners 1 to 3. Wrapping either splits at newlines only and
 * grows the width to fit, or keeps the width from corners 0 and 1 and breaks long lines.
 */
package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

import java.awt.FontMetrics;
import java.awt.Graphics2D;

class MTextBoxSizer {

    private final MTextBox textBox;
    /**
     * The converted transform, used by setAutoSizeCorners; tbt is built from the transform as
     * passed in.
     */
    final CTransform3D transform;
    private final double scale;

    final MTextBoxTransformation tbt;
    private final MFont baseFont;
    private final FontMetrics baseFontMetrics;

    private Graphics2D g;

    /**
     * Target size in scaled units, filled by setSizes before setAutoSizeCorners reads it.
     */
    double height;
    double width;

    MTextBoxSizer(MTextBox textBox, CTransform3D transform, double scale) {
        this.textBox = textBox;
        this.transform = textBox.convertTransform(transform, true);
        this.scale = scale;
        tbt = new MTextBoxTransformation(textBox, transform, scale);
        g = tbt.getTransformedGraphics();
        baseFont = textBox.getBaseFont();
        g.setFont(baseFont.getAWTFont());
        baseFontMetrics = g.getFontMetrics();
    }

    /**
     * The new height is adopted when it differs from the current one and is not below the minimum,
     * or always in autoSize mode. autoHeight is then cleared, so each request is handled once. A
     * box with neither flag records its current height as the minimum the first time through.
     */
    void resizeAndWrap() {
        textBox.setCurrentDefaultFontMetrics(baseFontMetrics);
        wrap();
        if (textBox.isAutoHeight() || textBox.isAutoSize()) {
            double textHeight = getTextHeight();

            if ((textHeight != textBox.getCurrentHeight() && textHeight >= textBox.getMinimumHeight()) || textBox.isAutoSize()) {
                setSizes(textHeight);
                setAutoSizeCorners();
                textBox.setCurrentHeight(textHeight);
            }

            textBox.setAutoHeight(false);
        }
        else if (! textBox.isMinimumHeightSet()) {
            textBox.setMinimumHeight(textBox.getCurrentHeight());
            textBox.setMinimumHeightSet(true);
        }
    }

    /**
     * Each pass starts from the height of edge 0-3 and an empty line list with the caret on row 0,
     * then rebuilds every line.
     */
    void wrap() {
        textBox.setCurrentHeight(tbt.getHeight());
        textBox.clearLines();
        textBox.setCursorRow(0);

        if (textBox.isAutoSize()) {
            wrapAutoSizeText();
        } else {
            wrapDeterminedCornersText();
        }
        addEmptyLineIfLastCharIsNewline();
    }

    /**
     * Splits only at newlines. Each line keeps its newline, but its measured width leaves the
     * newline out, and the box width becomes the widest line. A final part without a newline is
     * added only if non-empty.
     */
    void wrapAutoSizeText() {
        textBox.setCurrentWidth(0);
        int indexFromWrap = 0;
        int textLength = textBox.getTextDocument().length();
        for (int i = 0; i < textLength; i++) {
            if (isNewlineCharAtPosition(i)) {
                MTextDocument.Portion s = getTextPortion(indexFromWrap, i);
                correctAutoSizeTextWidth(s);
                textBox.addLine(getTextPortion(indexFromWrap, i + 1));
                indexFromWrap = i + 1;
                textBox.setRowAndColumn0(indexFromWrap);
            }
        }
        addLineWithPortion(indexFromWrap, textLength);
    }

    private boolean isNewlineCharAtPosition(int i) {
        char c = textBox.getTextDocument().charAt(i);
        return c == '\n';
    }

    private MTextDocument.Portion getTextPortion(int from, int to) {
        return textBox.getTextDocument().getPortion(from, to);
    }

    private void correctAutoSizeTextWidth(MTextDocument.Portion s) {
        double width = s.portionWidth(g, baseFont, baseFontMetrics);
        if (width > textBox.getCurrentWidth()) {
            textBox.setCurrentWidth(width);
        }
    }

    void addLineWithPortion(int from, int to) {
        MTextDocument.Portion s = getTextPortion(from, to);
        if (s.length() != 0) {
            correctAutoSizeTextWidth(s);
            textBox.addLine(s);
        }
    }

    /**
     * Fast path: takes newline-separated lines whole while each fits the rounded width. The first
     * line that does not fit stops the scan, and wrapFrom breaks the text from that line's start;
     * lines already added stay.
     */
    void wrapDeterminedCornersText() {
        setDeterminedTextBoxWidth();
        int indexFromWrap = 0;
        boolean needsWrap = false;
        int textLength = textBox.getTextDocument().length();
        for (int i = 0; i < textLength && ! needsWrap; i++) {
            if (isNewlineCharAtPosition(i)) {
                MTextDocument.Portion s = getTextPortion(indexFromWrap, i);
                double w = s.portionWidth(g, baseFont, baseFontMetrics);
                // Rounding sets the limit: a width of 100.4 allows lines up to 100. wrapFrom
                // compares with the unrounded width instead.
                double cw = Math.round(textBox.getCurrentWidth());
                if (w <= cw) {
                    textBox.addLine(getTextPortion(indexFromWrap, i + 1));
                    indexFromWrap = i + 1;
                    textBox.setRowAndColumn0(indexFromWrap);
                } else {
                    needsWrap = true;
                }
            }
        }
        if (!needsWrap) {
            MTextDocument.Portion s = textBox.getTextDocument().getPortion(indexFromWrap, textLength);
            if (s.length() != 0) {
                double w = s.portionWidth(g, baseFont, baseFontMetrics);
                double cw = Math.round(textBox.getCurrentWidth());
                if (w <= cw) {
                    textBox.addLine(s);
                } else {
                    needsWrap = true;
                }
            }
        }
        if (needsWrap) {
            wrapFrom(indexFromWrap);
        }
    }

    /**
     * Width in text units is the 3D length of edge 0-1 divided by the scale, e.g. 50 at scale 2
     * gives 25.
     */
    void setDeterminedTextBoxWidth() {
        double rx = tbt.p1.x - tbt.p0.x;
        double ry = tbt.p1.y - tbt.p0.y;
        double rz = tbt.p1.z - tbt.p0.z;
        textBox.setCurrentWidth(Math.sqrt(rx * rx + ry * ry + rz * rz) / tbt.scale);
    }

    /**
     * Greedy wrapping grows the current line one character at a time from i0. When the line gets
     * too wide, a breaking character ends it after itself; otherwise it ends at the last breaking
     * character seen (s1), and the next line starts at i1. With none seen, findBreakingCharacter
     * picks the break. Example: in "ab cd", "ab c" fits but "ab cd" does not. The space sets s1 =
     * "ab " and i1 = 3, the "d" overflows, so "ab " is emitted and "cd" follows.
     */
    private void wrapFrom(int index) {
        int i0 = index;
        MTextDocument text = textBox.getTextDocument();
        MTextDocument.Portion s1 = null;
        int i1 = -1;
        for (int i = i0; i < text.length(); i++) {
            char c = text.charAt(i);
            MTextDocument.Portion s = text.getPortion(i0, i + 1);
            if (c == '\n') {
                textBox.addLine(s);
                i0 = i + 1;
                s1 = null;
            } else {
                double w = s.portionWidth(g, baseFont, baseFontMetrics);
                if (w > textBox.getCurrentWidth()) {
                    if (textBox.getBreakingChars().indexOf(c) > - 1) {
                        textBox.addLine(s);
                        i0 = i + 1;
                        s1 = null;
                    } else if (s1 != null) {
                        textBox.addLine(s1);
                        // i is not moved back: the characters from i1 to i join the new line
                        // because i0 moves back to i1.
                        i0 = i1;
                        s1 = null;
                    } else {
                        // The loop's increment then continues after the new i0, so the new line's
                        // first character is not tested on its own.
                        i = findBreakingCharacter(text, i0, i);
                        textBox.addLine(text.getPortion(i0, i));
                        i0 = i;
                    }
                } else if (textBox.getBreakingChars().indexOf(c) > - 1 && i > i0) {
                    s1 = s;
                    i1 = i + 1;
                }
            }
            textBox.setRowAndColumn0(i0);
        }
        if (i0 < text.length()) {
            textBox.addLine(text.getPortion(i0, text.length()));
        }
    }

    /**
     * Scans back from i to just after i0. A breaking character ends the line after itself, and a
     * pre-breaking character starts the next line. With neither, the break falls at i, moving
     * character i to the next line.
     */
    private int findBreakingCharacter(MTextDocument text, int i0, int i) {
        for (int j = i; j > i0; j--) {
            if (textBox.getBreakingChars().indexOf(text.charAt(j)) > - 1) {
                return j+1;
            } else if (textBox.getPreBreakingChars().indexOf(text.charAt(j)) > - 1) {
                return j;
            }
        }
        return i;
    }

    /**
     * Adds an empty last line at the end index, giving the text after a final newline its own row.
     */
    private void addEmptyLineIfLastCharIsNewline() {
        if (textBox.getTextDocument().endsWith('\n')) {
            textBox.addLine(textBox.getTextDocument().getPortion(textBox.getTextDocument().length(), textBox.getTextDocument().length()));
        }
    }

    // Calculate the height of the text
    private double getTextHeight() {
        int nLines = textBox.getLineCount();
        double h = 0;
        // An empty box still gets the height of one base-font line.
        if (nLines == 0) {
            h = baseFontMetrics.getAscent() + baseFontMetrics.getDescent();
        } else {
            for (int i = 0; i < nLines; i++) {
                MTextDocument.Portion line = textBox.getLine(i);
                double ascent = line.getAscent(g, baseFontMetrics);
                double descent = line.getDescent(g, baseFontMetrics);
                h += ascent + descent;
            }
        }
        return h;
    }

    /**
     * Converts text units to the scaled frame that setAutoSizeCorners works in.
     */
    private void setSizes(double textHeight) {
        height = textHeight * scale;
        width = textBox.getCurrentWidth() * scale;
    }

    /**
     * Keeps corner 0 and rebuilds the other corners in the transformed frame. Corner 1 lies width
     * along e01 from corner 0, corner 2 lies height along e12 from corner 1, and corner 3 lies
     * height along e03 from corner 0. The new points are mapped back with the inverse transform
     * before setPoints. An MNameTextBox that had autoResize on gets it switched on again
     * afterwards.
     */
    void setAutoSizeCorners() {
        boolean oldResizing = false;
        if (textBox instanceof MNameTextBox) {
            oldResizing = ((MNameTextBox)textBox).isAutoResize();
        }
        CTransform3D inv = new CTransform3D(transform);
        inv.invert();
        DPoint3 p0 = textBox.getPoint(0).getLocation(transform);
        DPoint3 p1 = new DPoint3(p0);
        p1.x += tbt.ex01 * width;
        p1.y += tbt.ey01 * width;
        p1.z += tbt.ez01 * width;
        DPoint3 q2 = new DPoint3(p1);
        DPoint3 q3 = new DPoint3(p0);
        q2.x += tbt.ex12 * height;
        q2.y += tbt.ey12 * height;
        q2.z += tbt.ez12 * height;
        q3.x += tbt.ex03 * height;
        q3.y += tbt.ey03 * height;
        q3.z += tbt.ez03 * height;
        inv.transform(p1);
        inv.transform(q2);
        inv.transform(q3);
        MPoint[] corners = new MPoint[4];
        corners[0] = textBox.getPoint(0);
        corners[1] = new MPoint(p1);
        corners[2] = new MPoint(q2);
        corners[3] = new MPoint(q3);
        textBox.setPoints(corners);

        if (oldResizing) {
            ((MNameTextBox)textBox).setAutoResize(true);
        }
    }
}

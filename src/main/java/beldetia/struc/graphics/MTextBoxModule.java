/*
 * Static helpers behind an MTextBox: they edit its MTextDocument (typing, pasting a styled
 * document, deleting), move the caret, and turn a point into a character index. The caret lives in
 * three fields on the box: cursorPosition, an index into the text, and cursorRow and cursorColumn,
 * which place it within the lines read through getLine. The movement methods update all three
 * together so they stay in step. The delete and paste methods set autoHeight so the next sizing
 * pass recomputes the box height. determinePosition projects a point onto the box's edges, then
 * determinePosition0 finds the row and the character within it.
 */
package beldetia.struc.graphics;

import beldetia.struc.DPoint3;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Iterator;

class MTextBoxModule {

    /**
     * Typing path: the text replaces any selection, or else goes in at the caret with the
     * attributes from getCurrentTextAttributes(0). The caret ends just after the new text, e.g.
     * caret 4 plus "ab" gives 6. Unlike the delete and paste methods, this does not set
     * autoHeight.
     */
    static void addString(MTextBox tbox, String s) {
        MTextDocument text = tbox.getTextDocument();
        int crspos = tbox.cursorPosition;
        int selstart = tbox.getSelectionStartPos();
        int selend = tbox.getSelectionEndPos();
        if (tbox.hasSelection()) {
            // Replace covers exactly the selected length, so a selection 3..7 replaced by "xy"
            // leaves the caret at 5.
            text.replace(selstart, selend - selstart, s);
            tbox.setCursorPos0(selstart + s.length());
            tbox.unselectContents();
        } else {
            MTextAttributes attrs = tbox.getCurrentTextAttributes(0);
            // At the very end of the text, append is used instead of insert.
            if (crspos == text.length()) {
                text.append(s, attrs);
            } else {
                text.insert(crspos, s, attrs);
            }
            // The index is bumped directly rather than through setCursorPos0, so row and column
            // are not touched here.
            tbox.cursorPosition += s.length();
        }
    }

    /**
     * Pastes a styled document section by section so each piece keeps its own attributes. For
     * example, caret 5 and sections "ab" and "cde" insert at 5 and then 7, leaving the caret at
     * 10.
     */
    static void insertDocument(MTextBox textBox, MTextDocument src) {
        // With a selection, the text goes in where the selection starts, since removing it shifts
        // the text after it.
        int insertPosition = textBox.hasSelection() ? textBox.getSelectionStartPos() : textBox.cursorPosition;
        int prevCursorPosition = insertPosition;
        // The selection must go before inserting, or its indices would no longer match the text.
        removeSelection(textBox);
        Iterator<MTextDocument.Section> sections = getSections(src);
        while (sections.hasNext()) {
            MTextDocument.Section section = sections.next();
            insertSection(textBox, section, insertPosition);
            insertPosition += section.length();
        }
        textBox.setCursorPos(prevCursorPosition + src.length(), false);
        // Setting autoHeight makes the next resizeAndWrap recompute the height for the longer
        // text.
        textBox.autoHeight = true;
    }

    private static void removeSelection(MTextBox textBox) {
        if (!textBox.hasSelection()) {
            return;
        }
        MTextDocument text = textBox.getTextDocument();
        int selectionStart = textBox.getSelectionStartPos();
        int selectionEnd = textBox.getSelectionEndPos();
        text.remove(selectionStart, selectionEnd - selectionStart);
        textBox.unselectContents();
    }

    private static void insertSection(MTextBox textBox, MTextDocument.Section next, int insertPosition) {
        MTextDocument text = textBox.getTextDocument();
        text.insert(insertPosition, next.getString(), next.getAttributes());
    }

    /**
     * Walks src's sections by index, starting at the section holding the first character. It stops
     * before the index that getSectionIndexOfCharAt returns for position src.length(). remove does
     * nothing.
     */
    private static Iterator<MTextDocument.Section> getSections(final MTextDocument src) {
        return new Iterator<MTextDocument.Section>() {
            int currentIx = src.getSectionIndexOfCharAt(0);
            int endIx = src.getSectionIndexOfCharAt(src.length());

            @Override
            public boolean hasNext() {
                return currentIx < endIx;
            }

            @Override
            public MTextDocument.Section next() {
                return src.getSection(currentIx++);
            }

            @Override
            public void remove() {}
        };
    }

    /**
     * Backspace: a selection is deleted through deleteChar. Otherwise the character before the
     * caret goes and the caret steps back one; at position 0 nothing changes.
     */
    static void deleteCharBackwards(MTextBox tbox) {
        int crspos = tbox.cursorPosition;
        if (tbox.hasSelection()) {
            deleteChar(tbox);
            tbox.autoHeight = true;
        } else if (crspos > 0) {
            MTextDocument text = tbox.getTextDocument();
            text.remove(crspos - 1, 1);
            tbox.setCursorPos0(crspos - 1);
            tbox.autoHeight = true;
        }
    }

    /**
     * Delete key: removes the selection, or else the character at the caret, which stays put. At
     * the end of the text with no selection, nothing happens.
     */
    static void deleteChar(MTextBox tbox) {
        MTextDocument text = tbox.getTextDocument();
        int crspos = tbox.cursorPosition;
        int selstart = tbox.getSelectionStartPos();
        int selend = tbox.getSelectionEndPos();
        if (tbox.hasSelection()) {
            text.remove(selstart, selend - selstart);
            // getSelectionStartPos is read here while the selection is still set, before
            // unselectContents clears it.
            tbox.setCursorPos0(tbox.getSelectionStartPos());
            tbox.unselectContents();
            tbox.autoHeight = true;
        } else if (crspos < text.length()) {
            text.remove(crspos, 1);
            tbox.autoHeight = true;
        }
    }

    /**
     * Moves to the start of the caret's row by subtracting the column, e.g. position 17 at column
     * 5 goes to 12.
     */
    static void cursowToRowStart(MTextBox tbox, boolean select) {
        int col = tbox.cursorColumn;
        tbox.cursorColumn = 0;
        int newpos = tbox.cursorPosition - col;
        tbox.setCursorPos(newpos, select);
    }

    /**
     * The row's trailing newline is excluded so the caret lands before it. A row "hello\n" gives
     * column 5, so a caret at column 2, position 10, goes to 13.
     */
    static void cursowToRowEnd(MTextBox tbox, boolean select) {
        int col = tbox.cursorColumn;
        MTextDocument.Portion s = tbox.getLine(tbox.cursorRow);
        int length = s.endsWith('\n') ? s.length() - 1 : s.length();
        tbox.cursorColumn = length;
        int newpos = tbox.cursorPosition + (length - col);
        tbox.setCursorPos(newpos, select);
    }

    /**
     * Moves to the same column in the row above, or to that row's end if it is shorter. Example:
     * the row above is "abc\n" starting at 0, and the caret is at column 2 of the next row
     * (position 6). newpos starts at 4; column 2 fits in 3 visible characters, so newpos = 4 - (4
     * - 2) = 2.
     */
    static void cursorUp(MTextBox tbox, boolean select) {
        int crscol = tbox.cursorColumn;
        if (tbox.cursorRow > 0) { // NOT! crscol > 0; because we must change rows
            tbox.cursorRow--;
            MTextDocument.Portion s = tbox.getLine(tbox.cursorRow);
            // Start of the current row; both branches below step back from here.
            int newpos = tbox.cursorPosition - crscol;
            int l = s.length();
            if (s.endsWith('\n')) {
                l--;
            }
            if (crscol > l) {
                tbox.cursorColumn = l;
                // One before the current row's start is the last index of the row above, which is
                // its newline when it has one.
                --newpos;
            } else {
                newpos -= s.length() - crscol;
            }
            tbox.setCursorPos(newpos, select);
        }
    }

    /**
     * Moves to the same column one row down, clamped to that row's visible length. Example: the
     * current row is "abc\n" at 0 with the caret at column 2 (position 2). newpos = 2 + 4 - 2 = 4,
     * the next row's start; if that row is "de", column 2 is kept and the caret goes to 6.
     */
    static void cursorDown(MTextBox tbox, boolean select) {
        int crscol = tbox.cursorColumn;
        if (tbox.cursorRow < tbox.getLineCount() - 1) {
            // The current row is read before cursorRow advances, because its length is what
            // reaches the next row's start.
            MTextDocument.Portion s = tbox.getLine(tbox.cursorRow);
            tbox.cursorRow++;
            int newpos = tbox.cursorPosition + s.length() - crscol;
            s = tbox.getLine(tbox.cursorRow);
            int l = s.length();
            if (s.endsWith('\n')) {
                l--;
            }
            if (crscol > l) {
                crscol = l;
                tbox.cursorColumn = l;
            }
            newpos += crscol;
            tbox.setCursorPos(newpos, select);
        }
    }

    /**
     * Does nothing at the end of the text.
     */
    static void cursorRight(MTextBox textBox, boolean select) {
        if (textBox.cursorPosition < textBox.getText().length()) {
            setCursorRight(textBox, select);
        }
    }

    /**
     * Three cases. On the row's closing newline, the caret steps past it onto the next row. Inside
     * the row, it moves one right. At the row's end position with no newline, the index stays and
     * only row and column change, so the same index shows at the start of the next row.
     */
    private static void setCursorRight(MTextBox textBox, boolean select) {
        MTextDocument.Portion s = textBox.getLine(textBox.cursorRow);
        int crsPos = textBox.cursorPosition;
        if (crsPos == s.getEndPos() - 1 && s.endsWith('\n')) {
            textBox.setCursorPos(crsPos + 1, select);
            setCursorToNewLineBeginning(textBox);
        } else if (crsPos < s.getEndPos()) {
            moveCursorInLine(textBox, crsPos, 1, select);
        } else {
            setCursorToNewLineBeginning(textBox);
        }
    }

    /**
     * Keeps column and index in step: both shift by delta.
     */
    private static void moveCursorInLine(MTextBox textBox, int crsPos, int delta, boolean select) {
        textBox.cursorColumn += delta;
        textBox.setCursorPos(crsPos + delta, select);
    }

    private static void setCursorToNewLineBeginning(MTextBox textBox) {
        textBox.cursorRow++;
        textBox.cursorColumn = 0;
    }

    /**
     * Does nothing at position 0.
     */
    static void cursorLeft(MTextBox textBox, boolean select) {
        if (textBox.cursorPosition > 0) {
            setCursorLeft(textBox, select);
        }
    }

    /**
     * Mirror of setCursorRight: at column 0 the caret moves to the previous row's end. If that row
     * ends in a newline, the caret then steps before it: for a row "abc\n" from 0 and caret 4, the
     * column goes to 4 then 3, position 3. For a row without a newline, the index stays and only
     * row and column move.
     */
    private static void setCursorLeft(MTextBox textBox, boolean select) {
        int crsPos = textBox.getCursorPos();
        if (isCursorAtRowBeginning(textBox)) {
            MTextDocument.Portion s = setCursorToLastLineEnd(textBox);
            if (s.endsWith('\n')) {
                moveCursorInLine(textBox, crsPos, -1, select);
            }
        } else {
            moveCursorInLine(textBox, crsPos, -1, select);
        }
    }

    private static boolean isCursorAtRowBeginning(MTextBox textBox) {
        return textBox.cursorColumn == 0;
    }

    /**
     * The column becomes the full row length, newline included; setCursorLeft corrects it when the
     * row ends in a newline.
     */
    private static MTextDocument.Portion setCursorToLastLineEnd(MTextBox textBox) {
        textBox.cursorRow--;
        MTextDocument.Portion s = textBox.getLine(textBox.cursorRow);
        textBox.cursorColumn = s.getEndPos() - s.getStartPos();
        return s;
    }

    /**
     * Maps a point to a character index, allowing a rotated or skewed box. Corners 0, 1 and 3 give
     * the text's x edge (0 to 1) and y edge (0 to 3), and only x and y of each point are used. A
     * zero-length edge yields -1; with allowExternalPoints false, a point outside the box also
     * yields -1.
     */
    static int determinePosition(Graphics g,
                                 MTextBox tbox,
                                 DPoint3 p,
                                 boolean allowExternalPoints) {
        double width = tbox.currentWidth;
        double height = tbox.currentHeight;
        DPoint3 p0 = tbox.getPoint(0).getLocation();
        DPoint3 p1 = tbox.getPoint(1).getLocation();
        DPoint3 p3 = tbox.getPoint(3).getLocation();
        /* r: edge vector components and lengths, e: unit vectors, xi/yi: textbox coordinates */
        double rx01 = p1.x - p0.x;
        double ry01 = p1.y - p0.y;
        double r01 = Math.sqrt(rx01 * rx01 + ry01 * ry01);
        if (r01 == 0) {
            return -1;
        }
        double ex01 = rx01 / r01;
        double ey01 = ry01 / r01;
        double rx03 = p3.x - p0.x;
        double ry03 = p3.y - p0.y;
        double r03 = Math.sqrt(rx03 * rx03 + ry03 * ry03);
        if (r03 == 0) {
            return -1;
        }
        double ex03 = rx03 / r03;
        double ey03 = ry03 / r03;
        double e01p = ex01 * (p.x - p0.x) + ey01 * (p.y - p0.y); // the projection of p onto line01       (ex01,ey01)
        double e03p = ex03 * (p.x - p0.x) + ey03 * (p.y - p0.y); // the projection of p onto line12 (=03) (ex03,ey03)
        double e01e03 = ex01 * ex03 + ey01 * ey03; // cosine
        // Solves p - p0 = x·e01 + y·e03 for oblique coordinates. Dotting with e01 and e03 gives
        // e01p = x + c·y and e03p = c·x + y, where c is the cosine. For a right-angled box c is 0,
        // so x and y are the plain projections.
        double x = (e01p - e01e03 * e03p) / (1 - e01e03 * e01e03);
        double y = (e03p - e01e03 * e01p) / (1 - e01e03 * e01e03);
        // Scales box distances to text units, e.g. edge 0-1 of length 200 with currentWidth 100
        // turns x = 50 into xi = 25.
        double xi = width * (x / r01);
        double yi = height * (y / r03);
        if (!allowExternalPoints && (xi < 0 || xi >= width || yi < 0 || yi >= height)) {
            return -1;
        }
        return determinePosition0(g, tbox, xi, yi);
    }

    /**
     * Returns the character position of a point given in coordinates
     * related to the textbox, or -1 if the textbox has no lines.
     */
    private static int determinePosition0(Graphics g, MTextBox tbox, double x, double y) {
        // Picks the row by stacking each line's ascent plus descent from the top until the sum
        // passes y. A y above the box falls in row 0; one below every row is clamped to the last
        // row.
        int nlines = tbox.getLineCount();
        // global y
        double h = 0;
        FontMetrics fm0 = tbox.currentDefaultFontMetrics;
        MFont dmfont = tbox.getBaseFont();
        int iline;
        for (iline = 0; iline < nlines; iline++) {
            MTextDocument.Portion line = tbox.getLine(iline);
            double ascent = line.getAscent(null, fm0);
            double descent = line.getDescent(null, fm0);
            double nexth = h + ascent + descent;
            if (nexth > y) {
                break;
            }
            h = nexth;
        }
        if (nlines == 0) {
            return -1;
        }
        if (iline < 0) {
            iline = 0;
        }
        if (iline >= nlines) {
            iline = nlines - 1;
        }
        MTextDocument text = tbox.getTextDocument();
        MTextDocument.Portion line = tbox.getLine(iline);
        // A trailing space or newline is left out of hit testing, so clicking past the end of a
        // row lands before it.
        if (line.endsWith(' ') || line.endsWith('\n')) {
            line = line.getPortion(0, line.length() - 1);
        }
        int i0 = tbox.getLinePosition(iline);
        // local x
        if (x < 0) {
            return i0;
        }
        // Each prefix of j characters gives the horizontal span of character j-1. The span starts
        // at the previous prefix's advance (xl) and ends at this prefix's width (xr).
        double xl = 0;
        double ascent = line.getAscent(null, fm0);
        int index = -1;
        for (int j = 1; j <= line.length(); j++) {
            MTextDocument.Portion portion = line.getPortion(0, j);
            double xr0 = portion.portionXAdvance(g, dmfont, fm0);
            double xr = portion.portionWidth(g, dmfont, fm0);
            // The section is looked up for character i0 + j - 1, clamped into 0..length-1, to get
            // its font metrics and vertical shift.
            int k = text.getSectionIndexOfCharAt(Math.min(Math.max(i0 + j - 1, 0),
                                                          Math.max(text.length() - 1, 0)));
            MTextDocument.Section sec = text.getSection(k);
            // The character's baseline is the row's top h plus the row ascent, moved up by the
            // section's Y shift. Its hit box runs from the section font's ascent above the
            // baseline to its descent below.
            double y0 = ascent + h - text.getSectionShiftY(k);
            FontMetrics fm = sec.getFontMetrics(g, text.getDefaultFont());
            // Sections without their own metrics fall back to the box's default metrics.
            if (fm == null) {
                fm = fm0;
            }
            double ascentj = fm.getAscent();
            double descentj = fm.getDescent();
            double y1 = y0 - ascentj;
            double y2 = y0 + descentj;
            if (x >= xl && x < xr
                    && y >= y1 && y < y2) {
                // A hit past the character's midpoint puts the caret after it, e.g. a character at
                // 3 spanning 10 to 20, hit at x = 16, gives 4. A later hit overwrites an earlier
                // one.
                double xc = (xl + xr) / 2;
                int i = i0 + j - 1;
                if (x > xc) {
                    ++i;
                }
                index = i;
            }
            xl = xr0;
        }
        // When no character box was hit, the result is the index after the row's last kept
        // character, which is before any dropped space or newline.
        return index >= 0 ? index : (i0 + line.length());
    }

}

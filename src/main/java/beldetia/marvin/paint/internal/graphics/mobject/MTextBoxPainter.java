/*
 * Paints one text box onto a Graphics2D: the polygon background and outline of the box first, then
 * its text lines, then a vertical cursor line when the box is focused and editable. paintTextbox
 * runs paintActually, which sizes an unsized auto-size box, clips to the box and installs a
 * box-local transform. It then walks the lines top to bottom through drawText and the drawTextLine
 * overloads down to drawString, which sets each section's font and colours. One sublevX array,
 * shared along each line, carries the x positions used when a run switches to the opposite sub
 * level. The clip, transform, font and colour of the graphics, and the box's font scale, are
 * restored after painting.
 */
package beldetia.marvin.paint.internal.graphics.mobject;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.bounds.BoundCalculator;
import beldetia.marvin.paint.internal.canvas.layers.SelectionDisplayConstants;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.fontsettings.FontSettingsFactory;
import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextBoxTransformation;
import beldetia.struc.graphics.MTextDocument;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

/**
 * Fields are set once in the constructor and only read by the drawing steps.
 */
class MTextBoxPainter {

    /**
     * Fill painted behind selected characters, for both whole and partial selected rows in
     * drawText.
     */
    private static final Color SELECTION_BACKGROUND_COLOR =
            SelectionDisplayConstants.LIGHTBG_SELECTION_COLOR;

    private MTextBox textBox;
    private Graphics2D g;
    private CTransform3D transform;
    private MolPainterCommon common;
    /**
     * The cursor is drawn only when this is true and the box is editable.
     */
    private boolean focused;
    /**
     * When not null, this replaces the current graphics colour for the text, and is the outline
     * colour while the box is selected.
     */
    private Color color;

    MTextBoxPainter(MTextBox textBox, Graphics2D g, CTransform3D transform, MolPainterCommon common,
            boolean focused, Color c) {
        this.textBox = textBox;
        this.g = g;
        this.transform = transform;
        this.common = common;
        this.focused = focused;
        this.color = c;
    }

    void paintTextbox() {
        paintActually();
    }

    /**
     * Returns the x offset of a line of width w inside the box: 0 for alignment 0, all of the
     * slack for 2, and half of it for any other value. E.g. box width 100 and w 40 give 60 for
     * alignment 2 and 30 when centered. Unlike alignVertically, the result is not clamped, so a
     * line wider than the box gives a negative offset.
     */
    private double alignHorizontally(double w) {
        double x = 0.0;
        if (textBox.getHorizontalAlignment() != 0) {
            if (textBox.getHorizontalAlignment() == 2) {
                x = textBox.getCurrentWidth() - w;
            } else {
                x = (textBox.getCurrentWidth() - w) / 2.0;   // centered
            }
        }
        return x;
    }

    /**
     * Same rule as alignHorizontally applied to height. Alignment 0 is the top, 2 is the bottom,
     * and any other value centers. Text taller than the box starts at the top, since lines below
     * the box are not drawn.
     */
    private double alignVertically(double h) {
        double y = 0.0;
        if (textBox.getVerticalAlignment() != 0) {
            if (textBox.getVerticalAlignment() == 2) {
                y = textBox.getCurrentHeight() - h;
            } else {
                y = (textBox.getCurrentHeight() - h) / 2;   // centered
            }
        }
        return Math.max(0.0, y);
    }

    /**
     * Fills the polygon through the box points, mapped by t, with the box background. Nothing is
     * filled without a background colour or when the box has no face. The graphics colour is left
     * changed, and drawRectangle restores it.
     */
    private void drawBackground(CTransform3D t) {
        Color bgColor = textBox.getBackground();
        if (bgColor != null && textBox.hasFace()) {
            int pointCount = textBox.getPointCount();
            double x[] = new double[pointCount];
            double y[] = new double[pointCount];
            // One point object receives each transformed location before its x and y are copied
            // into the arrays.
            DPoint3 p = new DPoint3(0.0, 0.0, 0.0);
            for (int i = 0; i < pointCount; i++) {
                MPoint mp = textBox.getPoint(i);
                mp.getLocation(p, t);
                x[i] = p.x;
                y[i] = p.y;
            }
            g.setColor(bgColor);
            GraphicsUtil.fillPolygon(g, x, y);
        }
    }

    /**
     * Draws the cursor as a vertical line from the ascent above the baseline to the descent below
     * it. x is the origin plus the width of the cursor row's text before the cursor column, plus
     * horizontal alignment when the row is aligned. y adds vertical alignment, the heights of all
     * rows above, and the row ascent. It then subtracts a shift chosen by comparing the sub level
     * of the section at the cursor with the sub level of the box's attributes at the cursor.
     */
    private void drawCursor(DPoint3 origin, MFont defaultFont, FontMetrics defaultFontMetrics,
            double textHeight) {
        if (textBox.getCursorPos() >= 0) {
            double w = 0.0;
            if (textBox.getCursorColumn() >= 0 && textBox.getCursorRow() < textBox.getLineCount()) {
                MTextDocument.Portion s = textBox.getLine(textBox.getCursorRow());
                // The trailing newline is dropped first, so the column cut measures only visible
                // characters.
                if (s.endsWith('\n')) {
                    s = s.getPortion(0, s.length() - 1);
                }
                s = s.getPortion(0, textBox.getCursorColumn());
                w = s.portionWidth(g, defaultFont, defaultFontMetrics);
            }
            double y = alignVertically(textHeight);
            for (int i = 0; i < textBox.getCursorRow(); i++) {
                MTextDocument.Portion line = textBox.getLine(i);
                double ascent = line.getAscent(g, defaultFontMetrics);
                double descent = line.getDescent(g, defaultFontMetrics);
                y += ascent + descent;
            }
            // Clamps the cursor into 0..length-1, or to 0 for an empty document, so the section
            // lookup gets a real character index. E.g. length 10 and cursor 10 give 9.
            int crspos = Math.min(Math.max(textBox.getCursorPos(), 0), Math.max(textBox.getTextDocument().length() - 1, 0));
            int k = textBox.getTextDocument().getSectionIndexOfCharAt(crspos);
            MTextDocument.Section sec = textBox.getTextDocument().getSection(k);
            // If the clamped position is exactly the start of a section and the cursor is not at
            // the document end, the section before it is used instead.
            if (textBox.getCursorPos() != textBox.getTextDocument().length() && sec.getPosition() == crspos && k > 0) {
                sec = textBox.getTextDocument().getSection(--k);
            }
            MTextAttributes secattr = sec.getAttributes();
            double ascent, textWidth;
            boolean align;
            // With no lines, the default ascent, zero width and alignment on are used, so the
            // cursor is placed where an empty aligned line would start.
            if (textBox.getLineCount() == 0) {
                ascent = defaultFontMetrics.getAscent();
                textWidth = 0.0;
                align = true;
            } else {
                int lastRowIndex = textBox.getLineCount() - 1;
                // A cursor row past the last line takes its ascent and width from the last line,
                // while isLineAligned still receives the cursor row.
                boolean cursorAtWrongPosition = textBox.getCursorRow() > lastRowIndex;
                MTextDocument.Portion line;
                if (cursorAtWrongPosition) {
                    line = textBox.getLine(lastRowIndex);
                } else {
                    line = textBox.getLine(textBox.getCursorRow());
                }
                ascent = line.getAscent(g, defaultFontMetrics);
                textWidth = line.portionWidth(g, defaultFont, defaultFontMetrics);
                align = isLineAligned(textBox.getCursorRow());
            }
            double x1 = origin.x + w;
            if (align) {
                x1 += alignHorizontally(textWidth);
            }
            double y1 = origin.y + ascent + y;
            MTextAttributes attr = textBox.getTextAttributesAtCursor();
            MFont deffnt = textBox.getBaseFont();
            FontMetrics fm;
            if (attr != null) {
                MFont mft = attr.getBaseFont();
                if (mft == null) {
                    mft = deffnt;
                }
                int secl = secattr.getSubLevel();
                int l = attr.getSubLevel();
                double scale = attr.getScale();
                double fontSize = mft.getSizeDouble() * scale;
                Font ft = mft.getScaledAWTFont((float) scale);
                // Cursor level deeper than the section (e.g. section 0, cursor 1) subtracts the
                // section shift plus dy times the font size. An opposite or shallower level
                // subtracts the shift of the previous normal-text section, if one exists, plus the
                // same dy term. An equal level uses the section's own metrics and shift.
                if (Math.abs(secl) < Math.abs(l)) {
                    y1 -= (textBox.getTextDocument().getSectionShiftY(k) + attr.getDy() * fontSize);
                    fm = g.getFontMetrics(ft);
                } else if (l == -secl || Math.abs(secl) > Math.abs(l)) {
                    int k0 = textBox.getPreviousNormalTextSectionIndex();
                    if (k0 >= 0) {
                        y1 -= textBox.getTextDocument().getSectionShiftY(k0);
                    }
                    y1 -= attr.getDy() * fontSize;
                    fm = g.getFontMetrics(ft);
                } else {
                    fm = sec.getFontMetrics(g, deffnt);
                    y1 -= textBox.getTextDocument().getSectionShiftY(k);
                }
            } else {
                fm = sec.getFontMetrics(g, deffnt);
                y1 -= textBox.getTextDocument().getSectionShiftY(k);
            }
            // Falls back to the box's default metrics when the section supplies none.
            if (fm == null) {
                fm = defaultFontMetrics;
            }
            ascent = fm.getAscent();
            double descent = fm.getDescent();
            g.drawLine(
                    (int)Math.round(x1),
                    (int)Math.round(y1 + descent),
                    (int)Math.round(x1), 
                    (int)Math.round(y1 - ascent));
        }
    }


    /**
     * Maps the two box points through t into the given point objects and draws a segment between
     * them with the current stroke.
     */
    private void drawLine(CTransform3D t, int startIndex, int endIndex, DPoint3 startPoint, DPoint3 endPoint, double strokeWidth) {
        textBox.getPoint(startIndex).getLocation(startPoint, t);
        textBox.getPoint(endIndex).getLocation(endPoint, t);
        GraphicsUtil.drawLine(g, startPoint.x, startPoint.y, endPoint.x, endPoint.y);
    }

    private void drawOutline(CTransform3D t) {
        if (textBox.hasOutline()) {
            int pointCount = textBox.getPointCount();
            Stroke oldStroke = g.getStroke();
            // Thickness is scaled by the absolute transform scale, so zoom changes the line width
            // and a mirrored transform still gives a positive width.
            double strokeWidth = textBox.getThickness() * Math.abs(t.getScale());
            DPoint3 startPoint = new DPoint3(0, 0, 0);
            DPoint3 endPoint = new DPoint3(0, 0, 0);
            g.setColor(textBox.isSelected() ? color : textBox.getLineColor());
            g.setStroke(new BasicStroke(
                    (float) (strokeWidth),
                    BasicStroke.CAP_SQUARE,
                    BasicStroke.JOIN_MITER));
            for (int j = 0; j < pointCount; j++) {
                // The modulo wraps the last index to 0, so n points give n segments and a closed
                // outline.
                drawLine(t, j, (j + 1) % pointCount, startPoint, endPoint, strokeWidth);
            }
            g.setStroke(oldStroke);
        }
    }

    /**
     * The background and outline both use the box's converted transform; the colour they change is
     * put back afterwards.
     */
    private void drawRectangle() {
        Color oldColor = g.getColor();
        CTransform3D t = textBox.convertTransform(transform, true);
        drawBackground(t);
        drawOutline(t);
        g.setColor(oldColor);
    }

    /* 
     * draws a string at the given coordinates: (x, y)
     * it returns the x coordinate of the string's end
     */
    private double drawString(double x, double y, String string, int sectionIndex, Color oldColor, Color bgColor) {
        MTextDocument texdoc = textBox.getTextDocument();
        MTextDocument.Section section = texdoc.getSection(sectionIndex);
        MTextAttributes sectionAttrs = section.getAttributes();
        MFont sectionFont = sectionAttrs.getBaseFont();
        MFont defaultFont = textBox.getBaseFont();
        float fontScale = (float) sectionAttrs.getScale();
        // The section font takes priority over the box base font, and either one is scaled by the
        // section scale.
        g.setFont(sectionFont == null
                ? defaultFont.getScaledAWTFont(fontScale)
                : sectionFont.getScaledAWTFont(fontScale)
        );
        FontMetrics fontMetrics = g.getFontMetrics();
        // Getting the section width
        double sectionWidth = fontMetrics.getStringBounds(string, g).getWidth();

        // The background box spans from the ascent above the baseline y to the descent below it,
        // across the string width. It is painted before the string so it lies under the glyphs.
        if (bgColor != null) {
            // Drawing the section background
            int ascent = fontMetrics.getAscent();
            int descent = fontMetrics.getDescent();
            g.setColor(bgColor);
            g.fillRect(
                (int) Math.round(x), 
                (int) Math.round(y - ascent), 
                (int) Math.round(sectionWidth), 
                ascent + descent);
        }
        
        // Without a section foreground, the colour in force when the line began is used.
        Color fgColor = sectionAttrs.getForeground();
        g.setColor(fgColor == null ? oldColor : fgColor);
        g.drawString(string, (float) x, (float) y);

        // The returned end x lets callers place the next section directly after this one.
        return x + sectionWidth;
    }

    /**
     * Splits a row around the selection so only selected characters get the selection background.
     * Rows strictly between the start and end rows are fully highlighted. The start row draws its
     * prefix plain, then highlights either up to the end column, if the selection ends on this row
     * within the line, or to the line end. The end row highlights up to the end column and draws
     * the rest plain. E.g. 'abcdefghij' with columns 3..7 on one row: 'abc' plain, 'defg'
     * highlighted after the width of 'abc', 'hij' plain after the width of 'abcdefg'.
     */
    private void drawText(FontMetrics fm, MTextDocument.Portion line, int lineIdx, double x, double y, double[] sublevX) {
        if (textBox.hasSelection()) {
            if (lineIdx > textBox.getSelectionStartRow() && lineIdx < textBox.getSelectionEndRow()) {
                drawTextLine(SELECTION_BACKGROUND_COLOR, line, x, y, sublevX);
                return;
            } else if (lineIdx == textBox.getSelectionStartRow()) {
                drawTextLine(null, line.getPortion(0, textBox.getSelectionStartColumn()), x, y, sublevX);
                if (textBox.getSelectionEndRow() == textBox.getSelectionStartRow() &&
                        textBox.getSelectionEndColumn() <= line.length()) {
                    MTextDocument.Portion linePart = line.getPortion(0, textBox.getSelectionEndColumn());
                    // The portion is cut at the end column, and the overload then skips up to the
                    // start column, leaving exactly start..end highlighted.
                    drawTextLine(fm, SELECTION_BACKGROUND_COLOR, linePart, textBox.getSelectionStartColumn(), x, y, sublevX);
                    drawTextLine(fm, null, line, textBox.getSelectionEndColumn(), x, y, sublevX);
                } else {
                    drawTextLine(fm, SELECTION_BACKGROUND_COLOR, line, textBox.getSelectionStartColumn(), x, y, sublevX);
                }
                return;
            } else if (lineIdx == textBox.getSelectionEndRow()) {
                MTextDocument.Portion s = line.getPortion(0, textBox.getSelectionEndColumn());
                drawTextLine(SELECTION_BACKGROUND_COLOR, s, x, y, sublevX);
                drawTextLine(fm, null, line, textBox.getSelectionEndColumn(), x, y, sublevX);
                return;
            }
        }
        drawTextLine(null, line, x, y, sublevX);
    }

    /**
     * Draws a portion section by section, because each section may carry its own font, colour, x
     * offset, y shift and sub level. The first section is drawn from the portion start without its
     * dx. Middle sections are drawn whole, and the end section only up to endPos. Each later
     * section adds its dx, and every section is raised by its y shift. An empty portion draws
     * nothing.
     */
    private void drawTextLine(Color bgColor, MTextDocument.Portion line, double x, double y, double[] sublevX) {
        double x0 = x;
        if (line.length() == 0) {
            return;
        }
        int startPos = line.getStartPos();
        int endPos = line.getEndPos();
        MTextDocument textDoc = textBox.getTextDocument();
        int startSectionIdx = textDoc.getSectionIndexOfCharAt(startPos);
        int endSectionIdx = textDoc.getSectionIndexOfCharAt(endPos);
        MTextDocument.Section section = textDoc.getSection(startSectionIdx);
        MTextAttributes sectionAttrs = section.getAttributes();
        int sublev = sectionAttrs.getSubLevel();
        int i0 = section.getPosition();
        double dy = textDoc.getSectionShiftY(startSectionIdx);
        Color oldColor = g.getColor();

        // A portion inside a single section is drawn as one string.
        if (startSectionIdx == endSectionIdx) {
            String s = line.getPlainText();
            x0 = drawString(x0, y - dy, s, startSectionIdx, oldColor, bgColor);
            textDoc.updateSubLevel(sublevX, x0, startSectionIdx);
        } else {
            String text = section.substring(startPos - i0);
            x0 = drawString(x0, y - dy, text, startSectionIdx, oldColor, bgColor);
            textDoc.updateSubLevel(sublevX, x0, startSectionIdx);

            for (int sectionIdx = startSectionIdx + 1; sectionIdx < endSectionIdx; sectionIdx++) {
                // Step through each section
                section = textDoc.getSection(sectionIdx);
                sectionAttrs = section.getAttributes();
                int newsublev = sectionAttrs.getSubLevel();
                // A switch to the exact opposite nonzero level moves x back to the sublevX entry
                // at index |sublev|-1. E.g. level 1 followed by level -1 reads sublevX[0], which
                // paintActually sets to the line start.
                if (newsublev != 0 && newsublev == -sublev) {
                    x0 = sublevX[Math.abs(sublev) - 1];
                }
                sublev = newsublev;
                double dx = sectionAttrs.getDx();
                dy = textDoc.getSectionShiftY(sectionIdx);
                text = section.getString();

                x0 = drawString(x0 + dx, y - dy, text, sectionIdx, oldColor, bgColor);
                textDoc.updateSubLevel(sublevX, x0, sectionIdx);
            }

            // Guards against an end section index past the last section.
            if (endSectionIdx < textDoc.getSectionCount()) {
                section = textDoc.getSection(endSectionIdx);
                i0 = section.getPosition();
                // Not draw empty string at sub or sup positions
                if (endPos != i0) {
                    sectionAttrs = section.getAttributes();
                    int newsublev = sectionAttrs.getSubLevel();
                    if (newsublev != 0 && newsublev == -sublev) {
                        x0 = sublevX[Math.abs(sublev) - 1];
                    }
                    sublev = newsublev;
                    double dx = sectionAttrs.getDx();
                    dy = textDoc.getSectionShiftY(endSectionIdx);
                    text = section.substring(0, endPos - i0);

                    x0 = drawString(x0 + dx, y - dy, text, endSectionIdx, oldColor, bgColor);
                    textDoc.updateSubLevel(sublevX, x0, endSectionIdx);
                }
            }
        }
        g.setColor(oldColor);
    }
    
    /**
     * Draws linePortion after skipping its first nskip characters; their width, measured with fm
     * and the box base font, moves the start right. E.g. nskip 3 on 'abcdef' draws 'def' at x plus
     * the width of 'abc'.
     */
    private void drawTextLine(FontMetrics fm, Color bg, MTextDocument.Portion linePortion,
            int nskip, double x, double y, double[] sublevX) {
        double x0 = x;
        MTextDocument.Portion line = linePortion;
        if (nskip > 0) {
            MFont defaultFont = textBox.getBaseFont();
            double w = line.getPortion(0, nskip).portionWidth(g, defaultFont, fm);
            line = line.getPortion(nskip, line.length());
            x0 += w;
        }
        drawTextLine(bg, line, x0, y, sublevX);
    }    

    /**
     * The first line is always aligned. Any other line is aligned only when the previous line ends
     * with a space, tab or newline. A line that continues a word wrapped without such a character
     * starts at the box origin instead. A previous end position of 0 gives char 0, which is
     * outside the set, so the result is false.
     */
    private boolean isLineAligned(int i) {
        if (i == 0) {
            return true;
        } else {
            int p = textBox.getLine(i - 1).getEndPos();
            char c = p > 0
                    ? textBox.getTextDocument().charAt(p - 1)
                    : (char) 0;
            return " \t\n".indexOf(c) >= 0;
        }
    }

    private void paintActually() {
        // An auto-size box with zero height has no wrapping or corners yet, so they are computed
        // before anything is measured.
        if (textBox.getCurrentHeight() == 0 && textBox.isAutoSize()) {
            BoundCalculator.wrapTextAndCalculateTextBoxCorners(textBox, transform, common);
        }

        MFont baseFontBeforePaint = textBox.getBaseFont();
        FontSettings fontSettingsForPaint = FontSettingsFactory.buildFromGraphicalFonts(baseFontBeforePaint.getAWTFont(), g);

        // The font scale temporarily follows the font size FontSettings picks for this graphics
        // context. It is set back to the base font size at the end.
        textBox.setFontScale(fontSettingsForPaint.getFont().getSize2D());

        CTransform3D t = textBox.convertTransform(transform, true);
        Font oldfont = g.getFont();

        MFont baseFont = textBox.getBaseFont();
        g.setFont(baseFont.getAWTFont());

        FontMetrics baseFontMetrics = g.getFontMetrics();

        AffineTransform oldt = g.getTransform();

        drawRectangle();

        // Transform clipping
        Shape oldClip = g.getClip();
        // For the EMF and PDF Graphics2D classes named here, the clip is left unchanged.
        if (!g.getClass().getName().equals("org.freehep.graphicsio.emf.EMFGraphics2D")
         && !g.getClass().getName().equals("org.freehep.graphicsio.pdf.PDFGraphics2D")) {
            if (oldClip == null) {
                g.setClip(textBox.getClip(t));
            } else {
                // With an existing clip, the intersection of both bounding rectangles is used, so
                // the resulting clip is always rectangular.
                g.setClip(textBox.getClip(t).getBounds2D().createIntersection(oldClip.getBounds2D()));
            }
        }
        double scale = BoundCalculator.getTextBoxScale(textBox, t, common);
        MTextBoxTransformation tbt = new MTextBoxTransformation(textBox, t, scale);
        // The frame is already drawn in the old transform. All later coordinates are in box space,
        // measured from tbt.getP0().
        g.setTransform(tbt.createPreConcatenatedAffineTransform(g));

        Color oldColor = g.getColor();
        
        if (color != null) {
            g.setColor(color);
        }

        // Index 0 is reset to each line's start x before that line is drawn.
        double[] subLevX = new double[256];
        double textHeight = 0.0;
        // A first pass sums ascent plus descent of every line to get the total height for vertical
        // alignment, before any line is drawn.
        for (int i = 0; i < textBox.getLineCount(); i++) {
            MTextDocument.Portion l = textBox.getLine(i);
            textHeight += l.getAscent(g, baseFontMetrics) + l.getDescent(g, baseFontMetrics);
        }
        double y = alignVertically(textHeight);

        for (int lineIdx = 0; lineIdx < textBox.getLineCount(); lineIdx++) {
            MTextDocument.Portion line = textBox.getLine(lineIdx);
            double ytop = y;
            y += line.getAscent(g, baseFontMetrics);
            double x = tbt.getP0().x;
            if (isLineAligned(lineIdx)) {
                x += alignHorizontally(
                        line.portionWidth(g, baseFont, baseFontMetrics));
            }
            // Lines whose top is at or below the box height are not drawn, but y still advances
            // past them.
            if (ytop < textBox.getCurrentHeight()) {
                if (line.endsWith('\n')) {
                    line = line.getPortion(0, line.length() - 1);
                }
                subLevX[0] = x;
                drawText(baseFontMetrics, line, lineIdx, x, tbt.getP0().y + y, subLevX);
            }
            // The descent is taken from the line after its newline has been stripped.
            y += line.getDescent(g, baseFontMetrics);
        }
        if (focused && textBox.isEditable()) {
            drawCursor(tbt.getP0(), baseFont, baseFontMetrics, textHeight);
        }
        // Restores the transform, clip, colour and font saved before painting.
        g.setTransform(oldt);
        g.setClip(oldClip);
        g.setColor(oldColor);
        g.setFont(oldfont);

        textBox.setFontScale(baseFontBeforePaint.getSizeDouble());
    }
}

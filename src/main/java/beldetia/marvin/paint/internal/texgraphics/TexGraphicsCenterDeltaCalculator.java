/*
 * Lays out the styled text of an atom label with font metrics and returns the midpoint of the
 * boxes of elements that carry LabelPosition.centerAttribute, plus whether the label starts with H
 * and spans lines. The constructor parses the source into a SimpleTeXDocument, styles it, records
 * the hydrogen flag, lets the LabelPosition mark the document with the atom's attachment symbol,
 * and then measures it, so both results are fixed at construction. Measurement walks every element
 * in document order: getElementBounds places each content element's box right after the current
 * line's extent, getTextBounds sizes it from the font, and the inner CenterDelta gathers the
 * marked boxes.
 */
package beldetia.marvin.paint.internal.texgraphics;

import beldetia.common.util.tex.simpletex.SimpleTeXDocument;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.MolAtom;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.GlyphView;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

class TexGraphicsCenterDeltaCalculator {

    private FontSettings fontSettings;
    protected StyledDocument document;
    private boolean hydrogenLabelOnTop;
    private Point2D centerDelta;


    /**
     * Order matters: the hydrogen flag is read from the styled text before markDocument runs, and
     * calcCenterDelta runs last so it measures the styled, marked elements.
     */
    TexGraphicsCenterDeltaCalculator(String source, FontSettings fs, MolAtom atom, LabelPosition position) {
        this.document = new SimpleTeXDocument(source);
        this.fontSettings = fs;
        StyleDocumentUtils.setStyle(fs, document);
        hydrogenLabelOnTop = calcIsHydrogenLabelOnTop();
        position.markDocument(this.document, getAttachmentString(atom));
        this.centerDelta = calcCenterDelta();
    }

    @SuppressWarnings("unused")
    private void hack(LabelPosition position) {
        if (document.getLength() < 1 || position == LabelPosition.CENTER) {
            return;
        }
        int offSet = 0;
        if (position == LabelPosition.LEFT) {
            offSet = document.getLength() - 1;
        }
        try {
            ((SimpleTeXDocument) document).replace(offSet, 1, "C", null);
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Yields the symbol handed to markDocument: empty for a null atom or one with a non-empty
     * alias, the connecting atom's symbol for an Sgroup atom, otherwise the atom's own symbol.
     */
    private String getAttachmentString(MolAtom atom) {
        if (atom == null) {
            return "";
        }
        if (atom instanceof SgroupAtom) {
            return getConnectingAtomSymbol((SgroupAtom) atom);
        }
        if (atom.getAliasstr() != null && !atom.getAliasstr().isEmpty()) {
            return "";
        }
        return atom.getSymbol();
    }

    /**
     * Picks the attachment point with the lowest order, e.g. orders {3, 1, 2} choose 1; the count
     * check is needed because Collections.min throws on an empty collection. Without attachment
     * points the result is empty.
     */
    private String getConnectingAtomSymbol(SgroupAtom atom) {
        if (atom.getSgroup().getAttachmentPointCount() > 0) {
            int smallestOrder = Collections.min(atom.getSgroup().getAttachmentPointOrders());
            AttachmentPoint ap = atom.getSgroup().getAttachmentPoint(smallestOrder);
            return ap.getAtom().getSymbol();
        }
        return "";
    }

    Point2D getCenterDelta() {
        return centerDelta;
    }

    public boolean isHydrLabelOnTop() {
        return hydrogenLabelOnTop;
    }

    /**
     * True only when the text begins with H and holds a newline anywhere, e.g. "H\nN" gives true
     * while "NH" or a one-line "H" give false; a BadLocationException yields false.
     */
    private boolean calcIsHydrogenLabelOnTop() {
        try {
            String str = document.getText(0, document.getLength());
            return str.indexOf("H") == 0 && str.indexOf('\n') != -1;
        } catch (BadLocationException e) {
            return false;
        }
    }

    /**
     * When no element carries the center attribute, CenterDelta is never initialized and the
     * returned point has NaN coordinates.
     */
    private Point2D calcCenterDelta() {
        List<Area> lineBounds = new ArrayList<>();
        // Each line is an Area seeded with a tiny square rather than a zero-size rectangle,
        // because an Area built from a zero-size rectangle is empty and its bounds would lose the
        // line's y position.
        Area lastLine = new Area(new Rectangle2D.Double(0, 0, 0.001, 0.001));
        lineBounds.add(lastLine);
        ElementIterator documentIterator = new ElementIterator(document);
        Element element = documentIterator.first();
        boolean centerWasFound = false;
        CenterDelta cd = new CenterDelta();
        // ElementIterator visits branch and leaf elements depth-first, so paragraph elements are
        // checked for the center attribute too; only leaves named content are measured.
        while (element != null) {
            boolean elementHasCenterAttr = element.getAttributes().containsAttributes(LabelPosition.centerAttribute);
            centerWasFound |= elementHasCenterAttr;
            // Every valid content element is laid out and grows the current line, but only
            // center-marked ones extend the center box.
            if (element.getName().equals("content") && isValidComponent(element)) {
                Rectangle2D e = getElementBounds(lastLine, element, false).getBounds2D();
                if (elementHasCenterAttr) {
                    cd.add(e);
                    cd.addHeight(e);
                }
            }
            if (centerWasFound) {
                // While still on the first line, lineBounds.get(0) is the same Area as lastLine,
                // so this shift also moves where the following elements of that line are placed.
                lineBounds.get(0).transform(AffineTransform.getTranslateInstance(cd.getX(), 0));
                centerWasFound = false;
            }
            // A new line starts one font size lower when an element's text ends in a newline, but
            // only once the current line has grown past its 0.001 seed width, so consecutive
            // newline-ending elements open one line rather than several.
            if (getElementText(element).endsWith("\n") && lastLine.getBounds2D().getWidth() > 0.0011) {
                lastLine = new Area(new Rectangle2D.Double(
                        centerWasFound ? cd.getX() : 0,
                        lastLine.getBounds2D().getY() + fontSettings.getFont().getSize2D(),
                        0.001, 0.001));
                lineBounds.add(lastLine);
            }
            element = documentIterator.next();
        }
        return cd.getCenter();
    }

    /**
     * Leaves holding only a line break are skipped so they add no box to the layout.
     */
    private boolean isValidComponent(Element element) {
        String text = getElementText(element);
        return !"\n".equals(text) && !"\r".equals(text);
    }

    private String getElementText(Element element) {
        try {
            return document.getText(element.getStartOffset(), element.getEndOffset() - element.getStartOffset());
        } catch (BadLocationException e) {
            return "";
        }
    }

    /**
     * Places the element's box at the line's current right edge and y, then grows the line by it;
     * e.g. a line reaching x = 12 at y = 0 and an element 8 wide give a box spanning x 12 to 20.
     */
    private Area getElementBounds(Area lastLineArea, Element element, boolean isFirstLine) {
        Area elementArea = new Area(getTextBounds(element));
        Rectangle2D lastLineBounds = lastLineArea.getBounds2D();
        double xPos = isFirstLine ? 0.0 : lastLineBounds.getMaxX();
        elementArea.transform(AffineTransform.getTranslateInstance(xPos, lastLineBounds.getY()));
        lastLineArea.add(elementArea);
        return elementArea;
    }

    /**
     * Gathers the x and y extents of the center-marked boxes; NaN in minX or minY marks an axis
     * with no box yet, so the first box sets both bounds outright. Boxes spanning x 12..20 and
     * 20..26 give a centre x of 19.
     */
    private class CenterDelta {

        private double minX = Double.NaN;
        private double maxX = 0.0;
        private double minY = Double.NaN;
        private double maxY = 0.0;

        void add(Rectangle2D b) {
            if (uninitializedX()) {
                initializeX(b);
                return;
            }
            minX = Math.min(minX, b.getMinX());
            maxX = Math.max(maxX, b.getMaxX());
        }

        private boolean uninitializedX() {
            return Double.isNaN(minX);
        }

        private void initializeX(Rectangle2D b) {
            minX = b.getMinX();
            maxX = b.getMaxX();
        }

        void addHeight(Rectangle2D b) {
            if (uninitializedY()) {
                initializeY(b);
                return;
            }
            minY = Math.min(minY, b.getMinY());
            maxY = Math.max(maxY, b.getMaxY());
        }

        private boolean uninitializedY() {
            return Double.isNaN(minY);
        }

        private void initializeY(Rectangle2D b) {
            minY = b.getMinY();
            maxY = b.getMaxY();
        }

        double getX() {
            return getCenter().getX();
        }

        Point2D getCenter() {
            return new Point2D.Double((maxX + minX) / 2, (maxY + minY) / 2);
        }
    }

    /**
     * Measures the text with the font derived in its bold or italic style at the settings' size;
     * italic replaces the bold width factor rather than compounding it, so bold italic text is
     * widened by 1.1, and height is padded by a quarter.
     */
    private Rectangle2D getTextBounds(Element element) {
        AttributeSet attributes = element.getAttributes();
        int style = 0;
        double sizeModifier = 1.0;

        if (StyleConstants.isBold(attributes)) {
            style |= Font.BOLD;
            sizeModifier = 1.05;
        }

        if (StyleConstants.isItalic(attributes)) {
            style |= Font.ITALIC;
            sizeModifier = 1.1;
        }
        Font font = fontSettings.getFont().deriveFont(style);

        String elementText = getElementText(element);
        FontRenderContext fontRenderContext = fontSettings.getFontRenderingContext();
        GlyphVector glyphVector = font.createGlyphVector(fontRenderContext, elementText);
        Rectangle2D bounds = glyphVector.getVisualBounds();
        double dy = bounds.getMaxY();
        double width = bounds.getWidth() * sizeModifier;
        double height = bounds.getHeight() * 1.25;

        // The GlyphView is built and queried under a lock on the GlyphView class, serializing this
        // step across threads. y comes from the view's vertical alignment less the glyphs' depth
        // below the baseline, e.g. alignment 0.75, height 20 and depth 2 give y = 3.
        synchronized (GlyphView.class) {
            GlyphView glyphView = new GlyphView(element);
            float alignment = glyphView.getAlignment(1);
            double y = (1.0 - alignment) * height - dy;
            return new Rectangle2D.Double(0, y, width, height);
        }
    }
}

package beldetia.marvin.paint.internal.texgraphics;

import beldetia.marvin.paint.internal.fontsettings.FontSettings;

import java.awt.Font;
import java.awt.font.GlyphVector;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.GlyphView;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.View;

/**
 * Internal helper class to collect data about the given document.
 *
 */
class ElementData {

    /** The height multiplier of the patch area. */
    static final double PATCH_SIZE_HEIGHT_MODIFIER = 1.25;

    /** The <code>FontSettings</code> to use in rendering. */
    private final FontSettings fontSettings;

    /** The <code>Element</code> in the StyledDocument. */
    private final Element element;

    /** The text of the Element. */
    private final String text;

    /** Indicates whether the element is used when calculating bounds. */
    private boolean valid;

    /**
     * The <code>Bounds</code> of the element. Can be null, if not set with
     * <code>determineTextBounds()</code>.
     */
    private Rectangle2D bounds;

    /**
     * The height correction for the bounds, for cases when the original view
     * used on determining bounds and the created glyph has different height.
     */
    private double heightCorrection;

    /**
     * The width correction for the bounds, for cases when the original view
     * used on determining bounds and the created glyph has different width.
     */
    private double widthCorrection;

    /**
     * The vertical correction of the patch area, for cases when the original
     * view used on determining bounds and the created glyph has different
     * height.
     */
    private double patchCorrection;

    /**
     * Constructs an ElementData object to collect bounds and patch information
     * about the given <code>Element</code>.
     *
     * @param fontSettings the fontsetting to use on creating the glyph
     * @param parentDocument the document that owns the element
     * @param elementToCover the element to cover
     */
    ElementData(FontSettings fontSettings, StyledDocument parentDocument,
                       Element elementToCover) {

        this.fontSettings = fontSettings;
        this.element = elementToCover;
        this.text = getElementText(parentDocument, elementToCover);
    }

    /**
     * Calculates the bounds for the element, if is appropriate to do so.
     *
     * @return whether bounds could be calculated
     */
    boolean calculateBoundsIfValid(boolean isPrinting) {
        // Validity is re-evaluated each layout pass because the printing flag can differ between
        // calls.
        valid = isValidContent( isPrinting);
        if (valid) {
            determineTextBounds();
        }
        return valid;
    }

    /** Returns whether the referenced text segment ends with a line feed. */
    boolean endsWithLF() {
        return text.endsWith("\n");
    }

    Rectangle2D getBounds() {
        return bounds;
    }

    Element getElement() {
        return element;
    }

    double getHeightCorrection() {
        return heightCorrection;
    }

    double getPatchCorrection() {
        return patchCorrection;
    }

    double getWidthCorrection() {
        return widthCorrection;
    }

    /** Returns the text stored by this ElementData. */
    String getText() {
        return text;
    }

    /**
     * Calculates and returns the highest point y of the given glyphvector.
     *
     * @param v the glyphvector to parse
     *
     * @return the maximum of all maximum positive height in the bounds of the
     * glyphvector
     */
    private double calculateMaxHeight(GlyphVector v) {
        double dy = 0;

        for (int i = 0; i < v.getNumGlyphs(); i++) {
            dy = Math.max(dy, v.getGlyphVisualBounds(i).getBounds2D().getMaxY());
        }

        return dy;
    }

    /**
     * Creates and returns the <code>GlyphVector</code> for this element.
     * @param style the style of the Element
     * @return the corresponding <code>GlyphVector</code>
     */
    private GlyphVector createElementOutlineShape(int style) {
        Font font = fontSettings.getFont().deriveFont(style);
        return font.createGlyphVector(
                fontSettings.getFontRenderingContext(),
                text);
    }

    /**
     * Determines the bounds of the <code>Element</code> using the
     * <code>GlyphVector</code>. It does it by translating the bottom left side
     * of the bounds space, so it can continue the next bounds with an
     * appropriate x shift.
     */
    private void determineTextBounds() {
        AttributeSet attributes = element.getAttributes();
        int style = Font.PLAIN;
        double sizeModifier = 1;
        if (StyleConstants.isBold(attributes)) {
            style |= Font.BOLD;
            // Bold and italic glyphs are widened by a fixed factor; if both apply, italic's 1.1
            // wins since it is set last.
            sizeModifier = 1.05;
        }
        if (StyleConstants.isItalic(attributes)) {
            style |= Font.ITALIC;
            sizeModifier = 1.1;
        }

        GlyphVector v = createElementOutlineShape(style);
        // determine the highest position of the GlyphVector
        double dy = calculateMaxHeight(v);

        // Half the lowest glyph bottom is the patch offset; e.g. a glyph bottom of 4 shifts its
        // patch by 2.
        patchCorrection = dy / 2;

        Rectangle2D outlineBounds = new Area(v.getOutline()).getBounds2D();

        // the bounds precalculated
        double width = outlineBounds.getWidth() * sizeModifier;
        // Height is padded by a quarter, so a 12 unit outline gives a 15 unit tall box.
        double height = outlineBounds.getHeight() * PATCH_SIZE_HEIGHT_MODIFIER;

	    // GlyphView operations are serialized across threads
	    synchronized (GlyphView.class){
		    GlyphView glyphView = new GlyphView(element);

		    // The real Glyph bounds
		    double widthG = glyphView.getMaximumSpan(View.X_AXIS);
		    double heightG = glyphView.getMaximumSpan(View.Y_AXIS);

		    // equality in the real bounds and the calculated ones doesn't
		    // necessary mean that the glyph is painted correctly
		    widthCorrection = Math.round(widthG - width) / 2d;
		    heightCorrection = (heightG - height) / 2d;

		    // store as bounds
		    bounds = new Rectangle2D.Double(
		            0,
		            (1 - glyphView.getAlignment(View.Y_AXIS)) * height - dy,
		            width,
		            height);
	    }
    }

    /**
     * Gets the text of the element from the document.
     * @param document the document that referenced the element
     * @param element the element referenced by this ElementData object
     * @return the text data the element contains
     */
    private String getElementText(StyledDocument document, Element element) {
        String elementText = null;
        try {
            elementText = document.getText(
                    element.getStartOffset(),
                    element.getEndOffset() - element.getStartOffset());
        } catch (BadLocationException e) {
            // On an invalid range the text is empty, so the element is neither a line feed nor
            // ends with one.
            elementText = "";
        }

        return elementText;
    }

    /**
     * Determines whether <code>Element</code> is usable to collect information
     * about it. Elements are valid for further operations when:
     * <ul>
     * <li>the element is a content element
     * <li>its font size is above 2 if it is painted on a printing device
     * </ul>
     *
     * @param isPrinting indicate if it is a printing device,
     *      in which case small text are excluded
     *
     * @return <code>true</code> if the <code>Element</code> is valid,
     * <code>false</code> otherwise
     */
    private boolean isValidContent(boolean isPrinting) {
        Element element = getElement();
        if (AbstractTeXGraphics.ELEMENT_NAME_CONTENT.equals(element.getName())) {
            AttributeSet attributes = element.getAttributes();

            // Font sizes of 2 or less are kept on screen but skipped on printers.
            if (!isPrinting || StyleConstants.getFontSize(attributes) > 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * The tokens that count as LF.
     * @return whether text is a single LF or CR
     */
    boolean isLF() {
        return "\n".equals(text) || "\r".equals(text);
    }
}

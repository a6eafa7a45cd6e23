/*
 * Rewrites the character attributes of a StyledDocument so its text uses the sizes and family of
 * the given FontSettings, and can also tighten paragraph line spacing. setStyle walks every
 * element in document order but changes only those named "content". AbstractTeXGraphics calls it
 * in its constructor before it measures any bounds.
 */
package beldetia.marvin.paint.internal.texgraphics;

import beldetia.marvin.paint.internal.fontsettings.FontSettings;

import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Contains basic utilities that work on a StyledDocument.
 *
 */
class StyleDocumentUtils {
    /**
     * Modifies the document with the given type of reference font.
     *
     * @param fontSettings the type of the font to use
     * @param document the document to modify
     */
    static void setStyle(FontSettings fontSettings, StyledDocument document) {
        ElementIterator iterator = new ElementIterator(document);
        for (Element element = iterator.next(); element != null; element =
                iterator.next()) {

            int length = element.getEndOffset() - element.getStartOffset();

            if (element.getName().equals(AbstractTeXGraphics.ELEMENT_NAME_CONTENT)) {
                MutableAttributeSet attr =
                        new SimpleAttributeSet(element.getAttributes());

                double size = -1;

                // A run of size 8 counts as small text and takes the small font's size. Any other
                // size takes the regular font's size.
                if (StyleConstants.getFontSize(attr) == 8) {
                    size = fontSettings.getSmallFont().getSize2D();
                }
                else {
                    size = fontSettings.getFont().getSize2D();
                }

                if (StyleConstants.isSubscript(attr)
                        || StyleConstants.isSuperscript(attr)) {
                    // Subscripts and superscripts shrink to 85 percent. For example, 12 becomes
                    // 10.2, which the int cast below truncates to 10.
                    size *= 0.85;
                }

                StyleConstants.setFontSize(attr, (int) size);
                StyleConstants.setFontFamily(
                        attr, fontSettings.getFont().getFamily());

                // The attribute set starts as a copy of the element's own attributes, and false
                // means merge rather than replace. So bold, italic and script flags survive.
                document.setCharacterAttributes(element.getStartOffset(),
                        length, attr, false);
            }
        }
    }

    static void setSmallerLineSpacing(StyledDocument document) {
        MutableAttributeSet atts = new SimpleAttributeSet();
        // The negative spacing is applied to every paragraph in the document.
        StyleConstants.setLineSpacing(atts,-0.2f);
        document.setParagraphAttributes(0, document.getLength(), atts, false);
    }
}

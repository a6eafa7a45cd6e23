package beldetia.marvin.paint.internal.texgraphics;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledDocument;

/**
 * A helper enumerator to handle the position of a TeX string as atom label on
 * an object.
 *
 */
public enum LabelPosition {
    /**
     * Label is right oriented. The first occurrence of the symbol in the label
     * marks the centered segment.
     */
    RIGHT {
        @Override
        int getBeginIndex(StyledDocument document, String symbol) {
            try {
                String s = document.getText(0, document.getLength());
                int index = s.indexOf(symbol);
                // If the symbol is absent, centering falls back to the first character.
                return index >= 0 ? index : 0;
            } catch (BadLocationException e) {
                return 0;
            }
        }
    },
    /**
     * Label is left oriented. The last occurrence of the symbol in the label
     * marks the centered segment.
     */
    LEFT {
        int getBeginIndex(StyledDocument document, String symbol) {
            // Default start is the last getLength characters, used if the symbol is absent or the
            // text cannot be read.
            int begin = document.getLength() - getLength(document, symbol);

            try {
                String s = document.getText(0, document.getLength());
                int lastIndexOf = s.lastIndexOf(symbol);
                begin = lastIndexOf >= 0 && lastIndexOf < s.length() ? lastIndexOf : begin;
            } catch (BadLocationException e) {
            }

            return begin;
        }
    },
    /** Label is center oriented. */
    CENTER {
        @Override
        int getBeginIndex(StyledDocument document, String symbol) {
            return 0;
        }

        @Override
        int getLength(StyledDocument document, String symbol) {
            return document.getLength();
        }
    };

    /** The <code>Style</code> for center aligned segments. */
    static final SimpleAttributeSet centerAttribute;

    static {
        centerAttribute = new SimpleAttributeSet();
        // Only the name attribute is set, and the call is non-replacing, so existing fonts and
        // colors in the marked range stay.
        centerAttribute.addAttribute(AttributeSet.NameAttribute, "AtomLabel");
    }

    /**
     * Sets character attribute of document elements. Sets the marked sequence
     * to the center align style attribute.
     *
     * @param symbol the symbol of the current atom
     * @param document the document to mark
     */
    void markDocument(StyledDocument document, String symbol) {
        int beginIndex = getBeginIndex(document, symbol);
        document.setCharacterAttributes(
                beginIndex,
                getLength(document, symbol),
                centerAttribute,
                false);
    }

    /** Returns with the begin index of the centered position. */
    abstract int getBeginIndex(StyledDocument document, String label);

    /**
     * Returns with the length of the marked area.
     * @param document the document which contains the the label
     * @param symbol the label to align
     * @return the length of the label; 1 if the given symbol length is zero
     */
    int getLength(StyledDocument document, String symbol) {
        // At least one character is marked, so an empty symbol still marks one position.
        return Math.max(1, symbol.length());
    }
}

package beldetia.struc.builders.graphical;

import beldetia.core.builders.graphical.TextBoxBuilder;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;

import java.awt.Color;
import java.awt.Font;
import java.util.EnumSet;
import java.util.Set;

/**
 * To build a TextBox object: define the box with the setTopLeftCoordinate
 * and setBottomRightCoordinate methods, set the default text properties
 * of the box, add some text with addText and select some of them with
 * selectText setting them a text property separately. Finally, call add to add
 * the TextBox to the document ready.
 */
public class DefaultTextBoxBuilder implements TextBoxBuilder {
    /**
     * The document receives the box only in add(). Until then every setter edits this private
     * textBox directly.
     */
    private final transient MDocument document;
    private final transient MTextBox textBox;
    /**
     * Set once by add(). After that, the guarded setters throw IllegalStateException.
     */
    private transient boolean constructed = false;

    public DefaultTextBoxBuilder(MDocument document) {
        this.document = document;
        textBox = new MTextBox();
        textBox.setAutoSize(true);
        textBox.setAutoHeight(true);
    }

    /**
     * Set the top left coordinate of the corresponding textbox
     * @param coordinate the coordinate
     * @throws IllegalStateException if {@link #add()} method has been called.
     */
    @Override
    public void setTopLeftCoordinate(DPoint3 coordinate) {
        if (constructed) throw new IllegalStateException("Text box already added to the document. It is not possible to change it.");
        // Corner 0 is the top left and corner 2 the bottom right. The opposite corner is read
        // back, so setting one corner keeps the other.
        textBox.setCorners(new MPoint(coordinate), textBox.getPoint(2));
    }

    /**
     * Set the bottom right coordinate of the corresponding textbox
     * @param coordinate the coordinate
     * @throws IllegalStateException if {@link #add()} method has been called.
     */
    @Override
    public void setBottomRightCoordinate(DPoint3 coordinate) {
        if (constructed) throw new IllegalStateException("Text box already added to the document. It is not possible to change it.");
        textBox.setCorners(textBox.getPoint(0), new MPoint(coordinate));
    }

    /**
     * Set the default font color.
     * @param color the color
     * @throws IllegalStateException if {@link #add()} method has been called.
     */
    @Override
    public void setDefaultFontColor(Color color) {
        if (constructed) throw new IllegalStateException("Text box already added to the document. It is not possible to change it.");
        textBox.setColor(color);
    }

    /**
     * Set the background color of the text box.
     * @param color the color
     * @throws IllegalStateException if {@link #add()} method has been called.
     */
    @Override
    public void setBackgroundColor(Color color) {
        if (constructed) throw new IllegalStateException("Text box already added to the document. It is not possible to change it.");
        textBox.setBackground(color);
    }

    @Override
    public void setFrameColor(Color color) {
        if (constructed) throw new IllegalStateException("Text box already added to the document. It is not possible to change it.");
        textBox.setLineColor(color);
    }

    /**
     * Adds normal text at end of the frameText of the TextBox object.
     * @throws IllegalStateException if {@link #add()} method has been called.
     */
    @Override
    public void addText(String text) {
        if (constructed) throw new IllegalStateException("Text box already added to the document. It is not possible to change it.");
        // The cursor is moved to the end without extending a selection, so addString appends
        // rather than writing at an earlier selection.
        textBox.setCursorPos(textBox.getText().length(), false);
        textBox.addString(text);
    }

    /**
     * Selects text within the text box. Does nothing if the text box is empty.
     * 
     * @param beginIndex the beginning index, inclusive.
     * @param endIndex the ending index, exclusive. If endIndex is set to -1,
     * then every character from beginIndex to the end will be considered.
     * @throws IllegalArgumentException if beginIndex is less than 0;
     * if endIndex is less than -1; or either of them is bigger than the end of the frameText
     * @throws IllegalStateException if {@link #add()} method has been called.
     */
    @Override
    public void selectText(int beginIndex, int endIndex) {
        if (constructed) throw new IllegalStateException("Text box already added to the document. It is not possible to change it.");
        // This return comes before the argument checks, so on an empty box even negative indices
        // are silently ignored.
        if (textBox.getText().length() == 0) return;

        if (beginIndex < 0) {
            throw new IllegalArgumentException("The begin index is smaller than 0.");
        }
        if (endIndex < -1) {
            throw new IllegalArgumentException("The end index is smaller than -1.");
        }
        // Both indices may equal the text length; with a length of 5, selectText(5, 5) is
        // accepted.
        if (textBox.getText().length() < endIndex) {
            throw new IllegalArgumentException("The end index is bigger than the lenght of the text.");
        }
        if (textBox.getText().length() < beginIndex) {
            throw new IllegalArgumentException("The begin index is bigger than the lenght of the text.");
        }
        // Placing the cursor without selecting first drops any earlier selection. The second
        // call then extends it to endIndex, or to the end of the text when endIndex is -1.
        textBox.setCursorPos(beginIndex, false);
        textBox.setCursorPos(endIndex == -1 ? textBox.getText().length() : endIndex, true);
    }

    /**
     * Set the font color of the corresponding selected text.
     * @param color the color
     * @throws IllegalStateException if {@link #add()} method has been called.
     */
    @Override
    public void setSelectedFontColor(Color color) {
        if (constructed) throw new IllegalStateException("Text box already added to the document. It is not possible to change it.");
        textBox.setCurrentForeground(color);
    }

    /**
     * Set the font of the corresponding selected text.
     * @param family the font family name.
     * @param style the text style, one of the FontStyle constants.
     * @param size the font size in points.
     * @throws IllegalStateException if {@link #add()} method has been called.
     */
    @Override
    public void setSelectedFont(String family, FontStyle style, int size) {
        if (constructed) throw new IllegalStateException("Text box already added to the document. It is not possible to change it.");
        // A single style is wrapped in a one-element set so both overloads share one code path.
        setSelectedFont(family, EnumSet.of(style), size);
    }

    @Override
    public void setSelectedFont(String family, Set<FontStyle> style, int size) {
        if (constructed) throw new IllegalStateException("Text box already added to the document. It is not possible to change it.");
        // Bold and italic become AWT Font style bits. Sub- and superscript become a vertical shift
        // instead.
        int boldItalic = getBoldItalicFlagsFrom(style);
        double subSuperDeltaY = getSupSuperFrom(style);
        // The sign of the shift decides the level: -0.6 gives -1, 0.6 gives 1 and no shift gives
        // 0.
        int sublevel = subSuperDeltaY == 0 ? 0 : subSuperDeltaY>0 ? 1 : -1;

        int beforeStartSublevel = 0;
        // The selection bounds are saved first, because moving the cursor to read the preceding
        // attributes replaces the selection. selectText restores it afterwards.
        int start = textBox.getSelectionStartPos();
        int end = textBox.getSelectionEndPos();
        // At position 0 there is no preceding text, so its level counts as 0.
        if (start > 0) {
            textBox.setCursorPos(start, false);
            MTextAttributes before = textBox.getTextAttributesAtCursor();
            beforeStartSublevel = before.getSubLevel();
        }
        // no vertical shift if the preceding text is already on the same level
        if (beforeStartSublevel == sublevel) subSuperDeltaY = 0;

        selectText(start, end);
        MFont font = new MFont(family, boldItalic, size);
        // Shifted text is drawn at scale 0.7, while level-0 text keeps the default scale.
        textBox.setCurrentTextAttributes(new MTextAttributes(1023,
                sublevel, textBox.getCurrentForeground(), font,
                sublevel == 0 ? MTextAttributes.DEFAULT.getScale() : 0.7,
                0, subSuperDeltaY));
    }

    private double getSupSuperFrom(Set<FontStyle> style) {
        // If both SUBSCRIPT and SUPERSCRIPT are given, whichever the set iterates last wins.
        double flags = 0;
        for (FontStyle f : style) {
            if (f.equals(FontStyle.SUBSCRIPT)) flags = -0.6;
            else if (f.equals(FontStyle.SUPERSCRIPT)) flags = 0.6;
        }
        return flags;
    }

    private int getBoldItalicFlagsFrom(Set<FontStyle> style) {
        // Other styles, PLAIN included, add no bits here, so PLAIN together with BOLD still yields
        // bold.
        int flags = 0;
        for (FontStyle f : style) {
            if (f.equals(FontStyle.BOLD)) flags |= Font.BOLD;
            else if (f.equals(FontStyle.ITALIC)) flags |= Font.ITALIC;
        }
        return flags;
    }

    /**
     * Adds the object to the invocation document.
     * @throws IllegalStateException if {@link #add()} method has been called.
     */
    @Override
    public void add() {
        if (constructed) throw new IllegalStateException("Text box already added to the document. It is not possible to add it again.");
        // The selection is cleared before the box is handed over, so builder-time selections do
        // not stay on the document's object.
        textBox.unselectContents();
        document.addObject(textBox);
        // This is marked only after addObject returns, so if adding throws, the builder remains
        // usable.
        constructed = true;
    }

    /**
     * Sets the vertical and horizontal alignment of the TextBox.
     *
     * @param vertical the vertical alignment
     * @param horizontal the horizontal alignment
     * @throws IllegalArgumentException if an argument specifies an unknown type of
     *         VerticalAlignment or HorizontalAlignment.
     */
    @Override
    public void setAlignment(VerticalAlignment vertical, HorizontalAlignment horizontal) {
        // If the horizontal value is rejected, the vertical alignment has already been applied
        // when the exception is thrown.
        switch (vertical) {
            case BOTTOM:
                textBox.setVerticalAlignment(2);
                break;
            case CENTER:
                textBox.setVerticalAlignment(1);
                break;
            case TOP:
                textBox.setVerticalAlignment(0);
                break;
            default:
                throw new IllegalArgumentException("Unknown vertical type.");
        }
        switch (horizontal) {
            case CENTER:
                textBox.setHorizontalAlignment(1);
                break;
            case LEFT:
                textBox.setHorizontalAlignment(0);
                break;
            case RIGHT:
                textBox.setHorizontalAlignment(2);
                break;
            default:
                throw new IllegalArgumentException("Unknown horizontal type.");
        }
    }

    @Override
    public void setDefaultFont(String family, FontStyle style) {
        if (constructed) throw new IllegalStateException("Text box already added to the document. It is not possible to change it.");
        setDefaultFont(family, EnumSet.of(style));
    }

    @Override
    public void setDefaultFont(String family, Set<FontStyle> style) {
        if (constructed) throw new IllegalStateException("Text box already added to the document. It is not possible to change it.");
        // PLAIN resets the bits gathered so far, so the result depends on iteration order. Bold or
        // italic seen after PLAIN are kept; those seen before are dropped.
        int flags = 0;
        for (FontStyle f : style) {
            switch (f) {
                case BOLD: flags |= Font.BOLD; break;
                case ITALIC: flags |= Font.ITALIC; break;
                case SUBSCRIPT:
                // Sub- and superscript are only accepted for selected text through
                // setSelectedFont, which applies the vertical shift.
                case SUPERSCRIPT: throw new IllegalArgumentException("Subscript and superscript can't be default font");
                case PLAIN: flags = 0; break;
                default:
                    throw new IllegalArgumentException("Unknown font style.");
            }
        }

        // The family is set even for an empty style set, which leaves the style at 0.
        textBox.setBaseFontFamily(family);
        textBox.setBaseFontStyle(flags);
    }
}

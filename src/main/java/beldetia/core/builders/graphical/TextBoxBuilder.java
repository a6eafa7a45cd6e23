package beldetia.core.builders.graphical;

import beldetia.struc.DPoint3;

import java.awt.Color;
import java.util.Set;

/**
 * Textbox builder.
 *
 */
public interface TextBoxBuilder {
    
    /* ============== INNER TYPES FOR BUILDER ===================*/
    
    /**
     * Type of vertical alignment for the text.
     */
    enum VerticalAlignment {TOP, CENTER, BOTTOM, };

    /**
     * Type of horizontal alignment for the text.
     */
    enum HorizontalAlignment {LEFT, CENTER, RIGHT, };

    /**
     * Style of the text.
     */
    enum FontStyle{BOLD, ITALIC, SUBSCRIPT, SUPERSCRIPT, PLAIN,  }
    
    /**
     * Sets the alignment of the textbox.
     * 
     * @param vertical
     *            Alignment of the text vertically in the box.
     * @param horizontal 
     *            Alignment of the text horizontally in the box.
     */
    void setAlignment(final VerticalAlignment vertical, final HorizontalAlignment horizontal);
    
    /**
     * Sets the left top coordinate of the textbox builder.
     * @param leftTopPoint
     */
    void setTopLeftCoordinate(final DPoint3 leftTopPoint);

    /**
     * Sets the bottom right coordinate of the textbox builder.
     * @param rightBottomPoint
     */
    void setBottomRightCoordinate(final DPoint3 rightBottomPoint);
    
    /**
     * Sets the default font colour of the textbox builder.
     * @param fontColor
     *             Colour of the font.
     */
    void setDefaultFontColor(final Color fontColor);
    
    /**
     * Sets the background colour of the textbox builder.
     * @param backgroundColor
     *            Colour of the background.
     */
    void setBackgroundColor(final Color backgroundColor);
    
    /**
     * Sets the colour of the frame of the textbox builder.
     * @param frameColor
     *            Colour of the frame.
     */
    void setFrameColor(final Color frameColor);
    
    /**
     * Sets the default font, and its format, of the textbox builder.
     * @param fontName
     *            Name of the font for the text.
     * @param fontStyle
     *            Format of the font for the text.
     */
    void setDefaultFont(final String fontName, final FontStyle fontStyle);
    
    /**
     * Sets the default font, and its format, of the textbox builder.
     * @param fontName
     *            Name of the font for the text.
     * @param styles
     *            Format of the font for the text.
     */
    void setDefaultFont(final String fontName, final Set<FontStyle> styles);
    
    /**
     * Sets the text of the textbox builder.
     * @param text
     *           Text to add to the builder.
     */
    void addText(final String text);
    
    /**
     * Sets the text that has to be formatted.
     * @param startIndex
     *             Index where the text to add starts.
     * @param length
     *              Length (number of letters) of the text.
     */
    void selectText(final int startIndex, final int length);
    
    /**
     * Sets the font colour of the textbox builder.
     * @param fontColor
     *            Colour of the font.
     */
    void setSelectedFontColor(final Color fontColor);
    
    /**
     * Sets the font, and its format, of the textbox builder.
     * @param fontName
     *            Name of the font for the text.
     * @param fontStyle
     *            Format of the font for the text.
     * @param characterCount
     *            The formattable text.
     */
    void setSelectedFont(final String fontName, final FontStyle fontStyle, final int characterCount);
    
    /**
     * Sets the font, and its format, of the textbox builder.
     * @param fontName
     *            Name of the font for the text.
     * @param styles
     *            Format of the font for the text.
     * @param characterCount
     *            The formattable text.
     */
    void setSelectedFont(final String fontName, final Set<FontStyle> styles, final int characterCount);
    
    /**
     * Creates the textbox.
     */
    void add();

}

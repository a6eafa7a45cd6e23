package beldetia.marvin.modules.datatransfer.table.comwrapper;

import java.awt.Font;

/**
 * Enables to read/write the cell font related properties. Cell font
 * specifies the format of the cell data. The font has a
 * family name <i>(FontFamily)</i> which specifies the shape of the type,
 * the size <i>(Size)</i> and style <i>(Style)</i> of the font: BOLD,
 * UNDERLINED, ITALIC, etc. Corresponding to the java.awt.Font super fonts,
 * the following font families are used:
 * <ul>
 * <li>Serif
 * <li>SansSerif
 * <li>Monospaced
 * </ul>
 * Cell font enumerator values:
 * <ul>
 * <li>DEFAULT
 * <li>BOLD
 * <li>ITALIC
 * <li>BOLD_ITALIC
 * <li>UNDERLINE
 * <li>BOLD_UNDERLINE
 * <li>ITALIC_UNDERLINE
 * <li>BOLD_ITALIC_UNDERLINE
 * </ul>
 * Cell font alignment enumerator. The alignment uses 3 bits for vertical and 3 bits for horizontal alignment.
 * <ul>
 * <li>DEFAULT        = 0   vertical: default,  horizontal: default
 * <li>TOPLEFT        = 9   vertical: top,      horizontal: left
 * <li>TOPCENTER      = 17  vertical: top,      horizontal: center
 * <li>TOPRIGHT       = 33  vertical: top,      horizontal: right
 * <li>MIDDLELEFT     = 10  vertical: middle,   horizontal: left
 * <li>MIDDLECENTER   = 18  vertical: middle,   horizontal: center
 * <li>MIDDLERIGHT    = 34  vertical: middle,   horizontal: right
 * <li>BOTTOMLEFT     = 12  vertical: bottom,   horizontal: left
 * <li>BOTTOMCENTER   = 20  vertical: bottom,   horizontal: center
 * <li>BOTTOMRIGHT    = 36  vertical: bottom,   horizontal: right
 * </ul>
 */
public interface CellFont {

    /**
     * The ordinal of each constant is the integer written to the COM Style property, so the
     * declaration order must stay as listed: bit 1 bold, bit 2 italic, bit 4 underline.
     */
    public static enum FontStyle{
        /*
          Defines the Font Style of the cell.

            Cell font enumerator values:
                  0 - Undefined. The font is not defined.
                  1 - Bold. The font is shown in bold.
                  2 - Italic. The font is shown in italic.
                  3 - Bold italic. The font is shown in bold italic.
                  4 - Underline. The font is shown underlined.
                  5 - Bold underline. The font is shown in bold letters and underlined.
                  6 - Italic underline. The font is shown in italic and underlined.
                  7 - Bold italic underline. The font is shown in bold italic letters and underlined.

          * */

        @SuppressWarnings("javadoc")
        DEFAULT, BOLD, ITALIC, BOLD_ITALIC, UNDERLINE, BOLD_UNDERLINE, ITALIC_UNDERLINE, BOLD_ITALIC_UNDERLINE;

        /**
         * Maps the AWT style bits plus the separate underline flag to one of the eight constants;
         * AWT fonts carry no underline bit, so the caller has to supply it.
         */
        public static FontStyle fromJavaFont(Font f, boolean isUnderLined){
            int javastyle = f.getStyle();
            // Bold is tested first, so BOLD plus ITALIC gives BOLD_ITALIC, ordinal 3, which is 1
            // plus 2.
            if((javastyle & Font.BOLD) == Font.BOLD){
                if((javastyle & Font.ITALIC) == Font.ITALIC){
                    if(isUnderLined){
                        return BOLD_ITALIC_UNDERLINE;
                    }
                    return BOLD_ITALIC;
                } else {
                    if(isUnderLined){
                        return BOLD_UNDERLINE;
                    }
                    return BOLD;
                }
            } else if ((javastyle & Font.ITALIC) == Font.ITALIC){
                if(isUnderLined){
                    return ITALIC_UNDERLINE;
                }
                return ITALIC;
            } else if(isUnderLined){
                return UNDERLINE;
            }
            // A PLAIN font that is not underlined maps to DEFAULT, ordinal 0.
            return DEFAULT;
        }

        /**
         * Any integer outside 0 to 7 read from the COM side gives DEFAULT rather than an
         * exception.
         */
        public static FontStyle valueOf(int ordinal){
            for(FontStyle s:FontStyle.values()){
                if(s.ordinal() == ordinal){
                    return s;
                }
            }
            return DEFAULT;
        }

    }

    /**
     * The stored value, not the ordinal, is sent over COM: the low three bits hold vertical (1
     * top, 2 middle, 4 bottom) and the next three hold horizontal (8 left, 16 center, 32 right).
     * For example, MIDDLERIGHT is 2 plus 32, which gives 34.
     */
    public static enum FontAlignment{
        /*
          Cell font alignment enumerator.

          The alignment uses 3 bits for vertical and 3 bits for horizontal alignment.
          0 - Default: vertical: default,  horizontal: default      ( 0).
          1 - Top left:      vertical: top,      horizontal: left   ( 9).
          2 - Top center:    vertical: top,      horizontal: center (17).
          3 - Top right:     vertical: top,      horizontal: right  (33).
          4 - Middle left:   vertical: middle,   horizontal: left   (10).
          5 - Middle center: vertical: middle,   horizontal: center (18).
          6 - Middle right:  vertical: middle,   horizontal: right  (34).
          7 - Bottom left:   vertical: bottom,   horizontal: left   (12).
          8 - Bottom center: vertical: bottom,   horizontal: center (20).
          9 - Bottom right:  vertical: bottom,   horizontal: right  (36).

         * */
        DEFAULT(0),
        TOPLEFT(9),
        TOPCENTER(17),
        TOPRIGHT(33),
        MIDDLELEFT(10),
        MIDDLECENTER(18),
        MIDDLERIGHT(34),
        BOTTOMLEFT(12),
        BOTTOMCENTER(20),
        BOTTOMRIGHT(36);

        private int value = 0;

        @SuppressWarnings("javadoc")
        FontAlignment(int value){
            this.value = value;
        }

        public int getValue() { return value; }

        /**
         * Matches on the encoded bit value, not on the ordinal. Combinations that are not listed,
         * such as 0 vertical with 8 horizontal, fall back to DEFAULT.
         */
        public static FontAlignment valueOf(int value){
            for(FontAlignment a:FontAlignment.values()){
                if(a.getValue() == value){
                   return a;
                }
            }
            return DEFAULT;
        }

    }

    /**
     * Copies the family, size and style of the given Java font.
     * @param f  the source font
     * @param isUnderLined  whether the font is underlined
     */
    public void setFontFrom(Font f, boolean isUnderLined );

    /**
     * Returns the font family of the cell font.
     * @return
     */
    String getFontFamily();

    /**
     * Modifies the font family of the cell font.
     * @param family
     */
    void setFontFamily(String family);

    /**
     * Returns the size of the cell font.
     * @return
     */
    int getFontSize();

    /**
     * Modifies the size of the cell font.
     * @param size
     */
    void setFontSize(int size);

    /**
     * Returns the font style of the cell font.
     * @return
     */
    FontStyle getFontStyle();

    /**
     * Modifies the font style of the cell font.
     * @param style
     */
    void setFontStyle(FontStyle style);

    /**
     * Returns the alignment of a cell. Present only, when defined.
     * @return
     */
    FontAlignment getAlignment();

    /**
     * Modifies the alignment of a cell.
     * @param alignment
     *  The new alignment.
     */
    void setAlignment(FontAlignment alignment);

}

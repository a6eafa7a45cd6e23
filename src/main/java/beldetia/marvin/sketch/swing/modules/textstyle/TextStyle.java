/*
 * Holds one unchangeable text style: a font, a color and two alignments kept as enum ordinals. One
 * constructor parses all seven keys from properties, and getAsProperties writes the same keys back
 * in the same formats, so a style can be stored and read again. A missing or malformed value makes
 * the parsing constructor throw, such as NumberFormatException, IllegalArgumentException or
 * NullPointerException.
 */
package beldetia.marvin.sketch.swing.modules.textstyle;

import beldetia.struc.graphics.MFont;

import java.awt.Color;
import java.awt.Font;
import java.util.Properties;

public class TextStyle
{

    static final String FONT_COLOR = "fontColor";
    static final String IS_ITALIC = "isItalic";
    static final String IS_BOLD = "isBold";

    static final String FONT_SIZE = "fontSize";
    static final String FONT_NAME = "fontName";
    static final String HORIZONTAL_ALIGNMENT = "horizontalAlignment";
    static final String VERTICAL_ALIGNMENT = "verticalAlignment";

    /**
     * The int alignments are ordinals of these constants, and the preferences panel uses them
     * directly as combo indices, so reordering the constants changes what stored ints mean.
     */
    enum HorizontalAlignment {
        LEFT, CENTER, RIGHT
    }

    enum VerticalAlignment {
        TOP, CENTER, BOTTOM
    }

    private final MFont font;
    private final Color fontColor;
    private final int verticalAligment;
    private final int horizontalAligment;

    TextStyle( Properties defaultProps )
    {
        font = createFont( defaultProps );
        fontColor = createColor( defaultProps );
        horizontalAligment = createHorizontalAligment( defaultProps );
        verticalAligment = createVerticalAligment( defaultProps );
    }

    TextStyle( MFont font, Color fontColor, int verticalAligment, int horizontalAligment )
    {
        this.font = font;
        this.fontColor = fontColor;
        this.verticalAligment = verticalAligment;
        this.horizontalAligment = horizontalAligment;
    }

    private MFont createFont( Properties defaultProps )
    {
        String fontName = defaultProps.getProperty( FONT_NAME );
        int style = Font.PLAIN;
        // Boolean.valueOf is true only for "true" in any case, and a missing or other value gives
        // false; bold and italic both set combine to Font.BOLD | Font.ITALIC, that is 3.
        if (Boolean.valueOf( defaultProps.getProperty( IS_ITALIC ) ))
        {
            style |= Font.ITALIC;
        }
        if (Boolean.valueOf( defaultProps.getProperty( IS_BOLD ) ))
        {
            style |= Font.BOLD;
        }
        // A missing or non-integer size throws NumberFormatException here.
        int fontSize = Integer.valueOf( defaultProps.getProperty( FONT_SIZE ) );
        MFont mfont = new MFont( fontName, style, fontSize );
        return mfont;
    }

    private Color createColor( Properties defaultProps )
    {
        String value = defaultProps.getProperty( FONT_COLOR );
        // Drops the first character, expected to be "#", and reads the rest as hex RGB; "#ff0000"
        // gives 0xFF0000, red, and Color(int) makes it fully opaque.
        return new Color( Integer.parseInt( value.substring( 1 ), 16 ) );
    }

    private int createVerticalAligment( Properties defaultProps )
    {
        // Upper-casing lets "bottom" in a file match BOTTOM, which is stored as ordinal 2.
        return VerticalAlignment.valueOf( defaultProps.getProperty( VERTICAL_ALIGNMENT )
                .toUpperCase() ).ordinal();
    }

    private int createHorizontalAligment( Properties defaultProps )
    {
        return HorizontalAlignment.valueOf( defaultProps.getProperty( HORIZONTAL_ALIGNMENT )
                .toUpperCase() ).ordinal();
    }

    public MFont getFont()
    {
        return font;
    }

    public Color getFontColor()
    {
        return fontColor;
    }

    public int getHorizontalAlignment()
    {
        return horizontalAligment;
    }

    public int getVerticalAlignment()
    {
        return verticalAligment;
    }

    public Properties getAsProperties()
    {
        Properties props = new Properties();
        props.put( FONT_NAME, font.getFamily() );
        // The size is truncated to an int, so a 10.5 point font is saved as "10".
        props.put( FONT_SIZE, String.valueOf( (int) font.getSizeDouble() ));
        props.put( IS_ITALIC, String.valueOf( font.isItalic() ));
        props.put( IS_BOLD, String.valueOf( font.isBold() ));
        // getRGB puts alpha in the top byte, so an opaque color gives eight hex digits; red gives
        // "ffff0000", and dropping the first two leaves "#ff0000".
        props.put( FONT_COLOR, "#" + Integer.toHexString( fontColor.getRGB() ).substring( 2 ) );
        // Writes the lower-case constant name, which createHorizontalAligment accepts again after
        // upper-casing.
        props.put( HORIZONTAL_ALIGNMENT, String.valueOf( HorizontalAlignment.values()[horizontalAligment] ).toLowerCase() );
        props.put( VERTICAL_ALIGNMENT, String.valueOf( VerticalAlignment.values()[verticalAligment] ).toLowerCase() );
        return props;
    }

}

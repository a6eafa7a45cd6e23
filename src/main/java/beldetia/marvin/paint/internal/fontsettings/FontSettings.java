package beldetia.marvin.paint.internal.fontsettings;

import beldetia.common.util.tex.FontType;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

/**
 * The fonts used to paint labels: a base font and the small, italic, bold and big bold fonts
 * derived from it, with their measures in one render context.
 */
public interface FontSettings {

    /**
     * The base font; the other fonts are derived from it.
     */
    Font getFont();

    Font getSmallFont();

    Font getItalicFont();

    Font getBoldFont();

    Font getBigBoldFont();

    /** Bounds of the text written in the font of the given type. */
    Rectangle2D getBounds(String text, FontType type);

    /** The same settings built on another base font and graphics. */
    FontSettings deriveWithNewBaseFont(Font newBaseFont, Graphics2D graphics);

    /**
     * Ascent, descent and height depend on the text as well as the font type, not on the font
     * alone.
     */
    float getAscent(String text, FontType type);

    float getDescent(String text, FontType type);

    float getHeight(String text, FontType type);

    /**
     * All measures of these settings are taken in this one render context.
     */
    FontRenderContext getFontRenderingContext();

    /** Whether the other settings use the same base font. */
    boolean isSimilar(FontSettings fontSettings);
}

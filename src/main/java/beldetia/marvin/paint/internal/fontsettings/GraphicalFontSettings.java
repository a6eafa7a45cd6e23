/*
 * Supplies a base font plus small, italic, bold and big bold variants, each created on first
 * request and cached. It measures text in any of these fonts with one font render context taken
 * from the base font's metrics for the given graphics. Ascent, descent and height come from the
 * line metrics of the measured text. When one of them is zero, the code falls back to integer
 * FontMetrics values, cached per font type in three maps that are always filled together.
 * Subclasses override deriveWithFonts so that settings derived from a new base font keep their own
 * type.
 */
package beldetia.marvin.paint.internal.fontsettings;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.util.FontUtil;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.EnumMap;

class GraphicalFontSettings implements FontSettings {

    /**
     * Tolerance for size comparison in sameFonts; sizes closer than this count as equal.
     */
    private static final double DOUBLE_PRECISION = 0.000001d;

    private final Font baseFont;
    private final Graphics2D graphics2d;
    /**
     * The three caches are only filled by updateCache, which writes all three for a type at once.
     */
    private final EnumMap<FontType, Integer> ascentCache = new EnumMap<>(FontType.class);
    private final EnumMap<FontType, Integer> descentCache = new EnumMap<>(FontType.class);
    private final EnumMap<FontType, Integer> heightCache = new EnumMap<>(FontType.class);

    private Font smallFont;
    private Font italicFont;
    private Font boldFont;
    private Font bigBoldFont;
    private FontRenderContext fontRenderingContext;

    public GraphicalFontSettings(Font baseFont, Graphics2D graphics) {
        this.baseFont = baseFont;
        this.graphics2d = graphics;
    }

    @Override
    public Font getFont() {
        return baseFont;
    }

    @Override
    public Font getSmallFont() {
        if (smallFont == null) {
            // Scales the size: a 13 pt base gives 13 × 0.7692308 ≈ 10 pt.
            smallFont = baseFont.deriveFont(baseFont.getSize2D() * 0.7692308f);
        }
        return smallFont;
    }

    @Override
    public Font getItalicFont() {
        if (italicFont == null) {
            // Passing only a style keeps the base size, unlike the small and big bold variants.
            italicFont = baseFont.deriveFont(Font.ITALIC);
        }
        return italicFont;
    }

    @Override
    public Font getBoldFont() {
        if (boldFont == null) {
            boldFont = baseFont.deriveFont(Font.BOLD);
        }
        return boldFont;
    }

    @Override
    public Font getBigBoldFont() {
        if (bigBoldFont == null) {
            // Bold at one and a half times the size: a 12 pt base gives an 18 pt bold font.
            bigBoldFont = baseFont.deriveFont(Font.BOLD, baseFont.getSize2D() * 1.5f);
        }
        return bigBoldFont;
    }

    @Override
    public Rectangle2D getBounds(String text, FontType type) {
        // Bounds use the shared render context from the base font, whichever font type is
        // measured.
        return getFont(type).getStringBounds(text, getFontRenderingContext());
    }

    private Font getFont(FontType type) {
        // Goes through the public getters so that lazy creation happens and subclass overrides
        // apply; a type without a case here raises a RuntimeException.
        switch (type) {
            case Normal:
                return getFont();
            case Bold:
                return getBoldFont();
            case BigBold:
                return getBigBoldFont();
            case Small:
                return getSmallFont();
            case Italic:
                return getItalicFont();
            default:
                throw new RuntimeException("Not handled font type");
        }
    }

    /**
     * <p>deriveWithFonts.</p>
     *
     * @param newBaseFont a {@link java.awt.Font} object.
     * @param graphics a {@link java.awt.Graphics2D} object.
     * @return a {@link beldetia.marvin.paint.internal.fontsettings.GraphicalFontSettings} object.
     */
    protected GraphicalFontSettings deriveWithFonts(Font newBaseFont, Graphics2D graphics) {
        return new GraphicalFontSettings(newBaseFont, graphics);
    }

    /** {@inheritDoc} */
    @Override
    public FontSettings deriveWithNewBaseFont(Font newBaseFont, Graphics2D graphics) {
        // Dispatches to deriveWithFonts so that a subclass returns an instance of its own type
        // with its settings kept.
        return deriveWithFonts(newBaseFont, graphics);
    }

    /** {@inheritDoc} */
    @Override
    public float getAscent(String text, FontType type) {
        // A null text is measured with a sample string; a zero ascent falls back to the cached
        // integer ascent of the whole font.
        String measureText = (text == null) ? "f" : text;
        float ascent = getFont(type).getLineMetrics(measureText, getFontRenderingContext()).getAscent();
        return ascent == 0 ? getCachedValue(type, ascentCache) : ascent;
    }

    /** {@inheritDoc} */
    @Override
    public float getDescent(String text, FontType type) {
        String measureText = (text == null) ? "q" : text;
        // Same scheme as getAscent, with its own sample string and the descent cache.
        float descent = getFont(type).getLineMetrics(measureText, getFontRenderingContext()).getDescent();
        return descent == 0 ? getCachedValue(type, descentCache) : descent;
    }

    /** {@inheritDoc} */
    @Override
    public float getHeight(String text, FontType type) {
        String measureText = (text == null) ? "fq" : text;
        // Same scheme again; the fallback height from FontMetrics includes leading.
        float height = getFont(type).getLineMetrics(measureText, getFontRenderingContext()).getHeight();
        return height == 0 ? getCachedValue(type, heightCache) : height;
    }

    private int getCachedValue(FontType type, EnumMap<FontType, Integer> map) {
        // On a miss, updateCache fills all three maps for this type, so the second lookup finds a
        // value and later misses for other metrics of the same type are avoided.
        Integer ret = map.get(type);
        if (ret == null) {
            updateCache(type);
            ret = map.get(type);
        }
        return ret;
    }

    private void updateCache(FontType type) {
        // Metrics come from the font of the requested type with the stored graphics, so different
        // types get separate cache entries.
        FontMetrics fontMetrics = FontUtil.getFontMetrics(getFont(type), graphics2d);
        ascentCache.put(type, fontMetrics.getAscent());
        descentCache.put(type, fontMetrics.getDescent());
        heightCache.put(type, fontMetrics.getHeight());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Shows only the base font; two settings with different multipliers print alike.
        sb.append("[{");
        sb.append(baseFont);
        sb.append("}]");
        return sb.toString();
    }

    @Override
    public FontRenderContext getFontRenderingContext() {
        if (fontRenderingContext == null) {
            // Created once from the base font and reused for every font type.
            fontRenderingContext = FontUtil.getFontMetrics(baseFont, graphics2d).getFontRenderContext();
        }
        return fontRenderingContext;
    }

    @Override
    public boolean isSimilar(FontSettings fontSettings) {
        // A null argument gives false; only the base fonts are compared, not the derived variants,
        // multipliers or graphics.
        return fontSettings != null && sameFonts(getFont(), fontSettings.getFont());
    }

    private boolean sameFonts(final Font font, final Font otherFont) {
        if (font == null && otherFont == null) {
            return true;
        }
        if (font == null || otherFont == null) {
            return false;
        }

        // Name and style must match exactly, while sizes may differ by less than the tolerance:
        // 12.0 and 12.0000005 count as similar, 12.0 and 12.01 do not.
        return font.getName().equals(otherFont.getName()) &&
               font.getStyle() == otherFont.getStyle() &&
               Math.abs(font.getSize2D() - otherFont.getSize2D()) < DOUBLE_PRECISION;
    }
}

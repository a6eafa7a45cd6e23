package beldetia.marvin.paint.internal.fontsettings;

import java.awt.Font;
import java.awt.Graphics2D;

/**
 * Creates font settings from a base font; the graphics, when given, supplies the render context.
 */
public final class FontSettingsFactory {

    private FontSettingsFactory() {
    }

    /**
     * Small and big bold fonts get the default sizes of the plain graphical settings.
     */
    public static FontSettings buildFromGraphicalFonts(Font baseFont, Graphics2D graphics) {
        return new GraphicalFontSettings(baseFont, graphics);
    }

    /**
     * Font settings whose small and big bold fonts are the base font scaled by the given
     * multipliers.
     */
    public static FontSettings buildFromGraphicalFonts(Font baseFont, Graphics2D graphics,
            float smallFontMultiplier, float bigFontMultiplier) {
        // Multipliers scale the base font size: 0.5 on a 12-point font gives 6-point small text.
        return new CustomScaledFontSettings(baseFont, graphics, smallFontMultiplier, bigFontMultiplier);
    }
}

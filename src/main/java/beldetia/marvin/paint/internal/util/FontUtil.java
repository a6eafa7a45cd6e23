package beldetia.marvin.paint.internal.util;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Font measuring helpers.
 */
public final class FontUtil {

    /** Graphics used to measure text when no graphics is given: antialiased, fractional metrics. */
    private static final Graphics2D MEASURING_GRAPHICS;

    static {
        // A 1×1 image is enough because only metrics are read and nothing is drawn.
        MEASURING_GRAPHICS = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        MEASURING_GRAPHICS.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        MEASURING_GRAPHICS.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    private FontUtil() {
    }

    /**
     * Metrics of the font in the given graphics, or in an offscreen antialiased graphics when it
     * is null.
     */
    public static FontMetrics getFontMetrics(Font font, Graphics2D graphics) {
        // The given graphics' own hints apply, so its metrics may differ from the offscreen ones.
        if (graphics != null) {
            return graphics.getFontMetrics(font);
        }
        // The one offscreen graphics is shared by all callers, so it is used only while holding
        // its lock.
        synchronized (MEASURING_GRAPHICS) {
            return MEASURING_GRAPHICS.getFontMetrics(font);
        }
    }
}

/*
 * Holds the mutable state that one paint pass reads: the drawing scale, cached font settings, the
 * viewport corner and screen size, a centralized flag and a color collection. The scale and the
 * font cache are coupled. A real scale change drops the cached normal font settings, and the next
 * call to getFontSettings(FontSettings) installs the supplied instance in their place. The corner
 * and screen are final objects whose values are overwritten rather than replaced.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.internal.fontsettings.FontSettings;

import java.awt.Dimension;
import java.awt.geom.Point2D;

public class PaintSettings {

    private double scale;
    private transient FontSettings fontSettings;
    private transient FontSettings stereoFontSettings;

    private final Point2D corner = new Point2D.Double(0, 0);
    private final Dimension screen = new Dimension(0, 0);

    private boolean centralized;

    private ColorCollection colors;

    public PaintSettings() {
        scale = MolPainterCommon.DEFAULT_PAINT_SCALE;
    }

    public PaintSettings(double scale) {
        this.scale = scale;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        // Compares magnitudes with a 1e-6 tolerance, so tiny or sign-only changes keep both the
        // scale and the cached fonts. A real change clamps the scale to at least 0.1 (0.05 becomes
        // 0.1) and clears fontSettings.
        if (Math.abs(Math.abs(scale) - Math.abs(this.scale)) > 0.000001) {
            double z = Math.max(0.1, scale);
            this.scale = z;
            this.fontSettings = null;
        }
    }

    public FontSettings getFontSettings() {
        return fontSettings;
    }

    public void setFontSettings(FontSettings fontSettings) {
        this.fontSettings = fontSettings;
    }

    public FontSettings getStereoFontSettings() {
        // With no stereo fonts set, stereo labels fall back to the normal font settings, which may
        // themselves be null.
        if (stereoFontSettings == null) {
            return fontSettings;
        }
        return stereoFontSettings;
    }

    public void setStereoFontSettings(FontSettings stereoFontSettings) {
        this.stereoFontSettings = stereoFontSettings;
    }

    public Point2D getCorner() {
        // Returns a copy, so callers cannot move the stored corner.
        return new Point2D.Double(corner.getX(), corner.getY());
    }

    public void setCorner(Point2D corner) {
        this.corner.setLocation(corner.getX(), corner.getY());
    }

    public Dimension getScreen() {
        return screen;
    }

    public void setScreen(Dimension screen) {
        this.screen.setSize(screen.getWidth(), screen.getHeight());
    }

    public boolean isCentralized() {
        return centralized;
    }

    public void setCentralized(boolean centralized) {
        this.centralized = centralized;
    }

    public ColorCollection getColors() {
        return colors;
    }

    public void setColors(ColorCollection colors) {
        this.colors = colors;
    }

    /**
     * Keeps an existing cached instance and ignores the argument. The argument is stored and
     * returned only when the cache is empty, either initially or after setScale cleared it.
     */
    public FontSettings getFontSettings(FontSettings fontSettingsFor) {
        if (getFontSettings() == null) {
            setFontSettings(fontSettingsFor);
        }

        return getFontSettings();
    }
}

package beldetia.marvin.paint.internal.bond;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.GraphicalPointCalculator;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.colors.FogCalculator;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * What a bond painter reads while it paints: settings, transformations, colours and fonts.
 */
public interface BondPainterContext {

    /**
     * Turns atom locations into graphical points for the current view.
     */
    MolPainterTransformations getTransformations();

    MolPainterCommon getCommon();

    /** The paint scale. */
    double getScale();

    /** Calculator of graphical coordinates. */
    GraphicalPointCalculator getGpCalc();

    /**
     * Foreground and selection colours are read from here.
     */
    ColorCollection getColors();

    /** Width of the bond lines in pixels. */
    double getLineThickness();

    /**
     * Font settings are tied to the graphics they measure text on.
     */
    FontSettings getFontSettings(Graphics2D g);

    Color getBackground();

    /** The fog calculator for depth cueing, or null. */
    FogCalculator getFogCalculator();
}

/*
 * Bond painter context that carries fixed values handed over at construction: point calculator,
 * background, font settings, scale, line thickness, colours, common helper, transformations and
 * fog calculator. Instances are made through the builder, which checks most values for null before
 * calling the package-private constructor. Every getter returns the stored value unchanged, and no
 * field is reassigned after construction.
 */
package beldetia.marvin.paint.internal.context.bond;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.GraphicalPointCalculator;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.bond.BondPainterContext;
import beldetia.marvin.paint.internal.colors.FogCalculator;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;

import java.awt.Color;
import java.awt.Graphics2D;

class DefaultBondPainterContext implements BondPainterContext {
    private GraphicalPointCalculator gpCalc;
    private Color backgroundColor;
    private FontSettings fontSettings;
    private double scale;
    private double lineThickness;
    private ColorCollection colorCollection;
    private MolPainterCommon common;
    private MolPainterTransformations transformations;
    private FogCalculator fogCalculator;

    /**
     * Performs no checks itself; the null checks live in the builder's create method.
     */
    DefaultBondPainterContext(
            GraphicalPointCalculator gpCalc,
            Color backgroundColor,
            FontSettings fontSettings,
            double scale,
            double lineThickness,
            ColorCollection colorCollection,
            MolPainterCommon common,
            MolPainterTransformations transformations,
            FogCalculator fogCalculator
    ) {
        this.gpCalc = gpCalc;
        this.backgroundColor = backgroundColor;
        this.fontSettings = fontSettings;
        this.scale = scale;
        this.lineThickness = lineThickness;
        this.colorCollection = colorCollection;
        this.common = common;
        this.transformations = transformations;
        this.fogCalculator = fogCalculator;
    }

    /**
     * Entry point for callers outside the class; the builder's own constructor is package-private.
     */
    public static DefaultBondPainterContextBuilder builder() {
        return new DefaultBondPainterContextBuilder();
    }

    @Override
    public MolPainterTransformations getTransformations() {
        return transformations;
    }

    @Override
    public MolPainterCommon getCommon() {
        return common;
    }

    @Override
    public double getScale() {
        return scale;
    }

    @Override
    public GraphicalPointCalculator getGpCalc() {
        return gpCalc;
    }

    @Override
    public ColorCollection getColors() {
        return colorCollection;
    }

    @Override
    public double getLineThickness() {
        return lineThickness;
    }

    @Override
    public FontSettings getFontSettings(Graphics2D g) {
        return fontSettings;
    }

    @Override
    public Color getBackground() {
        return backgroundColor;
    }

    @Override
    public FogCalculator getFogCalculator() {
        return fogCalculator;
    }

    @Override
    public String toString() {
        return "DefaultBondPainterContext{" +
               "gpCalc=" + gpCalc +
               ", backgroundColor=" + backgroundColor +
               ", fontSettings=" + fontSettings +
               ", scale=" + scale +
               ", lineThickness=" + lineThickness +
               ", colorCollection=" + colorCollection +
               ", common=" + common +
               ", transformations=" + transformations +
               ", fogCalculator=" + fogCalculator +
               '}';
    }
}

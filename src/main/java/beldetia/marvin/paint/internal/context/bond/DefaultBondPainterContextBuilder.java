/*
 * Collects the values for a bond painter context through chained setters and then creates the
 * context in one step. Each setter overwrites the earlier value and returns this builder. The
 * create method rejects null object references with a NullPointerException whose message names the
 * field, and passes the fog calculator through without a check. The builder keeps its values after
 * creating a context, so each call to the create method yields a new context from the current
 * values.
 */
package beldetia.marvin.paint.internal.context.bond;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.GraphicalPointCalculator;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.colors.FogCalculator;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;

import com.google.common.base.Preconditions;

import java.awt.Color;

public class DefaultBondPainterContextBuilder {

    private GraphicalPointCalculator gpCalc;
    private Color backgroundColor;
    private FontSettings fontSettings;
    /**
     * Defaults to 0.0 when setScale is never called; the same holds for lineThickness.
     */
    private double scale;
    private double lineThickness;
    private ColorCollection colorCollection;
    private MolPainterCommon common;
    private MolPainterTransformations transformations;
    private FogCalculator fogCalculator;

    /**
     * Package-private so that DefaultBondPainterContext.builder() is the way in from elsewhere.
     */
    DefaultBondPainterContextBuilder() {
    }

    public DefaultBondPainterContextBuilder setGpCalc(GraphicalPointCalculator gpCalc) {
        this.gpCalc = gpCalc;
        return this;
    }

    public DefaultBondPainterContextBuilder setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public DefaultBondPainterContextBuilder setFontSettings(FontSettings fontSettings) {
        this.fontSettings = fontSettings;
        return this;
    }

    public DefaultBondPainterContextBuilder setScale(double scale) {
        this.scale = scale;
        return this;
    }

    public DefaultBondPainterContextBuilder setLineThickness(double lineThickness) {
        this.lineThickness = lineThickness;
        return this;
    }

    public DefaultBondPainterContextBuilder setColorCollection(ColorCollection colorCollection) {
        this.colorCollection = colorCollection;
        return this;
    }

    public DefaultBondPainterContextBuilder setCommon(MolPainterCommon common) {
        this.common = common;
        return this;
    }

    public DefaultBondPainterContextBuilder setTransformations(MolPainterTransformations transformations) {
        this.transformations = transformations;
        return this;
    }

    public DefaultBondPainterContextBuilder setFogCalculator(FogCalculator fogCalculator) {
        this.fogCalculator = fogCalculator;
        return this;
    }

    /**
     * Checks run in field order, so when several values are missing the message names the first
     * unset one.
     */
    public DefaultBondPainterContext createDefaultBondPainterContext() {
        Preconditions.checkNotNull(gpCalc, "'gpCalc' must be not null!");
        Preconditions.checkNotNull(backgroundColor, "'backgroundColor' must be not null!");
        Preconditions.checkNotNull(fontSettings, "'fontSettings' must be not null!");
        // The doubles are boxed before the check, so these two lines always pass; an unset scale
        // or thickness reaches the context as 0.0.
        Preconditions.checkNotNull(scale, "'scale' must be not null!");
        Preconditions.checkNotNull(lineThickness, "'lineThickness' must be not null!");
        Preconditions.checkNotNull(colorCollection, "'colorCollection' must be not null!");
        Preconditions.checkNotNull(common, "'common' must be not null!");
        Preconditions.checkNotNull(transformations, "'transformations' must be not null!");
        // fogCalculator may still be null here, which the context then returns from
        // getFogCalculator.
        return new DefaultBondPainterContext(
            gpCalc, backgroundColor, fontSettings, scale, lineThickness,
            colorCollection, common, transformations, fogCalculator);
    }
}

/*
 * Turns the global painter context into a bond painter context. Each call to derive reads the
 * current common settings, paint settings, transformations, fonts and fog calculator, and feeds
 * them to the builder. The scale is read as a plain number when derive is called, so derive must
 * run again after the scale changes for a context to carry the new value.
 */
package beldetia.marvin.paint.internal.context.bond;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.GraphicalPointCalculator;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.paint.internal.bond.BondPainterContext;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;

/**
 * Derives a bond painter context from the current state of the global painter context.
 */
public class BondPainterContextDerivator {

    private final GlobalPainterContext globalContext;

    public BondPainterContextDerivator(GlobalPainterContext globalContext) {
        this.globalContext = globalContext;
    }

    /**
     * @return a new snapshot with the current scale, colours, fonts and fog calculator
     */
    public BondPainterContext derive() {
        MolPainterCommon common = globalContext.getCommon();
        PaintSettings paintSettings = globalContext.getPaintSettings();
        // Colours from the paint settings take precedence; the global colour collection is used
        // only when the paint settings have none.
        ColorCollection colors = paintSettings.getColors() != null ? paintSettings.getColors()
                : globalContext.getColorCollection();
        double scale = paintSettings.getScale();
        // The line thickness comes from the same scale that is stored in the context. The point
        // calculator and the context are given the transformations from the same global context.
        return DefaultBondPainterContext.builder()
                .setGpCalc(new GraphicalPointCalculator(common, globalContext.getTransformations()))
                .setBackgroundColor(colors.getBackground())
                .setFontSettings(globalContext.getFontSettings(null))
                .setScale(scale)
                .setLineThickness(common.getLineThicknessForScale(scale))
                .setColorCollection(colors)
                .setCommon(common)
                .setTransformations(globalContext.getTransformations())
                .setFogCalculator(globalContext.getFogCalculator())
                .createDefaultBondPainterContext();
    }
}

/*
 * Chooses the Paint used to draw one bond, either a single color or a two-color gradient between
 * the bond's endpoints. A forced color wins outright. Otherwise each end takes its atom's color,
 * the bond-set color overrides both ends when present, and dimming is applied when dimmed drawing
 * is on. For 3D molecules each end color is then fogged by that atom's depth through the
 * FogCalculator.
 */
package beldetia.marvin.paint.internal.colors;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.GraphicalPointCalculator;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.uif.util.Utils;
import beldetia.struc.DPoint3;
import beldetia.struc.MolBond;
import beldetia.util.Pair;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.geom.Point2D;

public class BondColorProvider extends AbstractColorProvider {

    private final MolBond bond;
    private java.awt.Color forcedColor = null;
    private final Point2D[] endPoints;
    private GraphicalPointCalculator transformer;
    private final FogCalculator fogCalculator;

    public BondColorProvider(MolBond bond, Color forcedColor, Point2D[] endPoints, MolPainterCommon common, ColorCollection colors,
                             GraphicalPointCalculator transformer, FogCalculator fogCalculator) {
        // The document is taken from the bond's parent graph, so the bond must already belong to a
        // graph.
        super(bond.getParent().getDocument(), common, colors);
        this.bond = bond;
        this.forcedColor = forcedColor;
        this.endPoints = endPoints;
        this.transformer = transformer;
        this.fogCalculator = fogCalculator;
    }

    @Override
    public Paint getColoredPaint() {
        Pair<Color, Color> colorPair = getBondColors();
        // Identical end colors need no gradient, so a plain Color is returned.
        if (areEqualColors(colorPair)) {
            return colorPair.left();
        }
        // With coincident endpoints a solid color is returned, because LinearGradientPaint rejects
        // equal start and end points.
        if (areEqualPoints(endPoints[0], endPoints[1])) {
            return colorPair.left();
        }

        // When Utils.needsMRVGUI2915Workaround() is true, a plain two-color GradientPaint is used
        // instead of the fraction-based paint below.
        if (Utils.needsMRVGUI2915Workaround()) {
            return new GradientPaint(endPoints[0], colorPair.left(), endPoints[1], colorPair.right());
        }

        // The color switches in a narrow band near the middle. On a 100-pixel bond, the first
        // color covers 0 to 49 pixels, the blend runs from 49 to 55, and the second color covers
        // the rest.
        float[] fractions = {0.49f, 0.55f};
        return new LinearGradientPaint(endPoints[0], endPoints[1], fractions,
                new java.awt.Color[]{colorPair.left(), colorPair.right()});
    }

    private boolean areEqualColors(Pair<Color, Color> colors) {
        return colors.equals();
    }

    private boolean areEqualPoints(Point2D endPoint, Point2D endPoint1) {
        return endPoints[0].equals(endPoints[1]);
    }

    private Pair<Color, Color> getBondColors() {
        // A forced color gives both ends the same color, and it skips the set-color, dimming and
        // fog steps.
        if (forcedColor != null) {
            return new Pair<>(forcedColor, forcedColor);
        }
        Color color1 = getAtomColor(bond.getAtom1());
        Color color2 = getAtomColor(bond.getAtom2());
        // A non-null bond-set color replaces both atom colors.
        Pair<Color, Color> colorPair = calculateBondSetColor(new Pair<>(color1, color2));
        if (isDimmedColorDrawing()) {
            colorPair.setLeft(calculateDimmedColor(colorPair.left()));
            colorPair.setRight(calculateDimmedColor(colorPair.right()));
        }

        return createFoggyColors(colorPair);
    }

    private Pair<Color, Color> calculateBondSetColor(Pair<Color, Color> colorPair) {
        Color bondSetColor = getBondSetColor(bond);
        if (bondSetColor != null) {
            colorPair.setLeft(bondSetColor);
            colorPair.setRight(bondSetColor);
        }
        return colorPair;
    }

    private Pair<Color, Color> createFoggyColors(Pair<Color, Color> colorPair) {
        // Fog is applied only when the parent graph has dimension 3; otherwise the pair is
        // returned unchanged.
        boolean is3D = bond.getParent().getDim() == 3;
        if (is3D) {
            boolean sameColor = colorPair.equals();
            DPoint3 location = bond.getAtom1().getLocation();
            // The location goes through transformer.calcGP before its z value is used as the fog
            // depth.
            transformer.calcGP(location);
            Color color = fogCalculator.applyFogCalculationFor(colorPair.left(), location.z);
            colorPair.setLeft(color);
            // When both ends share a color, only atom1's depth is used, so the bond stays one
            // uniform color after fogging.
            if (sameColor) {
                colorPair.setRight(color);
            }
            else {
                location = bond.getAtom2().getLocation();
                transformer.calcGP(location);
                color = fogCalculator.applyFogCalculationFor(colorPair.right(), location.z);
                colorPair.setRight(color);
            }
        }
        return colorPair;
    }
}

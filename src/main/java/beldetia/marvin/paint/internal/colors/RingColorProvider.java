/*
 * Produces a single color for painting a whole ring. calculateColor is called for each ring bond:
 * it widens the z range and keeps a shared color while every bond agrees, and clears it for good
 * once two bonds differ. getColoredPaint then falls back to ColorCollection.getColor(0, ...),
 * chosen by background lightness, when no shared color is left. When the fog factor is non-zero it
 * fogs the color at the midpoint of the ring's z range. The ring bonds must be fed in before
 * getColoredPaint is called.
 */
package beldetia.marvin.paint.internal.colors;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.MolBond;

import java.awt.Color;
import java.awt.Paint;

public class RingColorProvider extends AbstractColorProvider {
    
    private final FogCalculator fogCalculator;
    private Color ringColor = null;
    /**
     * Once false, it is never set back to true, and each later calculateColor clears ringColor.
     */
    private boolean ringCanBeColoredHomogenusly = true;
    private FogCalculationContext fogCalculationContext;

    public RingColorProvider(MDocument document, MolPainterCommon common, ColorCollection colors, CTransform3D transformMatrix, FogCalculator fogCalculator) {
        super(document, common, colors);
        this.fogCalculator = fogCalculator;
        this.fogCalculationContext = new FogCalculationContext(transformMatrix);
    }

    @Override
    public Paint getColoredPaint() {
        if (ringColor == null) {
            // The fallback is stored in the field, so later calls start from it rather than from
            // null.
            ringColor = ColorCollection.getColor(0, !ColorCollection.isLight(getBackground()));
        }

        createFoggyColor();
        return ringColor;
    }

    public void calculateColor(MolBond molBond) {
        fogCalculationContext.setZSpreading(molBond);

        if (!ringCanBeColoredHomogenusly) {
            ringColor = null;
            return;
        }

        if (ringColor == null) {
            ringColor = getHomogenBondColor(molBond);
        } else {
            Color bondColor = getHomogenBondColor(molBond);

            // Colors are compared by reference, so two distinct but equal Color objects end
            // homogeneous coloring.
            if (ringCanBeColoredHomogenusly && bondColor != ringColor) {
                ringColor = null;
                ringCanBeColoredHomogenusly = false;
            } else if (!ringCanBeColoredHomogenusly) {
                ringColor = null;
            }
        }
    }

    private Color getHomogenBondColor(MolBond molBond) {
        if (!ringCanBeColoredHomogenusly) {
            return null;
        }

        Color color = getBondSetColor(molBond);
        if (color != null) {
            return color;
        }

        return getBondColorByAtoms(molBond);
    }

    private Color getBondColorByAtoms(MolBond molBond) {
        Color atom1Color = getAtomColor(molBond.getAtom1());
        Color atom2Color = getAtomColor(molBond.getAtom2());
        // Atoms agree only when both colors are non-null and the same object. Any mismatch marks
        // the ring as non-homogeneous.
        boolean sameColors = atom1Color != null && atom1Color == atom2Color;
        if (sameColors) {
            return atom1Color;
        } else {
            ringCanBeColoredHomogenusly = false;
            return null;
        }
    }

    private void createFoggyColor() {
        int fogFactor = common.getFogFactor();
        // A fog factor of 0 leaves the ring color untouched.
        if (fogFactor != 0) {
            double maxZCoordinate = fogCalculationContext.getMaxZCoordinate();
            double minZCoordinate = fogCalculationContext.getMinZCoordinate();
            // The ring is fogged at its mean depth. For example, a z range from 2 to 6 fogs at z =
            // 4.
            this.ringColor = fogCalculator.applyFogCalculationFor(ringColor, (minZCoordinate + maxZCoordinate) / 2);
        }
    }
}

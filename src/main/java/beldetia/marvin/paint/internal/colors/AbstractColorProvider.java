package beldetia.marvin.paint.internal.colors;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.canvas.layers.SelectionDisplayConstants;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.awt.Color;
import java.awt.Paint;

/**
 * Base of the providers of the paint of atoms, bonds and rings: colours by the colour scheme and
 * the atom and bond sets of the document.
 */
public abstract class AbstractColorProvider {

    /** Share of the background in a dimmed colour. */
    private static final double DIMMING = 0.6;

    /**
     * This may be null: a label provider passes null for an atom that has no parent molecule.
     */
    protected final MDocument document;
    protected final MolPainterCommon common;
    protected final ColorCollection colors;

    protected AbstractColorProvider(MDocument document, MolPainterCommon common, ColorCollection colors) {
        this.document = document;
        this.common = common;
        this.colors = colors;
    }

    public abstract Paint getColoredPaint();

    /** @return the colour of the atom by its set or the colour scheme */
    protected Color getAtomColor(MolAtom atom) {
        return common.getColor(atom, document, colors);
    }

    /** @return the colour of the bond's set when set colouring is on and the set has one, or null */
    protected Color getBondSetColor(MolBond bond) {
        if (!common.isSetColoringEnabled()) {
            return null;
        }
        return common.getBondSetColor(bond.getSetSeq(), document, colors);
    }

    /**
     * In delete (warning) mode the structure is drawn dimmed, so that what is removed stands out.
     */
    protected boolean isDimmedColorDrawing() {
        Color selection = colors.getSelectionColor();
        return SelectionDisplayConstants.LIGHTBG_RUBBER_COLOR.equals(selection)
                || SelectionDisplayConstants.DARKBG_RUBBER_COLOR.equals(selection);
    }

    /** @return the colour faded toward the background */
    protected Color calculateDimmedColor(Color color) {
        return DefaultFogCalculator.mix(color, getBackground(), DIMMING);
    }

    protected Color getBackground() {
        return colors.getBackground();
    }
}

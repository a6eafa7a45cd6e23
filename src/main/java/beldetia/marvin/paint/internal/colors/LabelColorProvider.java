package beldetia.marvin.paint.internal.colors;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.Paint;

/**
 * The colour of an atom label: by the atom's set or the colour scheme, dimmed in delete mode and
 * fogged by the depth of the atom in 3D.
 */
public class LabelColorProvider extends AbstractColorProvider {

    private final MolAtom atom;
    private final DPoint3 screenCoordinate;
    private final FogCalculator fogCalculator;

    public LabelColorProvider(MolAtom atom, DPoint3 screenCoordinate, MolPainterCommon common, ColorCollection colors,
            FogCalculator fogCalculator) {
        // An atom without a parent molecule gets a null document.
        super(documentOf(atom), common, colors);
        this.atom = atom;
        this.screenCoordinate = screenCoordinate;
        this.fogCalculator = fogCalculator;
    }

    /** A label colour without fog. */
    public LabelColorProvider(MolAtom atom, MolPainterCommon common, ColorCollection colors) {
        // The fog calculator and coordinate are null here, so labels from this constructor are
        // never fogged.
        this(atom, null, common, colors, null);
    }

    private static beldetia.struc.MDocument documentOf(MolAtom atom) {
        MoleculeGraph parent = atom.getParent();
        return parent != null ? parent.getDocument() : null;
    }

    @Override
    public Paint getColoredPaint() {
        Color color = getAtomColor(atom);
        // Dimming comes before fog, so in delete mode the fog fades the already dimmed colour.
        if (isDimmedColorDrawing()) {
            color = calculateDimmedColor(color);
        }
        MoleculeGraph parent = atom.getParent();
        // Fog needs all of these: a calculator, a screen coordinate and a parent molecule that is
        // 3D. If any is missing, the label keeps its plain colour.
        if (fogCalculator != null && screenCoordinate != null && parent != null && parent.getDim() == 3) {
            color = fogCalculator.applyFogCalculationFor(color, screenCoordinate.z);
        }
        return color;
    }
}

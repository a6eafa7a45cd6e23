/*
 * Represents the charge label of an atom under the pointer and paints a small filled dot at the
 * label's position in the control-point hit color. The position comes from the supplied
 * ChargeAtomLabelPositionCalculator, while the pointer position and equality depend only on the
 * atom.
 */
package beldetia.marvin.sketch.hit;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.calculation.position.ChargeAtomLabelPositionCalculator;
import beldetia.marvin.paint.internal.canvas.layers.HighlightDisplayConstants;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

public class ChargePO extends PointedObject {

    private final MolAtom atom;
    /**
     * Used only by paintMarker and ignored by equals and hashCode, so two instances for the same
     * atom are equal even with different calculators.
     */
    private ChargeAtomLabelPositionCalculator calculator;

    public ChargePO(MolAtom atom, ChargeAtomLabelPositionCalculator calculator) {
        this.atom = atom;
        this.calculator = calculator;
    }

    @Override
    public MolAtom getContainedObject() {
        return atom;
    }

    @Override
    public MPoint getContainedObjectMPointerPos() {
        MolAtom[] atoms = new MolAtom[1];
        atoms[0] = atom;
        return new MAtomSetPoint(atoms);
    }

    @Override
    public void paintMarker(Graphics2D graphics2D, MolPainterCommon common, MolPainterTransformations transformations, MDocument doc) {
        // The calculator's point is used as is, without the transformations that the other markers
        // apply to atom locations.
        Point2D center = calculator.getPosition();
        // At a transform scale of 20 the dot radius is 3.85 and its diameter is 7.7.
        double r = 0.1925 * transformations.getTransformScale();
        // The color is set on a copy so the caller's graphics keeps its own color; the copy is
        // disposed after filling.
        Graphics2D graphics = (Graphics2D) graphics2D.create();
        graphics.setColor(HighlightDisplayConstants.MOBJECT_CONTROLPOINT_HIT_COLOR);
        graphics.fill(new Ellipse2D.Double(center.getX() - r, center.getY() - r, 2.0 * r, 2.0 * r));
        graphics.dispose();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChargePO chargePO = (ChargePO) o;

        return atom != null ? atom.equals(chargePO.atom) : chargePO.atom == null;
    }

    @Override
    public int hashCode() {
        return atom != null ? atom.hashCode() : 0;
    }
}

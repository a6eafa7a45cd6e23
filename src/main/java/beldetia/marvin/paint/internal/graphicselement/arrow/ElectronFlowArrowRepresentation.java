/*
 * Draws an electron-flow arrow as the inherited curved arrow and adds an optional dashed shape
 * when the flow ends on an incipient bond. That bond is two sink atoms with no sink bond, where
 * the source is a bond or one of those two atoms. getOptionalShape lays dashes along the x axis
 * from the origin, sized to the view scale. createTransformedIncipient then rotates them to the
 * direction between the two atoms and moves them to the first one. In every other case, both
 * methods return an empty Area.
 */
package beldetia.marvin.paint.internal.graphicselement.arrow;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.graphics.MEFlow;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;

class ElectronFlowArrowRepresentation extends CurvedArrowRepresentation {

    /**
     * Assigned only after the super constructor returns, so it is still null during that call,
     * which isSinkIncipent handles by returning false.
     */
    private MEFlow eflow;

    public ElectronFlowArrowRepresentation(MEFlow eflow, MolPainterTransformations transformations) {
        super(eflow, transformations);
        this.eflow = eflow;
    }

    @Override
    public Shape getOptionalShape(CTransform3D transformation) {
        if (isSinkIncipent()) {
            MolAtom[] bond = eflow.getSinkAtoms();
            // Both sizes use the absolute scale, so dashes grow with zoom and stay positive under
            // a mirrored transform.
            double strokeWidth = 0.400 * 0.16 * Math.abs(transformation.getScale());
            double dash = Math.abs(0.25666666666666665 * transformation.getScale());
            DPoint3 atom1Loc = new DPoint3();
            bond[0].getLocation(atom1Loc);
            DPoint3 atom2Loc = new DPoint3();
            bond[1].getLocation(atom2Loc);
            transformation.transform(atom1Loc);
            transformation.transform(atom2Loc);
            // The length is measured in view coordinates, so the number of dashes depends on zoom.
            double length = atom1Loc.distance(atom2Loc);
            Path2D incipient = new Path2D.Double();
            // the step is at least one so that the loop always advances
            for (int i = (int) (dash * 2); i < length - dash * 2; i += Math.max(1, 2 * dash)) {
                // Each dash is a closed rectangle dash wide and strokeWidth tall, centred on the x
                // axis.
                incipient.moveTo(i, -strokeWidth / 2);
                incipient.lineTo(i + dash, -strokeWidth / 2);
                incipient.lineTo(i + dash, strokeWidth / 2);
                incipient.lineTo(i, strokeWidth / 2);
                incipient.closePath();
            }
            return createTransformedIncipient(incipient, transformation);
        }
        return new Area();
    }

    private final Shape createTransformedIncipient(Path2D s, CTransform3D transform) {
        if (isSinkIncipent()) {
            MolAtom[] bond = eflow.getSinkAtoms();
            DPoint3 viwStart = new DPoint3(bond[0].getLocation());
            transform.transform(viwStart); // this is the view, not product coordinates!
            DPoint3 viwEnd = new DPoint3(bond[1].getLocation());
            transform.transform(viwEnd); // these are view coords.
            double theta = Math.atan2(viwEnd.y - viwStart.y, viwEnd.x - viwStart.x);
            // Rotation happens about the origin first; preConcatenate then applies the translation
            // after it, placing the dash row at the first sink atom.
            AffineTransform transformation = AffineTransform.getRotateInstance(theta, 0d, 0d);
            // the center of rotation and the start of translate are the same (start)
            transformation.preConcatenate(AffineTransform.getTranslateInstance(viwStart.x, viwStart.y));
            return s.createTransformedShape(transformation);
        }
        return new Area();
    }

    /**
     * Returns true only when both conditions hold: the sink is exactly two atoms without a sink
     * bond, and the source is a bond or is one of those two atoms.
     */
    private boolean isSinkIncipent() {
        boolean isSinkIncipientBond = eflow != null &&
                (eflow.getSinkBond() == null
                        && eflow.getSinkAtoms() != null && eflow.getSinkAtoms().length == 2);
        if (!isSinkIncipientBond)
            return false;
        boolean isIncipient = eflow.getSourceBond() != null ||
                (eflow.getSinkAtoms()[0] == eflow.getSourceAtom() ||
                        eflow.getSinkAtoms()[1] == eflow.getSourceAtom());

        return isSinkIncipientBond && isIncipient;
    }
}

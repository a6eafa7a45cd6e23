/*
 * Computes a skip value for each point reference of an electron flow arrow and stores it with
 * setSkip. First it looks at the sink atom: whether it shows lone pairs, radicals or a charge. It
 * then checks whether any of those lies within 0.34 radians of a direction derived from the
 * arrow's arc, and whether the atom's label is drawn. The visibility result is stored in a field
 * before collisionDetected runs, because that method reads it. Larger skips follow from visible
 * electrons, a collision and a drawn label.
 */
package beldetia.struc.graphics;

import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.util.ArrayList;
import java.util.List;

class EflowSkipCalculator {

    private final MEFlow eflow;
    private boolean isAnyElectronOrChargeVisible;

    private EflowSkipCalculator(MEFlow eflow) {
        this.eflow = eflow;
    }

    /**
     * Single entry point; a fresh instance per call holds the visibility flag for that one
     * computation.
     */
    static void setSkipTo(MEFlow eflow) {
        new EflowSkipCalculator(eflow).calculateAndSetSkip();
    }

    private void calculateAndSetSkip() {
        this.isAnyElectronOrChargeVisible = hasSinkLonePairsOrRadicals() || hasChargeVisible();
        boolean collision = collisionDetected();

        for(int i = 0; i < this.eflow.getPointRefCount(); ++i) {

            // The first point always gets the small value: 0.15 for one electron, otherwise 0.08.
            // Later points get 0.30 when anything on the sink is visible, raised to 0.85 or 0.90
            // on a collision.
            double askip = 0 != i && this.isAnyElectronOrChargeVisible ?
                                (collision ? 0.85 : 0.30) :
                                (1 == this.eflow.getNumElectrons() ? 0.15 : 0.08);
            double bskip = 0 != i && this.isAnyElectronOrChargeVisible ?
                                (collision ? 0.90 : 0.30) :
                                (1 == this.eflow.getNumElectrons() ? 0.15 : 0.08);

            MPoint p = this.eflow.getPointRef(i, null);
            if (p instanceof MAtomSetPoint) {
                MolAtom[] atoms = ((MAtomSetPoint)p).getAtoms();
                // Example: the second point on a single atom, with visible lone pairs, a collision
                // and a nitrogen sink, gives 0.85 plus 0.3 for the label, which is 1.15. The label
                // test always concerns the sink atom, whichever point this is.
                double skip = 1 == atoms.length ? askip : bskip;
                if (this.isLabelVisible()) {
                    skip += 0.3;
                }
                this.eflow.setSkip(i, skip);
            } else if (p instanceof MEFlowBasePoint) {
                // Point types other than these two get no skip set here.
                this.eflow.setSkip(i, 0 == i ? askip : bskip);
            }
        }
    }

    private boolean hasChargeVisible() {
        if (this.eflow.sinkIsAtom()) {
            MolAtom atom = this.eflow.getSinkAtom();
            if (0 != atom.getCharge()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A non-carbon sink always counts as labelled, a carbon only when isCarbonLabelPainted agrees,
     * and a sink that is not an atom never does.
     */
    private boolean isLabelVisible() {
        if (this.eflow.sinkIsAtom()) {
            MolAtom atom = this.eflow.getSinkAtom();
            if (6 == atom.getAtno()) {
                return isCarbonLabelPainted(atom);
            }
            return true;
        }
        return false;
    }

    private boolean isCarbonLabelPainted(MolAtom atom) {
        if (0 < atom.getRadical() ||
                0 != atom.getCharge() ||
                this.isCarbonLabelPaintedByBonds(atom) ||
                atom.isSelected())
            return true;
        return false;
    }

    private boolean isCarbonLabelPaintedByBonds(MolAtom atom) {
        // a carbon with two bonds gets a label only when the bonds are (nearly) collinear
        if (2 == atom.getBondCount()) {
            MolBond bond1 = atom.getBond(0);
            MolBond bond2 = atom.getBond(1);
            DPoint3 otherLoc1 = bond1.getOtherAtom(atom).getLocation();
            DPoint3 otherLoc2 = bond2.getOtherAtom(atom).getLocation();
            double dAngle = calculateAngleDifference(otherLoc1, atom.getLocation(), otherLoc2);
            if (170 <= dAngle && dAngle <= 190)
                return true;
            return false;
        }
        // Any bond count other than two, zero and one included, counts as a painted label.
        return true;
    }

    /**
     * Returns the absolute difference of the two directions seen from the center, in degrees and
     * not wrapped. Neighbours straight across each other give about 180, which falls in the 170 to
     * 190 window.
     */
    private double calculateAngleDifference(DPoint3 firstEnd, DPoint3 center, DPoint3 secondEnd) {
        double phi1 = center.angle2D(firstEnd.x, firstEnd.y);
        double  phi2 = center.angle2D(secondEnd.x, secondEnd.y);
        double dPhi = Math.abs(phi1 - phi2);
        return Math.toDegrees(dPhi);
    }

    private boolean hasSinkLonePairsOrRadicals() {
        if (this.eflow.sinkIsAtom()) {
            List<MElectronContainer> mecs = MElectronContainer.collectMElectronContainersOfAtom(this.eflow.getSinkAtom());
            if (null != mecs && !mecs.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private boolean collisionDetected() {
        if (this.isAnyElectronOrChargeVisible) {
            double eflowAngle = calculateEflowAngle();
            List<Double> radicalsAndLonepairAngles = getRadicalAndLonepairAngles();
            MolAtom atom = this.eflow.getSinkAtom();
            // Charge coordinates come from the atom's temporary objects and, when present, join
            // the list of angles to test.
            DPoint3 chargeCoord = (DPoint3)atom.getTemporaryObject("chargeCoords");

            if (null != chargeCoord) {
                radicalsAndLonepairAngles.add(atom.getLocation().angle2D(chargeCoord.x, chargeCoord.y));
            }

            for (double angle : radicalsAndLonepairAngles) {
                // A collision is any angle strictly inside the window of 0.34 radians on either
                // side of the arrow angle.
                if (this.inBetween(eflowAngle - 0.34, eflowAngle + 0.34, angle)) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean inBetween(double from, double to, double value) {
        if (from < to) {
            return from < value && value < to;
        }
        return to < value && value < from;
    }

    /**
     * Needs at least two point references. The result reduces to the angle toward the arc center
     * minus pi/2, or plus pi/2 for a positive arc angle, which is perpendicular to the radius at
     * the first point. For example, a center lying at angle 0 gives -pi/2 or pi/2.
     */
    private double calculateEflowAngle() {
        DPoint3 startPoint = this.eflow.getPointRef(0, null).getLocation();
        DPoint3 endLoc = this.eflow.getPointRef(1, null).getLocation();
        double angle = this.eflow.getArcAngle();
        DPoint3 arcCenter = MPolyline.getArcCenter(startPoint, endLoc, angle);
        double angleToCenter = startPoint.angle2D(arcCenter.x, arcCenter.y);

        if (0 < angle) {
            return this.normalize( -(Math.PI - (angleToCenter + 0.5*Math.PI)) - Math.PI );
        }
        return this.normalize( -(Math.PI - (angleToCenter + 0.5*Math.PI)) );
    }

    /**
     * Wraps any angle into the range -pi to pi by taking atan2 of its sine and cosine.
     */
    private double normalize(double d) {
        return Math.atan2(Math.sin(d), Math.cos(d));
    }

    private List<Double> getRadicalAndLonepairAngles() {
        MolAtom atom = this.eflow.getSinkAtom();
        DPoint3 atomLoc = atom.getLocation();
        List<Double> radAndLpAngles = new ArrayList<>();
        // Each point of each electron container on the sink adds one direction, measured from the
        // atom's location.
        List<MElectronContainer> mecs = MElectronContainer.collectMElectronContainersOfAtom(atom);

        for (MElectronContainer mec : mecs) {
            for (int i = 0; i < mec.getPointRefCount(); ++i) {
                radAndLpAngles.add(atomLoc.angle2D(mec.getPointRef(i, null).getLocation().x,
                        mec.getPointRef(i, null).getLocation().y));
            }
        }

        return radAndLpAngles;
    }

}

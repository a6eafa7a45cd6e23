/*
 * Decides whether a candidate label direction around an atom collides with the direction of any of
 * its bonded neighbours, while subclasses supply the direction itself through getAngle.
 * hasConflictingLigand normalizes the candidate angle and each ligand direction into the 0..2π
 * range. It takes the absolute difference of the two and compares it with the threshold. The
 * threshold is widened by a fixed 20 degrees for double, triple, query-type or bold bonds and for
 * wedge bond starts. Differences close to a full turn also count as near, so directions on either
 * side of zero collide too.
 */
package beldetia.marvin.paint.internal.atom.label;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

public abstract class AngleProvider {

    /**
     * Added to the threshold for wider bonds; 20 degrees is about 0.349 radians.
     */
    private final double THRESHOLD_ADJUSTMENT = Math.toRadians(20.);

    private final LabelingSubject atomWrapper;

    /**
     * In radians, compared against differences of normalized angles; set only by the constructor.
     */
    private double threshold;

    protected AngleProvider(LabelingSubject atomWrapper, double threshold) {
        this.atomWrapper = atomWrapper;
        this.threshold = threshold;
    }

    /**
     * Calculating predefined angle with angles of ligands of atom.
     * <p>
     * If there is a ligand whose angle differs from the received angle by less than the threshold
     * (extended for wider bonds), this function return value is <code>true</code>, otherwise
     * <code>false</code>.
     * </p>
     */
    public boolean hasConflictingLigand(double subjectAngle) {
        double normalizedSubjectAngle = Angles.normalizeAngle(subjectAngle);

        DPoint3 thisAtomLocation = atomWrapper.getLocation();

        // Returns on the first ligand that falls within range; an atom with no ligands yields
        // false.
        for (MolAtom ligandAtom : atomWrapper.getLigands()) {

            boolean shouldExtendThreshold =
                atomWrapper.isBondWiderThanSingle(ligandAtom)
                    || atomWrapper.hasWiderBondStart(ligandAtom);

            double normalizedLigandAtomAngle = getNormalizedLigandAtomAngle(thisAtomLocation,
                ligandAtom);

            // Both operands lie in [0, 2π] after normalization, so a small gap across zero shows
            // up here as a value near 2π.
            double absoluteDifferenceBetweenAngles =
                Math.abs(normalizedSubjectAngle - normalizedLigandAtomAngle);

            if (shouldExtendThreshold) {
                if (checkExtendedAngleDifference(absoluteDifferenceBetweenAngles)) {
                    return true;
                }
            } else {
                if (checkAngleDifference(absoluteDifferenceBetweenAngles)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean checkExtendedAngleDifference(double absoluteDifferenceBetweenAngles) {
        // Example with a 30° threshold and a wide bond: 10° against 345° gives a difference of
        // 335°, which exceeds 360 − 50 = 310°, so a conflict is reported.
        return isLessThanExtendedThresholdAngle(absoluteDifferenceBetweenAngles)
            || isGreaterThanSubtractionOf360AndExtendedThreshold(
               absoluteDifferenceBetweenAngles);
    }

    private boolean checkAngleDifference(double absoluteDifferenceBetweenAngles) {
        return isLessThanThresholdAngle(absoluteDifferenceBetweenAngles)
            || isGreaterThanSubtractionOf360AndThreshold(
               absoluteDifferenceBetweenAngles);
    }

    private boolean isGreaterThanSubtractionOf360AndThreshold(
        double absuluteDifferenceBetweenAngles) {
        return absuluteDifferenceBetweenAngles > (Angles.ANGLE_360.asRadian() - threshold);
    }

    private boolean isGreaterThanSubtractionOf360AndExtendedThreshold(
        double absuluteDifferenceBetweenAngles) {
        return absuluteDifferenceBetweenAngles > (Angles.ANGLE_360.asRadian()
           - (threshold + THRESHOLD_ADJUSTMENT));
    }

    private boolean isLessThanThresholdAngle(double absuluteDifferenceBetweenAngles) {
        return absuluteDifferenceBetweenAngles < threshold;
    }

    private boolean isLessThanExtendedThresholdAngle(double absuluteDifferenceBetweenAngles) {
        return absuluteDifferenceBetweenAngles < threshold + THRESHOLD_ADJUSTMENT;
    }

    private double getNormalizedLigandAtomAngle(DPoint3 thisAtomLocation, MolAtom ligandAtom) {
        double ligandAtomAngle = getLigandAtomAngle(thisAtomLocation, ligandAtom);
        return Angles.normalizeAngle(ligandAtomAngle);
    }

    private double getLigandAtomAngle(DPoint3 thisAtomLocation, MolAtom ligandAtom) {
        DPoint3 atomLocation = ligandAtom.getLocation();
        // The direction runs from this atom to the ligand, and atan2 gives it in −π..π before
        // normalization.
        atomLocation.subtract(thisAtomLocation);
        return Math.atan2(atomLocation.y, atomLocation.x);
    }

    /**
     * Label direction in radians, chosen by the subclass.
     */
    public abstract double getAngle();
}

/*
 * Chooses the angle at which an atom's charge sign is placed by trying 30, 45 and 75 degrees in
 * that order.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.charge.calculation.position;

import beldetia.marvin.paint.internal.atom.label.AngleProvider;
import beldetia.marvin.paint.internal.atom.label.Angles;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.struc.MolAtom;

import com.google.common.collect.ImmutableList;

import java.util.List;

class ChargeAngleProvider extends AngleProvider {

    /**
     * A 15 degree threshold, handed to the base class together with the atom.
     */
    private static final double THRESHOLD_ANGLE = Angles.ANGLE_15.asRadian();

    ChargeAngleProvider(MolAtom atom) {
        super(new LabelingSubject(atom), THRESHOLD_ANGLE);
    }

    ChargeAngleProvider(LabelingSubject atomWrapper) {
        super(atomWrapper, THRESHOLD_ANGLE);
    }

    @Override
    public double getAngle() {
        // Returns the first candidate for which the inherited ligand check finds no conflict; when
        // all three conflict it falls back to 30 degrees, the first candidate.
        List<Double> angles = getSelectedAnglesForCharge();
        Double defaultValue = Angles.ANGLE_30.asRadian();
        for (Double angle : angles) {
            if (!hasConflictingLigand(angle)) return angle;
        }
        return defaultValue;
    }

    private List<Double> getSelectedAnglesForCharge() {
        ImmutableList.Builder<Double> angles = ImmutableList.builder();
        angles.add(Angles.ANGLE_30.asRadian());
        angles.add(Angles.ANGLE_45.asRadian());
        angles.add(Angles.ANGLE_75.asRadian());
        return angles.build();
    }
}

/*
 * Chooses the direction in which a stereo label sits relative to its atom. It prefers 0 radians,
 * and only if a ligand conflicts there does it walk a fixed list of candidate angles and take the
 * first free one. The conflict test, hasConflictingLigand, is inherited from AngleProvider.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.stereo.calculation.position;

import beldetia.marvin.paint.internal.atom.label.AngleProvider;
import beldetia.marvin.paint.internal.atom.label.Angles;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.struc.MolAtom;

import com.google.common.collect.ImmutableList;

import java.util.List;

class StereoAngleProvider extends AngleProvider {

    /**
     * Passed to AngleProvider in radians (35° ≈ 0.611) by both constructors.
     */
    private static final int TRESHOLD_ANGLE = 35;

    private static final double TRESHOLD_ANGLE_AS_RADIAN = Math.toRadians(TRESHOLD_ANGLE);

    StereoAngleProvider(MolAtom atom) {
        super(new LabelingSubject(atom), TRESHOLD_ANGLE_AS_RADIAN);
    }

    StereoAngleProvider(LabelingSubject atomWrapper) {
        super(atomWrapper, TRESHOLD_ANGLE_AS_RADIAN);
    }

    @Override
    public double getAngle() {
        // The candidates run 15°, its opposite, 30°, its opposite, and so on up to 165°, which
        // gives twenty tries after the default.
        List<Double> angles = getOscillatedAnglesForStereo();
        double defaultAngle = Angles.ANGLE_0.asRadian();

        boolean thereIsNoConflictingLigand = !hasConflictingLigand(defaultAngle);

        if (thereIsNoConflictingLigand) {
            return defaultAngle;
        }

        for (Double angle : angles) {
            if (!hasConflictingLigand(angle)) {
                return angle;
            }
        }

        // When every candidate conflicts, the default angle is used anyway, so some direction is
        // always returned.
        return defaultAngle;
    }

    private List<Double> getOscillatedAnglesForStereo() {
        ImmutableList.Builder<Double> angles = ImmutableList.<Double>builder();

        Angles[] values = {Angles.ANGLE_15, Angles.ANGLE_30, Angles.ANGLE_45, Angles.ANGLE_75, Angles.ANGLE_90, Angles.ANGLE_105, Angles.ANGLE_120, Angles.ANGLE_135, Angles.ANGLE_150, Angles.ANGLE_165};

        for (Angles value : values) {
            angles.add(value.asRadian());
            // Each opposite direction goes through Angles.normalizeAngle before it is added.
            angles.add(Angles.normalizeAngle(value.asOppositeRadian()));
        }

        return angles.build();
    }
}

/*
 * Supplies the candidate directions, in radians, for placing an atom-map label, with ANGLE_300 as
 * the default. getAnglesForAtomMap lists the Angles values counterclockwise starting from
 * ANGLE_300, then the same values shifted by half of ANGLE_15. A caller scanning the list
 * therefore tries every base direction before any in-between one. getAngle is not supported and
 * throws.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.position;

import beldetia.marvin.paint.internal.atom.label.AngleProvider;
import beldetia.marvin.paint.internal.atom.label.Angles;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class AtomMappingAngleProvider extends AngleProvider {

    public AtomMappingAngleProvider(LabelingSubject atom, double threshold) {
        super(atom, threshold);
    }

    Angles getDefaultAngle() {
        return Angles.ANGLE_300;
    }

    List<Double> getAnglesForAtomMap() {
        ImmutableList.Builder<Double> angles = ImmutableList.builder();
        ImmutableList<Angles> valuesBeginWith = Angles.counterClockwiseValuesBeginWith(Angles.ANGLE_300);
        for (Angles value : valuesBeginWith) {
            angles.add(value.asRadian());
        }
        for (Angles value : valuesBeginWith) {
            // Each in-between angle is the base angle plus half of ANGLE_15, normalized. All of
            // them are appended after the full set of base angles.
            double sevenPointFiveDegree = value.asRadian() + Angles.ANGLE_15.asRadian() / 2;
            double normalizeAngle = Angles.normalizeAngle(sevenPointFiveDegree);
            angles.add(normalizeAngle);
        }
        return angles.build();
    }

    @Override
    public double getAngle() {
        throw new UnsupportedOperationException("getAngle is not used");
    }
}

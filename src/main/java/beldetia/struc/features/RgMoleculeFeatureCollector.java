/*
 * Adds R_GROUP_DEFINITION when the structure has at least one R-group, and R_LOGIC when
 * RgMoleculeUtil.hasRlogic reports R-logic. The two checks are independent, so either flag, both
 * or neither may appear.
 */
package beldetia.struc.features;

import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeUtil;

import java.util.EnumSet;

final class RgMoleculeFeatureCollector {
    public static EnumSet<RgMoleculeFeature> collectFeatures(RgMolecule rgMolecule) {
        EnumSet<RgMoleculeFeature> features = EnumSet.noneOf(RgMoleculeFeature.class);
        if (rgMolecule.getRgroupCount() > 0) {
            features.add(RgMoleculeFeature.R_GROUP_DEFINITION);
        }
        if (RgMoleculeUtil.hasRlogic(rgMolecule)) {
            features.add(RgMoleculeFeature.R_LOGIC);
        }
        return features;
    }
}

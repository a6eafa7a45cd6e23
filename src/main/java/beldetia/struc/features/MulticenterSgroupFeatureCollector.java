/*
 * Adds CENTRAL_ATOM when any multicenter Sgroup in the molecule has a central atom. The set lives
 * in a field, so calling collectFeatures again on the same instance returns the same set object.
 */
package beldetia.struc.features;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.EnumSet;

class MulticenterSgroupFeatureCollector {

    private Molecule molecule;
    private EnumSet<MulticenterSgroupFeature> features;

    public MulticenterSgroupFeatureCollector(Molecule molecule) {
        features = EnumSet.noneOf(MulticenterSgroupFeature.class);
        this.molecule = molecule;
    }

    public EnumSet<MulticenterSgroupFeature> collectFeatures() {
        for (Sgroup sgroup : molecule.getSgroupArray()) {
            if (sgroup instanceof MulticenterSgroup) {
                if (((MulticenterSgroup) sgroup).getCentralAtom() != null) {
                    features.add(MulticenterSgroupFeature.CENTRAL_ATOM);
                    // CENTRAL_ATOM is the only flag, so the scan stops at the first match.
                    break;
                }
            }
        }

        return features;
    }
}

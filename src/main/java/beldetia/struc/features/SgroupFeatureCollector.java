/*
 * Scans every Sgroup of a molecule and records, as a set of SgroupFeature flags, which structural
 * properties occur among Sgroups whose type is in the accepted list. collectFeatures walks the
 * molecule's Sgroup iterator and hands each accepted Sgroup to each check method in turn. All
 * checks add to the same EnumSet, so a flag appears once however many Sgroups show it. Sgroups of
 * other types contribute nothing, and a molecule with no accepted Sgroups yields an empty set.
 */
package beldetia.struc.features;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.util.iterator.IteratorFactory;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

class SgroupFeatureCollector {

    /**
     * Membership test used by collectFeatures; because this is a List, contains is a linear scan
     * over these types.
     */
    private static final List<SgroupType> acceptableSgroups =
            Arrays.asList(SgroupType.MULTIPLE, SgroupType.SRU,
                    SgroupType.ANY, SgroupType.COPOLYMER,
                    SgroupType.COPOLYMER_ALT, SgroupType.COPOLYMER_BLK,
                    SgroupType.COPOLYMER_RAN, SgroupType.CROSSLINK,
                    SgroupType.MODIFICATION, SgroupType.GRAFT,
                    SgroupType.MONOMER, SgroupType.MER, SgroupType.MIXTURE,
                    SgroupType.FORMULATION, SgroupType.GENERIC,
                    SgroupType.COMPONENT);


    /**
     * Returns a new set on each call; the order of the checks does not matter because each check
     * only adds its own flag.
     */
    public static EnumSet<SgroupFeature> collectFeatures (Molecule molecule) {
        EnumSet<SgroupFeature> features = EnumSet.noneOf(SgroupFeature.class);
        IteratorFactory.SgroupIterator iterator = molecule.getSgroupIterator();
        while (iterator.hasNext()) {
            Sgroup sgroup = iterator.next();
            if (acceptableSgroups.contains(sgroup.getSgroupType())) {
                checkTitle(sgroup, features);
                checkSRUConnectivity(sgroup, features);
                checkSRUCorrespondence(sgroup, features);
                checkSRUBondConnection(sgroup, features);
                checkSRUCrossingBonds(sgroup, features);
                checkSRUFlip(sgroup, features);
                checkMultiplier(sgroup, features);
            }
        }
        return features;
    }

    private static void checkMultiplier(Sgroup sgroup, EnumSet<SgroupFeature> features) {
        if (sgroup instanceof MultipleSgroup) {
            features.add(SgroupFeature.MULTIPLE_MULTIPLIER);
        }
    }

    private static void checkSRUFlip(Sgroup sgroup, EnumSet<SgroupFeature> features) {
        if (sgroup instanceof RepeatingUnitSgroup &&
                ((RepeatingUnitSgroup) sgroup).isFlipped()) {
            features.add(SgroupFeature.SRU_FLIP);
        }
    }

    private static void checkSRUCrossingBonds(Sgroup sgroup, EnumSet<SgroupFeature> features) {
        if (sgroup instanceof RepeatingUnitSgroup &&
                ((RepeatingUnitSgroup) sgroup).containsLadderTypePolymer()) {
                features.add(SgroupFeature.SRU_CROSSING_BONDS);
        }
    }

    private static void checkSRUCorrespondence(Sgroup sgroup, EnumSet<SgroupFeature> features) {
        if (sgroup instanceof RepeatingUnitSgroup &&
                ((RepeatingUnitSgroup) sgroup).getBondCorrespondence() != null) {
            features.add(SgroupFeature.SRU_CORRESPONDENCE);
        }
    }

    private static void checkSRUBondConnection(Sgroup sgroup, EnumSet<SgroupFeature> features) {
        if (sgroup instanceof RepeatingUnitSgroup &&
                ((RepeatingUnitSgroup) sgroup).getBondConnectionInfo() != null) {
            features.add(SgroupFeature.SRU_BOND_CONNECTION);
        }
    }

    /**
     * Every repeating-unit Sgroup sets SRU_CONNECTIVITY, while the other SRU checks also need a
     * flip, a ladder, a correspondence or a connection value.
     */
    private static void checkSRUConnectivity(Sgroup sgroup, EnumSet<SgroupFeature> features) {
        if (sgroup instanceof RepeatingUnitSgroup) {
            features.add(SgroupFeature.SRU_CONNECTIVITY);
        }
    }

    /**
     * TITLE is set by any accepted Sgroup that is not a MultipleSgroup, so this flag and
     * MULTIPLE_MULTIPLIER split the accepted Sgroups between them.
     */
    private static void checkTitle(Sgroup sgroup, EnumSet<SgroupFeature> features) {
        if (!(sgroup instanceof MultipleSgroup)) {
            features.add(SgroupFeature.TITLE);
        }
    }
}

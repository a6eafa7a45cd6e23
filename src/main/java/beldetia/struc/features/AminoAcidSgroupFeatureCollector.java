/*
 * Reports which name features the amino acid S-groups of a molecule carry. collectFeatures passes
 * each AminoAcidSgroup to two checks that add to one shared EnumSet, so the result tells whether
 * any group has a given name, not how many groups do.
 */
package beldetia.struc.features;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.AminoAcidSgroup;

import java.util.EnumSet;

class AminoAcidSgroupFeatureCollector {
    public static EnumSet<AminoAcidSgroupFeature> collectFeatures(Molecule molecule) {
        EnumSet<AminoAcidSgroupFeature> enumSet = EnumSet.noneOf(AminoAcidSgroupFeature.class);
        for(Sgroup sgroup : molecule.getSgroupArray()) {
            if (sgroup instanceof AminoAcidSgroup) {
                checkOneLetterName((AminoAcidSgroup)sgroup, enumSet);
                checkThreeLetterName((AminoAcidSgroup)sgroup, enumSet);
            }
        }
        return enumSet;
    }

    private static void checkThreeLetterName(AminoAcidSgroup aminoAcidSgroup, EnumSet<AminoAcidSgroupFeature> enumSet) {
        // Only an exact empty string is skipped; a null name also adds the feature, since
        // "".equals(null) is false.
        if (!"".equals(aminoAcidSgroup.getThreeLetterName())) enumSet.add(AminoAcidSgroupFeature.THREE_LETTER_NAME);
    }

    private static void checkOneLetterName(AminoAcidSgroup aminoAcidSgroup, EnumSet<AminoAcidSgroupFeature> enumSet) {
        if (!"".equals(aminoAcidSgroup.getOneLetterName())) enumSet.add(AminoAcidSgroupFeature.ONE_LETTER_NAME);
    }
}

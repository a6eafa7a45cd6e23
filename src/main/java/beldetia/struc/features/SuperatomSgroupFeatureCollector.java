/*
 * Reports which superatom properties occur among a molecule's SuperatomSgroups. The static entry
 * creates a one-use instance that holds the molecule and an empty result set. Each SuperatomSgroup
 * in the molecule's Sgroup array then passes through four checks, which add flags to that shared
 * set. Other Sgroup kinds are ignored.
 */
package beldetia.struc.features;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.EnumSet;

class SuperatomSgroupFeatureCollector {

    public static EnumSet<SuperatomSgroupFeature> collectFeatures(Molecule molecule) {
        return new SuperatomSgroupFeatureCollector(molecule).collectFeatures();
    }

    private Molecule molecule;
    private EnumSet<SuperatomSgroupFeature> superatomSgroupFeatures =
            EnumSet.noneOf(SuperatomSgroupFeature.class);

    private SuperatomSgroupFeatureCollector(Molecule molecule) {
        this.molecule = molecule;
    }

    /**
     * Flags accumulate across Sgroups, so the returned set is the union over all superatoms.
     */
    private EnumSet<SuperatomSgroupFeature> collectFeatures() {
        for(Sgroup sgroup : molecule.getSgroupArray()) {
            if(sgroup instanceof SuperatomSgroup) {
                checkLeftName((SuperatomSgroup) sgroup);
                checkRightName((SuperatomSgroup) sgroup);
                checkLabelCenter((SuperatomSgroup) sgroup);
                checkAttachmentPoint((SuperatomSgroup) sgroup);
            }
        }
        return superatomSgroupFeatures;
    }


    private void checkAttachmentPoint(SuperatomSgroup superatomSgroup) {
        // A nonzero attachment point count sets both ATTACHMENT_POINT and ATTACHMENT_POINT_ORDER,
        // so the two flags always appear together.
        if(superatomSgroup.getAttachmentPointCount() != 0) {
            superatomSgroupFeatures.add(SuperatomSgroupFeature.ATTACHMENT_POINT);
            superatomSgroupFeatures.add(SuperatomSgroupFeature.ATTACHMENT_POINT_ORDER);
        }
    }

    private void checkLabelCenter(SuperatomSgroup superatomSgroup) {
        // Only a positive label center sets LABEL_CENTER, and only -1 sets LABEL_CENTER_AUTO; 0 or
        // any other negative value adds neither flag.
        if(superatomSgroup.getSuperAtom().getLabelCenter() > 0) {// label center indicated by atom index
            superatomSgroupFeatures.add(SuperatomSgroupFeature.LABEL_CENTER);
        } else if(superatomSgroup.getSuperAtom().getLabelCenter() == -1) { // auto
            superatomSgroupFeatures.add(SuperatomSgroupFeature.LABEL_CENTER_AUTO);
        }

    }

    private void checkRightName(SuperatomSgroup superatomSgroup) {
        if(superatomSgroup.getSuperAtom().getRightName() != null) {
            superatomSgroupFeatures.add(SuperatomSgroupFeature.RIGHTNAME);
        }
    }

    private void checkLeftName(SuperatomSgroup superatomSgroup) {
        if(superatomSgroup.getSuperAtom().getLeftName() != null) {
            superatomSgroupFeatures.add(SuperatomSgroupFeature.LEFTNAME);
        }
    }
}

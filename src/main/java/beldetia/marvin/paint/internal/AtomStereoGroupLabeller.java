package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;

/**
 * Labels the atoms of enhanced stereo groups: "or1", "&amp;2" and so on. Atoms of the absolute
 * group are labelled "abs" only when the molecule also has "or" or "and" groups, since otherwise
 * every stereo centre is absolute.
 */
class AtomStereoGroupLabeller extends AtomLabelProp {

    /**
     * Set by setMol. Until that is called for a molecule, isVisible uses the previous molecule's
     * value.
     */
    private boolean relativeGroupsPresent;

    @Override
    public boolean isVisible(MolAtom atom) {
        int type = atom.getStereoGroupType();
        return type == StereoConstants.STGRP_OR || type == StereoConstants.STGRP_AND
                || (type == StereoConstants.STGRP_ABS && relativeGroupsPresent);
    }

    @Override
    public void setMol(MoleculeGraph mol) {
        // The flag is reset first, so a null molecule, or one with only absolute groups, hides the
        // "abs" labels.
        relativeGroupsPresent = false;
        if (mol == null) {
            return;
        }
        // The loop stops at the first atom of an "or" or "and" group.
        for (int i = 0; i < mol.getAtomCount() && !relativeGroupsPresent; i++) {
            int type = mol.getAtom(i).getStereoGroupType();
            relativeGroupsPresent = type == StereoConstants.STGRP_OR || type == StereoConstants.STGRP_AND;
        }
    }

    @Override
    public void appendLabel(StringBuilder sb, MolAtom atom, int index) {
        int type = atom.getStereoGroupType();
        if (type == StereoConstants.STGRP_ABS) {
            sb.append("abs");
        } else {
            // Every type other than OR prints as "&". Only AND gets here when isVisible filtered
            // the atom.
            sb.append(type == StereoConstants.STGRP_OR ? "or" : "&");
            sb.append(atom.getStereoGroupNumber());
        }
        // ',' separates the labels. Example: group type OR with number 1 gives "or1,".
        sb.append(',');
    }
}

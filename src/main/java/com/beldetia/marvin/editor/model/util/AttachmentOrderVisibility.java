package com.beldetia.marvin.editor.model.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import com.beldetia.marvin.editor.model.properties.NonVisiblePropertyKey;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Decides which attachment points show their order number. The order matters, and is shown, when
 * a fragment has more than one attachment point; in Markush editor mode it is always shown.
 */
public enum AttachmentOrderVisibility {

    /**
     * The mode of the Markush editor, which lists the R-groups whose ligand order is always shown
     * in a property of the molecule.
     */
    MARKUSH_EDITOR_MODE;

    /**
     * @return whether the molecule is edited in this mode
     */
    public boolean isApplied(MoleculeGraph molecule) {
        // Only a Molecule carries the property, so any other graph is never in this mode. The
        // value is not read: its presence alone turns the mode on.
        return molecule instanceof Molecule && ((Molecule) molecule).getPropertyObject(
                NonVisiblePropertyKey.GRAPHICAL_PROPERTY_RGROUPS_WITH_VISIBLE_LIGAND_ORDER.toString()) != null;
    }

    /**
     * @return the attachment point atoms of the molecule whose order number is shown
     */
    public static Set<MolAtom> collectAttachmentPointsWithVisibleOrder(MoleculeGraph molecule) {
        // LinkedHashSet keeps the atoms in the order the molecule lists them.
        Set<MolAtom> attachmentPoints = new LinkedHashSet<>();
        for (MolAtom atom : molecule.atoms()) {
            // An attachment point with order 0 has no number and is not counted.
            if (atom.getAtno() == MolAtom.RGROUP_ATTACHMENT && atom.getRgroupAttachmentPointOrder() > 0) {
                attachmentPoints.add(atom);
            }
        }
        // A single numbered point has nothing to be ordered against, so outside Markush mode
        // nothing is shown. For example, one point gives an empty set and two points give both.
        if (attachmentPoints.size() < 2 && !MARKUSH_EDITOR_MODE.isApplied(molecule)) {
            attachmentPoints.clear();
        }
        return attachmentPoints;
    }
}

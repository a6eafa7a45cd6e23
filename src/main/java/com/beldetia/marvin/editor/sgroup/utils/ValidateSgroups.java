package com.beldetia.marvin.editor.sgroup.utils;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the S-groups an edit of an atom breaks, and ungroups them.
 */
public final class ValidateSgroups {

    private ValidateSgroups() {
    }

    /**
     * An abbreviation or a multiple group no longer stands for its structure once one of its atoms
     * changes, or a bond of one of them is added or removed: such groups holding the atom are
     * removable.
     * @param atom the atom edited
     * @param bond the bond of the atom that is added or removed, or null
     * @param mol the molecule of the atom
     * @return the removable groups, innermost first, or null if there are none
     */
    public static Sgroup[] getRemovableSgroups(MolAtom atom, MolBond bond, Molecule mol) {
        // A null atom or molecule gives the same result as finding no groups.
        if (atom == null || mol == null) {
            return null;
        }
        List<Sgroup> removable = new ArrayList<Sgroup>();
        // Walks from the smallest containing group out through its parents, so the array is
        // innermost first.
        for (Sgroup sg = mol.findSmallestSgroupContaining(atom); sg != null; sg = sg.getParentSgroup()) {
            // The contains check keeps a group from being listed twice.
            if (SgroupValidate.isStructureChanging(sg.getSgroupType()) && !removable.contains(sg)) {
                removable.add(sg);
            }
        }
        // Returns null, not an empty array, so callers must check for null.
        return removable.isEmpty() ? null : removable.toArray(new Sgroup[0]);
    }

    /**
     * Ungroups the groups in their molecules; the atoms stay.
     */
    public static void ungroupSgroupOf(Sgroup[] sgroups) {
        for (Sgroup sg : sgroups) {
            Molecule parent = sg.getParentMolecule();
            // A group without a molecule, or no longer listed in it, is skipped.
            if (parent != null && parent.indexOf(sg) >= 0) {
                parent.ungroupSgroup(sg);
            }
        }
    }
}

package com.beldetia.marvin.editor.model;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

/**
 * Questions the editor asks about a molecule it draws or joins.
 */
public class MoleculeWrapper {

    private final MoleculeGraph molecule;

    public MoleculeWrapper(MoleculeGraph molecule) {
        this.molecule = molecule;
    }

    /**
     * @return whether the molecule is one bond between two atoms
     */
    public boolean isSimpleBond() {
        // Counts only, so any two atoms joined by one bond qualify, whatever their elements or
        // bond type.
        return molecule.getAtomCount() == 2 && molecule.getBondCount() == 1;
    }

    /**
     * After a merge in which the new atom took the place of the old one, the S-groups of the
     * molecule that still hold the old atom hold the new one.
     */
    public static void replaceAtom(MolAtom oldAtom, MolAtom newAtom, Molecule molecule) {
        for (Sgroup sg : molecule.getSgroupArray()) {
            // Groups that already hold the new atom are left alone, so it is never listed twice in
            // one group.
            if (sg.contains(oldAtom) && !sg.contains(newAtom)) {
                sg.replaceAtom(oldAtom, newAtom);
            }
        }
    }
}

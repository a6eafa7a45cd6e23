/*
 * Static helpers that return modified clones of a molecule and leave the input unchanged.
 */
package com.beldetia.calculations.topology;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.util.Set;

public final class Utils {

    private Utils() {
    }

    public static Molecule coloredMolecule(Molecule mol, Set<Integer> indexes) {
        Molecule m = mol.clone();
        MDocument mDoc = new MDocument(m);

        // A free atom set index avoids overwriting sets already defined in the document, and its
        // green color marks each listed atom.
        int atomSetIndex = mDoc.getFreeAtomSetIndex();
        mDoc.setAtomSetRGB(atomSetIndex, Color.GREEN.getRGB());
        for (int index : indexes) {
            m.getAtom(index).setSetSeq(atomSetIndex);
        }

        return m;
    }

    public static Molecule fragment(Molecule mol, Set<Integer> indexes) {
        Molecule m = mol.clone();
        // Removing atoms from the highest index down keeps the positions not yet visited
        // unchanged.
        for (int i = m.getAtomCount()-1; i>=0; --i) {
            if (!indexes.contains(i)) {
                m.removeAtom(i);
            }
        }
        return m;
    }

}

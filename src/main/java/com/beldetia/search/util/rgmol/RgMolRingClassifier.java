package com.beldetia.search.util.rgmol;

import beldetia.common.util.TernaryBoolean;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.util.HashMap;
import java.util.Map;

/**
 * Ring membership of the atoms and bonds of an R-group structure, by graph union index: a ring
 * of the root or of a member is a ring in every structure the R-group structure stands for
 * (TRUE); a root ring that passes through an R-atom, and the chain of a two-point member whose
 * R-atom lies in such a ring, is a ring only with some members (UNKNOWN); all else is FALSE.
 */
public class RgMolRingClassifier {

    private final MoleculeGraph union;
    /**
     * Keyed by the atom objects of the root and the members; union indexes are turned into these
     * atoms through union.getAtom.
     */
    private final Map<MolAtom, TernaryBoolean> atomClass = new HashMap<MolAtom, TernaryBoolean>();

    /**
     * Package-private: the factory builds it and runs classify.
     */
    RgMolRingClassifier(Molecule mol) {
        union = mol.getGraphUnion();
    }

    /** Classifies the atoms. */
    void classify(Molecule mol) {
        if (!(mol instanceof RgMolecule)) {
            classifyGraph(mol, false);
            return;
        }
        RgMolecule rg = (RgMolecule) mol;
        // Indexed by the R-group id masked to 0 to 32767. Example: 32768 & 32767 is 0.
        boolean[] rAtomInRing = new boolean[Short.MAX_VALUE + 1];
        // The root goes first, with R-atoms open, so the R-atoms in rings are known before the
        // members are looked at.
        classifyGraph(rg.getRoot(), true);
        for (MolAtom a : rg.getRoot().getAtomArray()) {
            // An R-atom counts as in a ring when it is TRUE or UNKNOWN.
            if (a.getAtno() == MolAtom.RGROUP && atomClass.get(a) != TernaryBoolean.FALSE) {
                rAtomInRing[a.getRgroup() & Short.MAX_VALUE] = true;
            }
        }
        for (int i = 0; i < rg.getRgroupCount(); i++) {
            boolean bridging = rAtomInRing[rg.getRgroupId(i) & Short.MAX_VALUE];
            for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                Molecule m = rg.getRgroupMember(i, j);
                classifyGraph(m, false);
                // Only a member with both attachment points can close the ring through the R-atom.
                // Its chain atoms go from FALSE to UNKNOWN, while atoms of its own rings stay
                // TRUE.
                if (bridging && twoAttachmentPoints(m)) {
                    for (MolAtom a : m.getAtomArray()) {
                        if (atomClass.get(a) == TernaryBoolean.FALSE) {
                            atomClass.put(a, TernaryBoolean.UNKNOWN);
                        }
                    }
                }
            }
        }
    }

    private static boolean twoAttachmentPoints(Molecule m) {
        int flags = 0;
        for (MolAtom a : m.getAtomArray()) {
            flags |= a.getAttach();
        }
        // The flags may come from one atom or from two.
        return (flags & MolAtom.ATTACH_BOTH) == MolAtom.ATTACH_BOTH;
    }

    /** Ring atoms of the graph; with R-atoms, those only in rings through an R-atom are UNKNOWN. */
    private void classifyGraph(MoleculeGraph g, boolean rAtomsOpen) {
        // Each atom of the graph starts as FALSE; ring atoms are raised below.
        for (MolAtom a : g.getAtomArray()) {
            atomClass.put(a, TernaryBoolean.FALSE);
        }
        for (int[] ring : g.getSSSR()) {
            boolean throughR = false;
            for (int a : ring) {
                throughR |= rAtomsOpen && g.getAtom(a).getAtno() == MolAtom.RGROUP;
            }
            for (int a : ring) {
                MolAtom atom = g.getAtom(a);
                TernaryBoolean c = throughR ? TernaryBoolean.UNKNOWN : TernaryBoolean.TRUE;
                // TRUE is never lowered, so an atom in both a plain ring and a ring through an
                // R-atom stays TRUE.
                if (atomClass.get(atom) != TernaryBoolean.TRUE) {
                    atomClass.put(atom, c);
                }
            }
        }
    }

    /** @return the ring membership of the atom of the graph union index */
    public TernaryBoolean getRingMembershipOfAtom(int index) {
        TernaryBoolean c = atomClass.get(union.getAtom(index));
        // Atoms never classified read as FALSE.
        return c == null ? TernaryBoolean.FALSE : c;
    }

    /** @return the ring membership of the bond between the atoms of the graph union indexes */
    public TernaryBoolean getRingMembershipOfBond(int index1, int index2) {
        MolAtom a1 = union.getAtom(index1);
        MolAtom a2 = union.getAtom(index2);
        MolBond b = a1.getBondTo(a2);
        TernaryBoolean c1 = getRingMembershipOfAtom(index1);
        TernaryBoolean c2 = getRingMembershipOfAtom(index2);
        // With no bond, or with an end surely not in a ring, the bond is in no ring.
        if (b == null || !c1.canBeTrue() || !c2.canBeTrue()) {
            return TernaryBoolean.FALSE;
        }
        // Two ring atoms can be joined by a bond in no ring, such as the link between two rings.
        // The parent's ring bond flag decides.
        if (c1 == TernaryBoolean.TRUE && c2 == TernaryBoolean.TRUE) {
            MoleculeGraph parent = a1.getParent();
            int bi = parent == null ? -1 : parent.indexOf(b);
            return bi >= 0 && parent.isRingBond(bi) ? TernaryBoolean.TRUE : TernaryBoolean.FALSE;
        }
        return TernaryBoolean.UNKNOWN;
    }
}

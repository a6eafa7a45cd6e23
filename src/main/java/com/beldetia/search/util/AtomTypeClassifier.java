/*
 * Builds the set of elements, 1 to 118, that an atom can stand for and compares it with the
 * element set of a type. If every element is in the type, the result is TRUE. If only some are, it
 * is UNKNOWN. If none are, or the set is empty, it is FALSE. The public predicates only build the
 * type set and call classify. The class holds no state.
 */
package com.beldetia.search.util;

import beldetia.common.util.TernaryBoolean;
import beldetia.enumeration.homology.HomologyGroup;
import beldetia.sss.search.homology.atomic.MetalMatcher;
import beldetia.struc.MolAtom;

import java.util.BitSet;

/**
 * Tells of an atom, which may be a query atom, whether it is of a type: surely (TRUE), surely not
 * (FALSE), or depending on what it matches (UNKNOWN).
 */
public class AtomTypeClassifier {

    private AtomTypeClassifier() {
    }

    /** The elements the atom can stand for. */
    private static BitSet elements(MolAtom atom) {
        BitSet s = new BitSet();
        int z = atom.getAtno();
        // A positive atomic number below MolAtom.LIST counts as one concrete element, and the loop
        // is skipped.
        if (z > 0 && z < MolAtom.LIST) {
            s.set(z);
            return s;
        }
        // Generic symbols are checked before the list, any, hetero and pseudo cases.
        GenericQueryAtom g = GenericQueryAtomHandler.fromSymbol(atom.getSymbol());
        for (int e = 1; e <= 118; e++) {
            boolean in;
            if (g != null) {
                in = g.isRepresentedAtomType(e);
            } else if (z == MolAtom.LIST || z == MolAtom.NOTLIST) {
                // An element is included when it is listed for LIST and when it is unlisted for
                // NOTLIST. A null list counts as empty, so such a LIST atom stands for nothing and
                // a NOTLIST atom stands for every element.
                boolean listed = false;
                for (int x : atom.getList() == null ? new int[0] : atom.getList()) {
                    listed |= x == e;
                }
                in = listed == (z == MolAtom.LIST);
            } else if (z == MolAtom.ANY) {
                in = e != 1;
            } else if (z == MolAtom.HETERO) {
                in = e != 1 && e != 6;
            } else if (z == MolAtom.PSEUDO && HomologyGroup.get(atom.getAliasstr()) != null) {
                // A carbonic group stands for C and H and a metallic group for the accepted
                // metals. Any other known group, like any unmatched case, stands for every
                // element.
                HomologyGroup hg = HomologyGroup.get(atom.getAliasstr());
                in = hg.isCarbonic() ? e == 6 || e == 1 : hg.isMetallic() ? MetalMatcher.isAcceptedAtomType(e, atom) : true;
            } else {
                in = true;
            }
            s.set(e, in);
        }
        return s;
    }

    private static TernaryBoolean classify(MolAtom atom, BitSet type) {
        BitSet s = elements(atom);
        // An atom that can stand for no element, such as an empty LIST, is of no type.
        if (s.isEmpty()) {
            return TernaryBoolean.FALSE;
        }
        // The set is cloned because andNot changes it in place. For example, Q (2 to 118 without
        // 6) tested against the halogens leaves elements outside but intersects, so the result is
        // UNKNOWN. A plain carbon, {6}, tested for hydrogen leaves {6} outside with no overlap, so
        // the result is FALSE.
        BitSet outside = (BitSet) s.clone();
        outside.andNot(type);
        if (outside.isEmpty()) {
            return TernaryBoolean.TRUE;
        }
        return s.intersects(type) ? TernaryBoolean.UNKNOWN : TernaryBoolean.FALSE;
    }

    private static BitSet of(int... z) {
        BitSet s = new BitSet();
        for (int e : z) {
            s.set(e);
        }
        return s;
    }

    public static TernaryBoolean isHydrogen(MolAtom atom) {
        return classify(atom, of(1));
    }

    public static TernaryBoolean isHalogen(MolAtom atom) {
        return classify(atom, of(9, 17, 35, 53, 85));
    }

    /** Heteroatom: neither carbon nor hydrogen. */
    public static TernaryBoolean isHetero(MolAtom atom) {
        BitSet s = new BitSet();
        // set(2, 119) sets 2 to 118, since the end is exclusive. Clearing 6 then removes carbon,
        // and hydrogen is never set.
        s.set(2, 119);
        s.clear(6);
        return classify(atom, s);
    }

    public static TernaryBoolean isMetal(MolAtom atom) {
        BitSet s = new BitSet();
        // The metal set is built for each call because the matcher is given the atom itself.
        for (int e = 1; e <= 118; e++) {
            s.set(e, MetalMatcher.isAcceptedAtomType(e, atom));
        }
        return classify(atom, s);
    }

    /** @return whether the atom is of the given element */
    public static TernaryBoolean isSpecifiedAtom(MolAtom atom, int atno) {
        return classify(atom, of(atno));
    }
}

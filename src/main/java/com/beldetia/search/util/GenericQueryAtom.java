package com.beldetia.search.util;

import beldetia.sss.search.homology.atomic.MetalMatcher;

/**
 * The generic query atoms: any atom (A), heteroatom (Q), metal (M), halogen (X), each without or
 * with (H suffix) hydrogen.
 */
public enum GenericQueryAtom {
    A, AH, Q, QH, M, MH, X, XH;

    /**
     * @param atno an atomic number
     * @return whether this query atom stands for the element
     */
    public boolean isRepresentedAtomType(int atno) {
        // Only the H-suffixed forms stand for hydrogen.
        if (atno == 1) {
            return name().endsWith("H");
        }
        // Anything outside 1 to 118 is represented by none.
        if (atno < 2 || atno > 118) {
            return false;
        }
        switch (this) {
            case A:
            case AH:
                return true;
            case Q:
            case QH:
                return atno != 6;
            case M:
            case MH:
                // Without an atom, so the answer depends on the element alone.
                return MetalMatcher.isAcceptedAtomType(atno, null);
            // X and XH: the halogens.
            default:
                return atno == 9 || atno == 17 || atno == 35 || atno == 53 || atno == 85;
        }
    }
}

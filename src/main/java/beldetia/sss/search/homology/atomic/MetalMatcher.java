package beldetia.sss.search.homology.atomic;

import beldetia.struc.MolAtom;

/**
 * Matching of the metal homology group on atoms: every alkali, transition, lanthanide, actinide
 * and other metal.
 */
public class MetalMatcher {

    private MetalMatcher() {
    }

    /**
     * @param atno an atomic number
     * @param atom the atom of that element, or null
     * @return whether the group matches the element
     */
    public static boolean isAcceptedAtomType(int atno, MolAtom atom) {
        // The five groups share no atomic number, so the order of these checks does not change the
        // result.
        return AlkaliMetalMatcher.isAcceptedAtomType(atno)
                || TransitionMetalMatcher.isAcceptedAtomType(atno)
                || LanthanideMatcher.isAcceptedAtomType(atno)
                || ActinideMatcher.isAcceptedAtomType(atno)
                || OtherMetalMatcher.isAcceptedAtomType(atno);
    }
}

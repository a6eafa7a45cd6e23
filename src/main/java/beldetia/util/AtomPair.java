package beldetia.util;

import beldetia.struc.MolAtom;

/**
 * Holds a matched pair of atoms, with the fixed atom stored on the left and the fragment atom
 * stored on the right of one mutable Pair.
 */
public class AtomPair {

    private Pair<MolAtom, MolAtom> atomPair;

    /**
     * Creates an AtomPair that corresponds the first given {@link MolAtom}
     * to the second one.
     *
     * @param fixedAtom      the atom that is the match for the second atom
     * @param fragmentAtom   the atom that corresponds to the first one
     */
    public AtomPair(MolAtom fixedAtom, MolAtom fragmentAtom) {
        // The pair is created once here; the setters change its sides in place and never replace
        // it.
        atomPair = new Pair<MolAtom, MolAtom>(fixedAtom, fragmentAtom);
    }

    /**
     * Getter of the 'fragment atom'.
     *
     * @return the {@link MolAtom} that corresponds to the 'fixed atom'.
     */
    public MolAtom getFragmentAtom() {
        // The fragment atom is always the right side of the pair.
        return atomPair.right();
    }

    /**
     * Setter of the 'fragment atom'.
     *
     * @param fragmentAtom   it corresponds to the 'fixed atom'.
     */
    public void setFragmentAtom(MolAtom fragmentAtom) {
        atomPair.setRight(fragmentAtom);
    }

    /**
     * Getter of the 'fixed atom'.
     *
     * @return the {@link MolAtom} that is the match for the 'fragment atom'.
     */
    public MolAtom getFixedAtom() {
        // The fixed atom is always the left side of the pair.
        return atomPair.left();
    }

    /**
     * Setter of the 'fixed atom'.
     *
     * @param fixedAtom   it is the match for the 'fragment atom'.
     */
    public void setFixedAtom(MolAtom fixedAtom) {
        atomPair.setLeft(fixedAtom);
    }

}

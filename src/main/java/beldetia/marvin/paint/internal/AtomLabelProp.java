package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * One kind of extra atom label (indices, query labels, properties ...). The atom labeller asks
 * each of its label properties in turn and joins what they append.
 */
public abstract class AtomLabelProp {

    /**
     * @return whether this label is shown for the atom
     */
    public abstract boolean isVisible(MolAtom atom);

    /**
     * Sets the molecule whose atoms are labelled next.
     */
    public abstract void setMol(MoleculeGraph mol);

    /**
     * Appends the label of the atom, ending in a separator (',' or ';').
     *
     * @param index the index of the atom in its molecule
     */
    public abstract void appendLabel(StringBuilder sb, MolAtom atom, int index);
}

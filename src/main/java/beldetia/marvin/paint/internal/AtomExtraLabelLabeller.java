/*
 * Shows an atom's extra label text whenever it is non-null and non-empty, with no state kept per
 * molecule.
 */
package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Labels an atom with its extra label text.
 */
class AtomExtraLabelLabeller extends AtomLabelProp {

    @Override
    public boolean isVisible(MolAtom atom) {
        String label = atom.getExtraLabel();
        return label != null && !label.isEmpty();
    }

    @Override
    public void setMol(MoleculeGraph mol) {
    }

    @Override
    public void appendLabel(StringBuilder sb, MolAtom atom, int index) {
        // Appended as it stands, then ';' as the separator the base class asks for.
        sb.append(atom.getExtraLabel());
        sb.append(';');
    }
}

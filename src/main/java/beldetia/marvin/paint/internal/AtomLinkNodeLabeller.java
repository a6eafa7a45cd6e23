/*
 * Shows an atom that is a link node with its repetition range and keeps no state per molecule.
 */
package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Labels link nodes with their repetition range, for example "1-3".
 */
class AtomLinkNodeLabeller extends AtomLabelProp {

    @Override
    public boolean isVisible(MolAtom atom) {
        return atom.isLinkNode();
    }

    @Override
    public void setMol(MoleculeGraph mol) {
    }

    @Override
    public void appendLabel(StringBuilder sb, MolAtom atom, int index) {
        // For example, minimum 1 and maximum 3 give "1-3;".
        sb.append(atom.getMinRepetitions());
        sb.append('-');
        sb.append(atom.getMaxRepetitions());
        sb.append(';');
    }
}

/*
 * Decides whether an atom's map number is drawn. That happens only when mapping display is on,
 * AtomIndexStateChecker.check reports no interaction with the atom, the atom has a nonzero map
 * number, and its query label does not end in a digit-and-colon suffix.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state;

import beldetia.marvin.paint.internal.atom.label.StateChecker;
import beldetia.struc.MolAtom;

public class AtomMappingStateChecker implements StateChecker {

    private boolean isAtomMappingVisible;

    public AtomMappingStateChecker(boolean isAtomMappingVisible) {
        this.isAtomMappingVisible = isAtomMappingVisible;
    }

    @Override
    public boolean isVisibleFor(MolAtom atom) {
        if (!isAtomMappingVisible) {
            return false;
        }

        if (AtomIndexStateChecker.check(atom)) {
            return false;
        }

        int atomMapNumber = atom.getAtomMap();
        // A map number of zero means the atom has no mapping.
        boolean hasAtomMapNumber = atomMapNumber != 0;

        return hasAtomMapNumber && !isInQueryLabel(atom);
    }

    private boolean isInQueryLabel(MolAtom atom) {
        String queryLabel = atom.getQueryLabel();
        boolean hasQueryLabel = queryLabel != null;

        // True when the label has at least two characters, its second-to-last character is a
        // digit, and it contains a colon anywhere; "A:12" gives true, while "A:1" gives false
        // because ':' is the second-to-last character.
        return !hasQueryLabel || queryLabel.length() < 2 ? false : Character.isDigit(queryLabel.charAt(queryLabel.length() - 2)) && queryLabel.lastIndexOf(':') != -1;
    }
}

/*
 * Sets an atom's map number to value and returns true only when it differs from the current one;
 * it does no valence check and no ungrouping.
 */
package beldetia.marvin.sketch.command.atomchanges.changestrategies;

import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.MolAtom;

/**
 * Class for atom map setting.
 */
public class MapStrategy extends DefaultAtomChangeStrategy {

    @Override
    public boolean specificAction(final MolAtom atom, final int value, final EditorContext context) {
        if (atom.getAtomMap() != value) {
            atom.setAtomMap(value);
            return true;
        } else {
            return false;
        }
    }
}

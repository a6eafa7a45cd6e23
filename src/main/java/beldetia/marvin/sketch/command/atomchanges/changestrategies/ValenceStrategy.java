/*
 * Sets the atom's valence property to value when it differs, valence-checks the atom and returns
 * true; an equal value returns false.
 */
package beldetia.marvin.sketch.command.atomchanges.changestrategies;

import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.MolAtom;

/**
 * Class for atom valence setting.
 */
public class ValenceStrategy extends DefaultAtomChangeStrategy {

    @Override
    public boolean specificAction(final MolAtom atom, final int value, final EditorContext context) {
        if (atom.getValenceProp() != value) {
            atom.setValenceProp(value);
            atom.valenceCheck();
            return true;
        } else {
            return false;
        }
    }
}

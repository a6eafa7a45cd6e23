/*
 * Stores value as the atom's "s" query property when it differs from the current one, then
 * valence-checks the atom; an equal value returns false.
 */
package beldetia.marvin.sketch.command.atomchanges.changestrategies;

import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.MolAtom;

/**
 * Class for atom substitution count setting.
 */
public class SubstitutionCountStrategy extends DefaultAtomChangeStrategy {


    @Override
    public boolean specificAction(final MolAtom atom, final int value, final EditorContext context) {
        if (atom.getQPropAsInt("s") != value) {
            atom.setQProp("s", value);
            atom.valenceCheck();
            return true;
        } else {
            return false;
        }
    }
}

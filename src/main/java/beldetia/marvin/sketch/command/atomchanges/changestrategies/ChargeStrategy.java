/*
 * Sets an atom's charge to value. An unchanged charge returns false; otherwise the atom is
 * valence-checked and ungroupSgroupOf is called before returning true.
 */
package beldetia.marvin.sketch.command.atomchanges.changestrategies;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.MolAtom;

/**
 * Class for atom charge setting.
 */
public class ChargeStrategy extends DefaultAtomChangeStrategy {

    @Override
    public boolean specificAction(final MolAtom atom, final int value, final EditorContext context) {
        if (atom.hasSameCharge(value)) {
            return false;
        } else {
            atom.setCharge(value);
            atom.valenceCheck();
            // This is the only strategy in this package that passes false as the second argument.
            SgroupUtilShadow.ungroupSgroupOf(atom, false, context);
            return true;
        }
    }
}

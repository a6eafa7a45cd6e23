/*
 * Sets an atom's reaction stereo value when it differs, ungrouping the atom before the set. An
 * equal value changes nothing and returns false.
 */
package beldetia.marvin.sketch.command.atomchanges.changestrategies;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.MolAtom;

public class ReactionStereoStrategy extends DefaultAtomChangeStrategy {

    @Override
    public boolean specificAction(final MolAtom atom, final int value, final EditorContext context) {
        if (atom.getReactionStereo() != value) {
            SgroupUtilShadow.ungroupSgroupOf(atom, true, context);
            atom.setReactionStereo(value);
            return true;
        } else {
            return false;
        }
    }
}

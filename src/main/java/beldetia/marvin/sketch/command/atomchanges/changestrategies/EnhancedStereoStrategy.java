/*
 * Sets an atom's enhanced stereo group from one packed int. The low 16 bits give the group type,
 * and for types 2 and 3 the high bits give the group number.
 */
package beldetia.marvin.sketch.command.atomchanges.changestrategies;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.MolAtom;

/**
 * Class for atom enhanced stereo setting.
 */
public class EnhancedStereoStrategy extends DefaultAtomChangeStrategy {

    @Override
    public boolean specificAction(final MolAtom atom, final int value, final EditorContext context) {
        // The current state is packed the same way so that it can be compared with value directly.
        int old = atom.getStereoGroupType() & 0xFFFF;

        // group types 2 and 3 carry a group number in the upper 16 bits
        if (old == 2 || old == 3) {
            old |= (atom.getStereoGroupNumber() << 16);
        }

        if (old != value) {
            SgroupUtilShadow.ungroupSgroupOf(atom, true, context);
            final int g = value & 0xFFFF;

            atom.setStereoGroupType(g);

            if (g == 2 || g == 3) {
                // Example: value 0x30002 sets type 2 and group number 3.
                atom.setStereoGroupNumber(value >> 16);
            }
            context.getEditor().fireMoleculeChanged("SketchEvent-AtomStereoChanged");
            return true;
        } else {
            return false;
        }
    }
}

/*
 * Sets an atom's mass number from value, with bit 0x1000 carried separately as the
 * preferred-symbol flag. It ungroups the atom and returns true every time, even when nothing
 * differs.
 */
package beldetia.marvin.sketch.command.atomchanges.changestrategies;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.MolAtom;

/**
 * Class for atom isotope setting.
 */
public class IsotopeStrategy extends DefaultAtomChangeStrategy {

    public static final int SPEC_ISOTOPE_SYMBOL_FLAG = 0x1000;

    @Override
    public boolean specificAction(final MolAtom atom, final int value, final EditorContext context) {
        // Example: value 0x100D gives mass number 13 with the flag set.
        atom.setMassno(value & ~SPEC_ISOTOPE_SYMBOL_FLAG);
        atom.setSpecIsotopeSymbolPreferred((value & SPEC_ISOTOPE_SYMBOL_FLAG) != 0);
        SgroupUtilShadow.ungroupSgroupOf(atom, true, context);
        return true;
    }
}

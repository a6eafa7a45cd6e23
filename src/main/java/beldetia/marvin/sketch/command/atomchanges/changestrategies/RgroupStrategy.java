/*
 * Turns an atom into an R-group atom numbered by value. It clears the atom, drops the
 * formatted-label property, restores the repetition limits saved beforehand, sets atomic number
 * 134 and mass number 0, then valence-checks and ungroups. It returns true every time.
 */
package beldetia.marvin.sketch.command.atomchanges.changestrategies;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.MolAtom;

import com.beldetia.marvin.editor.model.properties.NonVisiblePropertyKey;

/**
 * Class for atom rgroup setting.
 */
public class RgroupStrategy extends DefaultAtomChangeStrategy {

    @Override
    public boolean specificAction(final MolAtom atom, final int value, final EditorContext context) {
        // The limits are read before clear so that they survive the reset.
        final int lnkmin = atom.getMinRepetitions();
        final int lnkmax = atom.getMaxRepetitions();

        atom.clear();
        atom.removeProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_LABEL.toString());

        atom.setMinRepetitions(lnkmin);
        atom.setMaxRepetitions(lnkmax);
        atom.setAtno(134);
        atom.setMassno(0);
        atom.setRgroup(value);
        atom.valenceCheck();

        SgroupUtilShadow.ungroupSgroupOf(atom, true, context);
        return true;
    }
}

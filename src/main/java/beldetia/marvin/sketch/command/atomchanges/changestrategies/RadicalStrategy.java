/*
 * Sets an atom's radical from its int value when that differs from the current one. Clearing the
 * radical also removes from the document every electron container attached to the atom. The atom
 * is then valence-checked and ungrouped.
 */
package beldetia.marvin.sketch.command.atomchanges.changestrategies;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.AtomProperty;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.graphics.MElectronContainer;

/**
 * Class for atom radical setting.
 */
public class RadicalStrategy extends DefaultAtomChangeStrategy {

    @Override
    public boolean specificAction(final MolAtom atom, final int value, final EditorContext context) {
        if (value != atom.getRadicalValue().getIntValue()) {
            final AtomProperty.Radical rad = AtomProperty.Radical.forIntValue(value);
            atom.setRadicalValue(rad);
            if (rad == AtomProperty.Radical.NO_RADICAL) {
                final MDocument document = context.getDocument();
                for (final MObject obj : document.getAllObjects()) {
                    // This is an identity comparison, so only containers holding this exact atom
                    // object are removed.
                    if (obj instanceof MElectronContainer && ((MElectronContainer) obj).getAtom() == atom) {
                        document.removeObject(obj);
                    }
                }
            }
            atom.valenceCheck();
            SgroupUtilShadow.ungroupSgroupOf(atom, true, context);
            return true;
        } else {
            return false;
        }
    }
}

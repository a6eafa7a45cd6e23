/*
 * Removes query properties from atoms, using the property names carried by an atom query property
 * result. The public fix method hands that result's atoms and names to a private helper, and
 * returns false for any other result type without touching the molecule.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.AtomQueryPropertyCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

import com.beldetia.common.annotations.PublicAPI;

import java.util.List;

@Fixes(StructureCheckerErrorType.ATOM_QUERY_PROPERTY)
@FixerInfo(
        name = "Remove Atom Query Property",
        description = "Removes atom query property.",
        actionStringToken = "removeatomqueryproperty",
        priority = 25
)
@PublicAPI
public class RemoveAtomQueryPropertyFixer extends AbstractStructureFixer {

    /**
     * Sets each named property to null on every atom, so all listed properties are cleared on all
     * listed atoms rather than paired one to one.
     */
    private void fix(List<MolAtom> atoms, List<String> properties) {
        for (MolAtom atom : atoms) {
            for (int i = 0; i < properties.size(); i++) {
                atom.setQProp(properties.get(i), null);
            }
        }
    }

    @Override
    public boolean fix(StructureCheckerResult result) {
        if (result instanceof AtomQueryPropertyCheckerResult) {
            AtomQueryPropertyCheckerResult r = (AtomQueryPropertyCheckerResult) result;
            fix(r.getAtoms(), r.getProperties());
            return true;
        }
        return false;
    }

}

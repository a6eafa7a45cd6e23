/*
 * Changes each reported atom into carbon, atomic number 6, when its atomic number is 133 or 136 or
 * it is a query atom.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

import com.beldetia.common.annotations.PublicAPI;

@Fixes({StructureCheckerErrorType.STAR, StructureCheckerErrorType.PSEUDO, StructureCheckerErrorType.PSEUDO_NO_GROUP, StructureCheckerErrorType.QUERY_ATOM})
@FixerInfo(
        name = "Convert to Carbon",
        description = "Converts atom to carbon atom.",
        actionStringToken = "aliastocarbon,converttocarbon",priority=40
)
@PublicAPI
public class ConvertToCarbonFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(final StructureCheckerResult result) {
        for (MolAtom atom : result.getAtoms()) {
            if (atom.getAtno() == 133 || atom.getAtno() == 136 || atom.isQuery()) {
                // The alias is cleared so no old label stays on the new carbon; reported atoms
                // that match none of the tests are left as they are.
                atom.setAliasstr(null);
                atom.setAtno(6);
            }
        }
        return true;
    }
}

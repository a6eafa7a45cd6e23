/*
 * Converts reported alias atoms that are not special into real atoms by turning the alias text
 * into an atomic number. The alias is dropped only when that lookup succeeds.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.StructureCheckerUtility;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

import com.beldetia.common.annotations.PublicAPI;

@Fixes({StructureCheckerErrorType.ALIAS, StructureCheckerErrorType.ALIAS_ATOM})
@FixerInfo(
        name = "Convert to Atom",
        description = "Converts to an atom.",
        actionStringToken = "aliastoatom"
)
@PublicAPI
public class ConvertToAtomFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(final StructureCheckerResult result) {
        for (MolAtom atom : result.getAtoms()) {
            if (!StructureCheckerUtility.isSpecialAtom(atom)) {
                if (atom.getAliasstr() != null && !atom.getAliasstr().isEmpty()) {
                    // An IllegalArgumentException from the lookup is swallowed, so an unrecognised
                    // alias is kept and the loop moves on to the next atom.
                    try {
                        // An alias of "*" maps straight to 133; any other text goes through the
                        // periodic table lookup, and a result of -1 leaves the atom untouched.
                        int atno = atom.getAliasstr().equals("*")
                                ? 133
                                : PeriodicSystem.findAtomicNumber(atom.getAliasstr());
                        if (atno != -1) {
                            atom.setAliasstr(null);
                            atom.setAtno(atno);
                        }
                    } catch (IllegalArgumentException ex) {
                        //ignore the exception
                    }
                }
            }
        }
        return true;
    }
}

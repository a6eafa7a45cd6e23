/*
 * Flags each atom whose atomic number is 130, reporting explicitly drawn lone pairs under the
 * EXPLICIT_LONE_PAIR error type. The per-atom test is the only logic here.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

@CheckerInfo(
        name = "Explicit Lone Pair Checker",
        localMenuName = "Explicit Lone Pair",
        description = "Detects explicit lone pairs",
        noErrorMessage = "No explicit lone pair found",
        oneErrorMessage = "explicit lone pair found",
        moreErrorMessage = "explicit lone pairs found",
        actionStringToken = "explicitlp",
        helpText = "Checker detects explicitly drawn lone pairs"
)
@PublicAPI
public class ExplicitLonePairChecker extends AtomChecker {

    public ExplicitLonePairChecker() {
        super(StructureCheckerErrorType.EXPLICIT_LONE_PAIR);
    }

    /**
     * Only the atom itself is inspected; the molecule argument is not used by this test.
     */
    @Override
    protected boolean check(Molecule mol, MolAtom atom) {
        // 130 is the atomic number used for lone pair pseudo atoms
        return atom.getAtno() == 130;
    }
}

/*
 * Flags every atom with a nonzero mass number as an ISOTOPE error. The test looks only at the
 * atom, not at the molecule.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

@CheckerInfo(
        name="Isotope Checker",
        localMenuName="Isotope",
        description="Detects isotopic atoms",
        noErrorMessage="No isotope found",
        oneErrorMessage="isotope found",
        moreErrorMessage="isotopes found",
        actionStringToken="isotope",
        helpText="Checker detects isotopic atoms"
)
@PublicAPI
public class IsotopeChecker extends AtomChecker {

    public IsotopeChecker() {
        super(StructureCheckerErrorType.ISOTOPE);
    }

    @Override
    protected boolean check(Molecule mol, MolAtom atom) {
        // A mass number of 0 is the only value not reported; any other value counts as isotopic.
        return atom.getMassno() != 0;
    }
}

/*
 * Flags each atom with atomic number 137 unless at least one of its bonds is a position-variation
 * bond.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

@CheckerInfo(name = "Multicenter Checker",
        localMenuName = "Multicenter",
        description = "Multicenter Checker",
        noErrorMessage = "No multicenter found",
        oneErrorMessage = "multicenter found",
        moreErrorMessage = "multicenters found",
        actionStringToken = "multicenter",
        helpText = "Checker detects multicenter scheme"
)
@PublicAPI
public class MultiCenterChecker extends AtomChecker {
    
    public MultiCenterChecker() {
        super(StructureCheckerErrorType.MULTI_CENTER);
    }
    
    @Override
    protected boolean check(Molecule molecule, MolAtom atom) {
        boolean isMulticenter = atom.getAtno() == 137;
        if (isMulticenter == false) {
            return false;
        }
        // The &= keeps the flag false once any position-variation bond is seen; an atom with no
        // bonds stays flagged.
        for (MolBond bond : atom.getBondArray()) {
            isMulticenter &= !bond.isPositionVariation();
        }
        return isMulticenter;
    }
}

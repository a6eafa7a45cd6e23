package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

/**
 * The StraightDoubleBondChecker verifies if instead of E or Z configuration
 * a double bond has parity 0b11000000.
 *
 */
@CheckerInfo(name = "Straight Double Bond Checker",
             localMenuName = "Straight Double Bond",
             description = "Detects straight double bonds",
             noErrorMessage = "No straight double bond found",
             oneErrorMessage = "straight double bond found",
             moreErrorMessage = "straight double bonds found",
             severity = CheckerSeverity.WARNING,
             actionStringToken = "straightdoublebond",
             helpText = "Checker detects if a straight double bond can be either \"E\" or \"Z\" configuration.")
@PublicAPI
public class StraightDoubleBondChecker extends BondChecker {

    /**
     * Creates a new instance of StraightDoubleBondChecker
     */
    public StraightDoubleBondChecker() {
        super(StructureCheckerErrorType.STRAIGHT_DOUBLE_BOND);
    }

    /**
     * Checks the bond for being a straight double bond
     * @param molecule the molecule object to check.
     * @param component the bond to process.
     * @return true if the bond is an unspecified straight double bond.
     */
    @Override
    protected boolean check(Molecule molecule, MolBond component) {
        // Only double bonds are tested, only in molecules of dimension above 1, and only when
        // getStereo2 yields 192 for the bond.
        if ((component.getType() == 2) && (molecule.getDim() > 1)
            && (molecule.getStereo2(component) == 192)) {
                // Masking with 0x1c0 keeps bits 6 to 8 of the flags. A result of exactly 192 (bits
                // 6 and 7 alone, the 0b11000000 of the class doc) returns false.
                int stereo = component.getFlags() & 0x1c0;
                if (stereo == 192)
                    return false;
                            
                // The bond is reported only when neither end atom has a bond that passes
                // hasWigglyBond.
                return !hasWigglyBond(component.getAtom1()) && !hasWigglyBond(component.getAtom2());
            }
        return false;
    }
    
    private boolean hasWigglyBond(MolAtom atom) {
        for (int i = 0; i < atom.getBondCount(); i++) {
             // Both bits of 0x30 (16 and 32, which sum to 48) must be set; one bit alone does not
             // count.
             if((atom.getBond(i).getFlags() & 0x30) == 48) {
                 return true;
             }
        }
        return false;
    }

}

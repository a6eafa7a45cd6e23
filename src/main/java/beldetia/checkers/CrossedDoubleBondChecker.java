/*
 * Decides for each bond, through check, whether the stereo bits of its flags equal the crossed
 * double-bond value.
 */
package beldetia.checkers;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

@CheckerInfo(
        name = "Crossed Double-Bond Checker",
        localMenuName = "Crossed Double Bond",
        description = "Detects unspecified stereo double bonds represented by crossed double bond symbol",
        noErrorMessage = "No crossed double-bond found",
        oneErrorMessage = "crossed double bond found",
        moreErrorMessage = "crossed double bonds found",
        actionStringToken = "crosseddoublebond",
        helpText = "Checker detects crossed double bonds (molecules with unknown or unspecified substituent configuration)"
)
@PublicAPI
public class CrossedDoubleBondChecker extends BondChecker {

    public CrossedDoubleBondChecker() {
        super(StructureCheckerErrorType.CROSSED_DOUBLE_BOND);
    }

    @Override
    protected boolean check(final Molecule molecule, final MolBond bond) {
        // stereo bits of the bond flags; 192 marks a crossed double bond
        final int stereo = bond.getFlags() & 0x1c0;
        // The mask keeps the bits 0x40, 0x80 and 0x100. Example: flags 0xC1 & 0x1C0 = 0xC0 = 192,
        // so the bond is reported. Flags 0x1C1 give 0x1C0 = 448, so that bond is not reported,
        // because an extra stereo bit changes the value.
        return stereo == 192;
    }
}

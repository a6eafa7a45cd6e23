/*
 * Reports the bonds of a 2D molecule that MoleculeCheckerFixer.checkBondLengths marks as having a
 * wrong length, and returns null when it finds none. check1 passes the whole checkBondLengths
 * result to the checker result along with the bond list, so later steps can use the findings
 * without measuring the bonds again.
 */
package beldetia.checkers;

import beldetia.calculations.clean.fixers.MoleculeCheckerFixer;
import beldetia.checkers.result.BondLengthCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@CheckerInfo(
        name = "Bond Length Checker",
        localMenuName = "Bond Length",
        description = "Detects unpreferred bond lengths in structural formulas",
        noErrorMessage = "No wrong bond length found",
        oneErrorMessage = "bond found with wrong length",
        moreErrorMessage = "bonds found with wrong length",
        actionStringToken = "bondlength",
        helpText = "Checker detects bonds with wrong length"
)
@PublicAPI
public class BondLengthChecker extends AbstractStructureChecker{

    public BondLengthChecker() {
        super(StructureCheckerErrorType.BOND_LENGTH);
    }

    /**
     * The parameter map is ignored, so this constructor behaves exactly like the no-argument one.
     */
    @Deprecated
    public BondLengthChecker(Map<String,String> params) {
        super(StructureCheckerErrorType.BOND_LENGTH);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        // only 2D structures are checked
        if (molecule.getDim() != 2) {
            // Any dimension other than 2, including 3D, gives no result, so such molecules are
            // never counted as errors.
            return null;
        }
        final MoleculeCheckerFixer.WrongLengthBonds checkResult = MoleculeCheckerFixer.checkBondLengths(molecule);
        final List<MolBond> bonds = checkResult.getWrongBonds();
        // The count and the message come from getWrongBondCount rather than from the list size.
        // The atom list is empty because only bonds are marked.
        return checkResult.getWrongBondCount() == 0 ? null : new BondLengthCheckerResult(this, new ArrayList<>(), bonds, molecule, checkResult, getErrorDescription(checkResult.getWrongBondCount()), getName(), getLocalMenuName(), getHelpText(), getIcon());
    }
}

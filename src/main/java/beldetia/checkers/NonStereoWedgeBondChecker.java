/*
 * Wraps WedgeCleaner.collectNonStereoWedgeBonds in an error-severity checker: the flagged bonds
 * become one result under NON_STEREO_WEDGE_BOND, and an empty list yields null so that the
 * molecule passes. It has the same shape as the non-standard wedge checker and differs only in the
 * collector it calls, the error type and the severity.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.core.calculations.WedgeCleaner;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * detect wedge bonds which are not connected to chiral centers
 * 
 */

@CheckerInfo(
    name = "Non-stereo Wedge Bond Checker",
    localMenuName = "Non-stereo Wedge Bond",
    description = "Detects wedge bonds connected to non-stereo atoms",
    noErrorMessage = "No non-stereo wedge bond found",
    oneErrorMessage = { "non-stereo wedge bond found" },
    moreErrorMessage = { "non-stereo wedge bonds found" },
    severity = CheckerSeverity.ERROR,
    actionStringToken = "nonstereowedgebond",
    helpText = "Checker detects wedge bonds which are not connected to chiral centers."
)
@PublicAPI
public class NonStereoWedgeBondChecker extends AbstractStructureChecker {
    
    public NonStereoWedgeBondChecker() {
        super(StructureCheckerErrorType.NON_STEREO_WEDGE_BOND);
    }

    @Override
    protected StructureCheckerResult check1(Molecule queryMol) {
        final List<MolBond> bonds = WedgeCleaner.collectNonStereoWedgeBonds(queryMol);
        if (bonds.isEmpty()) {
            return null;
        } else {
            // Atoms are left empty so only the collected bonds are marked; bonds.size() picks the
            // one- or many-error message and is also the count carried by the result.
            return new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(), bonds,
                    StructureCheckerErrorType.NON_STEREO_WEDGE_BOND, queryMol, getErrorDescription(bonds.size()),
                    getName(), getLocalMenuName(), getHelpText(), getIcon(), bonds.size());
        }
    }
}

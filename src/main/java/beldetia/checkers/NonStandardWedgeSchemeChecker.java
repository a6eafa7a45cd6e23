/*
 * Reports the bonds that WedgeCleaner.collectNonStandardStereoBonds flags in a molecule as one
 * warning-severity result, with no atoms marked and the bond count as the error count. When the
 * list is empty, check1 returns null, which is how the checker signals that the molecule passes.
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
 *
 *detect wedge configurations not following the IUPAC recommendations
 * 
 */


@CheckerInfo(
        name = "Non-standard Wedge Scheme Checker",
        localMenuName = "Non-standard Wedge Scheme",
        description = "Detects non-standard wedge configuration",
        noErrorMessage = "No wedge bond with non-standard arrangement",
        oneErrorMessage = {"wedge bond with non-standard arrangement found"},
        moreErrorMessage = {"wedge bonds with non-standard arrangement found"},
        severity = CheckerSeverity.WARNING,
        actionStringToken = "nonstandardwedgescheme",
        helpText = "Checker detects wedge configurations not " +
            "following the IUPAC recommendations"
)
@PublicAPI
public class NonStandardWedgeSchemeChecker extends AbstractStructureChecker {

    // Registers NON_STANDARD_WEDGE_SHEME with the base class; check1 passes the same type again to
    // each result it builds.
    public NonStandardWedgeSchemeChecker() {
        super(StructureCheckerErrorType.NON_STANDARD_WEDGE_SHEME);
    }

    @Override
    protected StructureCheckerResult check1(Molecule queryMol) {
        // All detection is done by WedgeCleaner; this method only wraps the list it returns.
        final List<MolBond> bonds = WedgeCleaner.collectNonStandardStereoBonds(queryMol);
        if (bonds.isEmpty()) {
            return null;
        } else {
            // The bond count both selects the singular or plural error description and becomes the
            // count carried by the result; the empty atom list means only bonds are marked.
            return new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(), bonds,
                    StructureCheckerErrorType.NON_STANDARD_WEDGE_SHEME, queryMol, getErrorDescription(bonds.size()),
                    getName(), getLocalMenuName(), getHelpText(), getIcon(), bonds.size());
        }
    }
}

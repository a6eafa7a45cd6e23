/*
 * Marks bonds whose isQuery returns true, overriding only the per-bond test of BondChecker under
 * the QUERY_BOND error type.
 */
package beldetia.checkers;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Detect query bonds
 */
@CheckerInfo(
    name = "Query Bond Checker",
    localMenuName = "Query Bond",
    description = "Detects generic bonds or bonds having query features",
    noErrorMessage = "No query bond found",
    oneErrorMessage = { "query bond found" },
    moreErrorMessage = { "query bonds found" },
    actionStringToken = "querybond",
    helpText = "Checker detects query bonds"
)
@PublicAPI
public class QueryBondChecker extends BondChecker {
    
    public QueryBondChecker() {
        super(StructureCheckerErrorType.QUERY_BOND);
    }

    @Override
    protected boolean check(Molecule queryMol, MolBond bond) {
        // The molecule argument is unused; the verdict depends on the bond alone.
        return bond.isQuery();
    }
}

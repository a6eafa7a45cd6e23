/*
 * Marks atoms whose isQuery returns true, overriding only the per-atom test of AtomChecker under
 * the QUERY_ATOM error type.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Detect query atoms
 */
@CheckerInfo(
    name = "Query Atom Checker",
    localMenuName = "Query Atom",
    description = "Detects generic atoms or atoms having query features",
    noErrorMessage = "No query atom found",
    oneErrorMessage = { "query atom found" },
    moreErrorMessage = { "query atoms found" },
    actionStringToken = "queryatom",
    helpText = "Checker detects generic atoms or atoms having query features"
)
@PublicAPI
public class QueryAtomChecker extends AtomChecker {
    
    public QueryAtomChecker() {
        super(StructureCheckerErrorType.QUERY_ATOM);
    }
    
    @Override
    protected boolean check(Molecule queryMol, MolAtom atom) {
        // The molecule argument is not consulted; the verdict depends on the atom alone.
        return atom.isQuery();
    }
    
}

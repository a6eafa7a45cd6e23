/*
 * Marks atoms that StereoCheckUtility reports in either of two lists of undefined chiral centers.
 * check1 refreshes both lists for the molecule before delegating to AtomChecker, and the per-atom
 * check then tests membership in them.
 */
package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.List;

/**
 * This checker detects the undefined asymmetric tetrahedral atoms.
 */
@CheckerInfo(
    name = "Racemate Checker",
    localMenuName = "Racemate",
    description = "Detects asymmetric tetrahedral atoms with no specific stereo configuration",
    noErrorMessage = "No racemate found",
    oneErrorMessage = { "racemate found" },
    moreErrorMessage = { "racemic stereo centers found" },
    actionStringToken = "racemate",
    helpText = "Checker detects chiral centers without set configuration"
)
@PublicAPI
public class RacemateChecker extends AtomChecker {

    // Both lists are overwritten on every check1 call, so check must follow check1 for the same
    // molecule; a null list is treated as holding no atoms.
    private List<MolAtom> undefinedrsCenters;
    private List<MolAtom> undefinedRSCenters;
    
    public RacemateChecker() {
        super(StructureCheckerErrorType.RACEMATE);
    }

    @Override
    protected StructureCheckerResult check1(Molecule queryMol) {
        undefinedRSCenters = StereoCheckUtility.getUndefinedRSChiralCenters(queryMol);
        undefinedrsCenters = StereoCheckUtility.getUndefinedrsChiralCenters(queryMol);
        return super.check1(queryMol);
    }
    
    @Override
    protected boolean check(Molecule queryMol, MolAtom atom) {
        // Either list alone is enough to mark the atom; an atom in both is still marked only once.
        if (undefinedRSCenters != null && undefinedRSCenters.contains(atom)) {
            return true;
        }
        if (undefinedrsCenters != null && undefinedrsCenters.contains(atom)) {
            return true;
        }
        return false;
    }
    
    
}

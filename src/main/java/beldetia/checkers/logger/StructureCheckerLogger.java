package beldetia.checkers.logger;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.fixers.StructureFixer;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.List;

/**
 * Receives the steps of checking and fixing a molecule from
 * {@link beldetia.checkers.runner.AdvancedCheckerRunner}.
 */
@PublicAPI
public interface StructureCheckerLogger {

    /**
     * Called with the results of the first check of a molecule.
     *
     * @param molecule the molecule
     * @param resultList the results found
     */
    void onFirstCheck(Molecule molecule, List<StructureCheckerResult> resultList);

    /**
     * Called after a fixer was applied to a result.
     *
     * @param originalMolecule the molecule before the fix
     * @param fixedMolecule the molecule after the fix
     * @param checkerResult the result that was fixed
     * @param appliedFixer the fixer
     * @param fixResult whether the fix succeeded
     */
    void onFix(Molecule originalMolecule, Molecule fixedMolecule, StructureCheckerResult checkerResult,
            StructureFixer appliedFixer, boolean fixResult);

    /**
     * Called with the results of the last check of a molecule.
     *
     * @param molecule the molecule
     * @param resultList the results remaining
     */
    void onLastCheck(Molecule molecule, List<StructureCheckerResult> resultList);
}

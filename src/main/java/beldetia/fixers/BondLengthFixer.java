/*
 * Repairs bond lengths reported by a BOND_LENGTH check, taking the same two steps as the angle
 * fixer. It fixes the lengths in the structure held by the checker result and copies those
 * coordinates onto the result's molecule. When either step fails, it falls back to Cleaner.clean
 * in the molecule's current dimension.
 */
package beldetia.fixers;

import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.clean.fixers.MoleculeCheckerFixer;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.BondLengthCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.util.SGroupUtil;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Fixes bond length in 2D structures.
 */
@Fixes(StructureCheckerErrorType.BOND_LENGTH)
@FixerInfo(
        name = "Bond Length Fixer",
        description = "Fixes bond length in 2D structures.",
        actionStringToken = "bondlengthfixer",priority=50
)
@PublicAPI
public class BondLengthFixer extends AbstractStructureFixer {
    
    @Override
    public boolean fix(StructureCheckerResult result) {
        // Casting to BondLengthCheckerResult means this fixer works only with results from the
        // bond length checker.
        boolean fixed=MoleculeCheckerFixer.fixBondLengths(((BondLengthCheckerResult)result).getWrongLengthBonds());
        if (!fixed){
            return Cleaner.clean(result.getMolecule(), result.getMolecule().getDim(), null);
        }
        // The fixed coordinates live in this graph; the copy below is what moves them onto the
        // molecule returned by getMolecule.
        MoleculeGraph fixedCloneMolecule=((BondLengthCheckerResult)result).getWrongLengthBonds().getBondLengthResult().getStructure().getMoleculeGraph();
        Molecule originalMolecule=result.getMolecule();
        fixed=SGroupUtil.copyAtomCoordinates(fixedCloneMolecule, originalMolecule);
        if (!fixed){
            return Cleaner.clean(result.getMolecule(), result.getMolecule().getDim(), null);
        }
        return true;
    }
    
}

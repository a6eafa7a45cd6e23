/*
 * Repairs 2D bond angles reported by a BOND_ANGLE check. The angle checker result carries a
 * structure whose angles are fixed first, and that structure's atom coordinates are then copied
 * back onto the result's molecule. If either step reports failure, Cleaner re-lays out the whole
 * molecule in its own dimension, and that outcome is returned instead.
 */
package beldetia.fixers;

import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.clean.fixers.MoleculeCheckerFixer;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.BondAngleCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.util.SGroupUtil;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Fixes bond angles in 2D.
 * Falls back to a full clean if the angles or the coordinates cannot be fixed.
 */
@Fixes(StructureCheckerErrorType.BOND_ANGLE)
@FixerInfo(
        name = "Bond Angle Fixer",
        description = "Fixes bond angles in 2D.",
        actionStringToken = "bondanglefixer",priority=50
)
@PublicAPI
public class BondAngleFixer extends AbstractStructureFixer {
    
    @Override
    public boolean fix(StructureCheckerResult result) {
        // The cast assumes the result came from the bond angle checker; any other
        // StructureCheckerResult subtype throws ClassCastException here.
        boolean fixed=MoleculeCheckerFixer.fixBondAngles(((BondAngleCheckerResult)result).getAngleCheckerResult());
        if (!fixed){
            return Cleaner.clean(result.getMolecule(), result.getMolecule().getDim(), null);
        }
        // Reached only after fixBondAngles succeeded; the corrected coordinates are read from this
        // graph and reach the result's molecule only through the copy below.
        MoleculeGraph fixedCloneMolecule=((BondAngleCheckerResult)result).getAngleCheckerResult().getAngleResult().getStructure().getMoleculeGraph();
        Molecule originalMolecule=result.getMolecule();
        fixed=SGroupUtil.copyAtomCoordinates(fixedCloneMolecule, originalMolecule);
        if (!fixed){
            return Cleaner.clean(result.getMolecule(), result.getMolecule().getDim(), null);
        }
        return true;
    }
    
}

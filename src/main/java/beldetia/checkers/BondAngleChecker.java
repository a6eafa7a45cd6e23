/*
 * Reports bonds whose angles break the bond angle rules in a two-dimensional drawing. The angle
 * test is done by MoleculeCheckerFixer.checkBondAngles. Its wrong bonds and wrong-angle count go
 * into a BondAngleCheckerResult, and that result object is also handed to the result. The molecule
 * is prepared through SGroupUtil's model-view formatting before checking.
 */
package beldetia.checkers;

import beldetia.calculations.clean.fixers.MoleculeCheckerFixer;
import beldetia.checkers.result.BondAngleCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.util.SGroupUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Checks if there are bonds with wrong angle on the given
 * structure.<br>
 */
@CheckerInfo(name = "Bond Angle Checker",
             localMenuName = "Bond Angle",
             description = "Detects unpreferred bond angles in structural formulas",
             noErrorMessage = "No bonds found with wrong angle",
             oneErrorMessage = "wrong bond angle found",
             moreErrorMessage = "wrong bond angles found",
             actionStringToken = "bondangle",
             helpText = "Checker detects bonds NOT matching the defined bond angle rules")
@PublicAPI
public class BondAngleChecker extends AbstractStructureChecker {

    /**
     * Builds the checker with no settings, since angle rules come entirely from
     * MoleculeCheckerFixer.
     */
    public BondAngleChecker() {
        super(StructureCheckerErrorType.BOND_ANGLE);
    }

    /**
     * Creates a Bond Angle Checker; the given tolerance is ignored.
     *
     * @deprecated Tolerance property removed
     */
    @Deprecated
    public BondAngleChecker(double tolerance) {
        // Uses the same error type as the no-argument constructor and stores nothing, so both
        // constructors give identical checkers.
        super(StructureCheckerErrorType.BOND_ANGLE);
    }

    protected StructureCheckerResult check1(Molecule molecule) {
        // Any dimension other than 2, such as 0D or 3D coordinates, is skipped and reports no
        // error.
        if (molecule.getDim() != 2) {
            return null;
        }
        final MoleculeCheckerFixer.WrongAngleBonds wrongAngleBonds = MoleculeCheckerFixer.checkBondAngles(molecule);
        final List<MolBond> bonds = wrongAngleBonds.getWrongBonds();
        // A zero wrong-angle count gives null even if the bond list were non-empty. The
        // description uses the angle count rather than the number of bonds, and the atom list is
        // always empty.
        return wrongAngleBonds.getWrongAngleCount() == 0 ? null : new BondAngleCheckerResult(this,
                                                                                             new ArrayList<MolAtom>(),
                                                                                             bonds, molecule,
                                                                                             wrongAngleBonds,
                                                                                             getErrorDescription(wrongAngleBonds.getWrongAngleCount()),
                                                                                             getName(),
                                                                                             getLocalMenuName(),
                                                                                             getHelpText(), getIcon());
    }

    /**
     * Replaces the base expansion with S-group formatting for model-view checking, passing the
     * atom and bond maps on to SGroupUtil.
     */
    protected Molecule expandMolecule(Molecule molecule, Map<MolAtom, MolAtom> atomMap, Map<MolBond, MolBond> bondMap) {
        return SGroupUtil.formatGroupsForModelViewChecking(molecule, atomMap, bondMap);
    }
}

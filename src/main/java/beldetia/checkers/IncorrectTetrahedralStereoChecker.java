/*
 * Reports bonds whose stereo wedges around a chiral atom form an impossible tetrahedral
 * arrangement. Detection is delegated entirely to WedgeCleaner, and the bonds it returns are
 * wrapped in an INCORRECT_TETRAHEDRAL_STEREO result.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.core.calculations.WedgeCleaner;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.List;

@CheckerInfo(
        name="Incorrect Tetrahedral Stereo Checker",
        localMenuName="Incorrect Tetrahedral Stereo",
        description="Detects incorrect tetrahedral stereo wedge arrangement around chiral atoms",
        noErrorMessage="No incorrect stereo wedges found",
        oneErrorMessage="incorrect stereo wedge found",
        moreErrorMessage="incorrect stereo wedges found",
        severity = CheckerSeverity.ERROR,
        actionStringToken="incorrecttetrahedralstereo",
        helpText="Checker detects stereo wedge configurations around chiral atoms which are not possible.")
@PublicAPI
public class IncorrectTetrahedralStereoChecker extends AbstractStructureChecker {

    public IncorrectTetrahedralStereoChecker() {
        super(StructureCheckerErrorType.INCORRECT_TETRAHEDRAL_STEREO);
    }

    @Override
    protected StructureCheckerResult check1(Molecule mol) {
        // The returned bonds are the findings themselves; nothing is filtered or recomputed here.
        List<MolBond> bonds =
                WedgeCleaner.collectIncorrectTetrahedralStereoBonds(mol);
        if(bonds.isEmpty()) {
            return null;
        }
        // The atom list is left empty because the wedged bonds are the highlighted items. The
        // count equals the bond count, so two bad wedges give a count of 2 and a description built
        // from 2.
        return new DefaultStructureCheckerResult(
                this, new ArrayList<>(), bonds,
                StructureCheckerErrorType.INCORRECT_TETRAHEDRAL_STEREO,
                mol, getErrorDescription(bonds.size()),
                getName(), getLocalMenuName(), getHelpText(), getIcon(),
                bonds.size());
    }
}

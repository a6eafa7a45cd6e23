/*
 * Reports a molecule whose absolute-stereo (chiral) flag is set, as a single issue with no atoms
 * or bonds marked.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;

@CheckerInfo(
        name = "Chiral flag Checker",
        localMenuName = "Chiral Flag",
        description = "Detects chiral flag on molecule",
        noErrorMessage = "No chiral flag found",
        oneErrorMessage = "chiral flag found",
        moreErrorMessage = "chiral flag found",
        actionStringToken = "chiralflag",
        helpText = "Checker detects chiral flag on molecule"
)
@PublicAPI
public class ChiralFlagChecker extends AbstractStructureChecker {

    public ChiralFlagChecker() {
        super(StructureCheckerErrorType.CHIRAL_FLAG);
    }

    /**
     * The flag is one value per molecule, so the count passed to the message and the result is
     * fixed at 1, and a molecule without the flag gives null.
     */
    @Override
    protected StructureCheckerResult check1(final Molecule molecule) {
        // Molecule object has one chiral flag /per molecule/
        return !molecule.isAbsStereo() ? null : new DefaultStructureCheckerResult(this, new ArrayList<>(), new ArrayList<>(), getErrorType(), molecule, getErrorDescription(1), getName(), getLocalMenuName(), getHelpText(), getIcon(), 1);
    }

}

/*
 * Counts the fragments of the molecule and reports an error when there is more than one. The
 * result carries no atoms or bonds; only the count and description show the problem.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;

@CheckerInfo(name = "Multicomponent Checker",
        localMenuName = "Multicomponent",
        description = "Detects disconnected fragments",
        noErrorMessage = "No multicomponent found",
        oneErrorMessage = "multicomponent found",
        moreErrorMessage = "multicomponents found",
        actionStringToken = "multicomponent",
        helpText = "Checker detects multiple components in scheme"
)
@PublicAPI
public class MultiComponentChecker extends AbstractStructureChecker {

    public MultiComponentChecker() {
        super(StructureCheckerErrorType.MULTI_COMPONENT);
    }

    protected StructureCheckerResult check1(Molecule molecule) {
        int fragCount = molecule.getFragCount(1);
        // getFragCount(1) is called again for the test. A molecule with three fragments gives a
        // result with count 3, and a single fragment gives null.
        return molecule.getFragCount(1) <= 1 ? null : new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(), new ArrayList<MolBond>(), errorType, molecule, getErrorDescription(fragCount), getName(), getLocalMenuName(), getHelpText(), getIcon(), fragCount);
    }
}

/*
 * Flags a molecule that has no atoms at all and reports it as a single EMPTY error with no
 * highlighted atoms or bonds. A molecule with one or more atoms yields no result.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;

@CheckerInfo(
        name="Empty Structure Checker",
        localMenuName="Empty Structure",
        description="Detects structures not containing any atoms",
        noErrorMessage="No empty structure found",
        oneErrorMessage="empty structure found",
        moreErrorMessage="empty structures found",
        actionStringToken="empty",
        helpText="Checker detects empty structure fields (available in " +
                "multiple structures files)")
@PublicAPI
public class EmptyStructureChecker extends AbstractStructureChecker {

    public EmptyStructureChecker() {
        super(StructureCheckerErrorType.EMPTY);
    }

    @Override
    protected StructureCheckerResult check1(Molecule mol) {
        // Zero atoms is the only case reported, and the atom and bond lists passed below stay
        // empty because there is nothing to highlight.
        if(mol.getAtomCount() == 0) {
            // The fixed checker description is used instead of a count-based message, and the
            // error count is always 1 for an empty structure.
            return new DefaultStructureCheckerResult(this,
                                                     new ArrayList<>(),
                                                     new ArrayList<>(),
                                                     getErrorType(), mol,
                                                     getDescription(),
                                                     getName(),
                                                     getLocalMenuName(),
                                                     getHelpText(),
                                                     getIcon(),
                                                     1);
        }
        // Any molecule with at least one atom gets null, so no result object is built for it.
        return null;
    }
}

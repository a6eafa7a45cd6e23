/*
 * Reports atoms whose atomic number is 133 as star atoms by plugging a per-atom test into
 * AtomChecker.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

/**
 * The StarAtomChecker verifies if the molecule contains star atoms.
 *
 */
@CheckerInfo(name = "Star Atom Checker",
             localMenuName = "Star Atom",
             description = "Detects star atoms",
             noErrorMessage = "No star atom found",
             oneErrorMessage = "star atom found",
             moreErrorMessage = "star atoms found",
             actionStringToken = "staratom",
             helpText = "Checker detects star atoms inserted as <i>Special node</i> from the Advanced tab of " +
                        "MarvinSketch's Periodic Table")
@PublicAPI
public class StarAtomChecker extends AtomChecker {

    /**
     * Creates a new instance of StarAtomChecker.
     */
    public StarAtomChecker() {
        // Passes STAR as this checker's error type.
        super(StructureCheckerErrorType.STAR);
    }

    @Override
    protected boolean check(final Molecule molecule, final MolAtom component) {
        // Only the atomic number is tested; the molecule argument plays no part.
        return component.getAtno() == 133;
    }
}

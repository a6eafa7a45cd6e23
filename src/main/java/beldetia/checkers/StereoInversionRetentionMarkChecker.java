package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

/**
 * The StereoInversionRetentionMarkChecker
 * checks if the molecule contains reaction inversion/retention marks on atoms.
 *
 */
@CheckerInfo(name = "Stereo Inversion Retention Mark Checker",
             localMenuName = "Stereo Inversion Retention Mark",
             description = "Detects reaction inversion/retention marks on atoms",
             noErrorMessage = "No stereo inversion/retention mark found",
             oneErrorMessage = "stereo inversion/retention mark found",
             moreErrorMessage = "stereo inversion/retention marks found",
             actionStringToken = "stereoinversionretentionmark",
             helpText = "Checker detects stereo inversion/retention marks on atoms")
@PublicAPI
public class StereoInversionRetentionMarkChecker extends AtomChecker {

    /**
     * Creates a new instance of StereoInversionRetentionMarkChecker.
     */
    public StereoInversionRetentionMarkChecker() {
        super(StructureCheckerErrorType.STEREO_INVERSION_RETENTION_MARK);
    }

    /**
     * Checks the molecule for reaction inversion/retention marks on atoms.
     * @param molecule the molecule object to check.
     * @param atom the atom to process.
     * @return true if atom has inversion/retention marker
     */
    @Override
    protected boolean check(final Molecule molecule, final MolAtom atom) {
        // Any nonzero reaction stereo value counts as a mark; zero means no mark.
        return atom.getReactionStereo() != 0;
    }
}

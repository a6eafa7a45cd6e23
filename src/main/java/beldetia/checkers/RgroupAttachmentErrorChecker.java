package beldetia.checkers;

import beldetia.checkers.result.RgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;
import com.beldetia.search.util.rgmol.RgroupAttachmentChecker;
import com.beldetia.search.util.rgmol.RgroupAttachmentException;
import com.beldetia.search.util.rgmol.RgroupInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Checks R-group attachments of a molecule.
 * 
 * <p>The checker analyzes attachment related details of the structure
 * and based on that detects and reports structural errors.</p>
 * 
 * <p>The checker identifies the following possible errors:
 * <ul>
 * <li> attachment atom errors on the scaffold
 * <li> illegal attachment points
 * <li> inconsistent attachment bonds
 * <li> inconsistent attachment bonds of bridges
 * </ul>
 * </p>
 * 
 * <p>The checking of attachment bonds is permissive or strict depending on the
 * "permissive" parameter.</p>
 */
@CheckerInfo(name = "R-group Attachment Error Checker", localMenuName = "R-group Attachment Error", description = "Detects molecules containing invalid "
            + "or inconsistent R-group attachments", noErrorMessage = "No R-group attachment errors found", oneErrorMessage = "R-group has attachment error", 
            moreErrorMessage = "R-groups have attachment errors", severity = CheckerSeverity.ERROR, 
            actionStringToken = "rgroupattachmenterror", helpText = "Checker detects invalid or inconsistent attachment points of R-groups "
            + "and R-group atoms.")
@PublicAPI
public class RgroupAttachmentErrorChecker extends AbstractStructureChecker {

    private static final String PROP_PERMISSIVE = "permissive";
    
    private final boolean permissive;

    /**
     * Constructs a new R-group attachment checker instance.
     */
    public RgroupAttachmentErrorChecker() {
        // An empty map leaves permissive false, so the default is strict checking.
        this(Collections.<String, String>emptyMap());
    }

    /**
     * Constructs a new R-group attachment checker instance.
     * @param params parameters of the checker
     */
    public RgroupAttachmentErrorChecker(Map<String, String> params) {
        super(StructureCheckerErrorType.RGROUP_ATTACHMENT_ERROR);
        String value = params.get(PROP_PERMISSIVE);
        // A missing key or any value other than "true" (case ignored) gives strict checking.
        this.permissive = Boolean.parseBoolean(value);
    }


    protected StructureCheckerResult check1(Molecule molecule) {
        RgroupAttachmentChecker checker = new RgroupAttachmentChecker(molecule);
        boolean errorOnScaffold = false;
        // Each check runs in its own try, so a failing check does not stop the later ones from
        // running.
        try {
            checker.checkAttachmentAtomsOnScaffold();
        } catch (RgroupAttachmentException e) {
            // Only the scaffold check's exception is counted, as one extra error.
            errorOnScaffold = true;
        }
        try {
            checker.checkIllegalAttachmentPoints();
        } catch (RgroupAttachmentException e) {
            // nothing to do
        }
        // The same mode applies to both the plain and the bridge attachment bond checks.
        RgroupAttachmentChecker.CheckingMode checkingMode = permissive ? RgroupAttachmentChecker.CheckingMode.PERMISSIVE
                : RgroupAttachmentChecker.CheckingMode.STRICT;
        try {
            checker.checkInconsistentAttachmentBonds(checkingMode);
        } catch (RgroupAttachmentException e) {
            // nothing to do
        }
        try {
            checker.checkInconsistentAttachmentBondsOfBridges(checkingMode);
        } catch (RgroupAttachmentException e) {
            // nothing to do
        }
        List<Integer> rgroupIds = RgroupInfo.collectInvalidRgroupIds(checker.getRgroupInfos());
        // For example, two invalid R-groups plus a scaffold error give 3. Zero means the result is
        // null.
        int errorCount = rgroupIds.size() + (errorOnScaffold ? 1 : 0);
        if (errorCount == 0) {
            return null;
        }
        
        // Atoms and bonds are copied from the checker after all four checks have run.
        List<MolAtom> atoms = new ArrayList<MolAtom>(checker.getAtoms());
        List<MolBond> bonds = new ArrayList<MolBond>(checker.getBonds());
        return new RgroupCheckerResult(this, getErrorType(), atoms, bonds, rgroupIds, molecule, getErrorDescription(errorCount),
                getName(), getLocalMenuName(), getHelpText(), getIcon(), errorCount);
    }
}

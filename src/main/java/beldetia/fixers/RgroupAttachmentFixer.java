/*
 * Repairs R-group attachments by calling the search library's attachment fixer in strict mode once
 * for each R-group id in the checker result. Each call gets the molecule, the id and that
 * R-group's members from collectMembers. The results are ANDed, so one failing id fails the whole
 * fix, while later ids are still processed.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.RgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.common.annotations.PublicAPI;
import com.beldetia.search.util.rgmol.RgroupAttachmentChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fixes Rgroup members.
 */
@Fixes(StructureCheckerErrorType.RGROUP_ATTACHMENT_ERROR)
@FixerInfo(
        name = "Fix R-group Attachments",
        description = "Adds missing attachments to R-group members in unambiguous cases.",
        actionStringToken = "fixrgroupattachment"
)
@PublicAPI
public class RgroupAttachmentFixer extends AbstractStructureFixer {
    @Override
    public boolean fix(StructureCheckerResult result) {
        // The R-group ids come only from this result type, so any other result is reported as not
        // fixed.
        if (!(result instanceof RgroupCheckerResult)) {
            return false;
        }
        // Starts true, so an empty id list returns true.
        boolean fixed = true;
        List<Integer> rgroupIds = ((RgroupCheckerResult) result).getRgroupIds();
        for (int rgId: rgroupIds) {
            fixed &= com.beldetia.search.util.rgmol.RgroupAttachmentFixer
                    .fix(result.getMolecule(), rgId, collectMembers(result.getMolecule(), rgId), RgroupAttachmentChecker.CheckingMode.STRICT, true);
        }
        return fixed;
    }

    /**
     * Returns an empty list when the molecule holds no R-group definitions or the id is not
     * defined, so the library fixer then receives no members.
     */
    private List<Molecule> collectMembers(Molecule mol, int rgId) {
        if (!(mol instanceof RgMolecule)) {
            return Collections.emptyList();
        }
        RgMolecule rgMol = (RgMolecule) mol;
        // A negative index means no definition with this id exists.
        int rgIndex = rgMol.findRgroupIndex(rgId);
        if (rgIndex < 0) {
            return Collections.emptyList();
        }
        List<Molecule> result = new ArrayList<>();
        int count = rgMol.getRgroupMemberCount(rgIndex);
        for (int i = 0; i < count; i++) {
            result.add(rgMol.getRgroupMember(rgIndex, i));
        }
        return result;
    }
}

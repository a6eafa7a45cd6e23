/*
 * Hands the result's whole molecule to WedgeCleaner to rearrange its stereo wedge bonds, rather
 * than passing only the bonds the checker reported.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.core.calculations.WedgeCleaner;

import com.beldetia.common.annotations.PublicAPI;

@Fixes(StructureCheckerErrorType.NON_STANDARD_WEDGE_SHEME)
@FixerInfo(
        name = "Rearrange Wedges",
        description = "Rearranges stereo wedge bonds according to IUPAC recommendations",
        actionStringToken = "rearrangewedges"
)
@PublicAPI
public class RearrangeWedgesFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        WedgeCleaner.rearrangeNonStandardStereoBonds(result.getMolecule());
        // The cleaner's outcome is not checked, so the fix always reports success.
        return true;
    }

}

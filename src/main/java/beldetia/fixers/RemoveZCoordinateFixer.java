/*
 * Sets the z coordinate of each atom listed in the checker result to zero and always reports
 * success, even for an empty list.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Sets the z coordinates to zero for the atoms of the result.
 */
@Fixes(StructureCheckerErrorType.THREE_DIM)
@FixerInfo(
        name = "Remove Z-Coordinate",
        description = "Sets the z-coordinate to zero.",
        actionStringToken = "removezcoordinate",
        priority = 25
)
@PublicAPI
public class RemoveZCoordinateFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        for (MolAtom atom : result.getAtoms()) {
            // Only listed atoms are changed, so if the result names a subset, other atoms keep
            // their z values.
            atom.setZ(0);
        }
        return true;
    }

}

package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolBond;

/**
 * Marks the bond as UNKNOWN by attaching the property "STEREO = U" to it.
 * The key and value can be overridden by the system properties
 * "markAsUnknown.key" and "markAsUnknown.value".
 */
@FixerInfo(
        name = "Mark as Unknown Fixer",
        description = "Adds an attached data to the bond: \"STEREO = U\"",
        actionStringToken = "markasunknown")
@Fixes({ StructureCheckerErrorType.EZ_DOUBLE_BOND })
public class MarkAsUnknownFixer extends AbstractStructureFixer {
    private String stereoKey = "STEREO";
    private String stereoValue = "U";

    public MarkAsUnknownFixer() {
        // System properties are read once, at construction; later changes affect only new
        // instances.
        if (null != System.getProperty("markAsUnknown.key")) {
            stereoKey = System.getProperty("markAsUnknown.key");
        }
        if (null != System.getProperty("markAsUnknown.value")) {
            stereoValue = System.getProperty("markAsUnknown.value");
        }
    }

    @Override
    public boolean fix(StructureCheckerResult result) {
        for (MolBond bond : result.getBonds()) {
            // An existing value under the same key is replaced.
            bond.putProperty(stereoKey, stereoValue);
        }

        return true;
    }
}

package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolBond;

/**
 * Marks the bond as MAJOR by attaching the property "STEREO = M" to it.
 * The key and value can be overridden by the system properties
 * "markAsMajor.key" and "markAsMajor.value".
 */
@FixerInfo(
        name = "Mark as Unknown Fixer",
        description = "Adds an attached data to the bond: \"STEREO = M\"",
        actionStringToken = "markasmajor")
@Fixes({ StructureCheckerErrorType.EZ_DOUBLE_BOND })
public class MarkAsMajorFixer extends AbstractStructureFixer {
    private String stereoKey = "STEREO";
    private String stereoValue = "M";

    public MarkAsMajorFixer() {
        // System properties are read once, at construction; later changes affect only new
        // instances.
        if (null != System.getProperty("markAsMajor.key")) {
            stereoKey = System.getProperty("markAsMajor.key");
        }
        if (null != System.getProperty("markAsMajor.value")) {
            stereoValue = System.getProperty("markAsMajor.value");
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

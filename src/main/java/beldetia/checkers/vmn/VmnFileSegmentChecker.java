/*
 * Validates the "FileSegment" property of a molecule, a string of single-letter codes. check1
 * reads the property as text and runs it through the public checkFileSegment(String), which
 * applies its rules in a fixed order and returns the first one broken, or empty. check1 uses only
 * whether an error exists, not which one. Any error yields one result that highlights all scaffold
 * atoms. Because expandMolecule and convertResult do nothing, the check runs on the molecule
 * exactly as given.
 */
package beldetia.checkers.vmn;

import beldetia.checkers.AbstractStructureChecker;
import beldetia.checkers.CheckerInfo;
import beldetia.checkers.CheckerSeverity;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

@CheckerInfo(
        name = "VMN File Segment Checker",
        localMenuName = "VMN File Segment Checker",
        description = "Detects Markush structures with missing or invalid VMN file segment property",
        noErrorMessage = "No file segment errors found",
        oneErrorMessage = "file segment error",
        moreErrorMessage = "file segment errors",
        severity = CheckerSeverity.ERROR,
        actionStringToken = "filesegmenterror",
        helpText = "Checker detecting VMN Markush file segment errors."
)
public class VmnFileSegmentChecker extends AbstractStructureChecker {

    public static final String FILE_SEGMENT_PROP = "FileSegment";
    public static final String SECTIONAL_FILE_SEGMENTS = "ABE";
    public static final String STRUCTURAL_FILE_SEGMENTS = "7CFLMPVWZ";
    /**
     * The full permitted set is the sectional letters, then the structural letters, then the extra
     * letters. It is used only for membership tests and in the INVALID_CHARACTER message.
     */
    private static final String ALL_FILE_SEGMENTS = SECTIONAL_FILE_SEGMENTS
            + STRUCTURAL_FILE_SEGMENTS + "HSJKRNQ234XDGT5UY";


    /**
     * Each constant carries its user-facing message and returns it from toString, so it can be
     * shown directly to the user.
     */
    public static enum FileSegmentError {
        TOO_LONG("At most 32 characters are permitted."),
        INVALID_CHARACTER(String.format("Invalid file segment (permitted characters: '%s').", ALL_FILE_SEGMENTS)),
        MISSING_SECTIONAL_SEGMENT(String.format("Sectional file segment missing (at least one of '%s' is required).", SECTIONAL_FILE_SEGMENTS)),
        MISSING_STRUCTURAL_SEGMENT(String.format("Structural file segment missing (at least one of '%s' is required).", STRUCTURAL_FILE_SEGMENTS)),
        DUPLICATE_CHARACTER("Duplicate file segment character.");

        private final String errorMessage;

        private FileSegmentError(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        @Override
        public String toString() {
            return errorMessage;
        }
    }


    public VmnFileSegmentChecker() {
        super(StructureCheckerErrorType.VMN_FILE_SEGMENT);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        return checkFileSegment(molecule).isPresent() ? getErrorResult(molecule) : null;
    }

    private static Optional<FileSegmentError> checkFileSegment(Molecule molecule) {
        Object fileSegmentProp = molecule.getPropertyObject(FILE_SEGMENT_PROP);
        // Any non-null property value is checked through its toString text, so non-string values
        // are validated too.
        String fileSegment = fileSegmentProp == null ? null : fileSegmentProp.toString();
        return checkFileSegment(fileSegment);
    }

    /**
     * The first failing rule wins, so rule order decides the reported error. Null or empty input
     * reports MISSING_SECTIONAL_SEGMENT. A 40-character string of invalid letters reports
     * TOO_LONG, because length is tested before characters. "AB" passes the character and
     * sectional tests but fails the structural one.
     */
    public static Optional<FileSegmentError> checkFileSegment(String fileSegment) {
        if (fileSegment == null || fileSegment.isEmpty()) {
            return Optional.of(FileSegmentError.MISSING_SECTIONAL_SEGMENT);
        } else if (fileSegment.length() > 32) {
            return Optional.of(FileSegmentError.TOO_LONG);
        } else if (!StringUtils.containsOnly(fileSegment, ALL_FILE_SEGMENTS)) {
            return Optional.of(FileSegmentError.INVALID_CHARACTER);
        } else if (!StringUtils.containsAny(fileSegment, SECTIONAL_FILE_SEGMENTS)) {
            return Optional.of(FileSegmentError.MISSING_SECTIONAL_SEGMENT);
        } else if (!StringUtils.containsAny(fileSegment, STRUCTURAL_FILE_SEGMENTS)) {
            return Optional.of(FileSegmentError.MISSING_STRUCTURAL_SEGMENT);
        }
        // Duplicates are checked only after the other rules pass, and by pairwise comparison; the
        // length cap of 32 keeps this cheap. Example: "A7A" matches at i=0, j=2 and gives
        // DUPLICATE_CHARACTER, while "A7" returns empty.
        for (int i = 0; i < fileSegment.length(); i++) {
            char ch1 = fileSegment.charAt(i);
            for (int j = i + 1; j < fileSegment.length(); j++) {
                char ch2 = fileSegment.charAt(j);
                if (ch1 == ch2) {
                    return Optional.of(FileSegmentError.DUPLICATE_CHARACTER);
                }
            }
        }
        return Optional.empty();
    }

    private StructureCheckerResult getErrorResult(Molecule mol) {
        int errorCount = 1;
        List<MolAtom> atoms = getScaffoldAtoms(mol);
        return new DefaultStructureCheckerResult(this, atoms, new ArrayList<MolBond>(), errorType, mol,
                getErrorDescription(errorCount), getName(), getLocalMenuName(), getHelpText(), getIcon(), errorCount);
    }

    private static List<MolAtom> getScaffoldAtoms(Molecule mol) {
        // For an R-group molecule only the root scaffold is highlighted, not the R-group members.
        Molecule root = mol instanceof RgMolecule ? ((RgMolecule) mol).getRoot() : mol;
        // The atoms are copied into a new list so the result does not hold the molecule's own
        // collection.
        return new ArrayList<MolAtom>(root.atoms());
    }

    @Override
    protected void convertResult(Molecule originalMolecule, Molecule expandedMolecule, StructureCheckerResult result,
            Map<MolAtom, MolAtom> atomMap, Map<MolBond, MolBond> bondMap) {
        // no conversion necessary here
    }

    /**
     * The input is returned unchanged, so the atoms in the result already belong to the checked
     * molecule and need no mapping.
     */
    @Override
    protected Molecule expandMolecule(Molecule molecule, Map<MolAtom, MolAtom> atomMap, Map<MolBond, MolBond> bondMap) {
        // no expansion necessary here
        return molecule;
    }
}

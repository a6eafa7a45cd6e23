package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Stands in a checker configuration for a checker that could not be created; it holds the reason.
 * It is never valid, never available, and finds nothing.
 */
@PublicAPI
public class InvalidChecker extends AbstractStructureChecker {

    private final String errorMessage;

    /**
     * @param errorMessage why the checker could not be created
     */
    public InvalidChecker(String errorMessage) {
        // It detects nothing, so it has no error type of its own.
        super(StructureCheckerErrorType.NO_ERROR);
        this.errorMessage = errorMessage;
    }

    /**
     * @return why the checker could not be created
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        // The null result means check() always returns null and converts nothing.
        return null;
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }
}

package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Checker detects reactions in which there is any atom that has a mapping error: 
 * it has incorrect map value or it does not have any map value
 */
@CheckerInfo(name = "Reaction Map Error Checker", localMenuName = "Reaction Map Error",
        description = "Detects reactions having insufficient or invalid atom mapping",
        noErrorMessage = "No invalid reaction map found", oneErrorMessage = "invalid reaction map found", moreErrorMessage = "invalid reaction maps found",
        severity = CheckerSeverity.ERROR,
        actionStringToken = "reactionmap,reactionmaperror",
        helpText = "Checker detects incomplete reaction map"
)
@PublicAPI
public class ReactionMapErrorChecker extends ReactionChecker {

    /**
     * Constructs a new Reaction Map Checker instance.
     */
    public ReactionMapErrorChecker() {
        // Each reactant and product is run through the missing atom map checker.
        super(StructureCheckerErrorType.INVALID_REACTION_MAP, new MissingAtomMapChecker());
    }

    protected boolean isCorrect(StructureCheckerResult result) {
        // Null results are dropped before this is called. So every result the component checker
        // returns is reported as a map error.
        return result == null;
    }

}

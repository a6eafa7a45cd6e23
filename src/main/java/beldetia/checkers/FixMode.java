package beldetia.checkers;

import com.beldetia.common.annotations.PublicAPI;

/**
 * How the fixer of a structure checker is used: applied at once, offered to the user, or not used.
 */
@PublicAPI
public enum FixMode {
    FIX,
    /**
     * The fix is offered to the user rather than applied at once.
     */
    ASK,
    DO_NOT_FIX
}

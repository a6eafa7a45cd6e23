package beldetia.checkers;

import com.beldetia.common.annotations.PublicAPI;

/**
 * The severity of the errors a structure checker raises.
 */
@PublicAPI
public enum CheckerSeverity {
    ERROR,
    /**
     * The default severity of CheckerInfo.
     */
    WARNING
}

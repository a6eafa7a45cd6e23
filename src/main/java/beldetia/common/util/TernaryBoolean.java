package beldetia.common.util;

/**
 * A three-valued logical answer: true, false, or not known (e.g. for query structures). The
 * operations follow three-valued (Kleene) logic.
 */
public enum TernaryBoolean {
    TRUE, FALSE, UNKNOWN;

    public boolean isTrue() {
        return this == TRUE;
    }

    /**
     * @return true unless the value is surely false
     */
    public boolean canBeTrue() {
        return this != FALSE;
    }

    /**
     * @return true unless the value is surely true
     */
    public boolean canBeFalse() {
        return this != TRUE;
    }

    public static TernaryBoolean not(TernaryBoolean a) {
        // A null argument falls through to UNKNOWN.
        return a == TRUE ? FALSE : a == FALSE ? TRUE : UNKNOWN;
    }

    public static TernaryBoolean and(TernaryBoolean a, TernaryBoolean b) {
        // FALSE decides AND even against UNKNOWN, while TRUE with UNKNOWN stays UNKNOWN. Null acts
        // as UNKNOWN.
        return a == FALSE || b == FALSE ? FALSE : a == TRUE && b == TRUE ? TRUE : UNKNOWN;
    }

    public static TernaryBoolean or(TernaryBoolean a, TernaryBoolean b) {
        // TRUE decides OR even against UNKNOWN.
        return a == TRUE || b == TRUE ? TRUE : a == FALSE && b == FALSE ? FALSE : UNKNOWN;
    }
}

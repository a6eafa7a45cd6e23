package beldetia.naming.s2n;

/**
 * Translation of English names into Japanese. It rests on the language dictionary of the
 * licensed naming data, which this build does not hold, so asking for a Japanese name fails
 * with a naming error.
 */
abstract class En2Ja {

    /**
     * This always throws, whatever the name or flag, so callers must expect the naming error.
     */
    static String translate(String name, boolean entireName) {
        throw new S2NRuntimeException("No Japanese name: the language dictionary is not available");
    }
}

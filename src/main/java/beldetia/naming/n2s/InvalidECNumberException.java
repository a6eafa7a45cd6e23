package beldetia.naming.n2s;

import beldetia.naming.NameFormatException;

/**
 * A text in EC number form whose first part ("first") or check digit ("check") is wrong.
 */
public class InvalidECNumberException extends NameFormatException {

    public InvalidECNumberException(String name, String what) {
        // Any value of what other than "first" is reported as a wrong check digit.
        super("Invalid EC number (" + ("first".equals(what) ? "invalid first part" : "wrong check digit") + "): " + name);
    }
}

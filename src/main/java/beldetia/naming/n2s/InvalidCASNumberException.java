package beldetia.naming.n2s;

import beldetia.naming.NameFormatException;

/**
 * A text in CAS Registry Number form whose first part ("first") or check digit ("check") is wrong.
 */
public class InvalidCASNumberException extends NameFormatException {

    public InvalidCASNumberException(String name, String what) {
        // Any value of what other than "first" is reported as a wrong check digit.
        super("Invalid CAS Registry Number (" + ("first".equals(what) ? "invalid first part" : "wrong check digit") + "): " + name);
    }
}

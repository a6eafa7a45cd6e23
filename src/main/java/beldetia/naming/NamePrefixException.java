package beldetia.naming;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Raised when there is no error in recognized portion of name but the name is
 * incomplete.
 *
 */
@PublicAPI
public class NamePrefixException extends NameFormatException {

    /**
     * The incomplete trailing token; this is null when none was given.
     */
    public final String token;

    public NamePrefixException() {
        super("Name prefix");
        token = null;
    }

    public NamePrefixException(String prefix) {
        this(prefix, null);
    }

    /**
     * The prefix goes into the message and is also stored in NameFormatException, where getPrefix
     * returns it.
     */
    public NamePrefixException(String prefix, String incompleteToken) {
        super("Name prefix: " + prefix, prefix);
        token = incompleteToken;
    }
}

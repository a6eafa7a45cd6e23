package beldetia.naming.n2s;

import beldetia.naming.NameFormatException;

/**
 * A word of the name that the lexer does not know; the prefix is the text read before it.
 */
public class UnknownTokenException extends NameFormatException {

    private final String unknownToken;

    public UnknownTokenException(String unknownToken, String prefix) {
        // The prefix goes both into the message and to NameFormatException.
        super("Unknown token '" + unknownToken + "' after '" + prefix + "'", prefix);
        this.unknownToken = unknownToken;
    }

    public String getUnknownToken() {
        return unknownToken;
    }
}

/*
 * Exception for names that cannot be converted, optionally carrying the recognized prefix of an
 * incomplete name and, set through Bridge.setTokens, the lexer tokens. Stack traces are filled
 * only when NameToStructure enables this for the current thread.
 */
package beldetia.naming;

import beldetia.formats.MolFormatException;
import beldetia.naming.n2s.NameToStructure;
import beldetia.naming.n2s.lexer.data.Token;

import com.beldetia.common.annotations.PublicAPI;

@PublicAPI
public class NameFormatException extends MolFormatException {

    public NameFormatException(String string) {
        super(string);
        prefix = null;
    }

    public NameFormatException(Throwable cause) {
        super(cause);
        prefix = null;
    }

    public NameFormatException(String msg, Throwable cause) {
        super(msg, cause);
        prefix = null;
    }

    private final String prefix;

    public NameFormatException(String message, final String prefix) {
        super(message);
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    Token[] tokens;

    /**
     * Returning this without calling the superclass skips capturing the stack trace, leaving it
     * empty.
     */
    @Override
    public Throwable fillInStackTrace() {
        return NameToStructure.isFillingStackTracesOnCurrentThread()
                ? super.fillInStackTrace()
                : this;
    }

    public static class FilteredCase extends NameFormatException {

        public FilteredCase(String string) {
            super(string);
        }

        public FilteredCase(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

}

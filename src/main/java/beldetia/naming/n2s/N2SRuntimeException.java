/*
 * Unchecked exception type for name-to-structure failures, with constructors taking a message, a
 * cause or both; ParseException carries only a message, while UnexpectedFailure wraps either a
 * message or another exception as its cause.
 */
package beldetia.naming.n2s;

public class N2SRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public N2SRuntimeException() {}
    public N2SRuntimeException(String msg) { super(msg); }
    public N2SRuntimeException(Exception e) { super(e); }
    public N2SRuntimeException(String msg, Exception e) { super(msg, e); }

    public static class ParseException extends N2SRuntimeException {
        public ParseException(String message) {
            super(message);
        }
    }

    public static class UnexpectedFailure extends N2SRuntimeException {
        public UnexpectedFailure(String message) {
            super(message);
        }
        public UnexpectedFailure(Exception e) {
            super(e);
        }
    }
}

/*
 * Defines the unchecked exceptions raised when a structure cannot be named. Two nested subclasses
 * put a fixed lead-in before the message, one for unexpected failures and one for unsupported
 * structures. The unsupported-structure case includes a helper that turns a pseudo-atom number
 * into a readable reason.
 */
package beldetia.naming.s2n;

public class S2NRuntimeException extends RuntimeException {
    public S2NRuntimeException(String msg) {
        super(msg);
    }

    public S2NRuntimeException(String msg, Throwable e) {
        super(msg, e);
    }


    public static class UnexpectedFailure extends S2NRuntimeException {
        UnexpectedFailure(String message) {
            // The caller's text follows the fixed prefix, so messages always begin the same way.
            super("Name generation failed for an unexpected reason: " + message);
        }
        UnexpectedFailure(Throwable t) {
            super("Name generation failed for an unexpected reason", t);
        }
    }


    public static class UnsupportedStructureException extends S2NRuntimeException {
        UnsupportedStructureException(String message) {
            super("Naming is not supported on this structure: " + message);
        }

        /** Always throws the exception describing the given pseudo atom number. */
        static S2NRuntimeException.UnsupportedStructureException unsupportedPseudoAtom(int atno) {
            // Each listed number gets its own wording, and any other number falls to the default,
            // which keeps the number in the message. The declared return value is never produced,
            // because the method always ends by throwing.
            String type;
            switch (atno) {
                case 128:
                    type = "an atom list";
                    break;
                case 129:
                    type = "a not-list atom";
                    break;
                case 131:
                    type = "a query atom (\"any\", \"*\", \"A\")";
                    break;
                case 132:
                    type = "a hetero query atom (\"Q\")";
                    break;
                case 133:
                    type = "a star atom (\"*\")";
                    break;
                case 136:
                    type = "a pseudo-atom";
                    break;
                case 137:
                    type = "a multicenter";
                    break;
                default:
                    type = "an unknown pseudo-atom #" + atno;
                    break;
            }
            String message = "it contains " + type;
            throw new UnsupportedStructureException(message);
        }
    }
}

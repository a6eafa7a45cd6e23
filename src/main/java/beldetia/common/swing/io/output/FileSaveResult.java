/*
 * Outcome of a save attempt; each constant satisfies exactly one of the two predicates, which
 * split completed outcomes from cancellation and errors.
 */
package beldetia.common.swing.io.output;

public enum FileSaveResult {

    SAVED,
    NOT_SAVED,
    CANCELLED,
    FILE_CHOOSE_ERROR,
    IO_ERROR;

    public boolean isCancelledOrError() {
        return this == CANCELLED || this == FILE_CHOOSE_ERROR || this == IO_ERROR;
    }

    public boolean isCompleted() {
        return this == SAVED || this == NOT_SAVED;
    }
}

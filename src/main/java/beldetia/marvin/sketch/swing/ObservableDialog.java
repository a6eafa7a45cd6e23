package beldetia.marvin.sketch.swing;

/**
 * A dialog that reports its showing and closing to {@link DialogListener}s.
 */
public interface ObservableDialog {

    void addDialogListener(DialogListener dialogListener);

    /**
     * Removing a listener that was never added leaves the listeners unchanged.
     */
    void removeDialogListener(DialogListener dialogListener);
}

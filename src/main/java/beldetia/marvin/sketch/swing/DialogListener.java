package beldetia.marvin.sketch.swing;

import javax.swing.JDialog;

/**
 * Told when an observable dialog is shown and when it closes.
 */
public interface DialogListener {

    /**
     * The dialog passed is the one that is being shown.
     */
    void dialogShowing(JDialog dialog);

    /**
     * The dialog passed is the one that is closing.
     */
    void dialogClosing(JDialog dialog);
}

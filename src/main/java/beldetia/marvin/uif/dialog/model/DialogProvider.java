package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Window;

/**
 * Creates a dialog of one kind for a model, so the models can open sub-dialogs without knowing
 * their classes.
 */
public interface DialogProvider {

    /**
     * @param window the owner of the dialog, may be null
     * @param model the model the dialog edits
     * @return the new dialog, not yet opened
     */
    public AbstractDialog create(Window window, Object model);
}

package beldetia.marvin.sketch.swing.modules.propertyeditor;

/**
 * A dialog that edits the properties of an atom, a bond or a molecule.
 */
public interface PropertyEditorDialog {

    /**
     * Opens the dialog; needHistorize tells whether anything changed.
     */
    void showDialog();

    /** @return whether the dialog changed something that needs an undo step */
    boolean needHistorize();
}

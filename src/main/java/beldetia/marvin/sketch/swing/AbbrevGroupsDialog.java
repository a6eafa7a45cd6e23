package beldetia.marvin.sketch.swing;

/**
 * The dialog that lists the abbreviated groups to choose from.
 */
public interface AbbrevGroupsDialog {

    /** Sets the names of the abbreviated groups offered. */
    void setNames(String[] names);

    /**
     * Called after setNames, so the names are in place when shown.
     */
    void open();
}

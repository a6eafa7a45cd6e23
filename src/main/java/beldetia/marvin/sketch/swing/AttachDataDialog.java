package beldetia.marvin.sketch.swing;

import beldetia.struc.sgroup.DataSgroup;

/**
 * The dialog that attaches data to, or edits the data S-group of, the selection.
 */
public interface AttachDataDialog {

    /** Sets the data S-group to edit, or null to create a new one. */
    void setDataSgroup(DataSgroup g);

    /** Sets the object the data is attached to. */
    void setSelection(Object o);

    /** Sets the editor action code the change is recorded with. */
    void setEditorAction(int i);

    /**
     * The setters are called before open, which works on the values set.
     */
    void open();
}

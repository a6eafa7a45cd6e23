package beldetia.marvin.sketch.swing;

import beldetia.struc.MObject;

import java.io.Serializable;

/**
 * Edits one graphical object of the sketch (a text box, for example). The panel switches between
 * editors: the old one ends editing before the new one begins.
 */
public abstract class MObjectEditor implements Serializable {

    /**
     * Fixed so that serialization does not use the default identifier computed from the class
     * members.
     */
    private static final long serialVersionUID = 1L;

    /** Called when this editor becomes the active one. */
    public abstract void beginEditing();

    /** Called when another editor, or none, takes over. */
    public abstract void endEditing();

    /** Sets the object to edit. */
    public abstract void setMObject(MObject o);

    /** Refreshes the editor from the state of its object. */
    public abstract void update();
}

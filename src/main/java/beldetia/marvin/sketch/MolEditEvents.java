/*
 * Event name strings held as public static final constants. Callers read them only through static
 * references, because no instance can be made.
 */
package beldetia.marvin.sketch;

/**
 * Constants for property change events triggered by the molecule editor.
 */
public final class MolEditEvents {

    /* MolEditEvents string constants. */
    public static final String SKETCH_EVENT_ATOM_CHANGED = "SketchEvent-AtomChanged";
    public static final String SKETCH_EVENT_ATOM_STEREO_CHANGED = "SketchEvent-AtomStereoChanged";
    public static final String SKETCH_EVENT_BOND_ADDED = "SketchEvent-BondAdded";
    public static final String SKETCH_EVENT_BOND_CHANGED = "SketchEvent-BondChanged";
    public static final String SKETCH_EVENT_DELETE = "SketchEvent-Delete";
    public static final String SKETCH_EVENT_MOLECULE_ADDED = "SketchEvent-MoleculeAdded";
    public static final String SKETCH_EVENT_MOLECULE_FILE_OPENED = "SketchEvent-MoleculeFileOpened";
    public static final String SKETCH_EVENT_MOLECULE_FILE_DROPPED = "SketchEvent-MoleculeFileDropped";
    public static final String SKETCH_EVENT_MOLECULE_TEXT_PASTED = "SketchEvent-MoleculeTextPasted";
    public static final String SKETCH_EVENT_MOLECULE_JOINED = "SketchEvent-MoleculeJoined";
    public static final String SKETCH_EVENT_MOLECULE_SOURCE_IMPORTED = "SketchEvent-MoleculeSourceImported";
    /**
     * Unlike every constant above, this value starts with ViewEvent instead of SketchEvent,
     * although it sits in the same class.
     */
    public static final String VIEW_EVENT_MOLECULE_REPLACED = "ViewEvent-MoleculeReplaced";

    /**
     * Private, so no outside code can create an instance or subclass this final class.
     */
    private MolEditEvents() {
    }
}

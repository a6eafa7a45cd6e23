package beldetia.marvin.sketch.swing.modules.propertyeditor.editors;

/**
 * A property editor that can tell whether the value it holds is valid.
 */
public interface PropertyValidationSupport {

    /**
     * Whether the value the editor now holds is valid.
     */
    boolean isValid();
}

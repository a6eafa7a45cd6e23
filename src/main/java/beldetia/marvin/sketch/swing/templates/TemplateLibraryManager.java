package beldetia.marvin.sketch.swing.templates;

/**
 * The window that manages the template libraries and their templates.
 */
public interface TemplateLibraryManager {

    /** Opens the window, restoring the last selected library and template. */
    void open();
}

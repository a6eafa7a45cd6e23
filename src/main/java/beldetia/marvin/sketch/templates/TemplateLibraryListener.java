package beldetia.marvin.sketch.templates;

/**
 * Told by the {@link TemplateLibrary} when its template sets change.
 */
public interface TemplateLibraryListener {

    /** The list of template sets changed (sets added, removed, reordered or reloaded). */
    void templateSetStructureChanged();

    /** The templates of the set with this index changed. */
    void templateSetChanged(int index);
}

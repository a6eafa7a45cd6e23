package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormat;

/**
 * Interface between the window and the importer.
 */
public interface ImporterIface {
    /**
     * Imports using the given format.
     *
     * @param format the format to import
     */
    public void doImport(MFileFormat format);
}

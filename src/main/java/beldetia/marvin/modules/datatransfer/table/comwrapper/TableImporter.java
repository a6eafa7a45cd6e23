package beldetia.marvin.modules.datatransfer.table.comwrapper;

/**
 * This class defines methods for importing data from the clipboard.
 */
public interface TableImporter {

    /**
     * Imports tabular data from the clipboard.
     *
     * @return   the table read from the clipboard
     */
    TableData importFromClipboard();

}

package beldetia.marvin.modules.datatransfer.table.comwrapper;

import java.awt.datatransfer.Transferable;
import java.io.File;

/**
 * This class defines methods for exporting data to the clipboard and to a
 * file.
 */
public interface TableExporter {

    /**
     * Exports the table into the clipboard.
     * @param table  the table to be exported
     */
    void exportToClipboard(TableData table);

    /**
     * Prepares copying the table into the clipboard. The returned
     * <code>Transferable</code> object can be passed to the real
     * clipboard.
     *
     * @param table   the table to be exported
     * @return  copying strategy
     */
    Transferable prepareTransferable(TableData table);

    /**
     * Exports the table into a file in the native (XML) format of
     * BeldeTia Excel Plugin.
     * @param table  the table to be exported
     * @param f  the output file
     */
    void exportToFile(TableData table, File f);

    /**
     * Creates table data object with the given size.
     * @param rows  number of the rows to create
     * @param columns  number of the columns to create
     * @return  the table data object
     */
    TableData createTableData(int rows, int columns);


}

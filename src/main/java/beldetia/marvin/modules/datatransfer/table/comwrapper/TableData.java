package beldetia.marvin.modules.datatransfer.table.comwrapper;

/**
 * Enables the user to create/modify the content of a grid like, table
 * data structure. Provides access to all the cells, which is composed
 * of the coordinates (row, column), data, (foreground and background)
 * color, font and -size of the cell.
 * The "Item" property of the TableData object enables to access the
 * particular CellData elements via its row and column indexes.
 * Indexing always starts by 0 and 0.
 */
public interface TableData {

    /**
     * Returns the reference of the <code>CellInfo</code> element by row and column.
     * @param row
     * @param col
     * @return
     */
    CellInfo getCell(int row, int col);

    /**
     * Returns the number of the rows.
     * @return
     */
    int getRowCount();

    /**
     * Returns the number of the columns.
     * @return
     */
    int getColumnCount();

    /**
     * Exports the table data into XML format string.
     * @return
     */
    String toXML();

    /**
     * Parses and loads the table data into an uninitialized table data
     * object from an XML format string.
     * @param xml
     */
    void parseXML(String xml);

}

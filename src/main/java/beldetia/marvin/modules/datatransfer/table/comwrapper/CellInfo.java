package beldetia.marvin.modules.datatransfer.table.comwrapper;

/**
 * Enables to read/write the dimensions, data and format of a cell.
 */
public interface CellInfo {

    /**
     * Provides access to the format matrix of the cell.
     * @return  the <code>CellFormat</code> object
     */
    CellFormat getCellFormat();

    /**
     * Returns the data matrix of the cell.
     * @return  the data matrix of the cell
     */
    CellData getCellData();

    /**
     * Returns the width of the cell.
     * @return  the width
     */
    int getWidth();

    /**
     * Modifies the width of the cell.
     * @param width  the new width of the cell
     */
    void setWidth(int width);

    /**
     * Returns the height of the cell.
     * @return  the height
     */
    int getHeight();

    /**
     * Modifies the height of the cell.
     * @param height  the new height of the cell.
     */
    void setHeight(int height);
}

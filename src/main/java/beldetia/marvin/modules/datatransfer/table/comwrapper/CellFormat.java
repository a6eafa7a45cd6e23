package beldetia.marvin.modules.datatransfer.table.comwrapper;

/**
 * Enables to read/write the foreground/background color and font of a cell.
 */
public interface CellFormat {

    /**
     * Provides access to the background color of a cell.
     * @return  the background color of the cell
     */
    CellColor getBackgroundColor();

    /**
     * Provides access to the font of a cell.
     * @return  the cell font
     */
    CellFont getFont();

    /**
     * Provides access to the foreground color of a cell.
     * @return  the foreground color of the cell
     */
    CellColor getForegroundColor();
}

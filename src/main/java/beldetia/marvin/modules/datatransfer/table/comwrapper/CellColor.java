package beldetia.marvin.modules.datatransfer.table.comwrapper;

/**
 * Enables to read/write the color of a cell. The color value should be
 * 24 bit number, containing the RGB components of the color.
 */
public interface CellColor {

    /**
     * Returns the color value of the cell.
     * @return  the color
     */
    int getColor();

    /**
     * Modifies the color of the cell.
     *
     * @param color  the new color of the cell (RGB)
     */
    void setColor(int color);

}

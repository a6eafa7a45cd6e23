/*
 * Shared default column width and row height for table cells, both 64.
 */
package beldetia.marvin.view.swing;

public class TableConstants {
    public static final int DEFAULT_COLUMN_WIDTH = 64;
    public static final int DEFAULT_ROW_HEIGHT = 64;
}

package beldetia.marvin.view;

/**
 * <code>CellType</code> specifies the type of cell.
 */
public enum CellType {
    /**
     * Declaration order fixes the ordinal values; reordering changes ordinal() and the natural
     * ordering of the constants.
     */
    RECORD_NUMBER,
    MOLECULE,
    TEXT
}

package beldetia.marvin.sketch.swing.modules.symbolsdialog.spi;

/**
 * This interface describes editors whose functionality can be extended by
 * SymbolsDialogProvider modules.
 */
public interface Editable {

    // Font to use in symbols dialog when no specific font is set
    public String getDefaultFontFamily();

    /**
     * Inserts the given symbol into the editor.
     * 
     * @param symbol
     *            The selected symbol to be inserted at the current insert mark.
     */
    public void insert(Symbol symbol);

}

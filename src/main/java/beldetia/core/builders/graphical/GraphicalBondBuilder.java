package beldetia.core.builders.graphical;

import beldetia.core.builders.BondBuilder;

import java.awt.Color;

/**
 * Graphical bond builder.
 * It is used to add new graphical bonds to a document.
 */
public interface GraphicalBondBuilder<B> extends BondBuilder<B>{
    
    /* ============== INNER TYPES FOR BUILDER ===================*/
    
    /**
     * Format of the display mode of the bond.
     */
    enum DisplayMode{PLAIN, BOLD, HASHED, }
    
    /**
     * Sets the colour of an item.
     * @param color 
     *          Colour of item.
     */ 
    public void setColor(final Color color);
    
    /**
     * Sets the thickness of the bond.
     * 
     * @param thickness
     */
    public void setThickness(final double thickness); 

    /**
     * Sets the display mode of the new bond.
     * 
     * @param displayMode
     *          Display mode of the new bond.
     */
    public boolean setDisplayMode(final DisplayMode displayMode);
}

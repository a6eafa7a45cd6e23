package beldetia.core.builders.graphical;

import beldetia.core.builders.AtomBuilder;

import java.awt.Color;
import java.awt.Font;

/**
 * Graphical atom builder.
 */
public interface GraphicalAtomBuilder<T> extends AtomBuilder<T>{

    /**
     * Sets the colour of an item.
     * 
     * @param color Colour of item.
     */ 
    public void setColor(final Color color);
    
    /**
     * Sets the font of the atom builder.
     * 
     * @param font Font of the atom builder.
     */
    public void setFont(final Font font);
}

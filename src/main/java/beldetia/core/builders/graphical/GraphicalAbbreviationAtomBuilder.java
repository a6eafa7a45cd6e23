package beldetia.core.builders.graphical;

import beldetia.core.builders.AbbreviationAtomBuilder;

import java.awt.Color;
import java.awt.Font;

/**
 * Graphical abbreviation atom builder.
 */
public interface GraphicalAbbreviationAtomBuilder<A> extends AbbreviationAtomBuilder<A>{
    /**
     * Sets the font of the abbreviation atom builder.
     * 
     * @param font
     *          Font of the abbreviation.
     */
    public void setFont(final Font font);
    
    /**
     * Sets the colour of the graphical item relevant to the builder.
     * @param color
     *          Colour of the item.
     */ 
    public void setColor(final Color color);
}

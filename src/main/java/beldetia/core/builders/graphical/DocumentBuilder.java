package beldetia.core.builders.graphical;

import beldetia.core.builders.MarkushStructureBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.structure.DocumentForBuilder;
import beldetia.core.structure.RootStructureForBuilder;
import beldetia.struc.DPoint3;

import java.awt.Font;

/**
 * Document builder.
 * It is used to creates graphical entities.
 * 
 */
public interface DocumentBuilder<A, B> {

    /**
     * Creates a new document.
     * @return The documentForBuilder.
     */
    DocumentForBuilder construct();

    /**
     * Creates a builder for one kind of graphical object: line, rectangle, bracket, ellipse or
     * reaction arrow.
     */
    GraphicalObjectBuilder createGraphicalObjectBuilder(final GraphicalObjectBuilder.GraphicalObjects graphicalObject);

    /**
     * Returns a builder for a textbox graphical entity.
     * 
     * @return Textbox builder.
     */
    TextBoxBuilder createTextBoxBuilder();

    /**
     * Builders for structures placed in this document.
     */
    MoleculeBuilder<A, B> createMoleculeBuilder();

    MarkushStructureBuilder<A, B> createMarkushStructureBuilder();

    MarkushStructureBuilder<A, B> createMarkushStructureBuilder(final RootStructureForBuilder parentStructure);

    GraphicalReactionBuilder<A, B> createReactionBuilder();

    /**
     * Adds an empty placeholder centred at the given point.
     */
    void addNoStructure(final DPoint3 center);
    
    /**
     * Adds the default font type to the document.
     * @param font
     *          Default font of the document.
     */
    void setDefaultFontType(final Font font);
}

/*
 * Builds a reaction and hands out builders for its reaction arrow. createGraphicalBuilder() must
 * be used before construct(), because construct() locks the builder for good. Each arrow builder
 * returned targets the same reaction molecule.
 */
package beldetia.struc.builders.graphical;

import beldetia.core.builders.graphical.GraphicalObjectBuilder;
import beldetia.core.builders.graphical.GraphicalReactionBuilder;
import beldetia.struc.MDocument;
import beldetia.struc.RxnMolecule;
import beldetia.struc.builders.DefaultReactionBuilder;

public class DefaultGraphicalReactionBuilder extends DefaultReactionBuilder implements GraphicalReactionBuilder<Integer, Integer> {

    public DefaultGraphicalReactionBuilder(MDocument mdoc) {
        super(mdoc);
    }

    @Override
    public RxnMolecule construct() {
        if (isConstructed) {
            throw new IllegalStateException("The reaction has already been constructed. There is no possibility to change it further");
        }
        
        // The flag is set before valenceCheck() runs, so a second construct() throws even if the
        // check fails.
        isConstructed = true;
        rxnMol.valenceCheck();
        return rxnMol;
    }
    
    @Override
    public DefaultGraphicalObjectBuilder createGraphicalBuilder() {
        if (isConstructed) {
            throw new IllegalStateException("The reaction has already been constructed. There is no possibility to change it further");
        }
        
        // determine the parent document
        // if no document is existing create a new one
        MDocument doc = rxnMol.getDocument();
        // If the reaction molecule has no document, one is created around it. The returned
        // builder's add() then sets its arrow as the molecule's reaction arrow.
        if (doc == null) {
            new MDocument(rxnMol);                
        }
        
        return new DefaultGraphicalObjectBuilder(rxnMol, GraphicalObjectBuilder.GraphicalObjects.REACTIONARROW);
    }
}

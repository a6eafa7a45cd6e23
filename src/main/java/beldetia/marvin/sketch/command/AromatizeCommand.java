/*
 * Aromatizes the whole molecule, or only the selection's main graph when there is a selection,
 * using the method given at construction. It holds the molecule lock while doing so and then
 * records history.
 */
package beldetia.marvin.sketch.command;

import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

public class AromatizeCommand extends DefaultRunnableSketchCommand {
        
    private final int method;
    
    public AromatizeCommand(int method) { 
        this.method = method;
    }
    
    @Override
    public void execute(EditorContext context) {  
        Molecule mol = context.getContainedMolecule();
        synchronized (mol.getLock()) {
            MoleculeGraph m = (MoleculeGraph)mol;
            if (context.hasSelection()) { 
                m = context.getSelection().getMainMoleculeGraph();
            } 
            m.aromatize(method);
        }
        doHistorize(context);
    }         
    
}

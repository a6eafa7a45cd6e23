/*
 * Holding the molecule lock, calls aromatize(false) on the selection's main graph, or on the whole
 * molecule when nothing is selected, then historizes.
 */
package beldetia.marvin.sketch.command;

import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

public class DearomatizeCommand extends DefaultRunnableSketchCommand {

    @Override
    public void execute(EditorContext context) {
        Molecule mol = context.getContainedMolecule();

        synchronized (mol.getLock()) {
            MoleculeGraph m = mol;
            if (context.hasSelection()) {
                m = context.getSelection().getMainMoleculeGraph();
            }
            m.aromatize(false);
        }
        doHistorize(context);
    }

}

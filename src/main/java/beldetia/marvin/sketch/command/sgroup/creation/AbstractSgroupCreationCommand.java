package beldetia.marvin.sketch.command.sgroup.creation;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;

abstract class AbstractSgroupCreationCommand extends DefaultRunnableSketchCommand {
    
    boolean isCreation = true;
    
    @Override
    public void execute(EditorContext context) {
        Molecule mol = context.getContainedMolecule();
        // Only on creation are the reaction component parts holding the selection merged first, so
        // the new Sgroup never spans two components.
        if (isCreation) {
            RxnMolecule rxnMol = RxnMolecule.getReaction(mol);
            if (rxnMol != null) {
                MoleculeGraph sel = context.getSelection().getMainMoleculeGraph();
                int componentType = rxnMol.getType(sel);
                // A type of -1 means the selection is not inside one reaction component, and
                // merging is skipped.
                if (componentType != -1) {
                    rxnMol.mergeComponentParts(sel, componentType, false);
                }
            }
        }
        boolean change;
        // The subclass edits the molecule under its lock so that concurrent readers never see a
        // half-built Sgroup.
        synchronized (mol.getLock()) {
            change = executeSpecificCommand(context);
        }
        // When nothing changed the selection is kept and no history step is recorded.
        if (change) {
            context.unselect();
            doHistorize(context);
        }
    }

    /**
     * Performs the creation of the given Sgroup. Inherited classes should implement
     * the Sgroup specific executions in main functionality of this method.
     * @param context the editor context
     * @return true if the context was modified and needs to be historized.
     */
    abstract boolean executeSpecificCommand(EditorContext context);
}

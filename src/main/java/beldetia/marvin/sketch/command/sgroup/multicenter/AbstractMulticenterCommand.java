/*
 * Builds a multicenter S-group from the selected atoms when they all share one parent graph, then
 * lets a subclass finish it through doCommandSpecificAction. The selection must hold at least one
 * atom, since the first atom supplies both the parent check and the owning molecule. The selection
 * is cleared and the step is recorded in history whether or not the group was made.
 */
package beldetia.marvin.sketch.command.sgroup.multicenter;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.DefaultCallableSketchCommand;
import beldetia.marvin.sketch.command.SketchCommandWorker;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.MulticenterSgroup;

/**
 * @see CreateMulticenterBondCommand
 * @see AddMulticenterCommand
 */
abstract class AbstractMulticenterCommand extends DefaultCallableSketchCommand {

    @Override
    public SketchCommandWorker call(final EditorContext context) {
        final MoleculeGraph sel = context.getSelection().getMainMoleculeGraph();
        // The first selected atom's parent is cast to Molecule, so the selection is expected to
        // come from a Molecule, not from some other graph.
        final Molecule molecule = (Molecule)sel.getAtom(0).getParent(); 
        SketchCommandWorker worker = null;
        if (isMulticenterCreationPossible(sel)) {
            final MulticenterSgroup sg = new MulticenterSgroup(molecule);
            // The group is placed in the S-group hierarchy before any atom is assigned to it, so
            // setSgroupParent below attaches atoms to a group that is already registered.
            SgroupUtilShadow.addToSgroupHierarchy(molecule, sg, null, context);
            for (int i = 0; i < sel.getAtomCount(); i++) {
                final MolAtom atom = sel.getAtom(i);
                // atoms with atomic number 137 are not added to the new group
                if (atom.getAtno() != 137) {
                    molecule.setSgroupParent(atom, sg, true);
                }
            }
            // The subclass step runs only after all eligible atoms are in the group, so it sees
            // the finished membership.
            worker = doCommandSpecificAction(sg);
        }
        context.unselect();
        doHistorize(context);
        // This is null when the atoms have different parents, because no group is created and no
        // subclass step runs.
        return worker;
    }

    abstract SketchCommandWorker doCommandSpecificAction(final MulticenterSgroup sg);
    
    /**
     * This returns true for a one-atom selection, because the loop compares atoms 1 onward with
     * atom 0 and has nothing to compare.
     */
    private boolean isMulticenterCreationPossible(final MoleculeGraph sel) {
        final int atomCount = sel.getAtomCount();
        final MoleculeGraph commonParent = sel.getAtom(0).getParent();
        for (int j = 1; j < atomCount; j++) {
            if (sel.getAtom(j).getParent() != commonParent) {
                return false;
            }
        }
        return true;
    }

}

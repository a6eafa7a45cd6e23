/*
 * Deletes a given selection: a lone bond between two selected atoms or else every selected atom,
 * then every selected graphical object. One reaction fix and one history entry follow.
 */
package beldetia.marvin.sketch.command;

import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

public class DeleteCommand extends DefaultRunnableSketchCommand {

    private final MSelectionDocument selection;
    private final boolean automaticReactionCalculation;

    public DeleteCommand(MSelectionDocument selection, boolean automaticReactionCalculation) {
        this.selection = selection;
        this.automaticReactionCalculation = automaticReactionCalculation;
    }

    @Override
    public void execute(EditorContext context) {
        MoleculeGraph molGraph = selection.getMainMoleculeGraph();

        // two atoms connected with one bond are selected: only the bond is deleted and the atoms are kept
        MolAtom[] atoms = molGraph.getAtomArray();
        if (atoms.length == 2 && molGraph.getBondCount() == 1) {
            MolBond bond = molGraph.getBond(0);
            RemoveBondCommand cmd = new RemoveBondCommand(bond);
            // Sub-commands skip historizing, so the whole delete yields only the entry from
            // doHistorize at the end.
            cmd.shouldHistorize = false;
            cmd.execute(context);
        } else {
            RemoveAtomCommand cmd = new RemoveAtomCommand(atoms);
            cmd.shouldHistorize = false;
            cmd.execute(context);
        }

        int n = selection.getObjectCount();
        // Walks objects from the last index down, so an object leaving the selection during
        // removal does not shift those still to visit.
        for (int i = n - 1; i >= 0; i--) {
            MObject object = selection.getObject(i);
            RemoveMObjectCommand cmd = new RemoveMObjectCommand(object, automaticReactionCalculation);
            cmd.shouldHistorize = false;
            cmd.execute(context);
        }
        // The reaction structure is repaired once, after all removals, rather than per
        // sub-command.
        ReactionEditUtils.fixReaction(context.getContainedMolecule(), automaticReactionCalculation, context.getEditor());
        doHistorize(context);
    }

}

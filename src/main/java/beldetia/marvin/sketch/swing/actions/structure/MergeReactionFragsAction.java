/*
 * Merges the selected fragments of a reaction component. isValidSelection decides when merging
 * makes sense. On perform, the component type from getType selects a reactant, product or agent
 * merge command, which then runs on the panel before the canvas is reset.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.command.reaction.MergeAgentCommand;
import beldetia.marvin.sketch.command.reaction.MergeProductCommand;
import beldetia.marvin.sketch.command.reaction.MergeReactantCommand;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;

import java.awt.event.ActionEvent;

/**
 * Action for merging reaction fragments of a Reactant, Product or Agent.
 */
public class MergeReactionFragsAction extends AbstractReactionFragsAction {

    public MergeReactionFragsAction(SketchPanel panel) {
        super(panel);
    }

    public MergeReactionFragsAction() {
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        boolean automaticReactionEnabled = getPanel().isAutomaticReactionEnabled();
        int type = getType();
        // A type of -1 means no component type applies, and the action then does nothing.
        boolean isTypePresent = type != -1;
        if (isTypePresent) {
            DefaultRunnableSketchCommand command = getCommandForPerform(automaticReactionEnabled, type);
            getPanel().execute(command);
            getPanel().resetCanvas();
        }
    }

    /**
     * Turns a type code into its merge command, so type 2 gives a MergeAgentCommand. Any code
     * outside 0 to 2 throws IllegalArgumentException, so -1 must be filtered out before this call.
     */
    private DefaultRunnableSketchCommand getCommandForPerform(boolean automaticReactionEnabled, int type) {
        DefaultRunnableSketchCommand command;
        // type: 0 reactant, 1 product, 2 agent
        if(1 == type) {
            command = new MergeProductCommand(automaticReactionEnabled);
        } else if(0 == type) {
            command = new MergeReactantCommand(automaticReactionEnabled);
        } else if(2 == type) {
            command = new MergeAgentCommand(automaticReactionEnabled);
        } else {
            throw new IllegalArgumentException("There is no command available for this type: " + type);
        }
        return command;
    }

    @Override
    protected boolean isValidSelection() {
        // Merging is offered only while automatic reaction handling is on.
        if (!getPanel().isAutomaticReactionEnabled()){
            return false;
        }
        SelectionMolecule sel = (SelectionMolecule) getEditor().getSelectionDoc().getMainMoleculeGraph();
        // A single selected atom cannot span two components.
        if (sel.getAtomCount() == 1){
        return false;
        }
        RxnMolecule rxmol = RxnMolecule.getReaction(getEditor().getMol());
        Sgroup[] sgroups = rxmol.getSgroupArray();
        // If any S-group is only partly covered by the selection, merging is blocked.
        for (Sgroup sgroup : sgroups) {
            if (sgroup.isPartSelected(sel)) {
                return false;
            }
        }
        // The selection is valid only if it spans at least two components. Atoms with component
        // IDs 5, 5, 7 return true at the third atom, while 5, 5, 5 falls through to false.
        long componentID = rxmol.getComponentID(sel.getAtom(0));
        for (int i = 1; i < sel.getAtomCount(); i++) {
            if (rxmol.getComponentID(sel.getAtom(i))!= componentID) {
                return true;
            }
        }
        return false;
    }
}

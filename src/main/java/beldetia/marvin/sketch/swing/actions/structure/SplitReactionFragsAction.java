/*
 * Splits reaction fragments in a similar way to the merge action. On perform, the type from
 * getType picks a reactant, product or agent split command, which runs on the panel before the
 * canvas is reset; a type of -1 does nothing. isValidSelection allows a split only when some
 * selected atom lies in a component with more than one fragment that is not bound up in its single
 * S-group.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.command.reaction.SplitAgentCommand;
import beldetia.marvin.sketch.command.reaction.SplitProductCommand;
import beldetia.marvin.sketch.command.reaction.SplitReactantCommand;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;

import java.awt.event.ActionEvent;

public class SplitReactionFragsAction extends AbstractReactionFragsAction {

    public SplitReactionFragsAction(SketchPanel panel) {
        super(panel);
    }

    public SplitReactionFragsAction() {
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        boolean automaticReactionEnabled = getPanel().isAutomaticReactionEnabled();
        int type = getType();
        boolean isTypePresent = type != -1;
        if (isTypePresent) {
            DefaultRunnableSketchCommand command = getCommandForPerform(automaticReactionEnabled, type);
            getPanel().execute(command);
            getPanel().resetCanvas();
        }
    }

    /**
     * Type 0 gives SplitReactantCommand, 1 gives SplitProductCommand and 2 gives
     * SplitAgentCommand. Any other code throws IllegalArgumentException.
     */
    private DefaultRunnableSketchCommand getCommandForPerform(boolean automaticReactionEnabled, int type) {
        DefaultRunnableSketchCommand command;
        // type: 0 reactant, 1 product, 2 agent
        if(1 == type) {
            command = new SplitProductCommand(automaticReactionEnabled);
        } else if(0 == type) {
            command = new SplitReactantCommand(automaticReactionEnabled);
        } else if(2 == type) {
            command = new SplitAgentCommand(automaticReactionEnabled);
        } else {
            throw new IllegalArgumentException("There is no command available for this type: " + type);
        }
        return command;
    }

    @Override
    protected boolean isValidSelection() {
        // As with merging, the split needs automatic reaction handling, and an S-group that is
        // only partly selected blocks it.
        if (!getPanel().isAutomaticReactionEnabled()){
            return false;
        }
        RxnMolecule rxmol = RxnMolecule.getReaction(getEditor().getMol());
        SelectionMolecule sel = (SelectionMolecule) getEditor().getSelectionDoc().getMainMoleculeGraph();
        Sgroup[] sgroups = rxmol.getSgroupArray();
        for (Sgroup sgroup : sgroups) {
            if (sgroup.isPartSelected(sel)) {
                return false;
            }
        }
        // Checks the component of each selected atom, and an empty selection returns false.
        for (int i = 0; i < sel.getAtomCount(); i++) {
            Molecule component = rxmol.getComponent(rxmol.getComponentID(sel.getAtom(i)));
            // A component counted as a single fragment has nothing to split and is skipped.
            if (component.getFragCount(1) > 1) {
                // With zero or several root S-groups, the split is allowed at once.
                if (component.getRootSgroups().length != 1) {
                    return true;
                }
                // With exactly one root S-group, the split is valid only if some fragment has no
                // atom in the graph of the S-group at index 0.
                MoleculeGraph group = component.getSgroup(0).getSgroupGraph();
                SelectionMolecule[] frags = component.findFrags();
                for (SelectionMolecule frag : frags) {
                    int j;
                    // Scans the fragment's atoms until one lies in the group. Take a fragment of 3
                    // atoms with none in the group: j ends at 3 and the method returns true.
                    for (j=0; j<frag.getAtomCount() && !group.contains(frag.getAtom(j)); j++) {;}
                    if (j == frag.getAtomCount()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}

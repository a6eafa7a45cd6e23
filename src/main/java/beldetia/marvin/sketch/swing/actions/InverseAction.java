/*
 * Enumerated action that runs an InverseCommand on the selection. It is created with the property
 * name selectionChanged and re-evaluates its enabled state whenever that property changes. The
 * action manager picks one of two Boolean values, and that value decides whether the command is
 * given the panel or null. It is enabled only when the selection covers whole fragments and meets
 * the point and fragment counts.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.command.InverseCommand;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.marvin.uif.action.manager.EnumeratedAction;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class InverseAction extends AbstractPropertyAction implements EnumeratedAction<Boolean> {

    private static final long serialVersionUID = 656417078866711126L;

    /**
     * Set through setValue; true makes actionPerformed pass the panel to InverseCommand.
     */
    private boolean arbitary;
    
    public InverseAction() {
        super("selectionChanged");
    }

    @Override
    protected void propertyChanged() {
        update();
    }

    /**
     * The two variants the action manager can offer, in this order.
     */
    public Boolean[] getValues() {
        return new Boolean[]{Boolean.TRUE, Boolean.FALSE};
    }

    public void setValue(Boolean value) {
        arbitary = value;
    }

    public void actionPerformed(ActionEvent e) {
        InverseCommand cmd = null;
        if(arbitary) {
            cmd = new InverseCommand(getPanel());
        } else {
            // With arbitary false, the command is built with null instead of the panel.
            cmd = new InverseCommand(null);
        }       
        getPanel().execute(cmd);
    }
    
    private void update() {
        // Requires a selection, more than one selected point in the selection document, a non-zero
        // getFragCount(1), and no bond leaving the selection.
        setEnabled(getEditor().hasSelection() &&
                MoleculeRelatedUtilities.getSelectedPointCount(getSelectionDocument()) > 1 &&
                getSelectionMolecule().getFragCount(1) > 0 && isWholeFragments());
    }
    
    private boolean isWholeFragments() {
        MoleculeGraph mol = getSelectionMolecule();
        // A set gives constant-time membership tests for the neighbour check below.
        Set<MolAtom> atoms = new HashSet<MolAtom>(Arrays.asList(mol.getAtomArray()));
        for(int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            for(int j = 0; j < atom.getBondCount(); j++) {
                // Any neighbour outside the selection means a fragment is only partly selected;
                // for a chain A-B-C with A and B selected, B's neighbour C fails this test.
                if(!atoms.contains(atom.getLigand(j))) {
                    return false;
                }
            }
        }
        return true;
    }

}

/*
 * Sets the Rgroup attachment point order of one atom and shifts the orders of the other attachment
 * points in its fragment to keep the sequence consistent, or removes the atom when the requested
 * order is zero. Afterwards it runs a valence check on the contained molecule and records history.
 */
package beldetia.marvin.sketch.command.sgroup.attachment;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.modules.AtomActions;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

public class SetRgroupAttachmentPointOrderCommand extends DefaultRunnableSketchCommand {

    private final MolAtom atom;
    private final int order;

    public SetRgroupAttachmentPointOrderCommand(MolAtom atom, int order) {
        this.atom = atom;
        this.order = order;
    }

    @Override
    public void execute(EditorContext context) {
        // An order of zero means removal; updateAttachmentPointOrder is called while the atom is
        // still in its parent, and an atom without a parent is left untouched.
        if (order == 0) {
            MoleculeGraph molecule = atom.getParent();
            if (molecule != null) {
                AtomActions.updateAttachmentPointOrder(atom);
                molecule.removeAtom(atom);
            }
        } else {
            int oldOrder = atom.getRgroupAttachmentPointOrder();
            // Moving order 1 to 3 gives from 1, to 3, step -1: orders 2 and 3 become 1 and 2, and
            // the atom itself briefly becomes 0 before being set to 3. Moving 3 to 1 shifts 1 and
            // 2 up to 2 and 3.
            modifyOrders(
                    oldOrder < order ? oldOrder : order,
                    oldOrder < order ? order : oldOrder,
                    oldOrder < order ? -1 : 1, atom);
            atom.setRgroupAttachmentPointOrder(order);
        }
        context.getContainedMolecule().valenceCheck();
        doHistorize(context);
    }

    private void modifyOrders(int from, int to, int value, MolAtom anchor) {
        // Only atoms in the anchor's fragment are scanned, so attachment points in other fragments
        // keep their orders.
        for (MolAtom atom : AtomActions.findFragmentFromAtom(anchor).getAtomArray()) {
            int order = atom.getRgroupAttachmentPointOrder();
            // 138: atomic number of an Rgroup attachment point
            if (atom.getAtno() == 138
                    && order >= from && order <= to) {
                atom.setRgroupAttachmentPointOrder(order + value);
            }
        }
    }

}

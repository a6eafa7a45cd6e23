/*
 * Radio action that sets one R-group attachment point order on an atom, through a
 * SetRgroupAttachmentPointOrderCommand run by the sketch panel. `setAtom` rebinds it to a new atom
 * and recomputes its state.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.command.RunnableSketchCommand;
import beldetia.marvin.sketch.command.sgroup.attachment.SetRgroupAttachmentPointOrderCommand;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.struc.MolAtom;

import java.awt.event.ActionEvent;

/**
 * RGroup Attachment point order change action.
 *
 */
class RgroupAttachmentAction extends AbstractStateAction {
    private SketchPanel panel;
    /**
     * The attachment point order this action assigns and against which the atom's current order is
     * compared.
     */
    private int order;
    private MolAtom atom;

    public RgroupAttachmentAction(SketchPanel panel, MolAtom atom, String value,
            int order) {
        super(value);
        this.panel = panel;
        this.order = order;
        setRadio(true);
        this.atom = atom;
        update();
    }

    private void update() {
        // Enabled only when the atom already has an attachment point, shown by an order above
        // zero; selected when that order equals this action's `order`.
        setEnabled(atom != null && atom.getRgroupAttachmentPointOrder() > 0);
        setSelected(isEnabled() && atom.getRgroupAttachmentPointOrder() == order);
    }
    
    void setAtom(MolAtom atom) {
        this.atom = atom;
        update();
    }
    
    /**
     * Runs even if the atom already has this order, since no comparison is made before issuing the
     * command.
     */
    public void actionPerformed(ActionEvent e) {
        RunnableSketchCommand cmd=new SetRgroupAttachmentPointOrderCommand(atom, order);
        panel.execute(cmd);
    }
}

package beldetia.marvin.sketch.command.sgroup.attachment;

import beldetia.struc.MolAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.List;

/**
 * Strategy for supporting attachment point manipulations
 * (adding / removing) especially related on grouped atoms.
 */
public interface SgroupAttachmentStrategy {

    void applyAttachmentAction(SuperatomSgroup sasg, MolAtom atom);

    /**
     * Strategy implementation for adding attachment points.
     */
    static class AddAttachment implements SgroupAttachmentStrategy {

        @Override
        public void applyAttachmentAction(SuperatomSgroup sasg, MolAtom atom) {
            sasg.addAttachmentPoint(atom);
        }

    }

    /**
     * Strategy implementation for removing attachment points.
     */
    static class RemoveAttachment implements SgroupAttachmentStrategy {

        @Override
        public void applyAttachmentAction(SuperatomSgroup sasg, MolAtom atom) {
            // Among the atom's free orders, the last one in the list is removed; a null or empty
            // list leaves the sgroup unchanged.
            List<Integer> attachmentPointOrders = sasg.getFreeAttachmentPointOrders(atom);
            if (attachmentPointOrders != null && !attachmentPointOrders.isEmpty()) {
                sasg.removeAttachmentPoint(attachmentPointOrders.get(attachmentPointOrders.size() - 1));
            }
        }

    }

}

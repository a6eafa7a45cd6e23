/*
 * Removes the sgroup found for the pointed object from the contained molecule, also passing the
 * main molecule graph of the current selection. When no sgroup is found, the inherited contractAll
 * path runs instead of a removal.
 */
package beldetia.marvin.sketch.command.sgroup;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.Sgroup;

/**
 * The command for removing sgroups.
 */
public class RemoveSgroupCommand extends ContractSgroupCommand {

    public RemoveSgroupCommand(PointedObject pointedObject) {
        super(pointedObject);
    }

    @Override
    void performSgroupAction(EditorContext context, Sgroup sgroup) {
        SgroupUtilShadow.removeSgroup(sgroup, context.getContainedMolecule(),
                context.getSelection().getMainMoleculeGraph());
    }
}

/*
 * Contracts sgroups for the base command: when no sgroup is found for the pointed object, every
 * sgroup of the context is contracted through contractAll; otherwise only the found one is
 * contracted within the contained molecule.
 */
package beldetia.marvin.sketch.command.sgroup;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.Sgroup;

/**
 * The command for contracting sgroups.
 */
public class ContractSgroupCommand extends AbstractSgroupCommand {

    public ContractSgroupCommand(PointedObject pointedObject) {
        super(pointedObject);
    }

    @Override
    void performSgroupAction(EditorContext context) {
        SgroupUtilShadow.contractAll(context);
    }

    @Override
    void performSgroupAction(EditorContext context, Sgroup sgroup) {
        SgroupUtilShadow.contractSgroup(sgroup, context.getContainedMolecule());
    }

}

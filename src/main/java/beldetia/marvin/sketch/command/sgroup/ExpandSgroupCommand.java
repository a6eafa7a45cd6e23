/*
 * Expands sgroups for the base command, either all sgroups of the contained molecule or only the
 * one found for the pointed object. Each path wraps the expansion in a CleanAfterSgroupJoinHelper
 * that is created before and cleaned after the change.
 */
package beldetia.marvin.sketch.command.sgroup;

import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.sketch.CleanAfterSgroupJoinHelper;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/**
 * The command for expanding sgroups.
 */
public class ExpandSgroupCommand extends AbstractSgroupCommand {

    private final boolean automaticReactionCalculation;

    public ExpandSgroupCommand(PointedObject pointedObject, boolean automaticReactionCalculation) {
        super(pointedObject);
        this.automaticReactionCalculation = automaticReactionCalculation;
    }

    @Override
    void performSgroupAction(EditorContext context) {
        Molecule mol = context.getContainedMolecule();
        // The helper is given the sgroup array before expandAll runs, and clean() is called only
        // after expansion, so these steps must stay in this order.
        CleanAfterSgroupJoinHelper cleanHelper = new CleanAfterSgroupJoinHelper(mol, mol.getSgroupArray());
        SgroupUtilShadow.expandAll(context);
        cleanHelper.clean();
    }

    @Override
    void performSgroupAction(EditorContext context, Sgroup sgroup) {
        Molecule mol = context.getContainedMolecule();
        // The helper gets the sgroup's own parent molecule, while expandSgroup is given the
        // contained molecule.
        CleanAfterSgroupJoinHelper cleanHelper = new CleanAfterSgroupJoinHelper(sgroup.getParentMolecule(), sgroup);
        SgroupUtilShadow.expandSgroup(sgroup, mol);
        // Only the single-sgroup path calls fixReaction, passing the flag from the constructor and
        // the editor of the context.
        ReactionEditUtils.fixReaction(mol, automaticReactionCalculation, context.getEditor());
        cleanHelper.clean();
    }

}

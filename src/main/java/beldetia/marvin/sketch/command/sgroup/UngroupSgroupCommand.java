/*
 * Ungroups sgroups for the base command, either the one found for the pointed object or all of
 * them. Each path creates a CleanAfterSgroupJoinHelper before the change and calls clean() after
 * it.
 */
package beldetia.marvin.sketch.command.sgroup;

import beldetia.marvin.sketch.CleanAfterSgroupJoinHelper;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/**
 * The command for ungrouping sgroups.
 */
public class UngroupSgroupCommand extends AbstractSgroupCommand {

    public UngroupSgroupCommand(PointedObject pointedObject) {
        super(pointedObject);
    }

    @Override
    void performSgroupAction(EditorContext context) {
        Molecule mol = context.getContainedMolecule();
        CleanAfterSgroupJoinHelper cleanHelper = new CleanAfterSgroupJoinHelper(mol, mol.getSgroupArray());
        SgroupUtilShadow.ungroupAll(context);
        // Only the ungroup-all path resets the input format, and it does so before the cleanup
        // step.
        fixInputFormat(context);
        cleanHelper.clean();
    }

    @Override
    void performSgroupAction(EditorContext context, Sgroup sgroup) {
        CleanAfterSgroupJoinHelper cleanHelper = new CleanAfterSgroupJoinHelper(sgroup.getParentMolecule(), sgroup);
        SgroupUtilShadow.ungroupSgroup(sgroup, context.getContainedMolecule());
        cleanHelper.clean();
    }

    /**
     * Changes a "peptide" input format of the selection (or of the whole
     * molecule) to "mrv".
     */
    private void fixInputFormat(EditorContext context) {
        // The selection takes priority; with no selection the whole contained molecule is checked.
        Molecule mol = context.hasSelection() ? context.getMolSelection() : context.getContainedMolecule();
        String inf = mol.getInputFormat();
        // A null input format is left unchanged; any format that starts with "peptide", including
        // one with a suffix after it, becomes "mrv".
        if (inf != null && inf.startsWith("peptide")) {
            mol.setInputFormat("mrv");
        }
    }

}

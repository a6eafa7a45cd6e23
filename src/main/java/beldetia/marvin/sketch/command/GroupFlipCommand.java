/*
 * Turns the selected group 180 degrees about the single bond that leads out of the selection, then
 * records history. Nothing changes when findOneOutGoingBond returns null. The selected atoms and
 * bonds are copied into a fresh SelectionMolecule, and that copy is what is rotated.
 */
package beldetia.marvin.sketch.command;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;

public class GroupFlipCommand extends DefaultTransformationCommand {

    @Override
    public void execute(EditorContext context) {
        MoleculeGraph selMol = context.getSelection().getMainMoleculeGraph();
        MolBond bond = MoleculeRelatedUtilities.findOneOutGoingBond(selMol);

        if (bond == null) {
            return;
        }

        MoleculeGraph molecule = context.getDocument().getMainMoleculeGraph();
        // A rotation of pi about the bond axis swaps the group onto the opposite side of the bond.
        CTransform3D rotation = CleanUtil.createRotationAboutBond(bond, Math.PI);

        SelectionMolecule sel = new SelectionMolecule();
        for (int i = 0; i < selMol.getAtomCount(); i++) {
            sel.add(selMol.getAtom(i));
        }
        for (int i = 0; i < selMol.getBondCount(); i++) {
            sel.add(selMol.getBond(i));
        }

        sel.transform(rotation);
        molecule.setDim(molecule.getDim());
        doHistorize(context);
    }
}

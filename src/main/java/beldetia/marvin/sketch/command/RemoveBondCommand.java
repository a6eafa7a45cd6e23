/*
 * Deletes one bond under the molecule lock. First it ungroups S-groups tied to the bond and
 * removes attachment points on both end atoms. Then it takes the bond out of the selection and the
 * molecule, splits the reaction component it belonged to, and records history.
 */
package beldetia.marvin.sketch.command;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.modules.AtomActions;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

public class RemoveBondCommand extends DefaultRunnableSketchCommand {

    private final MolBond bond;

    public RemoveBondCommand(MolBond bond) {
        this.bond = bond;
    }

    @Override
    public void execute(EditorContext context) {
        context.clearCurrentFragment();
        Molecule mol = context.getContainedMolecule();
        synchronized (mol.getLock()) {
            RxnMolecule rxn = RxnMolecule.getReaction(mol);
            long rxnid = -1;
            if (rxn != null) {
                // The component ID is read before removal, while the bond still belongs to the
                // component.
                rxnid = rxn.getComponentID(bond);
            }
            SgroupUtilShadow.ungroupSgroupOf(bond, context);
            AtomActions.removeAttachmentPoint(bond.getAtom1(), context);
            AtomActions.removeAttachmentPoint(bond.getAtom2(), context);
            context.getSelection().getMainMoleculeGraph().removeBond(bond);
            mol.removeBond(bond);
            if (rxnid != -1 && rxn != null) { // rxnid==-1 means, the bond does not exist or the mol is not a rxn
                rxn.splitDisconnectedComponent(rxnid);
            }
            doHistorize(context);
        }
    }
}

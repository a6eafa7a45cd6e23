/*
 * Deletes the given atoms one at a time and records a single history entry afterwards. For each
 * atom, the S-groups that become removable and the R-group attachment points are handled around
 * the deletion. Inside the molecule lock, the atom is taken out of the selection and then out of
 * the document, along with its bonds. If the atom belonged to a reaction component, that component
 * is split into its disconnected parts. When the document ends up empty, the view transform is
 * reset to identity.
 */
package beldetia.marvin.sketch.command;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.modules.AtomActions;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;

import java.util.Set;

public class RemoveAtomCommand extends DefaultRunnableSketchCommand {

    private final MolAtom[] atoms;

    public RemoveAtomCommand(MolAtom... atoms) {
        this.atoms = atoms;
    }

    @Override
    public void execute(EditorContext context) {
        context.clearCurrentFragment();      //keresses ne legyen az atomon
        for (MolAtom atom : atoms) {
            removeAtom(atom, context);
        }
        doHistorize(context);
    }

    private void removeAtom(MolAtom a, EditorContext context) {
        // Collected while the atom is still present; the S-groups are only ungrouped after the
        // atom is gone.
        Set<Sgroup> removableSgroups = SgroupUtilShadow.getRemovableSgroupOf(a, true, context);
        AtomActions.removeRgroupAttachmentPointOnAtomDeletion(a, context);
        MDocument doc = context.getDocument();
        Molecule mol = context.getContainedMolecule();
        synchronized (mol.getLock()) {
            RxnMolecule rxn = RxnMolecule.getReaction(mol);
            Molecule rxncomp = null;
            long rxnid = -1;
            long id;
            // The component object is kept rather than the ID, because its ID is looked up again
            // after the deletion.
            if (rxn != null && (rxnid = rxn.getComponentID(a)) != -1) {
                rxncomp = rxn.getComponent(rxnid);
            }
            MDocument seldoc = context.getSelection();
            MoleculeGraph sel = seldoc.getMainMoleculeGraph();
            sel.removeAtom(a);
            doc.removeAtom(a);   //  removes incident bonds too
            if (rxncomp != null && rxn != null) {
                id = rxn.getComponentID(rxncomp);
                if (id != -1) {
                    // Removing an atom can leave the component in several pieces, which are split
                    // here.
                    rxn.splitDisconnectedComponent(id);
                }
            }
            if (context.isEmpty()) {
                context.setIdentityTransform();
            }
        }
        SgroupUtilShadow.ungroupSgroups(removableSgroups, context);
    }

}

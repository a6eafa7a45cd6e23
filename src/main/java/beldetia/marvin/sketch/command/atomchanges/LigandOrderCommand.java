/*
 * Moves a bond to a given position in an atom's ligand order. execute returns early unless both
 * atom and bond exist, the atom is in the context, the bond belongs to the atom, and order is a
 * new value from 1 to the atom's bond count. Only then does it change the order, valence-check the
 * contained molecule and historize.
 */
package beldetia.marvin.sketch.command.atomchanges;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.GroupUtil;
import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.modules.AtomUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

public class LigandOrderCommand extends DefaultRunnableSketchCommand {

    private final MolAtom atom;
    private final MolBond bond;
    private final int order;

    public LigandOrderCommand(final MolAtom atom, final MolBond bond, final int order) {
        this.atom = atom;
        this.bond = bond;
        this.order = order;
    }

    @Override
    public void execute(final EditorContext context) {
        if (atom == null || bond == null) {
            return;
        }

        if (AtomUtil.indexOf(atom, context) == -1 || atom.indexOf(bond) == -1) {
            return;
        }

        // Example: for an atom with three bonds, order 0 or 4 is rejected, as is the order the
        // bond's other atom already holds.
        if (atom.getLigandOrder(bond.getOtherAtom(atom)) == order || !(order >= 1 && order <= atom.getBondCount())) {
            return;
        }

        GroupUtil.changeLigandOrder(bond, atom, order);
        context.getContainedMolecule().valenceCheck();
        // The flag is cleared before doHistorize so that this step is recorded as not a chemical
        // change.
        isChemicalChange = false;
        doHistorize(context);
    }
}

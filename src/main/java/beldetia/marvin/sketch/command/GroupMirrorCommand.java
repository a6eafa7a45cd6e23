/*
 * Reflects the selected group through a plane that contains the bond leading out of the selection.
 * createMirrorPlane fills three points: the bond's two atoms and a third point that is not on the
 * bond's line. Mirror.mirror then applies the reflection, and history is recorded only if such a
 * plane was found.
 */
package beldetia.marvin.sketch.command;

import beldetia.marvin.modelling.edit.Mirror;
import beldetia.marvin.modelling.edit.Rotate;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class GroupMirrorCommand extends DefaultTransformationCommand {

    public GroupMirrorCommand() {
        super(33);
    }

    @Override
    public void execute(EditorContext context) {
        // The cast assumes the selection's main graph is a SelectionMolecule.
        SelectionMolecule sel = (SelectionMolecule)context.getSelection().getMainMoleculeGraph();
        MolAtom[] plane = new MolAtom[3];
        if (createMirrorPlane(sel, plane)) {
            Mirror.mirror(sel, plane);
            doHistorize(context);
        }
    }

    private boolean createMirrorPlane(SelectionMolecule sel, MolAtom[] plane) {
        MolBond bond = MoleculeRelatedUtilities.findOneOutGoingBond(sel);
        if (bond == null)
            return false;
        plane[0] = bond.getAtom1();
        plane[1] = bond.getAtom2();

        // Takes the bond end lying inside the selection; its other bonds are searched for the
        // third point.
        MolAtom selatom = sel.contains(plane[0]) ? plane[0] : (sel.contains(plane[1]) ? plane[1] : null);
        if (selatom == null) {
            return false;
        }
        // Every iteration overwrites plane[2], so the result comes from the last bond examined,
        // the lowest-index one other than the outgoing bond, and is null if that neighbour is
        // collinear.
        for (int i = selatom.getBondCount(); i > 0; i--) {
            MolBond b = selatom.getBond(i - 1);
            if (b != null && b != bond) {
                // A clone is used so that the later rotation does not move a real atom.
                plane[2] = b.getOtherAtom(selatom).clone();
                if (bond.isCollinear(plane[2]))
                    plane[2] = null;
            }
        }
        if (plane[2] == null) {
            // Fallback: any selected atom off the bond's line, with the last such atom found in
            // set order kept.
            Set<MolAtom> atoms = new HashSet<MolAtom>(Arrays.asList(sel.getAtomArray()));
            for (MolAtom atom : atoms) {
                if (!bond.isCollinear(atom))
                    plane[2] = atom.clone();
            }
        }

        if (plane[2] != null) {	// make 3rd point of mirror plane
            MoleculeGraph m = new MoleculeGraph();
            m.add(plane[2]);
            // A quarter turn about the bond axis makes the mirror plane perpendicular to the plane
            // of the bond and the chosen point.
            Rotate.rotate(m, plane[0].getLocation(), plane[1].getLocation(), Math.PI/2); // rotate 3rd point about the bond
            return true;
        } else
            return false;
    }
}

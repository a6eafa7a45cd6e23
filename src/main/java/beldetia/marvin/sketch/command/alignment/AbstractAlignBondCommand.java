/*
 * Rotates the fragment that contains a bond about the z axis, so that the bond takes a direction
 * chosen by a subclass. execute finds the fragment reached from the bond's first atom and passes
 * the bond's x/y vector to detrminePhiForDirection to get the angle. It then applies that rotation
 * around the bond's midpoint and records history. All of this runs while holding the graph union's
 * lock.
 */
package beldetia.marvin.sketch.command.alignment;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;

public abstract class AbstractAlignBondCommand extends DefaultRunnableSketchCommand {

    private final MolBond bond;

    protected AbstractAlignBondCommand(MolBond bond) {
        this.bond = bond;
    }

    @Override
    public void execute(EditorContext context) {
        Molecule mol = context.getContainedMolecule();

        MoleculeGraph umol = mol.getGraphUnion();
        synchronized (umol.getLock()) {

            MolAtom a1 = bond.getAtom1();
            MolAtom a2 = bond.getAtom2();

            SelectionMolecule frag = new SelectionMolecule();
            // Collects the fragment reached from the first atom into frag, so only that fragment
            // is rotated and other fragments in the molecule keep their positions.
            umol.findFrag(umol.indexOf(a1), 1, frag);

            DPoint3 p1 = a1.getLocation();
            DPoint3 p2 = a2.getLocation();
            // rotate around the midpoint of the bond
            DPoint3 o = new DPoint3(
                    (p1.x + p2.x) / 2,
                    (p1.y + p2.y) / 2,
                    (p1.z + p2.z) / 2
                    );

            // Only x and y are used because the rotation is about the z axis; the z part of the
            // bond vector plays no role in the angle.
            double dx = p2.x - p1.x;
            double dy = p2.y - p1.y;

            double phi = detrminePhiForDirection(dx, dy);
            CTransform3D T = new CTransform3D();
            T.setRotation(0, 0, 1, phi);
            T.setRotationCenter(o);
            frag.transform(T);

            doHistorize(context);
        }
    }

    /**
     * Receives the bond vector from atom1 to atom2 and returns the rotation angle about z; the
     * shown subclasses return an atan2 result in radians.
     */
    protected abstract double detrminePhiForDirection(double deltaX, double deltaY);

}

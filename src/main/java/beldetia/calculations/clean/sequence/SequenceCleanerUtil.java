/*
 * Static geometry helpers for the sequence cleaner: mirroring atoms across a horizontal line,
 * shifting atoms by an x, y offset, building a z-axis rotation that brings a point level with a
 * center, and picking the atom that stands for a residue's connection.
 */
package beldetia.calculations.clean.sequence;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.MoleculeUtil;
import beldetia.struc.sgroup.SuperatomSgroup;

final class SequenceCleanerUtil {
    
    static void flip(MoleculeGraph molecule, double axis) {
        for (MolAtom atom : molecule.getAtomArray()) {
            // y becomes 2·axis − y, so with axis 1 an atom at y 3 moves to -1; wedges are flipped
            // afterwards.
            atom.setY(-atom.getY() + 2 * axis);
        }
        MoleculeUtil.flipWedges(molecule);
    }
    
    static void translateAtoms(MolAtom[] atoms, DPoint3 translation) {
        for (MolAtom atom : atoms) {
            translateAtom(atom, translation);
        }
    }

    static void translateAtom(MolAtom atom, DPoint3 translation) {
        // Only x and y change; translation.z is ignored.
        atom.setXY(atom.getX() + translation.x, atom.getY() + translation.y);
    }

    static CTransform3D getRotationToAlignHorizontally(DPoint3 alignToThis, DPoint3 shouldBeAligned) {
        // Rotates by minus the direction from alignToThis to shouldBeAligned; a point 1 right and
        // 1 up gives -π/4.
        double rotationAngle = -Math.atan2(shouldBeAligned.y - alignToThis.y, shouldBeAligned.x - alignToThis.x);
        
        CTransform3D rotation = new CTransform3D();
        
        rotation.setRotation(0, 0, 1, rotationAngle);
        rotation.setRotationCenter(alignToThis);
        return rotation;
    }

    static MolAtom getVisibleAtom(SuperatomSgroup residue, int connectionOrder) {
        // Expanded residues give the atom on that attachment point, contracted ones their
        // superatom.
        return residue.isExpanded() 
                ? residue.getAttachmentPoint(connectionOrder).getAtom() 
                        : residue.getSuperAtom();
    }

}

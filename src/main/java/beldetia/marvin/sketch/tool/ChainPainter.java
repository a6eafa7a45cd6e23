package beldetia.marvin.sketch.tool;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

class ChainPainter {

    /**
     * This is the distance along the chain axis per bond of a zigzag with 1.54 bonds and 120
     * degree angles, 1.54 * cos(30 degrees), about 1.334.
     */
    private static final double BOND_SIZE_LONGITUDINAL = 1.54 * Math.sqrt(3d) / 2d;
    /**
     * This is the side offset of alternate atoms, half of 1.54.
     */
    private static final double BOND_SIZE_TRANSVERSAL = 0.77d;

    /**
     * Regenerate the chain molecule based on a dragging tool.
     *
     * @param chainMol the molecule to regenerate
     * @param pointer the pointer position
     * @param tRot the rotation transformation
     * @param tRotInv the rotation invert transformation
     */
    static void regenerateChain(final Molecule chainMol, final DPoint3 pointer, final CTransform3D tRot, final CTransform3D tRotInv) {
        final DPoint3 start = chainMol.getAtom(0).getLocation();

        // transform both the start and the pointer
        tRot.transform(start);
        // The pointer is changed in place, so the caller's point ends up in view coordinates.
        tRot.transform(pointer);

        double dragLength = start.distance(pointer);

        int atomCount = determineMaxAtomCount(dragLength);

        adjustMoleculeSize(chainMol, atomCount);

        // If the drag length is zero the chain is laid along the x axis of the drawing.
        double unitX = dragLength == 0 ? 1d : (pointer.x - start.x) / dragLength; // x scale on the drawing
        double unitY = dragLength == 0 ? 0d : (pointer.y - start.y) / dragLength; // y scale on the drawing
        double unitZ = dragLength == 0 ? 0d : (pointer.z - start.z) / dragLength; // z scale on the drawing

        int bondCount = atomCount - 1;
        double chainLength = getChainLength(bondCount);
        // When the zigzag is shorter than the drag the normal keeps its sign, otherwise it flips,
        // which moves the zigzag to the other side of the axis.
        int direction = chainLength < dragLength ? 1 : -1; // chain direction

        double lxy = Math.hypot(unitX, unitY);

        double nx = -direction * unitY / lxy; // normal vector x
        double ny = direction * unitX / lxy; // normal vector y

        // if atom count is even move the last atom a bit more to the longitudinal
        if (atomCount % 2 == 0) {
            double chainLongitude = bondCount * BOND_SIZE_LONGITUDINAL;
            // get the x, y and z coordinates of the last atom by moving a bond length to the transversal
            double lastX = start.x + chainLongitude * unitX - BOND_SIZE_TRANSVERSAL * nx;
            double lastY = start.y + chainLongitude * unitY - BOND_SIZE_TRANSVERSAL * ny;
            double lastZ = start.z + chainLongitude * unitZ;

            // determine the normal vector of the new longitudinal vector based on the unit vectors
            // and a bond length to the transversal normal vector
            double lastLength = start.distance(new DPoint3(lastX, lastY, lastZ));
            unitX = (lastX - start.x) / lastLength;
            unitY = (lastY - start.y) / lastLength;
            unitZ = (lastZ - start.z) / lastLength;

            lxy = Math.hypot(unitX, unitY);

            nx = -direction * unitY / lxy;
            ny = direction * unitX / lxy;
        }

        DPoint3 pi = new DPoint3();

        for (int i = 1; i < atomCount; i++) {
            // get the longitudinal coordinates
            double bondLongitudeI = i * BOND_SIZE_LONGITUDINAL;
            pi.x = start.x + bondLongitudeI * unitX;
            pi.y = start.y + bondLongitudeI * unitY;
            pi.z = start.z + bondLongitudeI * unitZ;
            // if the atom is odd there is a transversal offset
            if ((i & 1) == 1) {
                pi.x += BOND_SIZE_TRANSVERSAL * nx;
                pi.y += BOND_SIZE_TRANSVERSAL * ny;
            }

            // Atoms are built in view space and then mapped back to model space. Atom 0 is never
            // moved.
            tRotInv.transform(pi);

            chainMol.getAtom(i).setLocation(pi);
        }
    }

    /**
     * Adjust molecule size.
     *
     * @param chainMol the molecule to adjust
     * @param atomCount the new number of atoms
     */
    private static void adjustMoleculeSize(final Molecule chainMol, final int atomCount) {
        if (atomCount > chainMol.getAtomCount()) {
            // Each new atom is bonded to the previous one, so the chain stays linear with bonds =
            // atoms - 1.
            for (int i = chainMol.getAtomCount(); i < atomCount; i++) {
                MolAtom aprev = chainMol.getAtom(i - 1);
                MolAtom ai = new MolAtom(0);

                chainMol.add(ai);
                chainMol.add(new MolBond(aprev, ai, 1));
            }
        } else {
            // Atoms are removed from the end so that the lower indices stay valid; atom 0 is kept
            // as long as atomCount is 1 or more.
            for (int i = chainMol.getAtomCount() - 1; i >= atomCount; i--) {
                chainMol.removeAtom(i);
            }
        }
    }

    /**
     * Calculate the maximum atom count.
     *
     * @param dragDistance the drag distance of the drag tool
     * @return the new number of atoms
     */
    private static int determineMaxAtomCount(final double dragDistance) {
        // a line represents the longitudinal coordinates of the chain drawing (x on the drawing)
        int nOdd = determineMaxAtomCountByDistance(dragDistance);

        // a line based on the transversal coordinates of the chain drawing (y on the drawing)
        // -> remove the BOND_SIZE_TRANSVERSAL from the drag distance to correct the -BOND_SIZE_TRANSVERSAL offset
        double TransDist = Math.sqrt(dragDistance * dragDistance - BOND_SIZE_TRANSVERSAL * BOND_SIZE_TRANSVERSAL);
        int nEven = determineMaxAtomCountByDistance(TransDist);

        return Math.max(2, Math.max(nOdd, nEven));
    }

    /**
     * Determine the maximum atom count based on the provided and a fixed bond length.
     *
     * @param distance the drag distance
     * @return the new number of atoms
     */
    private static int determineMaxAtomCountByDistance(final double distance) {
        // For example, a drag of 4.0 gives round(3.0) + 1 = 4 atoms.
        return (int) Math.round(distance / BOND_SIZE_LONGITUDINAL) + 1;
    }

    /**
     * Gets the length of the chain, the transversal coordinates are counted with their length from the center.
     *
     * @param bondCount the bond count of the chain
     * @return the length of the result, the transversal direction is counted by its length
     */
    private static double getChainLength(final int bondCount) {
        double longitude = bondCount * BOND_SIZE_LONGITUDINAL;
        double transversal = BOND_SIZE_TRANSVERSAL;
        // there is an offset if bond count is odd
        return bondCount % 2 == 0 ? longitude : Math.hypot(longitude, BOND_SIZE_TRANSVERSAL);
    }
    
    private ChainPainter() {}

}

package beldetia.calculations.cip.recognizer;

import beldetia.core.util.BondTable;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.Queue;

/**
 * implements transformation methods for ring rigid parts
 */
class RingRigidPart implements RigidPart {

    private BitSet indexes;

    private MoleculeGraph m = null;

    public RingRigidPart(BitSet bondIndexes, MoleculeGraph mol) {
        indexes = bondIndexes;
        m = mol;
    }

    @Override
    public boolean containsAtom(int atomIndex) {
        MolAtom atom = m.getAtom(atomIndex);
        for (int i = atom.getBondCount() - 1; i > -1; i--) {
            if (indexes.get(m.indexOf(atom.getBond(i)))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getOppositeAtom(int atomIndex) {
        // find the atom facing the given atom across the ring
        int facingAtomIdx = getFacingAtom(m, atomIndex, indexes);
        // -1 means no facing atom was found inside the ring bonds.
        if (facingAtomIdx < 0) {
            return -1;
        }
        // the facing atom must have at least one bond outside the ring
        return m.getAtom(facingAtomIdx).getBondCount() > 2 ? facingAtomIdx : -1;
    }

    @Override
    public void transform(DPoint3 v, int fromAtomIdx, int toAtomIdx) {
        MolAtom a1 = m.getAtom(fromAtomIdx);
        MolBond[] b1 = locateBondsToAtom(a1);
        MolAtom a2 = m.getAtom(toAtomIdx);
        MolBond[] b2 = locateBondsToAtom(a2);
        // This must run before the plane normals, so that b2 is in the same walk order as b1 and
        // the two normals point the same way.
        rearrangeAccordingToCanonicalWalk(b1, a1, b2, a2);
        DPoint3 n1 = getPlainVector(b1, a1);
        DPoint3 n2 = getPlainVector(b2, a2);
        DPoint3 cm1 = getCenterOfMass(b1, a1);
        cm1.subtract(a1.getLocation());
        DPoint3 cm2 = getCenterOfMass(b2, a2);
        cm2.subtract(a2.getLocation());
        double alpha = n1.angle3D(n2);
        DPoint3 axis = DPoint3.cross(n1, n2);
        CTransform3D T = new CTransform3D();
        // A zero cross product means the normals are parallel, and NaN comes from a zero-length
        // vector; in both cases the rotation is skipped instead of using an undefined axis.
        if (!(axis.x == 0 && axis.y == 0 && axis.z == 0) && !Double.isNaN(alpha)) {
            T.setRotation(axis.x, axis.y, axis.z, alpha);

            T.transform(v);
            T.transform(cm1);
        }

        // The second center-of-mass vector is negated so that the first is rotated to point
        // against it, putting the two ring centers on opposite sides of the axis.
        cm2.x = -cm2.x;
        cm2.y = -cm2.y;
        cm2.z = -cm2.z;
        alpha = cm1.angle3D(cm2);
        axis = DPoint3.cross(cm1, cm2);
        if (!(axis.x == 0 && axis.y == 0 && axis.z == 0) && !Double.isNaN(alpha)) {
            // The transform is reset first, so the second rotation does not repeat the first.
            T.setIdentity();
            T.setRotation(axis.x, axis.y, axis.z, alpha);

            T.transform(v);
        }
    }

    private DPoint3 getCenterOfMass(MolBond[] b1, MolAtom a1) {
        DPoint3 cm = new DPoint3();
        int l = b1.length;

        for (int i = 0; i < l; i++) {
            MolBond molBond = b1[i];
            MolAtom a = molBond.getOtherAtom(a1);
            cm.x += a.getX();
            cm.y += a.getY();
            cm.z += a.getZ();
        }

        // This divides by the array length, which is always 2; if the atom has only one ring bond
        // the second entry is null and getOtherAtom fails on it.
        cm.x /= l;
        cm.y /= l;
        cm.z /= l;

        return cm;
    }


    @Override
    public DPoint3 getAxisOtherEndLocation(int atomIndex) {
        MolAtom atom = m.getAtom(atomIndex);
        return getCenterOfMass(locateBondsToAtom(atom), atom);
    }


    private void rearrangeAccordingToCanonicalWalk(MolBond[] b1, MolAtom a1, MolBond[] b2, MolAtom a2) {
        MolAtom a = a1;
        // The walk starts along the second ring bond of a1 and follows ring bonds until it reaches
        // a2; the last bond it took becomes b2[1].
        MolBond b = b1[1];
        boolean foundBond = true;
        // foundBond stops the walk at an open end, so the loop cannot run past an atom with no
        // further ring bond.
        while (a != a2 && foundBond) {
            a = b.getOtherAtom(a);
            foundBond = false;
            for (int i = 0; i < a.getBondCount(); i++) {
                MolBond next = a.getBond(i);
                if ((next != b) && indexes.get(m.indexOf(next))) {
                    b = next;
                    foundBond = true;
                    break;
                }
            }
        }

        if (b2[1] != b) {
            b2[0] = b2[1];
            b2[1] = b;
        }
    }

    private DPoint3 getPlainVector(MolBond[] b, MolAtom atom) {
        DPoint3 c = atom.getLocation();
        MolAtom a = b[0].getOtherAtom(atom);
        DPoint3 v1 = a.getLocation();
        a = b[1].getOtherAtom(atom);
        DPoint3 v2 = a.getLocation();
        v1.subtract(c);
        v2.subtract(c);
        return DPoint3.cross(v1, v2);
    }


    private MolBond[] locateBondsToAtom(MolAtom atom) {
        MolBond[] bonds = new MolBond[2];
        int n = 0;
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolBond b = atom.getBond(i);
            int bondIdx = m.indexOf(b);
            if (indexes.get(bondIdx)) {
                // an atom can have at most 2 bonds in a ring rigid part
                if (n >= 2) {
                    throw new RuntimeException("More than 2 bonds for atom " + m.indexOf(atom));
                }
                bonds[n++] = b;
            }
        }
        return bonds;
    }

    /**
     * finds the facing atom
     *
     * @param mol          Molecule in which the facing atom is searched.
     * @param startAtom    Index of starting atom. Both paths starts from this.
     * @param usableEdges  Index the usable bonds in the molecule. Only bonds with true value will be involved in
     *                     the search. The size of this bitset is molecule.getBondCount(). This param can be null, if
     *                     all of the edges of the molecule need to look through.
     * @return The index of the facing atom. if there are more than 1 facing atom only the first will be returned.
     * -1 when no facing atom found
     */
    private int getFacingAtom(MoleculeGraph mol, int startAtom, BitSet usableEdges) {
        boolean edgeUsabilityFlag = usableEdges != null;

        BondTable bTab = mol.getBondTable();
        int N = mol.getAtomCount();
        int[][] cTab = mol.getCtab();

        // -1 : has not been set yet
        int[] parent = new int[N];
        Arrays.fill(parent, -1);

        Queue<Integer> queue = new LinkedList<>();
        boolean[] reached = new boolean[N];

        LinkedList<Integer> reachedInCurrentStep = new LinkedList<>();

        int[] distances = new int[N];
        Arrays.fill(distances, -1);

        distances[startAtom] = 0;

        queue.add(startAtom);
        reached[startAtom] = true;

        // Breadth-first order puts atoms in distance order, so the first already reached neighbor
        // one step further away closes a cycle through the far atom; in a six-membered ring that
        // is the atom three bonds away.
        while (!queue.isEmpty()) {
            // First we traverse all the edges starting at the head
            // of the queue.
            int current = queue.poll();
            for (int i = 0; i < cTab[current].length; i++) {
                int neighbor = cTab[current][i];
                int bondIndex = bTab.getBondIndex(current, neighbor);
                if (edgeUsabilityFlag && !usableEdges.get(bondIndex)) {
                    // Silently ignore unusable edges.
                    continue;
                }
                if (!reached[neighbor]) {
                    queue.add(neighbor);
                    reached[neighbor] = true;
                    distances[neighbor] = distances[current] + 1;
                    reachedInCurrentStep.add(neighbor);
                } else { // The neighbor has already been reached.
                    if (distances[neighbor] == distances[current] + 1) {
                        // The edge we are traversing closes
                        // a facing cycle.
                        return neighbor;
                    }
                }
            }
        }
        // There is no facing atom.
        return -1;
    }

    @Override
    public boolean containsBond(int bondIndex) {
        return indexes.get(bondIndex);
    }

    @Override
    public boolean hasCommonBond(RigidPart rigidPart) {
        // Double bond parts never share bonds with ring parts in this check; only ring parts are
        // compared.
        if (rigidPart instanceof RingRigidPart) {
            return indexes.intersects(((RingRigidPart) rigidPart).indexes);
        }
        return false;
    }

    @Override
    public String toString() {
        return "ring: " + indexes.toString();
    }

}

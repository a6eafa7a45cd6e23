package beldetia.calculations.clean;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.MulticenterSgroup;
import java.util.BitSet;

/**
 * Throughout this class the z coordinate serves as a marker; z 2 marks a fixed atom.
 */
public class Clean2D implements StereoConstants {

    private int[][] cssr;
    private int[][] ctab;
    private int[] fragID;

    private static boolean hasMulticentSGroup(BitSet s, Molecule m) {
        for (int i = 0; i < m.getSgroupCount(); i++) {
            Sgroup sg = m.getSgroup(i);
            if (sg instanceof MulticenterSgroup) {
                // A null set means any multicenter S-group matches, whatever its atoms.
                if (s == null)
                    return true;
                int sgac = sg.getAtomCount();
                for (int j = 0; j < sgac; j++) {
                    MolAtom a = sg.getAtom(j);
                    int idx = m.indexOf(a);
                    if (s.get(idx)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sets the z coordinate of the atoms of the selected rings to 1.
     * @param m      molecule
     * @param system selected ring indexes
     * @param cssr   rings
     */
    private static void setZToIntAngle(MoleculeGraph m, BitSet system, int[][] cssr) {
        for (int i = cssr.length - 1; i >= 0; --i) {
            if (system.get(i)) {
                int[] r = cssr[i];
                for (int j = r.length - 1; j >= 0; --j) {
                    int idx = r[j];
                    m.getAtom(idx).setZ(1);
                }
            }
        }
    }

    private static boolean isAromatic(MolAtom a) {
        for (int i = a.getBondCount() - 1; i >= 0; --i) {
            MolBond b = a.getBond(i);
            if (b.getType() == 4) {
                return true;
            }
        }
        return false;
    }

    private static boolean isHeavy(MolAtom a) {
        int n = a.getAtno();
        // True for atomic numbers below 5, from 9 to 13, and above 16.
        return n < 5 || (n > 8 && n < 14) || n > 16;
    }

    private static boolean hasTerminal(int[] an, int[] flags) {
        for (int i = an.length - 1; i >= 0; --i) {
            int idx = an[i];
            // Only the low six bits of the flag are compared.
            if ((flags[idx] & 0x3f) == 4) {
                return true;
            }
        }
        return false;
    }

    private static void locateNonfixedLigand(IntVector startIndexes, int stepLimit, MoleculeGraph m, int[][] ctab, int[] atomFlags, int[] fragID, boolean partialClean) {
        int poss = 0;
        int sumPoss = 1;
        for (int i = ctab.length - 1; i >= 0; --i) {
            MolAtom c = m.getAtom(i);
            // core must be fixed atom
            if (c.getZ() == 2) {
                // Each fixed core atom is added at most once, on its first non-fixed neighbour. A
                // neighbour whose whole flag word equals 4 is not added itself.
                boolean fixedAdded = false;
                int[] an = ctab[i];
                for (int j = an.length - 1; j >= 0; --j) {
                    int idx = an[j];
                    int f = atomFlags[idx];
                    MolAtom a = m.getAtom(idx);
                    if (a.getZ() != 2) {
                        if (!fixedAdded) {
                            fixedAdded = true;
                            poss = getNumberOfPossibilities(i, atomFlags, fragID, an, m);
                            // The running count is checked against stepLimit before the index is
                            // added. Once the limit is reached the method returns without adding
                            // the atom that reached it.
                            sumPoss = addToSumm(poss, -1, null, sumPoss);
                            if (sumPoss >= stepLimit) {
                                return;
                            }
                            startIndexes.add(i);
                        }
                        if (f != 4) {
                            int[] anl = ctab[idx];
                            poss = getNumberOfPossibilities(idx, atomFlags, fragID, anl, m);
                            sumPoss = addToSumm(poss, -1, null, sumPoss);
                            if (sumPoss >= stepLimit) {
                                return;
                            }
                            startIndexes.add(idx);
                        }
                    }
                }
            }
        }
    }

    private static boolean hasNonfixedLigand(MoleculeGraph m, int[] an) {
        for (int i = an.length - 1; i >= 0; --i) {
            MolAtom a = m.getAtom(an[i]);
            if (a.getZ() != 2) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasNonfixedRingAtom(int idx, int id, int[] an, int[] atomFlags, int[] fragID, MoleculeGraph m) {
        for (int i = an.length - 1; i >= 0; --i) {
            int lig = an[i];
            int lid = fragID[lig] & 0xFFFF;
            MolAtom a = m.getAtom(lig);
            if ((atomFlags[lig] & 1) != 0 && id == lid && a.getZ() != 2) {
                return true;
            }
        }
        return false;
    }

    private static void fixFragment(int id, int[] fragID, int[] atomFlags, MoleculeGraph m) {
        int l = fragID.length;
        for (int i = 0; i < l; ++i) {
            // Only the low 16 bits of fragID hold the fragment id.
            int fID = fragID[i] & 0xFFFF;
            if (fID == id) {
                MolAtom a = m.getAtom(i);
                a.setZ(2);
                atomFlags[i] &= ~0x800;
            }
        }
    }

    /**
     * Sets the z coordinate of the atoms of the given fragment to the given value.
     * @param value     new z coordinate
     * @param id        fragment id to search
     * @param fragID    fragment ids of the atoms
     * @param atomFlags atom flags
     * @param m         molecule
     * @param s         collects the indexes of the changed atoms, may be null
     */
    private static void setFragmentTo(double value, int id, int[] fragID, int[] atomFlags, MoleculeGraph m, BitSet s) {
        int l = fragID.length;
        for (int i = 0; i < l; ++i) {
            int fID = fragID[i] & 0xFFFF;
            if (fID == id) {
                MolAtom a = m.getAtom(i);
                // The 0x800 bit is cleared for every atom of the fragment, but s records only the
                // atoms whose z actually changed.
                atomFlags[i] &= ~0x800;
                if (a.getZ() != value) {
                    a.setZ(value);
                    if (s != null) {
                        s.set(i);
                    }
                }
            }
        }
    }

    /**
     * Sets the z coordinate of the given atoms to the given value.
     * @param value new z coordinate
     * @param s   bitSet representation of set atoms
     * @param m   molecule
     */
    private static void setFragmentTo(double value, BitSet s, MoleculeGraph m) {
        for (int i = s.nextSetBit(0); i >= 0; i = s.nextSetBit(i + 1)) {
            MolAtom a = m.getAtom(i);
            a.setZ(value);
        }
    }

    private static void setZ(MoleculeGraph m, double n) {
        int ac = m.getAtomCount();
        for (int i = 0; i < ac; ++i) {
            m.getAtom(i).setZ(n);
        }
    }

    private static void setZ(int[] x, MoleculeGraph m, double n) {
        for (int i = x.length - 1; i >= 0; --i) {
            MolAtom a = m.getAtom(x[i]);
            a.setZ(n);
        }
    }

    private static void saveCoordinates(MoleculeGraph m, double[] c) {
        int ac = m.getAtomCount();
        int p = c.length / ac;
        // Stride p is c.length divided by the atom count: 3 stores x, y, z, 2 stores x, y, 1
        // stores x only. For example 30 values for 10 atoms store x, y, z. The molecule needs at
        // least one atom.
        for (int i = 0; i < ac; ++i) {
            MolAtom a = m.getAtom(i);
            int n = i * p;
            c[n] = a.getX();
            if (p > 1) {
                c[n + 1] = a.getY();
            }
            if (p > 2) {
                c[n + 2] = a.getZ();
            }
        }
    }

    /**
     * Try to restore coordinates
     * @param m molecule graph
     * @param d coordinates.
     * @return false, if d is null
     */
    private static boolean restoreCoordinates(MoleculeGraph m, double[] d) {
        int ac = m.getAtomCount();
        // The null check comes before the division below, so a null array returns false without
        // touching any atom. A missing y or z becomes 0.
        if (d == null) {
            return false;
        }
        int p = d.length / ac;
        for (int i = 0; i < ac; ++i) {
            MolAtom a = m.getAtom(i);
            int n = i * p;
            a.setXYZ(d[n],
                    p > 1 ? d[n + 1] : 0.0,
                    p > 2 ? d[n + 2] : 0.0);
        }
        return true;
    }

    /**
     * Returns the number of fixed atoms (atoms with z coordinate 2).
     * @param m molecule
     * @return the number of fixed atoms
     */
    private static int getFixedAtomCount(MoleculeGraph m) {
        int ac = m.getAtomCount();
        int n = 0;
        for (int i = 0; i < ac; ++i) {
            if (m.getAtom(i).getZ() == 2) {
                ++n;
            }
        }
        return n;
    }

    private static int getHypotheticalEdges(MolAtom a) {
        int bc = a.getBondCount();
        // Only atoms with exactly two bonds are adjusted. A bond of type 3 or 9, or two bonds of
        // type 2, gives 2; otherwise the result is 3 unless contractedSgroup or isHeavy holds.
        if (bc == 2) {
            int dbc = 0;
            for (int i = 0; i < bc; ++i) {
                int t = a.getBond(i).getType();
                if (t == 3 || t == 9) {
                    return 2;
                }
                if (t == 2) {
                    dbc += 1;
                }
            }
            if (dbc == bc) {
                return 2;
            }
            if (contractedSgroup(a) || isHeavy(a)) {
                return bc;
            } else {
                return 3;
            }
        }
        return bc;
    }

    private static int getIdxWithFlag(int f, int[] atomFlags, int[] idxes) {
        int l = idxes.length;
        for (int i = 0; i < l; ++i) {
            if ((atomFlags[idxes[i]] & f) == f) {
                return idxes[i];
            }
        }
        return -1;
    }

    private static int[] convert(int[] an, int[] convTable) {
        int l = an.length;
        int[] idxes = new int[l];
        for (int i = 0; i < l; ++i) {
            idxes[i] = convTable[an[i]];
        }
        return idxes;
    }

    /**
     *
     * @param r
     * @param a
     * @return the first index of a, or -1 (for equality, the == is used)
     */
    private static int indexOf(Object[] r, Object a) {
        int rl = r.length;
        for (int i = 0; i < rl; ++i) {
            // Uses identity comparison, so an equal but distinct object is not found.
            if (r[i] == a) {
                return i;
            }
        }
        return -1;
    }

    /**
     *
     * @param r
     * @param a
     * @return the first index of a, or -1
     */
    private static int indexOf(int[] r, int a) {
        int rl = r.length;
        for (int i = 0; i < rl; ++i) {
            if (r[i] == a) {
                return i;
            }
        }
        return -1;
    }

    private static boolean allContains(int[] a, int[] b) {
        // An empty a gives true. The cost is a.length times b.length.
        int l = a.length;
        for (int i = 0; i < l; ++i) {
            if (indexOf(b, a[i]) < 0) {
                return false;
            }
        }
        return true;
    }

    private static int numberOfSetBitUntil(BitSet s, int idx) {
        int n = 0;
        // Counts set bits strictly below idx; for bits {1, 4, 7} and idx 7 the result is 2.
        for (int i = s.nextSetBit(0); i >= 0 && i < idx; i = s.nextSetBit(i + 1)) {
            ++n;
        }
        return n;
    }

    /**
     * Transform 2Dpoints in array (x1, y1, x2, y2, ...)
     * @param c
     * @param t
     */
    private static void transform(double[] c, CTransform3D t) {
        DPoint3 p = new DPoint3();
        // Pairs (c[i - 1], c[i]) are read from the end, so c.length must be even. Only x and y are
        // written back.
        for (int i = c.length - 1; i >= 0; --i, --i) {
            p.y = c[i];
            p.x = c[i - 1];
            t.transform(p);
            c[i] = p.y;
            c[i - 1] = p.x;
        }
    }

    private static void transform(DPoint3[] p, CTransform3D t) {
        for (int i = p.length - 1; i >= 0; --i) {
            t.transform(p[i]);
        }
    }

    /**
     * Transforms the atoms in the given set by T.
     * @param set
     * @param m
     * @param T
     */
    private static void transform(BitSet set, MoleculeGraph m, CTransform3D T) {
        for (int i = 0; i < set.length(); i++) {
            if (set.get(i)) {
                MolAtom a = m.getAtom(i);
                a.transform(T, false);
            }
        }
    }

    /**
     * Transforms the nonfixed atoms of the given fragment by T.
     * @param T
     * @param id
     * @param fragID
     * @param m
     */
    private static void transformNonfixedFrag(CTransform3D T, int id, int[] fragID, MoleculeGraph m) {
        // fragID needs at least as many entries as the molecule has atoms. Fixed atoms (z 2) are
        // not moved.
        int ac = m.getAtomCount();
        for (int i = 0; i < ac; ++i) {
            MolAtom a = m.getAtom(i);
            int fID = fragID[i] & 0xFFFF;
            if (fID == id && a.getZ() != 2) {
                a.transform(T, false);
            }
        }
    }

    private static void removeCTStereo(MoleculeGraph m, int flags) {
        for (int i = m.getBondCount() - 1; i >= 0; --i) {
            MolBond b = m.getBond(i);
            if (b.getType() == 2 &&
                    (flags == 0 || (b.getFlags() & 0xc0) != 192)) {
                // Writes 0 under mask 192 on double bonds. With nonzero flags, bonds whose two 192
                // bits are both set are left alone.
                b.setFlags(0, 192);
            }
        }
    }

    private static void sortCSSR(int[][] cssr) {
        int cssrl = cssr.length;
        int[] ringl = new int[cssrl];
        for (int i = 0; i < cssrl; ++i) {
            ringl[i] = cssr[i].length;
        }
        // Rings are reordered together with their lengths, longest first.
        ArrayTools.sortDescending(ringl, cssr);
    }

    /**
     * Get the 2D bond stereo descriptor.
     * @param c1 point 1
     * @param c2 point 2
     * @param c3 point 3
     * @param c4 point 4
     * @return 64 or 128 by the relative position of the end points, 192 if it cannot be determined
     */
    private static int getStereo2(double[] c1, double[] c2, double[] c3, double[] c4) {
        double ax = c1[0] - c2[0];
        double ay = c1[1] - c2[1];
        double bx = c3[0] - c2[0];
        double by = c3[1] - c2[1];
        double cx = c4[0] - c3[0];
        double cy = c4[1] - c3[1];

        double ab = ax * bx + ay * by;
        double ac = ax * cx + ay * cy;
        double bb = bx * bx + by * by;
        double bc = bx * cx + by * cy;

        // With a = c1 - c2, b = c3 - c2 and c = c4 - c3, this equals -|b|^2 times the dot product
        // of the parts of a and c perpendicular to b. It is negative when c1 and c4 lie on the
        // same side of the c2-c3 line and positive when they lie on opposite sides. Example: c1
        // (0,1), c2 (0,0), c3 (1,0), c4 (1,1) gives ab 0, ac 1, bb 1, bc 0, so scalar is -1 and
        // the result is 128.
        double scalar = ab * bc - ac * bb;
        double normsq = bb * bb * (ax * ax + ay * ay) * (cx * cx + cy * cy);
        // scalar^2 / normsq is the squared product of the sines of the two end vectors' angles to
        // the middle bond. Below 5.77e-5 (a sine product under about 0.0076) the ends count as in
        // line, and 192 is returned.
        final double epsilon = 5.77e-5;

        /* Determine whether the points are trans or cis. Catch small numerical errors. */
        return scalar * scalar < normsq * epsilon ? 192 : scalar > 0.0 ? 64 : 128;
    }

    /**
     * Determine whether point with the given index is convex or not
     * @param idx
     * @param c
     * @return
     */
    private static boolean isConvex(int idx, double[] c) {
        int l = c.length;
        // c holds x, y pairs. The point at idx is removed and tested against the polygon of the
        // remaining points.
        double[] p = new double[l - 2];
        int n = 0;
        for (int i = 0; i < l / 2; ++i) {
            if (i != idx) {
                p[n++] = c[2 * i];
                p[n++] = c[2 * i + 1];
            }
        }
        double[] coord = new double[2];
        coord[0] = c[2 * idx];
        coord[1] = c[2 * idx + 1];
        return !inpoly(p, coord);
    }

    private static boolean isConvexInSmallestRing(int idx, int[][] cssr, int[] ridx, MoleculeGraph m) {
        int l = ridx.length;
        int[] smallestRing = null;
        int smallestlength = Integer.MAX_VALUE;
        for (int i = 0; i < l; ++i) {
            int[] r = cssr[ridx[i]];
            if (r.length < smallestlength && indexOf(r, idx) >= 0) {
                smallestRing = r;
                smallestlength = r.length;
            }
        }
        if (smallestRing != null) {
            // convert "c" coordinate array, for "inpoly"
            double[] c = new double[smallestlength * 2 - 2];
            double[] atomc = new double[2];
            int n = 0;
            for (int i = smallestlength - 1; i >= 0; --i) {
                int aidx = smallestRing[i];
                MolAtom a = m.getAtom(aidx);
                if (aidx != idx) {
                    c[n++] = a.getX();
                    c[n++] = a.getY();
                } else {
                    atomc[0] = a.getX();
                    atomc[1] = a.getY();
                }
            }
            return !inpoly(c, atomc);
        }
        return true;
    }

    private static void correctCoordsForOptimization(MoleculeGraph m, int[] atomFlags, double distLimit2) {
        int ac = m.getAtomCount();
        for (int i = 0; i < ac; ++i) {
            MolAtom a1 = m.getAtom(i);
            if ((atomFlags == null || (atomFlags[i] & 0x200) == 0) && a1.getZ() == 2) {
                int j = -1;
                int n = 0;
                // The scan restarts from atom 0 after every move, so it ends only when a full pass
                // finds no fixed atom inside the limit. Moves one to five step along the axes;
                // later moves go in a random direction.
                do {
                    ++j;
                    MolAtom a2 = m.getAtom(j);
                    if (!(i == j) && a2.getZ() == 2) {
                        double d = dist2(a1, a2);
                        if (d < distLimit2) {
                            if (n < 5) {
                                moveFurther(a1, a2, false);
                            } else {
                                moveFurther(a1, a2, true);
                            }
                            ++n;
                            j = -1; // restart
                        }
                    }
                } while (j < ac - 1);
            }
        }
        // The second pass handles fixed atoms that carry 0x200, after the others have moved. With
        // null atomFlags both passes visit every fixed atom.
        for (int i = 0; i < ac; ++i) {
            MolAtom a1 = m.getAtom(i);
            if ((atomFlags == null || (atomFlags[i] & 0x200) != 0) && a1.getZ() == 2) {
                int j = -1;
                int n = 0;
                do {
                    ++j;
                    MolAtom a2 = m.getAtom(j);
                    if (!(i == j) && a2.getZ() == 2) {
                        double d = dist2(a1, a2);
                        if (d < distLimit2) {
                            if (n < 5) {
                                moveFurther(a1, a2, false);
                            } else {
                                moveFurther(a1, a2, true);
                            }
                            ++n;
                            j = -1; // restart
                        }
                    }
                } while (j < ac - 1);
            }
        }
    }

    private static void moveFurther(MolAtom a1, MolAtom a2, boolean randomly) {
        double x1 = a1.getX();
        double y1 = a1.getY();
        if (!randomly) {
            double x2 = a2.getX();
            double y2 = a2.getY();
            double dx = x1 - x2;
            double dy = y1 - y2;
            // Each axis moves by the sign of the difference, 0.154 per step. A zero difference
            // counts as +1, so two coincident atoms separate by (+0.154, +0.154).
            dx = dx == 0 ? 1.0 : (dx / Math.abs(dx));
            dy = dy == 0 ? 1.0 : (dy / Math.abs(dy));
            a1.setXYZ(x1 + dx * 0.1 * 1.54, y1 + dy * 0.1 * 1.54, a1.getZ());
        } else {
            // move in a random direction
            double fi = Math.random() * (2.0 * Math.PI);
            a1.setXYZ(x1 + 0.1 * 1.54 * Math.cos(fi), y1 + 0.1 * 1.54 * Math.sin(fi), a1.getZ());
        }
    }

    /**
     * Optimizes the 2D coordinates of the molecule.
     * Atoms with z coordinate 2 are the fixed ones; with the fixed-only flag only these are optimized.
     * The ideal radius of rings smaller than 10 atoms is 0.77 / sin(PI / ring size).
     *
     * @param m molecule
     * @param atomFlags atom flags, may be null
     * @param optFlags optimization flags
     * @return true if optimization has finished
     */
    private static boolean optimizeMolecule(MoleculeGraph m, int[] atomFlags, PartialOptimization opt, int optFlags, int fixFlag, int debugLevel) {

        // Must run before the coordinates are copied into coords below, or the separation would
        // not reach the optimizer. The limit is a squared distance, as the trailing comment shows.
        correctCoordsForOptimization(m, atomFlags, 0.2635111111111111); // (1.54 / 3)^2

        final boolean fixedOnly = (optFlags & 1) != 0;
        final boolean addH = (optFlags & 2) != 0;
        boolean useRings = (optFlags & 4) != 0;
        final boolean absoluteFix = (optFlags & 8) != 0;
        final boolean relativeFix = (optFlags & 0x10) != 0;
        if (debugLevel > 5) {
            System.err.println("Optimization parameters:");
            System.err.println((fixedOnly ? "Only Fixed Atoms " : "") +
                    (addH ? "Add Hydrogen atoms " : "") +
                    (useRings ? "Force ideal small rings " : "") +
                    (absoluteFix ? "Absolute fixed atoms " : "") +
                    (relativeFix ? "Relative fixed atoms" : "")
            );
        }

        int acBefore = m.getAtomCount();

        if (addH) {
            addExplicitHydrogens(m, fixedOnly);
        }

        final int ac = m.getAtomCount();
        // if true then fixed
        boolean[] fixed = new boolean[ac];

        // converted indexes from calculation
        int[] atomConv = new int[ac];

        double[] coords = new double[ac * 2];
        int n = 0;
        for (int i = 0; i < ac; i++) {
            MolAtom a = m.getAtom(i);
            if ((!fixedOnly) || (a.getZ() == 2)) {
                coords[n++] = a.getX();
                coords[n++] = a.getY();
                // atomConv maps a molecule atom index to its pair index in coords. It is
                // meaningful only for atoms that passed the test above. fixed[] is indexed by the
                // same pair index.
                atomConv[i] = n / 2 - 1;

                // Hydrogens added above sit at indexes from acBefore on and have no atomFlags
                // entry, so they are never marked fixed.
                if (atomFlags != null &&
                        i < acBefore) {
                    if (((atomFlags[i] & 0x200) != 0) ||
                            (absoluteFix && (atomFlags[i] & fixFlag) != 0)) {
                        fixed[n / 2 - 1] = true;
                    }
                }
            }
        }

        // shrink arrays
        if (fixedOnly) {
            double[] tmp = new double[n];
            System.arraycopy(coords, 0, tmp, 0, n);
            coords = tmp;

            boolean[] t = new boolean[n / 2];
            System.arraycopy(fixed, 0, t, 0, n / 2);
            fixed = t;
        }

        // Reached when no atom was selected, for example fixed-only mode with no atom at z 2, or
        // an empty molecule.
        if (coords.length == 0) {
            // nothing to optimize
            if (debugLevel > 5) {
                System.err.println("No atoms selected for optimization.");
            }
            return true;
        }

        n = 0;
        int bc = m.getBondCount();
        int eP1[] = new int[bc];
        int[] eP2 = new int[bc];
        for (int i = 0; i < bc; ++i) {
            MolBond b = m.getBond(i);
            MolAtom n1 = b.getAtom1();
            MolAtom n2 = b.getAtom2();
            // In fixed-only mode a bond is kept only if both its ends were packed, so eP1 and eP2
            // never point at unselected atoms.
            if ((!fixedOnly) || (n1.getZ() == 2 && n2.getZ() == 2)) {
                int n1Idx = m.indexOf(n1);
                int n2Idx = m.indexOf(n2);
                eP1[n] = atomConv[n1Idx];
                eP2[n] = atomConv[n2Idx];
                ++n;
            }
        }

        // shrink arrays
        if (fixedOnly) {
            int[] _tmp = new int[n];
            System.arraycopy(eP1, 0, _tmp, 0, n);
            eP1 = _tmp;
            _tmp = new int[n];
            System.arraycopy(eP2, 0, _tmp, 0, n);
            eP2 = _tmp;
        }

        int[][] rings = null;

        if (useRings) {
            // keep the rings smaller than 10 atoms
            int[][] t = m.getCSSR();

            n = 0;
            // Counting first lets rings be sized to exactly the number of rings under 10 atoms.
            for (int i = 0; i < t.length; ++i) {
                if (t[i].length < 10) {
                    ++n;
                }
            }

            rings = new int[n][];

            n = 0;
            for (int i = 0; i < t.length; ++i) {
                if (t[i].length < 10) {
                    rings[n++] = t[i];
                }
            }

            // create ring specific vars
            int l = rings.length;
            double[] idealR = new double[l];
            for (int i = 0; i < l; ++i) {
                int rl = rings[i].length;
                // ideal ring radius
                idealR[i] = 0.77 / Math.sin(Math.PI / rl);
            }
            opt.idealR = idealR;
            opt.centersX = new double[l];
            opt.centersY = new double[l];
        }

        if (!fixedOnly && relativeFix) {
            IntVector atomIdxes = new IntVector();
            int l = generateFixMesh(m, atomFlags, fixFlag, atomIdxes);
            int[] feP1 = new int[l];
            int[] feP2 = new int[l];
            double[] distances = new double[l];

            n = 0;
            for (int i = 0; i < atomIdxes.size(); ++i) {
                // atomIdxes contain molecule atom indexes
                int id1 = atomIdxes.get(i);
                if (id1 >= 0) {
                    int id2 = atomIdxes.get(++i);
                    feP1[n] = id1;
                    feP2[n] = id2;

                    MolAtom a1 = m.getAtom(id1);
                    MolAtom a2 = m.getAtom(id2);
                    double dx = a1.getX() - a2.getX();
                    double dy = a1.getY() - a2.getY();
                    distances[n] = Math.sqrt(dx * dx + dy * dy);
                    ++n;
                }
            }
        }

        int[] iter = new int[1];
        iter[0] = 0;
        double[] dn = new double[coords.length];
        opt.eP1 = eP1;
        opt.eP2 = eP2;
        opt.fixed = fixed;
        opt.btab = m.getBondTable();
        opt.rings = rings;

        boolean success = true;
        try {
            // iter is a one-element array so the optimizer can report its iteration count. Any
            // exception it throws turns into a false return.
            opt.frprmin(coords, null, 1e-5, iter, dn, System.currentTimeMillis());
        } catch (Exception e) {
            if (debugLevel > 0) {
                System.err.println("Optimization failed");
            }
            success = false;
        }

        if (debugLevel > 7) {
            System.err.println("Optimization: " +
                    coords.length + " atoms");
            System.err.println(" Iterations " + iter[0]);
        }

        if (addH) {
            // Atoms are removed from the highest index down, so the indexes of the remaining added
            // atoms stay valid. This happens before the success check, so both the failure and
            // success returns below leave the original atom count.
            for (int i = ac - 1; i >= acBefore; --i) {
                m.removeAtom(i, -161);
            }
        }
        // added hydrogens are removed before returning
        if (!success) {
            return false;
        }

        // write coordinates back only if success
        n = 0;
        // This loop must use the same order and the same selection test as the packing loop, so
        // the coords pairs line up. Pairs of added hydrogens come after acBefore and are skipped.
        for (int i = 0; i < acBefore; i++) {
            MolAtom a = m.getAtom(i);
            if ((!fixedOnly) || (a.getZ() == 2)) {
                double x = coords[n++];
                double y = coords[n++];
                if (Double.isNaN(x) || Double.isNaN(y)) {
                    if (debugLevel > 0) {
                        System.err.println("Optimization failed");
                    }
                    // Atoms written before the NaN keep their new coordinates.
                    return false; //reject invalid coordinates
                }
                // Every written atom gets z 2, so without fixed-only all original atoms end up
                // marked fixed.
                a.setXYZ(x, y, 2);
            }
        }

        return true;
    }
}

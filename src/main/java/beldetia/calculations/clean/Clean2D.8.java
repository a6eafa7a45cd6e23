package beldetia.calculations.clean;
import beldetia.common.util.IntVector;
import beldetia.core.util.BondTable;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Vector;

public class Clean2D implements StereoConstants {

    /**
     * Consecutive points are 1.54 apart, forming a regular pentagon. The array is shared and
     * static, and transform() rewrites it in place.
     */
    private static final DPoint3[] PENTAGON = {
        new DPoint3(0.0, 0.0, 0.0),
        new DPoint3(0.0, 1.54, 0.0),
        new DPoint3(1.4646324000000002, 2.01586, 0.0),
        new DPoint3(2.3698136, 0.77, 0.0),
        new DPoint3(1.4646324000000002, -0.47586, 0.0)
    };

    private int[][] cssr;

    private static double[] ringDoubleRowForm(MoleculeGraph m, int[] r, int n, BitSet cb, BitSet cb_f, BitSet tb_f, BondTable btab, int Debug) {
        // For n >= 2 the walk below writes 2n+6 points, or 2n+5 when l is odd, so l must equal
        // that count. For example, n=2 needs l=10 (or 9). A shorter ring overruns c; a longer one
        // leaves trailing (0,0) points.
        int l = r.length;
        // x,y pairs in ring order: atom r[k] lands at c[2k], c[2k+1].
        double[] c = new double[2 * l];
        initHEXAGON(HEXAGON);

        int x = 4;
        // An odd-sized ring replaces the first hexagon corner with a pentagon. The pentagon is
        // turned by -30 degrees and moved so that its point 3 sits on HEXAGON[4].
        if (l % 2 == 1) { // insert pentagon
            initPENTAGON(PENTAGON);
            CTransform3D T = new CTransform3D();

            T.setRotationCenter(new DPoint3(0.0, 0.0, 0.0));
            T.setRotation(0.0, 0.0, 1.0, -Math.PI / 6);
            transform(PENTAGON, T);
            T.setIdentity();
            T.setTranslation(HEXAGON[4].x - PENTAGON[3].x, HEXAGON[4].y - PENTAGON[3].y, 0.0);
            transform(PENTAGON, T);

            // The pentagon supplies only three leading points instead of the hexagon's four, which
            // gives the odd atom count.
            x = 3;
            for (int i = 0; i < x; i++) {
                c[2 * i] = PENTAGON[i].x;
                c[2 * i + 1] = PENTAGON[i].y;
            }

        } else {
            for (int i = 0; i < x; i++) {
                c[2 * i] = HEXAGON[i].x;
                c[2 * i + 1] = HEXAGON[i].y;
            }
        }

        CTransform3D T = new CTransform3D();
        T.setTranslation(2.6673582319999998, 0.0, 0.0);
        // Upper row, walking right. Each step adds two points, and (n-1)/2 steps leave (n+1)/2
        // hexagons in this row.
        for (int i = 0; i < (n - 1) / 2; i++) {
            transform(HEXAGON, T);
            c[2 * x] = HEXAGON[2].x;
            c[2 * x + 1] = HEXAGON[2].y;
            x++;
            c[2 * x] = HEXAGON[3].x;
            c[2 * x + 1] = HEXAGON[3].y;
            x++;
        }

        c[2 * x] = HEXAGON[4].x;
        c[2 * x + 1] = HEXAGON[4].y;
        x++;

        // The lower row drops 2.31 and shifts by half the horizontal step: right for even n, left
        // for odd n.
        if (n % 2 == 0) {
            T.setTranslation(1.3336791159999999, -2.31, 0.0);
        } else {
            T.setTranslation(-1.3336791159999999, -2.31, 0.0);
        }

        transform(HEXAGON, T);
        c[2 * x] = HEXAGON[3].x;
        c[2 * x + 1] = HEXAGON[3].y;
        x++;
        c[2 * x] = HEXAGON[4].x;
        c[2 * x + 1] = HEXAGON[4].y;
        x++;
        c[2 * x] = HEXAGON[5].x;
        c[2 * x + 1] = HEXAGON[5].y;
        x++;

        T.setTranslation(-2.6673582319999998, 0.0, 0.0);
        // Lower row, walking back left. It has n/2 hexagons, so both rows hold n together.
        for (int i = 0; i < n / 2 - 1; i++) {
            transform(HEXAGON, T);
            c[2 * x] = HEXAGON[4].x;
            c[2 * x + 1] = HEXAGON[4].y;
            x++;
            c[2 * x] = HEXAGON[5].x;
            c[2 * x + 1] = HEXAGON[5].y;
            x++;
        }

        c[2 * x] = HEXAGON[0].x;
        c[2 * x + 1] = HEXAGON[0].y;
        x++;

        // An odd ring closes on the pentagon's last point instead of HEXAGON[1].
        if (l % 2 == 1) {
            c[2 * x] = PENTAGON[4].x;
            c[2 * x + 1] = PENTAGON[4].y;
        } else {
            c[2 * x] = HEXAGON[1].x;
            c[2 * x + 1] = HEXAGON[1].y;
        }
        x++;

        BitSet cidx = convertBondToAtomIndex(cb, m);

        if (!transformCoordinateAccordingToCisTrans(r, c, null, null, cb_f, tb_f, cidx, btab, Debug)) {

            // reverse the atom order (keeping the first atom) and try again
            for (int i = 1; i <= (l - 1) / 2; i++) {
                double t = c[2 * i];
                c[2 * i] = c[2 * (l - i)];
                c[2 * (l - i)] = t;
                t = c[2 * i + 1];
                c[2 * i + 1] = c[2 * (l - i) + 1];
                c[2 * (l - i) + 1] = t;
            }

            // Returns null when neither winding passes the cis/trans check.
            if (!transformCoordinateAccordingToCisTrans(r, c, null, null, cb_f, tb_f, cidx, btab, Debug)) {
                return null;
            }
        }

        return c;
    }

    private static boolean joinFromSingleRings(MoleculeGraph m, int[][] cssr, BitSet cb, PartialOptimization opt, int Debug) {
        int cssrLength = cssr.length;
        int[] ringLength = new int[cssrLength];

        for (int i = 0; i < cssrLength; i++) {
            ringLength[i] = cssr[i].length;
        }

        BondTable btab = m.getBondTable();
        int nLarge = 0;
        int endOfSmallR = -1;
        for (int i = 0; i < cssrLength; i++) {
            // Only the leading run of rings with 10 or more atoms counts as large. Indexes above
            // endOfSmallR go to the small-ring layout, and endOfSmallR stays -1 when ring 0 is
            // small.
            if (ringLength[i] < 10) {
                break;
            }
            nLarge++;
            endOfSmallR = i;
        }

        BitSet[] ringBonds = new BitSet[cssrLength];
        BitSet[] ringAtoms = new BitSet[cssrLength];
        for (int i = cssrLength - 1; i >= 0; i--) {
            ringBonds[i] = generateRingBondSet(cssr[i], btab);
            ringAtoms[i] = generateRingAtomSet(cssr[i]);
        }

        if (Debug > 3) {
            System.err.println("\tjoinFromSingleRings sssr size " + cssrLength + " large rings " + nLarge);
        }
        if (nLarge == 0 && cssrLength < 3 && mergeTwoRings(ringBonds, cb, m)) {
            if (Debug > 3) {
                System.err.println("mergeTwoRings success");
            }
            return true;
        }

        // Each ring gets its own ideal polygon, so shared atoms exist once per ring until
        // setCoordinates writes them.
        double[][] c = new double[cssrLength][];
        for (int i = cssrLength - 1; i >= 0; i--) {
            int[] r = cssr[i];
            c[i] = new double[r.length * 2];
            idealPolygon(c[i]);
        }

        boolean[] fixedR = new boolean[cssrLength];
        int[] rC = getRingConnections(cssr, endOfSmallR, ringBonds);
        Vector<BitSet> smallRingSystems = generateCoordinatesForSmallrings(m, cssr, opt, Debug, cssrLength, endOfSmallR, ringBonds, c, fixedR, rC);

        // With no large ring, the small-ring layout is final.
        if (nLarge == 0) {
            setCoordinates(m, cssr, c);
            return true;
        }

        for (int i = cssrLength - 1; i >= 0; i--) {
            if (ringLength[i] >= 10) {
                if (!largeRingFromPolygons(i, cssr, c, ringAtoms, smallRingSystems, m, Debug)) {
                    // Rings with more than 20 atoms restart from an ideal polygon before being
                    // fitted from their neighbours.
                    if (ringLength[i] > 20) {
                        idealPolygon(c[i]);
                    }
                    boolean[] join = locateCommonRings(i, ringBonds);
                    setCoordinatesFromRings(i, join, c, cssr, smallRingSystems, ringAtoms);
                }
                joinSystems(smallRingSystems, i);
            }
        }

        if (Debug > 7) {

            for (int i = 0; i < cssr.length; i++) {
                String filename = "largeRing" + i + ".mrv";
                System.err.println("ring coordinates saved: " + filename);
                doubleArray_toMolecule(c[i], filename);
            }
        }

        setCoordinates(m, cssr, c);
        return true;
    }

    private static Vector<BitSet> generateCoordinatesForSmallrings(MoleculeGraph m, int[][] cssr, PartialOptimization opt,
                                                                   int Debug, int cssrl, int endOfSmallR, BitSet[] ringBonds,
                                                                   double[][] c, boolean[] fixedR, int[] ringConnections) {

        BitSet ringSystemBondSet = new BitSet();
        Vector<BitSet> smallRingSystems = new Vector<>(); // bitsets of the cssr indexes of fixed rings

        int ringIdxToAttach;
        // Each pass seeds one ring system. The loop ends when getRingSystemStart returns -1,
        // meaning every ring above endOfSmallR is fixed.
        while ((ringIdxToAttach = getRingSystemStart(fixedR, ringConnections, endOfSmallR)) >= 0) {
            BitSet smallRingIdxSet = new BitSet();
            fixedR[ringIdxToAttach] = true;
            smallRingIdxSet.set(ringIdxToAttach);

            // Integer.MAX_VALUE is the sentinel for no fixed ring sharing a bond with an unfixed
            // one.
            while (ringIdxToAttach != Integer.MAX_VALUE) {

                if (Debug > 6) {
                    System.err.println("\t\tInitial ring idx " + ringIdxToAttach + " atom indexes " + Arrays.toString(cssr[ringIdxToAttach]));
                }

                BitSet commonBondSet = new BitSet();
                BitSet currentRingBondSet1 = ringBonds[ringIdxToAttach];
                commonBondSet.or(currentRingBondSet1);
                ringSystemBondSet.or(currentRingBondSet1);

                for (int i = cssrl - 1; i > endOfSmallR; i--) {
                    if (!fixedR[i]) {
                        BitSet currentRingBondSet2 = ringBonds[i];
                        commonBondSet.and(currentRingBondSet2);
                        ringSystemBondSet.or(currentRingBondSet2);

                        attachRings(ringIdxToAttach, i, m, cssr, opt, Debug, c, fixedR, smallRingIdxSet, commonBondSet);

                        // Reset so that the next candidate is intersected with the current ring
                        // only, not with earlier candidates.
                        commonBondSet.clear();
                        commonBondSet.or(ringBonds[ringIdxToAttach]);
                    }
                }

                ringIdxToAttach = getRingIdxToFixTo(fixedR, cssr, endOfSmallR, ringBonds);
            }
            smallRingSystems.add(smallRingIdxSet);
            if (Debug > 4) {
                System.err.println(smallRingIdxSet);
            }
        }
        return smallRingSystems;
    }

    private static void attachRings(int ringIdx1, int ringIdx2, MoleculeGraph m, int[][] cssr, PartialOptimization opt,
                                    int Debug, double[][] coordinates, boolean[] fixedRing, BitSet smallRingIdxSet, BitSet commonBondSet) {
        int numberOfCommonBond = commonBondSet.cardinality();
        if (numberOfCommonBond > 0) {
            // join it
            if (Debug > 6) {
                System.err.println("\t\t  join ring idx " + ringIdx2 + " atom indexes " + Arrays.toString(cssr[ringIdx2]));
            }
            // The two rings are aligned on the lowest-index shared bond; any other shared bonds
            // play no part in the placement.
            attachCoordinates(coordinates[ringIdx1], coordinates[ringIdx2], cssr[ringIdx1], cssr[ringIdx2], commonBondSet.nextSetBit(0), m);
            optimizeAttachedRingIfNeeded(ringIdx2, coordinates, cssr, smallRingIdxSet, m, opt, Debug);
            // Marked fixed so the outer loops never attach this ring again.
            fixedRing[ringIdx2] = true;
            smallRingIdxSet.set(ringIdx2);
        }
    }

    private static boolean mergeTwoRings(BitSet[] ringBonds, BitSet cb, MoleculeGraph m) {
        BitSet lls = new BitSet();
        // The symmetric difference leaves the perimeter bonds, because bonds shared by both rings
        // cancel.
        lls.or(ringBonds[0]);
        lls.xor(ringBonds[1]);

        // Rejection happens before any atom is moved.
        for (int i = cb.nextSetBit(0); i >= 0; i = cb.nextSetBit(i + 1)) {
            if (!lls.get(i)) {
                return false;
            }
        }

        // A cycle has as many atoms as bonds, so there is one polygon vertex per perimeter bond.
        double[] c = new double[lls.cardinality() * 2];
        idealPolygon(c);

        int bidx = lls.nextSetBit(0);
        MolBond b = m.getBond(bidx);
        MolAtom a = b.getAtom1();

        int n = 0;
        // z = 2 marks an atom as already placed; arrangeAtomsInLine skips such atoms.
        a.setXYZ(c[n], c[n + 1], 2.);
        lls.clear(bidx);
        n++;

        // getConnectingAtom clears each bond it follows, so the walk cannot turn back.
        while ((a = getConnectingAtom(a, m, lls)) != null) {
            a.setXYZ(c[2 * n], c[2 * n + 1], 2.);
            n++;
        }

        // lls is reused for the bonds shared by both rings.
        lls.clear();
        lls.or(ringBonds[0]);
        lls.and(ringBonds[1]);
        int[] bridge = convertBondToContinuousAtomIndex(lls, m);
        arrangeAtomsInLine(bridge, m);

        return true;
    }

    private static MolAtom getConnectingAtom(MolAtom a, MoleculeGraph m, BitSet s) {
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond b = a.getBond(i);
            int bidx = m.indexOf(b);
            if (s.get(bidx)) {
                s.clear(bidx);
                return a.getLigand(i);
            }
        }
        return null;
    }

    private static void arrangeAtomsInLine(int[] idx, MoleculeGraph m) {
        boolean bridgeOrientationInside = true;
        int[][] cssr = m.getCSSR();

        if (cssr.length == 2) {
            // This is the number of ring bonds outside the bridge. For example, a 6-ring with a
            // 2-atom bridge gives 5.
            int segmentSize1 = cssr[0].length - idx.length + 1;
            int segmentSize2 = cssr[1].length - idx.length + 1;
            int smallestSegment = segmentSize1 <= segmentSize2 ? segmentSize1 : segmentSize2;

            int bridgeSize = idx.length - 1;

            // The offset side flips only when the shorter segment is odd, the bridge has an even
            // bond count and the atoms outside the bridge are odd in number.
            if (smallestSegment % 2 == 1 && bridgeSize % 2 == 0 && (m.getAtomCount() - idx.length) % 2 == 1) {
                bridgeOrientationInside = false;
            }
        }

        int l = idx.length - 1;

        double[] c = new double[4];
        MolAtom a = m.getAtom(idx[0]);
        c[0] = a.getX();
        c[1] = a.getY();

        a = m.getAtom(idx[l]);
        c[2] = a.getX();
        c[3] = a.getY();

        // Bridge atoms are spaced evenly between the ends and pushed a quarter step sideways. For
        // example, ends (0,0) and (2,0) with 3 atoms give dx=1, and the middle atom goes to (1,
        // 0.25), or (1, -0.25) when flipped.
        double dx = (c[2] - c[0]) / l;
        double dy = (c[3] - c[1]) / l;

        for (int i = 1; i < l; i++) {

            a = m.getAtom(idx[i]);

            if (a.getZ() == 2.) {
                continue;
            }
            if (bridgeOrientationInside) {
                a.setXYZ(c[0] + i * dx - dy / 4., c[1] + i * dy + dx / 4., 2.);
            } else {
                a.setXYZ(c[0] + i * dx + dy / 4., c[1] + i * dy - dx / 4., 2.);
            }
        }
    }

    /**
     * Orders the atoms of the bonds in the set into a continuous chain of atom indexes.
     *
     * @param s the bond indexes
     * @param m the molecule
     * @return the atom indexes along the chain
     */
    private static int[] convertBondToContinuousAtomIndex(BitSet s, MoleculeGraph m) {
        IntVector aidx = new IntVector();
        // A copy, so clearing consumed bonds leaves the caller's set intact.
        BitSet bset = (BitSet) s.clone();
        // Whichever end of a bond is not yet in aset is the one appended.
        BitSet aset = new BitSet(); // atoms already in aidx

        int bidx = bset.nextSetBit(0);
        MolBond b = m.getBond(bidx);
        bset.clear(bidx);
        MolAtom node;

        node = b.getAtom1();
        int n = m.indexOf(node);
        aidx.add(n);
        aset.set(n);

        node = b.getAtom2();
        n = m.indexOf(node);
        aset.set(n);

        aidx.add(n);

        while ((bidx = getConnectingBond(node, bset, m)) > 0) {
            b = m.getBond(bidx);
            bset.clear(bidx);

            node = b.getAtom1();
            n = m.indexOf(node);

            if (!aset.get(n)) {
                aidx.add(n);
                aset.set(n);
                continue;
            }

            node = b.getAtom2();
            n = m.indexOf(node);

            if (!aset.get(n)) {
                aidx.add(n);
                aset.set(n);
            }

        }

        node = b.getAtom1();
        while ((bidx = getConnectingBond(node, bset, m)) > 0) {
            b = m.getBond(bidx);
            bset.clear(bidx);

            node = b.getAtom1();
            n = m.indexOf(node);

            if (!aset.get(n)) {
                // The backward walk prepends, keeping the chain in order.
                aidx.add(0, n);
                aset.set(n);
                continue;
            }

            node = b.getAtom2();
            n = m.indexOf(node);

            if (!aset.get(n)) {
                aidx.add(0, n);
                aset.set(n);
            }
        }

        return aidx.toArray();
    }

    /**
     * Collects the ring atoms starting at an atom in the set that is followed by an atom outside it,
     * up to and including the next atom in the set.
     *
     * @param r the ring atom indexes
     * @param s the atom index set
     * @return the collected atom indexes, or null if there is no such start atom
     */
    private static int[] convertContinuousAtomIndex(int[] r, BitSet s) {
        // For example, r=[0..5] and s={0,1} start at atom 1 and return [1,2,3,4,5,0]. The result
        // is null when s holds every ring atom or none.
        int l = r.length;
        IntVector bridge = new IntVector();
        int start = -1;

        for (int i = 0; i < l; i++) {
            int idx = r[i];
            int nidx = r[(i + 1) % l];
            if (!s.get(nidx) && s.get(idx)) {
                start = i;
                break;
            }
        }
        if (start == -1) {
            return null;
        }

        for (int i = 0; i < l; i++) {
            int idx = r[(i + start) % l];
            int nidx = r[(i + start + 1) % l];

            if (s.get(nidx) && !s.get(idx)) {
                bridge.add(idx);
                bridge.add(nidx);
                break;
            }
            bridge.add(idx);
        }

        return bridge.toArray();
    }

    private static int getConnectingBond(MolAtom n, BitSet set, MoleculeGraph m) {
        int l = n.getBondCount();
        for (int i = 0; i < l; i++) {
            int eidx = m.indexOf(n.getBond(i));
            if (set.get(eidx)) {
                return eidx;
            }
        }
        return -1;
    }

    private static int[] getRingConnections(int[][] cssr, int l, BitSet[] rb) {

        BitSet s = new BitSet();
        int cssrl = cssr.length;
        int[] rC = new int[cssrl];

        // Only rings above l are counted. rC[i] is the number of those rings sharing at least one
        // bond with ring i; other entries stay 0.
        for (int i = cssrl - 1; i > l; i--) {
            for (int j = cssrl - 1; j > l; j--) {
                if (i == j) {
                    continue;
                }

                s.clear();
                s.or(rb[i]);
                s.and(rb[j]);
                int c = s.cardinality();

                if (c > 0) {
                    rC[i]++; // number of rings sharing a bond with ring i
                }
            }
        }

        return rC;
    }

    // fixed ring of a fixed/unfixed pair sharing bonds; a single shared bond is preferred
    private static int getRingIdxToFixTo(boolean[] fixed, int[][] cssr, int l, BitSet[] rb) {

        BitSet s = new BitSet();
        int cssrl = cssr.length;
        // Stays Integer.MAX_VALUE when no fixed/unfixed pair shares a bond.
        int highConnectedRingIdx = Integer.MAX_VALUE;
        int connectionCount = Integer.MAX_VALUE;

        for (int i = cssrl - 1; i > l; i--) {
            for (int j = i - 1; j > l; j--) {

                if (fixed[i] != fixed[j]) {
                    s.clear();
                    s.or(rb[i]);
                    s.and(rb[j]);
                    int c = s.cardinality();

                    if (c == 1) {
                        return fixed[i] ? i : j;
                    }
                    if (c > 0 && c < connectionCount) {
                        highConnectedRingIdx = fixed[i] ? i : j;
                        connectionCount = c;
                    }
                }
            }
        }

        return highConnectedRingIdx;
    }

    /**
     * Rings with zero connections can still start a system because max begins at -1. Ties go to
     * the highest index.
     */
    private static int getRingSystemStart(boolean[] fixed, int[] rc, int l) {
        int cssrl = fixed.length;
        int max = -1;
        int maxid = -1;

        for (int i = cssrl - 1; i > l; i--) {
            if (!fixed[i] && rc[i] > max) {
                max = rc[i];
                maxid = i;
            }
        }

        return maxid;
    }

    private static void setCoordinates(MoleculeGraph m, int[][] cssr, double[][] c) {
        int cssrl = cssr.length;

        // Rings are written from the highest index down, so an atom in several rings ends with the
        // coordinates of the lowest-index ring. z is reset to 0.
        for (int i = cssrl - 1; i >= 0; i--) {
            int[] r = cssr[i];
            int l = r.length;
            double[] coord = c[i];
            for (int j = 0; j < l; j++) {
                MolAtom a = m.getAtom(r[j]);
                a.setXYZ(coord[j * 2], coord[j * 2 + 1], 0.);
            }
        }
    }

    private static double[] getCoordinates(int idx, int ex, int[][] r, double[][] c) {
        for (int i = r.length - 1; i >= 0; i--) {
            if (i == ex) {
                continue;
            }

            int[] ring = r[i];
            for (int j = ring.length - 1; j >= 0; j--) {
                if (ring[j] == idx) {
                    return new double[]{c[i][2 * j], c[i][2 * j + 1]};
                }
            }
        }

        // An atom found in no other ring falls back to the origin.
        return new double[]{0., 0.};
    }

    private static boolean attachCoordinates(double[] c1, double[] c2, int[] r1, int[] r2, int b_idx, MoleculeGraph m) {

        MolBond b = m.getBond(b_idx);
        int i1 = m.indexOf(b.getAtom1());
        int i2 = m.indexOf(b.getAtom2());
        // Layout: 0-1 atom1 in ring 1, 2-3 atom2 in ring 1, 4-5 atom1 in ring 2, 6-7 atom2 in ring
        // 2. Both bond atoms must occur in both rings, or their slots stay 0.
        double[] c_c = new double[8];

        for (int i = r1.length - 1; i >= 0; i--) {
            if (r1[i] == i1) {
                c_c[0] = c1[i * 2];
                c_c[1] = c1[i * 2 + 1];
            } else if (r1[i] == i2) {
                c_c[2] = c1[i * 2];
                c_c[3] = c1[i * 2 + 1];
            }
        }

        for (int i = r2.length - 1; i >= 0; i--) {
            if (r2[i] == i1) {
                c_c[4] = c2[i * 2];
                c_c[5] = c2[i * 2 + 1];
            } else if (r2[i] == i2) {
                c_c[6] = c2[i * 2];
                c_c[7] = c2[i * 2 + 1];
            }
        }

        CTransform3D T = new CTransform3D();

        T.setTranslation(c_c[0] - c_c[4], c_c[1] - c_c[5], 0.0);
        transform(c2, T);
        // The moved atom2 is tracked by hand instead of being re-read from c2.
        c_c[6] += c_c[0] - c_c[4];
        c_c[7] += c_c[1] - c_c[5];

        //modify c2 to equalize c_c[0],c_c[1] with c_c[6],c_c[7] and moving <c_c[6] c_c[7]> to <c_c[2] c_c[3]>
        T.setIdentity();
        DPoint3 c = new DPoint3();
        c.x = c_c[0];
        c.y = c_c[1];

        // Rotation about atom1 that turns ring 2's atom2 onto ring 1's atom2.
        double phi = c.angle2D(c_c[2], c_c[3]) - c.angle2D(c_c[6], c_c[7]);

        T.setRotation(0.0, 0.0, 1.0, phi);
        T.setRotationCenter(c);

        transform(c2, T);

        // When isCentOfMassAway fails, c2 is mirrored using the shared bond's two end points.
        if (!isCentOfMassAway(c_c[0], c_c[1], c_c[2], c_c[3], c1, c2)) {
            mirrorCoords(c_c[0], c_c[1], c_c[2], c_c[3], c2);
        }

        return true;
    }
}

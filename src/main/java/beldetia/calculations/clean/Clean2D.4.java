package beldetia.calculations.clean;
import beldetia.common.util.IntVector;
import beldetia.core.util.BondTable;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;
import java.util.BitSet;

public class Clean2D implements StereoConstants {

    private static int debugLevel = 0;

    private long timeStart = 0;
    private long timeStartStructure = 0;
    /**
     * Both limits are set from debugLevel once, when the object is built.
     */
    private long timeLimit = debugLevel<4? 2000 : 0;            // millisec
    private long timeLimitStructure = debugLevel<4? 1000 : 0;    // millisec

    private static int errorLevel;

    private int[][] cssr;
    private int[][] ctab;
    private BondTable btab;
    private int[] fragID; // id of the fragments (and atoms) in the molecule, needed in coincidingAtoms and postProcessRingSystem methods

    private double[][] intang;
    private BitSet[] ringBitset;
    private boolean[] isRingBond; // length== b.count, TRUE if bonds[] is part of the SSSR
    private int[][] atomInRing = null; // rings an atom belongs to

    private int[][] commRingAtomNu;


    private boolean fixPartialRingCoordinates(MoleculeGraph m, int[] atomFlags) {
        int sl = cssr.length;
        int ac = m.getAtomCount();
        BitSet ringSet = new BitSet(sl);
        for (int i = ringBitset.length - 1; i >= 0; i--) {
            ringSet.set(i);
        }

        BitSet ringSystemSet = new BitSet(sl);
        while (locateRingSystem(ringSystemSet, ringSet, commRingAtomNu)) {
            if(debugLevel>0) {
                System.err.println("Partial clean Ring System " + ringSystemSet.toString() + "  " + ringSet.toString());
            }

            // set fragment id to atoms in ring system
            // the fragment id will be used if post-processing of the ring systems
            //   (in postProcessRingSystem) is required
            assignFragIdToRingSystem(ringSystemSet, cssr, fragID);

            BitSet commonBonds = new BitSet(m.getBondCount());
            int[] ringRemovalOrder = partialCleanRingDegradation(ringBitset, ringSystemSet, commonBonds, cssr, atomFlags, m);

            // coordinates are generated
            BitSet ringSystemAtoms = new BitSet(m.getAtomCount()); // all atoms in the system

            // With fixed atoms the root is built from the existing coordinates; without them the
            // remaining root rings are placed from scratch.
            boolean hasfixedAtoms = hasAtomFixedPartialClean(ringSystemSet, cssr, atomFlags);

            boolean success = true;
            if (hasfixedAtoms) {
                success = setRootSystemFromPartialInfo(m, ringSystemSet, ringSystemAtoms, commonBonds, atomFlags);
            }
            else {
                // throw a ring into the system, regardless of its degradation value
                double[] c = setRingSystem(m, ringSystemSet, ringSystemAtoms, commonBonds, atomFlags, null);
                // Returning here leaves the coordinates of ring systems placed earlier on the
                // atoms.
                if (c == null) return false; //TODO

                // save the coordinates of the first system, this is the origin, center of the cleanup
                int n = 0;
                for (int k = ringSystemAtoms.nextSetBit(0); k >= 0; k = ringSystemAtoms.nextSetBit(k + 1)) {
                    MolAtom a = m.getAtom(k);
                    a.setXYZ(c[n], c[n + 1], 2.);
                    n += 2;
                }
            }
            if (!success) { //TODO
                return false;
            }

            // rings are thrown into the system and connected,
            //   according to the order calculated in partialCleanRingDegradation
            // the ring is used to calculate coordinates only if it has an atom in common with the "old" ring system
            // the order of dropping the rings is determined by the degradation values
            //   -> atoms are placed more accurately
            BitSet complexRingSet = new BitSet(sl);
            // The order is used from the end, so the ring put into the order last, the one closest
            // to the fixed root, is placed first. Each placed ring can then attach to atoms
            // already set.
            for (int i = ringRemovalOrder.length - 1; i >= 0; i--) {
                int ridx = ringRemovalOrder[i];
                complexRingSet.clear();
                complexRingSet.set(ridx);

                BitSet ringAtomSetToAttach = new BitSet(ac); // all atoms in ringSystemSetToAttach
                double[] c = setRingSystem(m, complexRingSet, ringAtomSetToAttach, commonBonds, atomFlags, null);
                if (c == null) return false; //TODO

                connectToFixedSystem(c, m, ringAtomSetToAttach, ringSystemAtoms);
                ringSystemSet.or(complexRingSet);
            }
            // calculation of the new ring system coordinates finished


            ringCoordsToIntang(m, ringSystemSet, cssr, ctab, btab, intang);
            generateIntAngForRingLigands(m, ringSystemSet, cssr, atomFlags,
                ctab, btab, intang, atomInRing, ringBitset, isRingBond);

            setZToIntAngle(m, ringSystemSet, cssr);

            ringSystemSet.clear();
        }
        return true;
    }

    /**
     * Calculates the coordinates of all ring systems in the molecule.
     *
     * @param m molecule to be processed.
     */
    private boolean calcRingCoordinates(MoleculeGraph m, int[] atomFlags, boolean[] align) {
        int ac = m.getAtomCount();
        int sl = cssr.length;
        BitSet ringSet = new BitSet(sl);
        for (int i = ringBitset.length - 1; i >= 0; i--) {
            ringSet.set(i);
        }

        BitSet ringSystemSet = new BitSet(sl);
        while (locateRingSystem(ringSystemSet, ringSet, commRingAtomNu)) {
            if(debugLevel>0) {
                System.err.println("Ring System " + ringSystemSet.toString() + "  rest rings in the molecule " + ringSet.toString());
            }

            // set fragment id to atoms in ring system
            // the fragment id will be used if post-processing of the ring systems
            //   (in postProcessRingSystem) is required
            int fragmentID = assignFragIdToRingSystem(ringSystemSet, cssr, fragID);

            BitSet commonBonds = new BitSet(m.getBondCount());
            int[][] ringRemovalOrder = ringSeparation(ringBitset, ringSystemSet, commonBonds, m);

            // coordinates are generated
            BitSet complexRingSet = new BitSet(sl);
            BitSet ringSystemAtoms = new BitSet(ac); // all atoms in the system

            // Batches are placed in reverse removal order: the core removed last comes first, then
            // outer batches attach to it.
            for (int i = ringRemovalOrder.length - 1; i >= 0; i--) {
                // The time limits are checked before every batch; running over aborts all ring
                // placement with false.
                if (timeLimit(timeStart, timeLimit, timeStartStructure, timeLimitStructure)) {
                    return false; //TODO
                }
                int[] ring = ringRemovalOrder[i];

                if(debugLevel>1) {
                    System.err.print("Set coordinates and attach rings: ");
                    for (int k = 0; k < ring.length; k++) {
                        System.err.print(ring[k] + " ");
                    }
                    System.err.println("\n     fixed rings "+ringSystemSet);
                }

                complexRingSet.clear();
                for (int j = 0; j < ring.length; j++) {
                    complexRingSet.set(ring[j]);
                }

                BitSet ringAtomSetToAttach = new BitSet(ac); // all atoms in ringSystemSetToAttach
                double[] c = setRingSystem(m, complexRingSet, ringAtomSetToAttach, commonBonds, atomFlags, align);
                if (c == null) return false; //TODO

                // The first batch has nothing to attach to, so its coordinates are taken as they
                // are and become the origin of this system.
                if (ringSystemSet.cardinality() != 0) {
                    connectToFixedSystem(c, m, ringAtomSetToAttach, ringSystemAtoms);
                }
                else {
                    // save the coordinates of the first system, this is the origin, center of the cleanup
                    int n = 0;
                    // c holds an x,y pair per atom in ascending atom index order of the set, e.g.
                    // the third set atom reads c[4] and c[5].
                    for (int k = ringAtomSetToAttach.nextSetBit(0); k >= 0; k = ringAtomSetToAttach.nextSetBit(k + 1)) {
                        MolAtom a = m.getAtom(k);
                        a.setXYZ(c[n], c[n + 1], 2.);
                        n += 2;
                        ringSystemAtoms.set(k);
                    }
                }

                if (ring.length == 1) {
                    ringSystemSet.set(ring[0]);
                }
                else {
                    ringSystemSet.or(complexRingSet);
                }
            }
            // calculation of the new ring system coordinates finished
            postProcessRingSystem(ringSystemSet, ringBitset, m, fragmentID, fragID, atomFlags);


            ringCoordsToIntang(m, ringSystemSet, cssr, ctab, btab, intang);
            generateIntAngForRingLigands(m, ringSystemSet, cssr, atomFlags,
                ctab, btab, intang, atomInRing, ringBitset, isRingBond);

            setZToIntAngle(m, ringSystemSet, cssr);

            ringSystemSet.clear();
        }
        return true;
    }


    /**
     * Find a group of connected rings or a single ring.
     *
     * @param ringSystemSet set of rings of the connected rings, if return value is TRUE
     * @param ringSet set of rings in the molecule.
     * @param commAtNu represents the number of common atoms between two rings
                           example from NSC-19703 molecule:
                           -1  1  0  0  0  1  0 3 1 0  0
                            1 -1  0  1  0  0  0 2 0 0  0
                            0  0 -1  0 13 12  0 0 0 2 14
                            0  1  0 -1  0  1  0 2 0 0  0
                            0  0 13  0 -1 11  6 0 0 6  6
                            1  0 12  1 11 -1  0 0 0 6  5
                            0  0  0  0  6  0 -1 0 0 0  0
                            3  2  0  2  0  0  0 -1 0 0 0
                            1  0  0  0  0  0  0 0 -1 0 0
                            0  0  2  0  6  6  0 0 0 -1 0
                            0  0 14  0  6  5  0 0 0 0 -1
     * @return whether the method finds any rings at all
     *
     */
    private static boolean locateRingSystem(BitSet ringSystemSet, BitSet ringSet, int[][] commAtNu) {
        // An empty ringSet returns false, which ends the callers' loops. ringSystemSet is only
        // added to, never cleared here, so callers clear it after each system.
        if (ringSet.cardinality() == 0) {
            return false; // no rings in the molecule
        }

        int f_idx = -1;
        // The seed is the highest-index ring still in ringSet. All rings above it are already
        // taken, so the search below only scans indices under f_idx.
        for (int i = commAtNu.length - 1; i >= 0 && f_idx < 0; i--) {
            if (ringSet.get(i)) {
                ringSystemSet.set(i);
                ringSet.clear(i);
                f_idx = i;
            }
        }

        boolean added = false;
        // Repeats until no ring is added, so the set becomes every ring linked to the seed through
        // shared atoms, directly or through other rings.
        do {
            added = false;

            for (int i = f_idx; i >= 0; i--) {
                //TODO check only if new ring was added
                if (ringSystemSet.get(i)) {
                    for (int j = f_idx - 1; j >= 0; j--) {
                        if (ringSet.get(j)) {
                            if (commAtNu[i][j] > 0) {
                                ringSystemSet.set(j);
                                ringSet.clear(j);
                                added = true;
                            }
                        }
                    }
                }
            }

            //TODO check only the new ringSystemSet elements avctually added in the loop
        } while (added);

        return true;
    }

    // set fragment id to the actoms in ring system
    // needed in coincidingAtoms and postProcessRingSystem methods
    private static int assignFragIdToRingSystem(BitSet ringSystemSet, int[][] cssr, int[] fragID) {
        // The last slot of fragID is not an atom but the counter of fragment ids: its current
        // value becomes this system's id and the slot is advanced for the next system.
        int id = fragID[fragID.length - 1]++;
        for (int i = cssr.length - 1; i >= 0; i--) {
            if (ringSystemSet.get(i)) {
                int[] r = cssr[i];
                for (int j = r.length - 1; j >= 0; j--) {
                    // Each atom keeps the bits above the low 16 of its old value and gets the new
                    // id in the low 16 bits, e.g. old 0x30005 with id 7 gives 0x30007. This holds
                    // only while ids stay below 0x10000; a larger id would carry into the kept
                    // bits.
                    int sid = fragID[r[j]] & ~0xffff;
                    fragID[r[j]] = id + sid;
                }
            }
        }
        return id;
    }


    /**
     * Partial clean:
     *   determining the order the rings are added to the current system, based on
     *     the number and orientation of the ring atoms which are existing in the current system.
     *   only the small rings are placed on the top of the fixed system.
     * @param rs ring atoms, given in atoms map values
     * @param ringSet set of the rings that are needed to place
     * @param cb set of common bonds with other rings
     * @param cssr set of ring atoms
     * @param atomFlags flags of atoms
     * @param m molecule with coordinate info
     * @return list of ring indexes in the order they are placed
     */
    private static int[] partialCleanRingDegradation(BitSet[] rs, BitSet ringSet, BitSet cb, int[][] cssr,
                                                     int[] atomFlags, MoleculeGraph m) {

        // Sized for every ring, then trimmed to the n rings actually ordered.
        int[] ringRemovalOrder = new int[rs.length];
        boolean[] smallRings = new boolean[rs.length];
        boolean[] fullyFixedR = new boolean[rs.length];

        for (int i = rs.length - 1; i >= 0; i--) {
            int[] r = cssr[i];

            fullyFixedR[i] = true;
            for (int j = r.length - 1; j > 0; j--) {
                // A ring counts as fully fixed only when every atom checked carries flag bit
                // 0x200; such rings are never put into the order.
                if ((atomFlags[r[j]] & 0x200) == 0) {
                    fullyFixedR[i] = false;
                    break;
                }
            }

            if (r.length < 10) {
                // ring with fewer than 10 atoms is a small ring
                smallRings[i] = true;
            }
        }

        int n = 0;
        int common = 1;
        boolean removed = false;
        do {
            removed = false;
            for (int i = rs.length - 1; i >= 0; i--) {
                // The ringSet passed in is the caller's ring system set and is changed here: every
                // ring put into the order is cleared from it. What remains (fully fixed rings,
                // rings of 10 or more atoms, and rings that never qualify) is the root the caller
                // places first.
                if (ringSet.get(i) && smallRings[i] && !fullyFixedR[i]) { // only rings that has to be cleaned
                    if (checkRingCommonIdx(i, common, rs, ringSet, cb, m)) {
                        ringRemovalOrder[n++] = i;
                        ringSet.clear(i);
                        removed = true;
                    }
                }
            }
            if (removed) {
                common = 1; // a ring was thrown to the structure, restart the process with common index 1
            }
            else {
                // The shared-atom limit rises only when a whole pass places nothing, and any
                // placement restarts it at 1. The loop ends after a pass at limit 2 places
                // nothing, so rings sharing more atoms stay out of the order.
                common++;
            }
        } while (common < 3 || removed);

        int[] tmp = new int[n];
        System.arraycopy(ringRemovalOrder, 0, tmp, 0, n);
        return tmp;
    }

    /**
     * Checks the validity of found common of ring, how many atoms and\or bonds do A and B
     * rings have in common, and these units have to be identical.
     * @param idx index of ring in ring system
     * @param common number of common atom or bond to check among rings
     * @param rs ring atoms, given in atoms map values
     * @param ringSet current set of rings
     * @param cb set of common bonds between two rings in the system
     * @param m the molecule
     * @return the ring is a leaf ring plus loose end atoms (TODO in case of x>2) or not
     */
    private static boolean checkRingCommonIdx(int idx, int common, BitSet[] rs, BitSet ringSet, BitSet cb,
                                              MoleculeGraph m) {
        BondTable btab = null;

        BitSet tmp = new BitSet(rs[0].length());
        BitSet checkRingSet = new BitSet(rs[0].length());
        BitSet commonBits = new BitSet(rs[0].length());
        BitSet commonBond = new BitSet(cb.size());

        checkRingSet.or(rs[idx]); // realy, no clone...
        boolean found = false;

        for (int i = rs.length - 1; i >= 0; i--) {  //rings only in the same system
            if (idx != i && ringSet.get(i)) {
                checkRingSet.and(rs[i]);
                int c = checkRingSet.cardinality();

                if (c > 0) { // there are common atoms/bonds
                    if (c == common) {

                        if (!found) {
                            commonBits.or(checkRingSet);
                            if (c == 2) {
                                // The bond table is fetched lazily, at most once per call.
                                btab = (btab == null) ? m.getBondTable() : btab;

                                int a1 = checkRingSet.nextSetBit(0);
                                int a2 = checkRingSet.nextSetBit(a1 + 1);
                                // Two shared atoms count as a shared bond only if they are bonded;
                                // otherwise this overlap does not set found.
                                int b_idx = btab.getBondIndex(a1, a2);
                                if (b_idx >= 0) {
                                    commonBond.set(b_idx);
                                    found = true;
                                }
                            }
                        }
                        else {
                            if (commonBits.cardinality() < common) {
                                tmp.or(checkRingSet);
                                tmp.or(commonBits);
                                if (tmp.equals(checkRingSet)) {
                                    commonBits.or(checkRingSet); //save all common units
                                }
                                else {
                                    // Every further overlap must fall inside the atoms already
                                    // recorded as common; a ring overlapping at different places
                                    // is rejected.
                                    return false; // the other commonBits do not contain the common atoms
                                }
                            }
                            else {
                                tmp.or(commonBits);
                                tmp.or(checkRingSet);
                                if (!tmp.equals(commonBits)) {
                                    return false; // the common part of rings has to be the same at all overlapping rings (not partially)
                                }
                            }
                        }
                    }
                    else if (c > common) {
                        return false;
                    }
                    else { //c<common
                        if (!found) {
                            commonBits.or(checkRingSet);
                            found = true;
                        }
                        else {
                            tmp.or(commonBits);
                            tmp.or(checkRingSet);
                            if (!tmp.equals(commonBits)) {
                                return false;
                            }
                            else {
                                tmp.clear();
                            }
                        }
                    }
                }
                // AND only keeps a subset of rs[idx], so OR-ing rs[idx] back restores the exact
                // atom set of ring idx before the next ring is compared.
                checkRingSet.or(rs[idx]);
            }
        }
        // cb gains the shared bond only when the ring is accepted, so rejected rings leave it
        // unchanged.
        if (found) {
            cb.or(commonBond);
        }

        return found;
    }


    // separate rings according to their sharing,
    //   order the rings in which they can be added to the system of fixed coordinated
    private static int[][] ringSeparation(BitSet[] rs, BitSet ringSet, BitSet cb, MoleculeGraph m) {

        int rsl = rs.length;
        int[][] ringRemovalOrder = new int[rsl][];

        MoleculeGraph ringGraph = new MoleculeGraph();
        // Ring graph: one node per ring in the system, its atom map holding the ring index. Bond
        // type is 1 for one shared atom (spiro), 2 for two (fused), 3 for three or more (bridged).
        for (int i = 0; i < rsl; i++) {
            if (ringSet.get(i)) {
                MolAtom a = new MolAtom(6);
                a.setAtomMap(i);
                ringGraph.add(a);
            }
        }

        int rac = ringGraph.getAtomCount();

        BitSet commonAtomSet = new BitSet();
        for (int i = 0; i < rac; i++) {

            MolAtom r1 = ringGraph.getAtom(i);
            BitSet set1 = rs[r1.getAtomMap()];

            for (int j = i + 1; j < rac; j++) {

                commonAtomSet.clear();
                commonAtomSet.or(set1);

                MolAtom r2 = ringGraph.getAtom(j);
                BitSet set2 = rs[r2.getAtomMap()];

                commonAtomSet.and(set2);

                switch (commonAtomSet.cardinality()) {
                case 0: //no connection, no bond between r1 and r2
                    break;
                case 1: //spiro connection, bond of type 1 between r1 and r2
                    ringGraph.add(new MolBond(r1, r2, 1));
                    break;
                case 2: //fused connection, bond of type 2 between r1 and r2
                    ringGraph.add(new MolBond(r1, r2, 2));
                    break;
                default: // bridged rings, bond of type 3 between r1 and r2
                    ringGraph.add(new MolBond(r1, r2, 3));
                    break;
                }
            }
        }

        int removed = 0;
        BitSet removedAtomSet = new BitSet(); // atoms which belong to removed rings
        do {
            removedAtomSet.clear();
            commonAtomSet.clear();

            int[] removedIdxes = findRemovableNodes(ringGraph, rs);

            for (int i = removedIdxes.length - 1; i >= 0; i--) {
                // The caller's ring system set is emptied here batch by batch; calcRingCoordinates
                // rebuilds it while placing the batches.
                ringSet.clear(removedIdxes[i]);
                removedAtomSet.or(rs[removedIdxes[i]]);
            }

            // Atoms of the rings still left, intersected with the atoms just removed, are the
            // atoms where the removed batch touches the rest. Two or more of them can hold shared
            // bonds, which setCommonBonds then marks.
            setCurrentAtomset(commonAtomSet, rs, ringSet);
            commonAtomSet.and(removedAtomSet);

            if (commonAtomSet.cardinality() > 1) {
                // there are common bonds in two rings
                setCommonBonds(commonAtomSet, cb, m);
            }

            ringRemovalOrder[removed++] = removedIdxes;

        } while (ringSet.cardinality() > 0);

        int[][] tmp = new int[removed][];
        System.arraycopy(ringRemovalOrder, 0, tmp, 0, removed);

        return tmp;
    }

    // if two rings contain the same two atoms, then the common bond between them
    //   does not have to be taken into account
    //   (rings do not look like non-fused rings anymore if the bond is removed,
    //       therefore it is not wanted to cut the bond)
    // if there is a common biphenyl subunit in two fused ring, then it is sure that
    //   it is impossible to place these rings together on the same plane,
    //   therefore one of the ring has to be rotated around this pair of atoms
    private static void removeDuplicatBondsFromRing(MoleculeGraph g, BitSet[] rs) {
        int[][] sssr = g.getSSSR();

        for (int i = 0; i < sssr.length; i++) {
            int[] r = sssr[i];
            int l = r.length;
            BitSet[] cas = new BitSet[l];

            for (int j = 0; j < l; j++) {
                int h = r[j];
                int n = r[(j + 1) % l];
                int ringIdx1 = g.getAtom(h).getAtomMap();
                int ringIdx2 = g.getAtom(n).getAtomMap();
                BitSet t = new BitSet(); //TODO do not create BitSets in this for
                t.or(rs[ringIdx1]);
                t.and(rs[ringIdx2]);
                cas[j] = t;
            }

            int remove = -1;
            for (int j = 0; j < l && remove < 0; j++) {
                BitSet set1 = cas[j];
                for (int k = j + 1; k < l && remove < 0; k++) {
                    // Two links of one ring-graph cycle sharing exactly the same atoms, e.g. three
                    // rings meeting at one atom, close a cycle with no new contact. The later of
                    // the two links is cut. Only bonds are removed, so the SSSR atom indices stay
                    // valid.
                    if (set1.equals(cas[k])) {
                        remove = k;
                    }
                }
            }
            if (remove >= 0) {
                MolAtom a1 = g.getAtom(r[remove]);
                MolAtom a2 = g.getAtom(r[(remove + 1) % l]);
                MolBond e = a1.getBondTo(a2);
                g.removeBond(e);
            }
        }

    }


    private static void setCurrentAtomset(BitSet s, BitSet[] rs, BitSet ringSet) {

        for (int i = ringSet.nextSetBit(0); i >= 0; i = ringSet.nextSetBit(i + 1)) {
            s.or(rs[i]);
        }
    }


    private static void setCommonBonds(BitSet c, BitSet cb, MoleculeGraph m) {
        BondTable btab = m.getBondTable();

        for (int i = c.nextSetBit(0); i >= 0; i = c.nextSetBit(i + 1)) {
            for (int j = c.nextSetBit(i + 1); j >= 0; j = c.nextSetBit(j + 1)) {
                int bidx = btab.getBondIndex(i, j);
                if (bidx >= 0) {
                    cb.set(bidx);
                }
            }
        }
    }


    private static int[] findRemovableNodes(MoleculeGraph g, BitSet[] rs) {
        int[] ringIdxes = null;

        // first priority: terminal atoms of single bonds
        //    (mind inappropriate coordinate calculation at spiro connections!)
        MolAtom t1Atom = null;
        // second priority: terminal atoms of double bonds
        //    (mind inappropriate coordinate calculation at spiro connections!)
        MolAtom t2Atom = null;
        for (int i = g.getAtomCount() - 1; i >= 0; i--) {
            MolAtom n = g.getAtom(i);

            // A leaf joined by a spiro bond is taken at once. A leaf joined by a fused bond is
            // only remembered, so the lowest-index one wins. Leaves joined by bridged bonds are
            // never taken singly.
            if (n.getBondCount() == 1) {
                MolBond b = n.getBond(0);
                int cc = b.getType();
                if (cc == 1) {
                    t1Atom = n;
                    break;
                }
                else if (cc == 2) {
                    t2Atom = n;
                }
            }
        }

        if (t1Atom != null) {
            g.removeAtom(t1Atom);
            return new int[]{t1Atom.getAtomMap()};
        }
        else if (t2Atom != null) {
            g.removeAtom(t2Atom);
            return new int[]{t2Atom.getAtomMap()};
        }


        removeDuplicatBondsFromRing(g, rs);

        // With the duplicate links cut the graph may fall apart. The first fragment found without
        // a leaf, scanning from the end, is removed whole.
        MoleculeGraph[] gf = g.findFrags(SelectionMolecule.class, 1);
        if (gf.length != 1) {
            if (gf.length > 2 && errorLevel == 1) {
                System.err.println("Some unexpected situation in findRemovableNodes");
            }

            for (int i = gf.length - 1; i >= 0; i--) { //TODO what about the case if both fragments match the condition
                MoleculeGraph sg = gf[i];
                boolean hasTerminal = false;
                for (int j = sg.getAtomCount() - 1; j >= 0; j--) {
                    MolAtom n = sg.getAtom(j);
                    if (n.getBondCount() == 1) {
                        hasTerminal = true;
                        break;
                    }
                }
                if (!hasTerminal) {
                    int nc = sg.getAtomCount();
                    ringIdxes = new int[nc];
                    for (int j = nc - 1; j >= 0; j--) {
                        MolAtom n = sg.getAtom(j);
                        ringIdxes[j] = n.getAtomMap();
                        g.removeAtom(n);
                    }
                    return ringIdxes;
                }
            }
        }

        int grSize = Integer.MAX_VALUE;
        MolBond breakb = null;
        for (int i = g.getBondCount() - 1; i >= 0; i--) {
            MolBond b = g.getBond(i);
            int cc = b.getType();
            // Bridged links are never cut. Each other link is removed, the fragment sizes
            // measured, and the link restored with g.add before the next trial.
            if (cc < 3) {
                g.removeBond(b);
                MoleculeGraph[] f = g.findFrags(SelectionMolecule.class, 1);

                boolean smallerFrag = false;
                boolean equalFrag = false;
                for (int j = 0; j < f.length; j++) {
                    int fnc = f[j].getAtomCount();
                    // grSize carries over between trials, so the chosen link gives the smallest
                    // fragment seen so far. A single link also wins on a tie; a double link only
                    // on a strict improvement.
                    if (fnc < grSize) { // save which bond breaks into the smallest fragment, but prefer single bonds
                        grSize = fnc;
                        smallerFrag = true;
                    }
                    else if (fnc == grSize && !smallerFrag) { // single bond breaks into two equal halves
                        equalFrag = true;
                    }
                }
                if (cc == 1 && (smallerFrag || equalFrag)) {
                    breakb = b;
                }
                else if (cc == 2 && smallerFrag) {
                    breakb = b;
                }
                g.add(b);
            }
        }

        if (breakb != null) {
            g.removeBond(breakb);
            MoleculeGraph[] f = g.findFrags(SelectionMolecule.class, 1);
            MoleculeGraph frag = null;

            // find the broken bond and remove the smallest part from the original graph
            for (int j = 0; j < f.length; j++) {
                int fnc = f[j].getAtomCount();
                // After the chosen link is cut, the fragment whose size equals grSize is the piece
                // removed from the graph.
                if (fnc == grSize) {
                    frag = f[j];
                    break;
                }
            }
            ringIdxes = new int[grSize];
            for (int i = grSize - 1; i >= 0; i--) {
                MolAtom n = frag.getAtom(i);
                ringIdxes[i] = n.getAtomMap();
                g.removeAtom(n);
            }

            return ringIdxes;
        }
        // if nothing else works, remove everything
        // this should not happen.
        int nc = g.getAtomCount();
        ringIdxes = new int[nc];
        for (int i = nc - 1; i >= 0; i--) {
            MolAtom n = g.getAtom(i);
            ringIdxes[i] = n.getAtomMap();
            // Removing by index from the top down keeps the lower indices still to be visited
            // valid.
            g.removeAtom(i);
        }
        return ringIdxes;
    }


    private static void postProcessRingSystem(BitSet ringSystemSet, BitSet[] ringBitset, MoleculeGraph m, int fID,
                                              int[] fragID, int[] atomFlags)
    {
        IntVector[] spiroRingConnIdxes = null;
        IntVector spiroAtomIdxes = new IntVector();
        if ((spiroRingConnIdxes = locateSpiroAtomIdxes(ringSystemSet, ringBitset, spiroAtomIdxes, atomFlags)) != null) {
            // Spiro connections are rearranged only when atoms of this fragment coincide within
            // 0.0154. The loop stops as soon as none coincide or every spiro atom has been tried.
            // Index 0 is read unconditionally, so a non-null result needs at least one spiro atom.
            if (coincidingAtoms(fID, m, fragID, 0.0154)) {
                if (debugLevel > 2) {
                    System.err.println("arrangeSpiroRingConnections");
                }
                int i = 0;
                do {
                    int idx = spiroAtomIdxes.get(i);
                    // Only spiro atoms joining more than two ring connections are rearranged.
                    if (spiroRingConnIdxes[i].size() > 2) {
                        rearrangeAndElongateSpiro(idx, m, ringSystemSet, ringBitset, spiroRingConnIdxes[i]);
                    }
                    i++;
                } while (coincidingAtoms(fID, m, fragID, 0.0154) && i < spiroAtomIdxes.size());

            }
        }
    }

}

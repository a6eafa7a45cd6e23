package beldetia.calculations.clean;

import beldetia.calculations.clean.hydrogenclean.HydrogenCleaner;
import beldetia.core.util.BondTable;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.LeavingGroupAtom;
import java.util.BitSet;

/**
 * The Clean2D class provides methods to calculate 2D coordinates for a molecule, meaning that
 * the Z coordinates of the atoms will be 0 after the calculation.
 *
 * @undocumented
 */
public class Clean2D implements StereoConstants {
    private static int debugLevel = 0;

    private long timeStart = 0;
    private long timeStartStructure = 0; // set when the fields of a fragment are calculated
    private long timeLimit = (debugLevel < 4) ? 2000 : 0; // the limit of the running time of the generate coordinates step (in milliseconds)
    private long timeLimitStructure = (debugLevel < 4) ? 1000 : 0;

    private boolean useShortHBondLength = false; // use 1.0 instead of 1.54 as hydrogen bond length
    private static int errorLevel = 0;

    private int molCount = 0;

    private boolean keepCTEither = false;
    private boolean partialClean = false; // true if more than one atom of the fragment is fixed
    private int[] fixedAtoms = null; // the indexes of the fixed atoms
    private boolean use2DAlignment = false;
    private boolean addHydrogensToChiralAtoms = false;
    private boolean setParities = true;
    private boolean useStereoFromFlags = false;
    private boolean wedgeClean = false;

    private int levelAheadLimit = Integer.MAX_VALUE;
    private int stepLimit = 4999;

    private int[][] cssr;
    private int[][] ctab;
    private BondTable btab;
    private int[] bondFlags;
    private int[] fragID;
    private double[][] intang; // the array which holds the internal angles of the molecule
    // intang[i][j] will hold the angle between bonds i and j

    private BitSet[] ringBitset;
    private boolean[] isRingBond;

    private int[][] atomInRing; // which rings the atom is located in

    private int[][] commRingAtomNu; // the number of common atoms of two rings

    /**
     * Generates 2D coordiantes for a fragment
     *
     * @param molfrag the fragment to be cleaned
     * @param atomFlags the flags of the atoms in the fragment
     * @return error value:
     * 0 - no error
     * 2 - the fixed atoms are in different fragments in a partial clean
     * 3 - the clean failed
     */
    private int cleanFragment(MoleculeGraph molfrag, int[] atomFlags) {
        if (molfrag.getAtomCount() < 2) {
            return 0;
        }
        // A one-element array, so calcRingCoordinates can switch alignment off for this method.
        boolean[] alignFragment = new boolean[1];
        alignFragment[0] = !use2DAlignment;
        DPoint3 fragmentCenter = calculateFieldsForFragment(molfrag);
        final int[] fixedIdxes = getAndSetFixedIdxes(molfrag); // only for one fragment
        DPoint3 fixedAtomCenterOfMass = calculateFixedAtomCM(molfrag, fixedIdxes);

        int ac = molfrag.getAtomCount();
        // When every atom is fixed, the coordinates are kept and only flattened.
        if ((fixedIdxes != null) && (fixedIdxes.length == ac)) {
            setZ(molfrag, 0.0);
            return 0;
        }

        boolean oneAtomFixed = (fixedIdxes != null) && (fixedIdxes.length == 1);
        DPoint3 fCoords = null;
        if (oneAtomFixed) {
            MolAtom fixedAtom = molfrag.getAtom(fixedIdxes[0]);
            fCoords = fixedAtom.getLocation();
            fixedAtom.setZ(0.0);
        }
        // Only two or more fixed atoms give a partial clean. A single fixed atom is moved back by
        // the translation in postProcessAlignment.
        partialClean = (fixedIdxes != null) && (fixedIdxes.length > 1);

        if (debugLevel > 0) {
            System.err.println("The fragment needs partialClean " + partialClean);
        }

        if (getFragCount(molfrag, fixedIdxes) > 1) {
            if (debugLevel > 0) {
                System.err.println("The fixed indexes are located in more than one fragment");
            }
            setZ(molfrag, 0.0);
            return 2;
        }
        if (partialClean) {
            alignFragment[0] = false;
        }

        MoleculeGraph frag_noH = molfrag;

        // In a partial clean hydrogens are kept, so the fixed indexes still address molfrag. cssr,
        // ctab and btab keep the values set for molfrag in calculateFieldsForFragment.
        if (!partialClean) {
            frag_noH = removeTerminalHydrogens(molfrag);
            ctab = frag_noH.getCtab();
            btab = frag_noH.getBondTable();
            cssr = frag_noH.getCSSR();
        }

        if (!CleanUtil.removeCTflagFromSmallRings(frag_noH)) {
            System.err.println("Warning: TRANS ring bond in ring smaller than size 8. Stereo property is removed. ");
        }

        int bc = frag_noH.getBondCount();
        ac = frag_noH.getAtomCount();

        // Two values per atom, restored when the fixed atoms collide in setFixedAtomsToFlags.
        double[] saved_coords = new double[ac * 2];
        saveCoordinates(frag_noH, saved_coords);

        int[] atomFlags_frag = new int[ac];

        int rl = cssr.length;
        ringBitset = new BitSet[rl];
        atomInRing = new int[ac][];
        commRingAtomNu = new int[rl][rl];
        isRingBond = new boolean[bc];
        Clean2D.setupRingInfo(cssr, frag_noH, null, ringBitset, atomFlags_frag, atomInRing, commRingAtomNu, btab, isRingBond);

        frag_noH.setDim(2);

        // Quadratic in the bond count: 1000 bonds need 1,000,000 doubles, about 8 MB.
        intang = new double[bc][bc];
        fragID = new int[frag_noH.getAtomCount() + 1];
        // One slot longer than the atom count; the last slot starts at 1.
        fragID[fragID.length - 1]++;

        boolean molCleaned = calcInitialGeometry(frag_noH, alignFragment, stepLimit, saved_coords, atomFlags_frag);

        if (!frag_noH.equals(molfrag)) {

            atomFlags_frag = addRemovedHydrogens(molfrag, atomFlags, bondFlags, frag_noH, atomFlags_frag);
        }

        // Clears the z markers, 5.0 on removed hydrogens and 2.0 after addRemovedHydrogens, on the
        // success and the failure path alike.
        setZ(molfrag, 0.0);

        if (!molCleaned) {
            logError(frag_noH);
            // The atom flags are handed back even when the clean fails.
            System.arraycopy(atomFlags_frag, 0, atomFlags, 0, atomFlags_frag.length);
            return 3;
        }

        postProcessAlignment(molfrag, alignFragment, fixedIdxes, oneAtomFixed, fCoords, atomFlags_frag, fragmentCenter, fixedAtomCenterOfMass);

        postProcessStereo(molfrag, atomFlags_frag);

        System.arraycopy(atomFlags_frag, 0, atomFlags, 0, atomFlags_frag.length);

        return 0;
    }

    private DPoint3 calculateFixedAtomCM(MoleculeGraph molfrag, final int[] fixedIdxes) {
        DPoint3 fixedAtomCenterOfMass = null;
        if (fixedIdxes != null && fixedIdxes.length >= 1) {
            fixedAtomCenterOfMass = new DPoint3();
            for (int atomIdx : fixedIdxes) {
                fixedAtomCenterOfMass.add(molfrag.getAtom(atomIdx).getLocation());
            }
            // Mean of the fixed atom locations, e.g. (0,0) and (2,0) give (1,0). z is zeroed, so
            // the distance check compares x and y only.
            fixedAtomCenterOfMass.scale(1.0 / fixedIdxes.length);
            fixedAtomCenterOfMass.z = 0.0;
        }
        return fixedAtomCenterOfMass;
    }

    private void logError(MoleculeGraph frag_noH) {
        if (errorLevel == 1 || debugLevel > 0) {
            java.lang.System.err.println("Geometry calculation failure");
            if (debugLevel > 0) {
                saveMoleculeToFile(frag_noH, false, "clean_fail_" + molCount + ".mrv");
            }
        }
    }

    /**
     * Order matters. The fragment is oriented first, then moved back to its original center. A
     * single fixed atom is moved back to its own x and y last, so that step overrides the
     * centering.
     */
    private void postProcessAlignment(MoleculeGraph molfrag, boolean[] alignFragment, final int[] fixedIdxes, boolean oneAtomFixed, DPoint3 fCoords, int[] atomFlags_frag, DPoint3 fragmentCenter, DPoint3 fixedAtomCenterOfMass) {
        if (alignFragment[0]) {
            orientMolecule(molfrag, ctab, btab, atomFlags_frag, fragID, cssr, atomInRing);
        }
        // Equivalent to translating unless this is a partial clean whose fixed atoms' center moved
        // by at most 0.308.
        if (!partialClean || (partialClean && fixedAtomCenterOfMassDiffers(fixedAtomCenterOfMass, molfrag, fixedIdxes))) {
            translateToCenter(fragmentCenter, molfrag);
        }
        if (oneAtomFixed) {
            CTransform3D transform = new CTransform3D();
            DPoint3 fixedLocation = molfrag.getAtom(fixedIdxes[0]).getLocation();
            transform.setTranslation(fCoords.x - fixedLocation.x, fCoords.y - fixedLocation.y, 0.0);
            molfrag.transform(transform);
        }
    }

    private boolean fixedAtomCenterOfMassDiffers(DPoint3 fixedAtomCenterOfMass, MoleculeGraph molfrag, final int[] fixedIdxes) {
        if (fixedAtomCenterOfMass == null) {
            return false;
        }
        DPoint3 fixedCM = calculateFixedAtomCM(molfrag, fixedIdxes);
        return fixedAtomCenterOfMass.distance(fixedCM) > 0.308;
    }

    private void postProcessStereo(MoleculeGraph molfrag, int[] atomFlags_frag) {
        if (setParities) {
            molfrag.setDim(2);
            if (!setParityFromFlags(molfrag, !wedgeClean)) {
                if (errorLevel == 1) {
                    System.err.println("setParity error");
                }
            }
        }
        // Runs after the parities are set from the flags.
        removeCTStereo(molfrag, 192);

        if (!keepCTEither) {
            removeSuperfluousCisTransBonds(atomFlags_frag, molfrag);
            CleanUtil.setCTWigglyBond(molfrag);
        }
    }

    private DPoint3 calculateFieldsForFragment(MoleculeGraph molfrag) {
        timeStartStructure = System.currentTimeMillis();

        cssr = molfrag.getCSSR();
        ctab = molfrag.getCtab();
        btab = molfrag.getBondTable();

        DPoint3 fragmentCenter = null;
        boolean dimGreater2 = isMoleculeNot0Dimension(molfrag);
        if (dimGreater2) {
            // fragmentCenter stays null when isMoleculeNot0Dimension is false.
            fragmentCenter = molfrag.calcCenter();
        }

        bondFlags = null;
        if (!useStereoFromFlags) {
            // Stereo is read from the input coordinates before setZ flattens them below.
            bondFlags = storeStereoInFlags(molfrag, cssr, btab, dimGreater2, partialClean, addHydrogensToChiralAtoms);
        }

        setZ(molfrag, 0.0);
        return fragmentCenter;
    }

    private int[] addRemovedHydrogens(MoleculeGraph molfrag, int[] atomFlags, int[] bondFlags, MoleculeGraph frag_noH, int[] atomFlags_frag) {
        if (debugLevel > 2) {
            System.err.println("EXPLICIT H in the molecule (atomcount " + molfrag.getAtomCount() + ")");
        }

        setBondFlags(bondFlags, molfrag);
        setNonHCoordinates(frag_noH, molfrag);

        ctab = molfrag.getCtab();
        btab = molfrag.getBondTable();
        cssr = molfrag.getCSSR();

        int rl = cssr.length;
        int bc = molfrag.getBondCount();
        int ac = molfrag.getAtomCount();

        atomInRing = new int[ac][];

        int[] newfragID = new int[ac + 1];
        transformAtomFlagsAndIDs(atomFlags, atomFlags_frag, newfragID, fragID, molfrag);

        atomFlags_frag = atomFlags;
        fragID = newfragID;

        isRingBond = new boolean[bc];
        ringBitset = new BitSet[rl];
        // With null atomFlags and commRingAtomNu, only ringBitset, atomInRing and isRingBond are
        // rebuilt for the graph with hydrogens.
        Clean2D.setupRingInfo(cssr, molfrag, null, ringBitset, null, atomInRing, (int[][]) null, btab, isRingBond);

        intang = new double[bc][bc];

        generateInternalAngleForFixedLigands(molfrag);

        double hBondLength = (useShortHBondLength ? 1.0 : 1.54);
        HydrogenCleaner.clean(molfrag, hBondLength);


        for (MolAtom atom : molfrag.getAtomArray()) {
            // Every atom keeps z 2.0 until cleanFragment resets it to 0.
            atom.setZ(2.0);
        }
        return atomFlags_frag;
    }

    /**
     * Clears the cis/trans flags of the bonds flagged 192 whose both
     * end atoms carry the atom flag 256.
     *
     * @param atomFlags the atom flags of the fragment
     * @param m the molecule graph of the fragment
     **/
    private static void removeSuperfluousCisTransBonds(int[] atomFlags, MoleculeGraph m) {
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond bond = m.getBond(i);
            // 0x1c0 is 448, bits 6 to 8; 192 (0xc0) is one value of that field.
            int stereo = (bond.getFlags() & 0x1c0);
            if (stereo == 192) {
                int atomIdx1 = m.indexOf(bond.getAtom1());
                int atomIdx2 = m.indexOf(bond.getAtom2());
                if (((atomFlags[atomIdx1] & 0x100) == 256) && (((atomFlags[atomIdx2] & 0x100) == 256))) {
                    bond.setFlags(0, 448);
                }
            }
        }
    }

    private static MoleculeGraph removeTerminalHydrogens(MoleculeGraph m) {
        Molecule m_noH = new Molecule();

        m.clonecopy(m_noH);

        int removeFlags = -163;
        boolean hremoved = false;
        int ac = m_noH.getAtomCount();

        // Bond counts are taken before any removal. With the live count checked below, only the
        // higher-indexed hydrogen of H-H is removed, so the fragment keeps one atom.
        int[] bondc = new int[ac];
        for (int i = ac - 1; i >= 0; i--) {
            MolAtom atom = m_noH.getAtom(i);
            bondc[i] = atom.getBondCount();
        }

        // Walking from the last index down means removing atom i never shifts an index still to be
        // visited, so i addresses the same atom in m and in m_noH.
        for (int i = ac - 1; i >= 0; i--) {
            MolAtom atom = m_noH.getAtom(i);
            if (atom.getAtno() == 1 && bondc[i] == 1 && atom.getBondCount() == 1) {
                int dbs = 0;
                MolBond dbsb = null;
                MolAtom ligand = atom.getLigand(0);

                int ligandBondCount = ligand.getBondCount();
                for (int j = 0; j < ligandBondCount; j++) {
                    MolBond bond = ligand.getBond(j);
                    int type = bond.getType();
                    if (type == 2) {
                        dbs = (bond.getFlags() & 0x1c0);
                        if ((dbs == 128 || dbs == 64)
                                && (bond.getCTAtom1() == atom || bond.getCTAtom4() == atom)) {
                            // Swaps 128 and 64 (0x80 ^ 0xc0 = 0x40, 0x40 ^ 0xc0 = 0x80) when the
                            // removed hydrogen is a reference atom of the double bond; other
                            // values are written back unchanged.
                            dbs = (dbs & 0xc0) ^ 0xc0;
                        }
                        // Only the last double bond of the ligand is remembered and rewritten.
                        dbsb = bond;
                    }
                }
                if (!(m_noH.getAtom(i) instanceof LeavingGroupAtom)) {
                    m_noH.removeAtom(i, removeFlags);
                }
                // The removed hydrogen is marked with z 5.0 in the input graph. setNonHCoordinates
                // skips exactly these atoms, so the other atoms of m must keep the same order as
                // the atoms of m_noH.
                m.getAtom(i).setZ(5.0);
                hremoved = true;
                if (dbsb != null && dbs != 0) {
                    // 448 is 0x1c0, so only that three-bit field of the flags is replaced.
                    dbsb.setFlags(dbs, 448);
                }
            }
        }
        // When no hydrogen was removed, the input graph itself is returned. cleanFragment tests
        // this with equals to decide whether hydrogens are added back.
        return hremoved ? m_noH : m;
    }

    private static void setNonHCoordinates(MoleculeGraph from, MoleculeGraph to) {
        int ac = to.getAtomCount();
        int n = 0;

        for (int i = 0; i < ac; i++) {
            MolAtom a = to.getAtom(i);
            // The n-th atom of to without the 5.0 marker takes the location of the n-th atom of
            // from.
            if (a.getZ() != 5.0) {
                MolAtom a_from = from.getAtom(n++);
                a.setLocation(a_from.getLocation());
            }
        }
    }

    private static void setupRingInfo(int[][] cssr, MoleculeGraph m, int[] minRS, BitSet[] ringBitset, int[] atomFlags,
                                      int[][] atomInRing, int[][] commRingAtomNu, BondTable btab, boolean[] isRingBond) {
        MoleculeGraph aromm = m.clone();
        // Aromaticity is read from an aromatized clone, so m itself is not aromatized.
        aromm.aromatize();
        int ac = m.getAtomCount();

        int[] atomInRl = new int[atomInRing.length];
        // Each row first gets room for every ring, the most rings one atom can be in, and is
        // trimmed below.
        for (int i = atomInRing.length - 1; i >= 0; i--) {
            int[] tmp = new int[cssr.length];
            atomInRing[i] = tmp;
        }

        // calculating which ring the atom belongs to
        for (int i = cssr.length - 1; i >= 0; i--) {
            int[] ring = cssr[i];
            BitSet ringSet = null;
            if (ringBitset != null) {
                ringSet = new BitSet(ac);
            }
            for (int j = ring.length - 1; j >= 0; j--) {
                int idx = ring[j];
                if (ringBitset != null) {
                    ringSet.set(idx);
                }
                if (atomFlags != null) {
                    // Bit 1 marks a ring atom; 256 is added when the atom is aromatic in the
                    // clone.
                    atomFlags[idx] |= 1;
                    atomFlags[idx] |= (isAromatic(aromm.getAtom(idx)) ? 256 : 0);
                }
                atomInRing[idx][atomInRl[idx]++] = i;
            }
            if (ringBitset != null) {
                ringBitset[i] = ringSet;
            }
        }

        // trim the rows of atomInRing to the number of rings found
        for (int i = atomInRing.length - 1; i >= 0; i--) {
            int rl = atomInRl[i];
            int[] tmp = new int[rl];
            System.arraycopy(atomInRing[i], 0, tmp, 0, rl);
            atomInRing[i] = tmp;
        }

        if (ringBitset != null && commRingAtomNu != null) {
            // calculating number of common atoms of any two rings
            for (int i = cssr.length - 1; i >= 0; i--) {
                BitSet s1 = ringBitset[i];
                for (int j = i - 1; j >= 0; j--) {
                    // Cloned so that the and below does not change ringBitset[j].
                    BitSet s2 = (BitSet) ringBitset[j].clone();
                    s2.and(s1);
                    int commonCount = s2.cardinality();
                    int[] commRow = commRingAtomNu[i];
                    // Only pairs with j < i are computed and mirrored; the diagonal stays 0.
                    commRingAtomNu[j][i] = commonCount;
                    commRow[j] = commonCount;
                }
            }

        }

        for (int i = cssr.length - 1; i >= 0; i--) {
            int[] ring = cssr[i];
            int ringSize = ring.length;
            for (int j = ringSize - 1; j >= 0; j--) {
                int from = ring[j];
                // Consecutive ring atoms form a bond, and the modulo closes the ring: in a ring of
                // 6, j = 5 pairs with j = 0. This needs cssr to list ring atoms in ring order.
                int next = ring[(j + 1) % ringSize];
                int bondIdx = btab.getBondIndex(from, next);
                isRingBond[bondIdx] = true;
                if (minRS != null) {
                    // 0 means unset; otherwise the smallest ring containing the bond wins.
                    if (minRS[bondIdx] == 0 || minRS[bondIdx] > ringSize) {
                        minRS[bondIdx] = ringSize;
                    }
                }
            }
        }
    }

    private boolean calcInitialGeometry(MoleculeGraph m, boolean[] align, int step_limit, double[] saved_coords,
                                        int[] atomFlags) {
        if (oneAtomMolecule(m)) {
            return true;
        }

        int ac = m.getAtomCount();

        step_limit = tuneStepLimit(step_limit, ac);

        if (!setFixedAtomsToFlags(m, saved_coords, atomFlags)) return false;

        setTerminalAtoms(m, atomFlags, fragID);

        int[][] shortestPath = new int[ac][];
        int[][] prevIdx = new int[ac][];

        int[] longestChainIdx = setLongestChain(atomFlags, ctab, shortestPath, prevIdx);
        setAtomTypes(m, atomFlags, ctab, fragID);

        setDegenerateFlags(m, ctab, atomFlags);

        if (!setCoordinatesForRings(m, align, atomFlags)) return false;

        if (Clean2D.timeLimit(timeStart, timeLimit, timeStartStructure, timeLimitStructure)) return false;

        if (debugLevel > 5) {
            java.lang.System.err.println(atomFlags2String(atomFlags, fragID));
        }

        calculateInternalAngles(m, atomFlags, longestChainIdx);

        // On timeout, coordinates are still generated without backtracking, but false reports the
        // clean as failed.
        if (Clean2D.timeLimit(timeStart, timeLimit, timeStartStructure, timeLimitStructure)) {
            if (debugLevel > 0) {
                java.lang.System.err.println("Time limit reached. Set coordinates without backtrack.");
            }
            generateCoordinates(m, atomFlags, 0, 0, 0L, 0L, 0L, 0L, 0.0, (int[][]) null, (int[][]) null);
            return false;
        }

        generateCoordinates(m, atomFlags, levelAheadLimit, step_limit, timeStart, timeLimit, timeStartStructure, timeLimitStructure, 0.5929, shortestPath, prevIdx);

        return resolveCollision(m, step_limit, atomFlags);

    }

private static int tuneStepLimit(int step_limit, int ac) {
    // Only the default 4999 is scaled by atom count: below 50 atoms 4999, below 100 2499, below
    // 200 1249, below 400 624, else 100. Any other value passes unchanged.
    if (step_limit == 4999) {
        if (ac < 50) {
            step_limit = 4999;
        } else {
            if (ac < 100) {
                step_limit = 2499;
            } else {
                if (ac < 200) {
                    step_limit = 1249;
                } else {
                    if (ac < 400) {
                        step_limit = 624;
                    } else {
                        step_limit = 100;
                    }
                }
            }
        }
    }
    return step_limit;
}

    private void calculateInternalAngles(MoleculeGraph m, int[] atomFlags, int[] longestChainIdx) {
        setStereoAtomIntAng(m, atomFlags);

        fixLongestChainInternalAngleToTrans(longestChainIdx, m, atomFlags);

        fixChainInternalAngles(m, atomFlags);

        fixIntAngForRestAtoms(m, atomFlags);

        if (partialClean) {
            generateInternalAngleForFixedLigands(m);
            generateIntangAtPartialClean(m, atomFlags);
        }
    }

    private boolean resolveCollision(MoleculeGraph m, int step_limit, int[] atomFlags) {
        // A step limit of 0 or less skips collision correction and counts as success.
        if (step_limit <= 0) return true;
        else {
            correctCoordsForOptimization(m, atomFlags, 0.2635111111111111);

            // if atoms still collapse, the coordinates are generated again without backtrack
            if (Clean2D.checkMolCollapsion(m, atomFlags)) {
                if (debugLevel > 0) {
                    java.lang.System.err.println("Collapsion after coordinate generation. Set coordinates without backtrack.");
                }
                // Same fallback as on timeout: the atoms get coordinates, but the result is a
                // failure.
                generateCoordinates(m, atomFlags, 0, 0, 0L, 0L, 0L, 0L, 0.0, (int[][]) null, (int[][]) null);
                return false;
            }
            return true;
        }
    }

    private boolean setCoordinatesForRings(MoleculeGraph m, boolean[] align, int[] atomFlags) {
        boolean success = true;
        if (cssr.length > 0) {
            if (partialClean) {
                setZ(m, 0.0);
                success = fixPartialRingCoordinates(m, atomFlags);
                fixFixedAtoms(m, atomFlags);
            } else {
                success = calcRingCoordinates(m, atomFlags, align);
            }
        }
        return success;
    }

private boolean setFixedAtomsToFlags(MoleculeGraph m, double[] saved_coords, int[] atomFlags) {
    if ((fixedAtoms != null) && (fixedAtoms.length > 0)) {
        if (!setFixFlag(m, atomFlags)) {
            if (debugLevel > 1) {
                System.err.println("Collision of fixed atoms!");
            }
            restoreCoordinates(m, saved_coords);
            return false;
        }
    }
    return true;
}

private static boolean oneAtomMolecule(MoleculeGraph m) {
    if (m.getAtomCount() < 2) {
        // z 2.0 is the value generateInternalAngleForFixedLigands looks for.
        m.getAtom(0).setZ(2.0);
        return true;
    }
    return false;
}

    private void generateInternalAngleForFixedLigands(MoleculeGraph m) {
        // the internal angles around atoms with z == 2 are taken from their coordinates
        int ac = m.getAtomCount();

        for (int i = 0; i < ac; i++) {
            // Internal angles around these atoms are taken from their present coordinates.
            if (m.getAtom(i).getZ() == 2.0) {
                coordinate2IntAng(i, ctab[i], btab, m, intang);
            }
        }
    }
    
    private void generateIntangAtPartialClean(MoleculeGraph m, int[] atomFlags) {
        for (int i = m.getAtomCount() - 1; i >= 0; i--) {
            int[] neighbors = ctab[i];

            if ((atomFlags[i] & 0x200) != 0) {
                if ((atomFlags[i] & 0x8000) == 0) {
                    if (hasNonfixedLigand(m, neighbors)) {
                        generateIntAngForLigands(i, ctab, btab, m, intang, atomInRing, cssr, ringBitset, atomFlags, false, isRingBond);
                    }
                }
            }
        }
    }

}

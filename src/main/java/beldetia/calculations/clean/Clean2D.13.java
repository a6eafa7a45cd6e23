package beldetia.calculations.clean;
import beldetia.common.util.IntVector;
import beldetia.core.util.BondTable;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import java.util.BitSet;

public class Clean2D implements StereoConstants {

    private static int debugLevel = 0; // >1 more debug info, >4 also saving molecule files

    private static int errorLevel; // 1: warning messages on console with System.err

    
    /// determines if hydrogen heavy atom bonds are shortened
    private boolean useShortHBondLength = false;

    private final PartialOptimization opt = new PartialOptimization();

    // Internals of class, fields /////////////////////////////////////

    private int[][] ctab; /// table with ligands
    private int[] fragID; /// information about ring systems, components, etc.

    private double[][] intang; /// internal angles
    private BondTable btab;

    // Functions ////////////////////////////////////////////////////////////
    
    /**
     * Saves the coordinates into an array. The z coordinate of a non fixed
     * atom contained in idSet is stored as 3.
     */
    private static void storeCoordinatesInArray (
            MoleculeGraph m, BitSet idSet, double[] coords) {
        // coords needs 3 entries per atom. A fixed atom keeps z 2, and other atoms in idSet are
        // marked with z 3.
        for (int k = 0; k < m.getAtomCount(); k++) {
            MolAtom a = m.getAtom(k);
            final int n = k * 3;
            coords[n] = a.getX();
            coords[n + 1] = a.getY();
            coords[n + 2] = ((a.getZ() != 2.) && idSet.get(k)) ? 3. : a.getZ();
        }
    }

    /**
     * Generates coordinates for non fixed ligands with backtracking algorithm
     */
    private static int generateCoordinatesBackTrack(IntVector startIndexes, int p,
        MoleculeGraph m, int[] atomFlags, int[][] ctab, BondTable btab,
        double[][] intang, int[] fragID, boolean partialClean,
        boolean shortenHbonds, int[] bt, BitSet usedAtoms,
        double coll_dist_sq
    ) {
        if (startIndexes.size() == 0) {
            return 0;
        }

        // bt is shared by the whole recursion. bt[0] is the current depth, bt[2] bounds it, bt[3]
        // bounds the product of states kept in bt[5], and bt[1] and bt[4] record levels. Return
        // codes: 0 done, 1 not successful, 3 error, 4 backtrack, 5 no available path.
        final int level = bt[0];
        final int levelAheadLimit = bt[2];
        final int stepLimit = bt[3];

        int sumPoss = bt[5];
        final int fixedAtom = startIndexes.get(p);

        final int[] an = ctab[fixedAtom];
        final int fromIdx = getOneFixedAtom(an, m);

        // Ligands are placed relative to a fixed neighbour. Without one, the error code 3 is
        // passed unchanged by every caller.
        if (fromIdx < 0) {
            if (errorLevel == 1) {
                System.err.println(" No from Idx found at level " + level + " fixed " + (fixedAtom + 1));
            }

            return 3; // error
        }

        int poss = getNumberOfPossibilities(fixedAtom, atomFlags, fragID, an, m);
        // Counts the current arrangement plus its poss alternatives. Retries continue while more
        // than one is left.
        int possibilities = poss + 1;

        // The product grows only on an atom's first visit. For example, sumPoss 6 with poss 2
        // gives 18.
        sumPoss = addToSumm(poss, fixedAtom, usedAtoms, sumPoss);
        
        if (usedAtoms != null) {
            usedAtoms.set(fixedAtom);
        }

        if (debugLevel > 1) {
            System.err.println("   At level " + level + " the number of possible state: " + sumPoss + "  actual Step " + bt[6]);
        }

        // While the state product is under the step limit, bt[4] is raised to one below the
        // current level.
        if ((sumPoss < bt[3])&& (level - 1 > bt[4])) {
            bt[4] = (level > 0) ? (level - 1) : 0;
        }
        bt[5] = sumPoss;

        if (debugLevel > 2) {
            System.err.println(" startindexes at level " + level + " : " + toString(startIndexes));
            System.err.println("   Start branch for " + (fixedAtom + 1) + " fixed " + (fromIdx + 1));
        }

        final boolean nonFixedTerminalLigand = isTheOnlyNonFixedLigandTerminal(m, an);

        // These sets are filled by the first placement only. Later placements pass null, so
        // collision checks keep judging the same ligands and bonds.
        BitSet fixedLigands = new BitSet (ctab.length);
        BitSet fixedBonds = new BitSet (m.getBondCount());

        setCoordinatesForLigands(fixedAtom, fromIdx, fixedLigands, fixedBonds,
                              fragID, ctab, btab, intang, atomFlags, m,
                              shortenHbonds, debugLevel);

        if (debugLevel > 4) {
            final String s = "fixed " + (fixedAtom + 1) + " level " + level + " poss " + possibilities;
            System.err.println("    Saving the molecule to save.mrv: " + s);
            saveMoleculeToFile(m, s, fixedAtom);
        }

        int
        o_assigned = 0;     /* result of the deeper search */

        boolean coincidence = false;

        while (true) {

            if (debugLevel > 2) {
                System.err.println("    Coordinate set, around atom  " + (fixedAtom + 1) +
                    " level " + level + " poss " + possibilities);
            }

            // The condition parses as (nonFixedTerminalLigand && possibilities > 1) ? ... : ...,
            // so the doubled squared distance applies only when the single non-fixed ligand is
            // terminal and alternatives remain.
            coincidence =
                checkCoincidence(fixedLigands, fixedBonds, fragID, m,
                                nonFixedTerminalLigand &&
                                   ((possibilities > 1)) ? (2 * coll_dist_sq) : coll_dist_sq);

            // try the other arrangements around the atom
            while (possibilities > 1 &&
                (((o_assigned != 0) || coincidence))) {
                if (debugLevel > 3) {
                    if (o_assigned != 0) {
                        System.err.println("       Return from not successful arrangement fixedIdx " + (fixedAtom + 1) +
                            " possibilities " + possibilities);
                    }
                    else if (coincidence) {
                        System.err.println("       Coincidence  fixedIdx " + (fixedAtom + 1) + " possibilities " + possibilities);
                    }
                }

                // Each retry changes the internal angle at the fixed atom and places the ligands
                // again, consuming one possibility.
                changeInternalAngleAtFixed(fixedAtom, atomFlags, fragID, intang, ctab, btab, fixedLigands, m);
                possibilities--;
                setCoordinatesForLigands(fixedAtom, fromIdx, null, null,
                                      fragID, ctab, btab, intang,
                                      atomFlags, m, shortenHbonds, debugLevel);

                if (debugLevel > 4) {
                    final String s = "fixed " + (fixedAtom + 1) + " level " + level + " poss " + possibilities;
                    System.err.println("    Saving the molecule to save.mrv: " + s);
                    saveMoleculeToFile(m, s, fixedAtom);
                }

                // Clears the deeper result so the new arrangement is judged by collision alone
                // until it is searched again.
                o_assigned = 0;
                coincidence =
                    checkCoincidence(fixedLigands, fixedBonds, fragID, m,
                                nonFixedTerminalLigand &&
                                   ((possibilities > 1)) ? (2 * coll_dist_sq) : coll_dist_sq);
            }

            // All alternatives at this atom are used up and the current one still collides or
            // failed deeper, so fall through to the failure return 1.
            if (((coincidence || (o_assigned != 0))) && (possibilities <= 1)) {
                break;
            }

            // First the next start atom of this list at the same level. Once the list is
            // exhausted, a fresh list is searched one level deeper, as long as that level stays
            // below levelAheadLimit.
            if (p + 1 < startIndexes.size()) {
                o_assigned = generateCoordinatesBackTrack(startIndexes, p + 1, m,
                        atomFlags, ctab, btab, intang, fragID, 
                        partialClean, shortenHbonds, bt, usedAtoms, coll_dist_sq);
            } else if ((bt[0] + 1) < levelAheadLimit) {
                if (debugLevel > 4) {
                    System.err.println("  new Startindexes ");
                    saveMoleculeToFile(m, "new startidxes " + (bt[0] + 1));
                }

                IntVector newStartIndexes = new IntVector ();
                locateNonfixedLigand(newStartIndexes, stepLimit, m, ctab, atomFlags,
                        fragID, partialClean);
                if (newStartIndexes.size() > 0) {
                    // The level is raised only around the nested call and restored afterwards, so
                    // later siblings see their own level.
                    bt[0]++;
                    o_assigned = generateCoordinatesBackTrack(newStartIndexes, 0, m,
                            atomFlags, ctab, btab, intang, fragID, 
                            partialClean, shortenHbonds, bt, usedAtoms, coll_dist_sq);
                    bt[0]--;
                }
            }
            else {
                // The depth limit is reached with no start atoms left, which counts as no
                // available path.
                return 5; // no available path
            }

            // A deeper backtrack (4), or a deeper failure (1) once the state product in bt[5]
            // exceeds the step limit, resets this fragment and passes 4 up. A deeper 1 under the
            // limit loops again, and the inner loop then tries the next arrangement here.
            if (o_assigned == 4 || ((o_assigned == 1) && bt[5] > bt[3])) {
                setFragmentTo(1., fixedLigands, m); // set z of the assigned fragment members to 1
                return 4;  // backtrack
            } else if (o_assigned == 5) {
                return 5; // no available path deeper in the tree
            } else if (o_assigned == 3) {
                return 3; // error
            } else if (o_assigned == 0) {
                return o_assigned;
            }
        }

        if (debugLevel > 3) {
            System.err.println("  not successfull arrangement starting from atom " + (fixedAtom + 1) + "  fromidx " + (fromIdx + 1));
        }

        setFragmentTo(1., fixedLigands,  m); // set z of the assigned fragment members to 1

        // Keeps the highest level at which an arrangement failed.
        bt[1] = (bt[1] < level) ? level : bt[1];

        return 1; // not successful
    }

    // Checks whether the only non fixed ligand is a terminal atom.
    private static boolean isTheOnlyNonFixedLigandTerminal(MoleculeGraph mol, int[] ligandIndexes) {
        // True only when exactly one ligand is not fixed and it has a single bond. All-fixed
        // ligands give false.
        int nonFixedLigands = 0;
        int nonFixedTerminalLigands = 0;

        for (int ligandIndex : ligandIndexes) {
            MolAtom ligand = mol.getAtom(ligandIndex);
            if (ligand.getZ() != 2.) { // fixed atoms have z = 2
                nonFixedLigands++;
                if (ligand.getBondCount() == 1) {
                    nonFixedTerminalLigands++;
                }
            }
        }


        return ((nonFixedLigands == 1) && (nonFixedTerminalLigands == 1));
    }

    // getNumberOfPossibilities begin ////////////////////////////////////////////

    /**
     * Return the internal angle possibilities that should be searched
     */
    private static int getNumberOfPossibilities(int idx, int[] atomFlags,
        int[] fragID, int[] an, MoleculeGraph m) {
        // Atoms with flag 0x40 get 0 or 1 alternative. For the others it is hypothetical edges
        // minus fixed ligands minus one, e.g. 4 edges with 1 fixed ligand gives 2.
        final int f = atomFlags[idx];
        final MolAtom a = m.getAtom(idx);
        int degeneratePlacementPossibilities = 0;

        if (((f) & 0x40) != 0) {
            int degenerateChainLigandsInSameFragment = 0;
            for (int ligand : an) {
                if (fragID[ligand] == fragID[idx]) {
                    if (((atomFlags[ligand]) & 2) != 0)  {
                        degenerateChainLigandsInSameFragment++;
                    }
                }
            }
            // One alternative only when every ligand but one is in the same fragment with flag 2.
            if (degenerateChainLigandsInSameFragment == ((an.length) - 1)) degeneratePlacementPossibilities = 1;
        }

        int poss = (((f) & 0x40) != 0) ?
            (degeneratePlacementPossibilities)
            : (getHypotheticalEdges(a) - fixedLigandCount(a) - 1);

        if (poss > 0) {
            final boolean hasFixedDB = hasFixedStereoDB(idx, an, atomFlags, fragID, m);
            // A fixed partner in the same stereo double bond system leaves no freedom for flag 8
            // atoms.
            if ((((f) & 8) != 0) &&
                (hasFixedDB)) {
                poss = 0;
            }
        }

        return poss < 0 ? 0 : poss;
    }

    /**
     * Checks whether a ligand belonging to the same stereo double bond
     * system as the atom is already fixed.
     *
     *  @param idx Atom index.
     */
    private static boolean hasFixedStereoDB(int idx, int[] an, int[] atomFlags,
        int[] fragID, MoleculeGraph m) {
        int f = atomFlags[idx];
        if (((f) & 0x400) != 0) {
            // The high 16 bits of fragID hold the stereo system id. Elsewhere the low 16 bits give
            // the fragment id.
            final int stereoID = fragID[idx] >> 16;
            for (int i = (an.length) - 1; i >= 0; i--) {
                final int l = an[i];
                final int stereoID_ligand = fragID[l] >> 16;
                if (stereoID == stereoID_ligand && m.getAtom(l).getZ() == 2.) {
                    return true;
                }
            }
        }
        return false;
    }

    // Multiplies the number of possible states, avoiding overflow.
    private static int addToSumm(int p, int idx, BitSet usedAtoms, int sumPoss) {
        
        // Atoms already in usedAtoms do not multiply again.
        if (!((idx >= 0) && usedAtoms.get(idx))) {
            // Saturates instead of overflowing. With p 2, any sumPoss of at least
            // Integer.MAX_VALUE / 3 becomes Integer.MAX_VALUE.
            if (sumPoss < (Integer.MAX_VALUE / (p + 1))) {
                sumPoss *= (p < 0) ? 1 : (p + 1);
            }
            else {
                sumPoss = Integer.MAX_VALUE;
            }
        }
        return sumPoss;
    }

    /**
     * Fixes the start system: the largest organometallic ring, ring system
     * or fragment.
     */
    private void fixStartSystem(
        MoleculeGraph m, int[] atomFlags, int debugLevel
    ) {

        // The start system is chosen by priority: largest organometallic ring system (0x4000),
        // then ring system (flag 1), then any fragment, sized by the low 16 bits of fragID.
        int organoMetRingID = 0;
        int largestOrganoMetRingAtC = 0;
        int largestRingId = 0;
        int largestRingAtCount = 0;
        int largestId = 0;
        int largestAtCount = 0;

        int id;
        // Indexed by low 16-bit fragment ids and sized from the last fragID entry.
        int[] IDCount = new int[fragID[(fragID.length) - 1]];
        for (int i = (atomFlags.length) - 1; i >= 0; i--) {
            id = fragID[i] & 0xffff;
            // Id 0 gets -1 so it never wins. The running count reaches the fragment's full size at
            // its last atom.
            final int c = (id > 0) ? (++(IDCount[id])) : -1;

            if (((atomFlags[i]) & 0x4000) != 0) {
                if (largestOrganoMetRingAtC < c) {
                    largestOrganoMetRingAtC = c;
                    organoMetRingID = id;
                }
            } else if (((atomFlags[i]) & 1) != 0) {
                if (largestRingAtCount < c) {
                    largestRingAtCount = c;
                    largestRingId = id;
                }
            } else if (largestAtCount < c) {
                largestAtCount = c;
                largestId = id;
            }
        }

        id =
            (largestOrganoMetRingAtC > 1) ?
            organoMetRingID :
            ((largestRingAtCount > 1) ? largestRingId : largestId);

        final int count =
            (largestOrganoMetRingAtC > 1) ?
            largestOrganoMetRingAtC :
            ((largestRingAtCount > 1) ? largestRingAtCount : largestAtCount);

        // no fragment with at least two atoms
        id = (count < 2) ? -1 : id;

        if (debugLevel > 3) {
            System.err.println("fixStartSystem id " + id + " atomcount " + count);
        }

        // Without a multi-atom ring system, one atom goes to the origin and its first neighbour in
        // the fragment goes along x at bond length. Coordinates then grow from the internal angles
        // in both directions.
        if ((largestOrganoMetRingAtC <= 1) && (largestRingAtCount <= 1)) { // no ring system with more than one atom

            //find one atom and assign the initial coordinates

            int
            c1 = 0, c2 = 0;
            boolean fixed = false;
            for (int i = (ctab.length) - 1; i >= 0; i--) {
                if (id == -1 || ((fragID[i] & 0xffff) == id)) {
                    c1 = i;
                    MolAtom a = m.getAtom(i);
                    a.setXYZ(0, 0, 2.);
                    if (debugLevel > 7) {
                        System.err.println(" start fixed  " + (i + 1));
                    }
                    int[] an = ctab[i];
                    for (int j = (an.length) - 1; j >= 0; j--) {
                        final int idx = an[j];
                        if (id == -1 || ((fragID[idx] & 0xffff) == id)) {
                            c2 = idx;
                            a = m.getAtom(idx);
                            MolBond b = m.getBond(btab.getBondIndex(i, idx));
                            final double l = getDesiredBondLength(b, useShortHBondLength);
                            a.setXYZ(l, 0, 2.);
                            fixed = true;
                            if (debugLevel > 7) {
                                System.err.println(" start fixed  " + (idx + 1));
                            }

                            break;
                        }
                    }
                    break;
                }
                if (fixed) {
                    break;
                }
            }

            // Id -1 means no fragment has two atoms, so only the placed atoms stay fixed.
            if (id >= 0) {
                setCoordsFromIntangRecursively(c1, c2, id , ctab, btab, intang, fragID, atomFlags, m, null, true, useShortHBondLength, debugLevel);
                setCoordsFromIntangRecursively(c2, c1, id , ctab, btab, intang, fragID, atomFlags, m, null, true, useShortHBondLength, debugLevel);
            }
        } // if there is no bigger ring
        else {
            // A ring system keeps its current x and y and is only marked fixed.
            for (int i = (ctab.length) - 1; i >= 0; i--) {
                if ((fragID[i] & 0xffff) == id) {
                    MolAtom a = m.getAtom(i);
                    a.setZ(2.);
                    if (debugLevel > 7) {
                        System.err.println(" start fixed  " + (i + 1) + " x " + a.getX() + " " + a.getY());
                    }
                }
            }
        }
    }

    /**
     * Set all previously fixed atom Z
     */
    private void fixFixedSystems(MoleculeGraph m, int[] atomFlags) {
        // Atoms flagged 0x200 become fixed, together with their whole fragment when they also
        // carry ring flag 1.
        for (int i = (ctab.length) - 1; i >= 0; i--) {
            if (((atomFlags[i]) & 0x200) != 0) {
                if (((atomFlags[i]) & 1) != 0) {
                    final int fid = fragID[i] & 0xffff;
                    fixFragment(fid, fragID, atomFlags, m);
                }
                m.getAtom(i).setZ(2.);
            }
        }

        // At least two fixed atoms are ensured. If none is fixed, atom 0 goes to the origin. This
        // relies on the fixed atom having at least one bond.
        if (getFixedAtomCount(m) < 2) {
            int fixedIdx = getFixedIdx(m);
            if (fixedIdx < 0) {
                MolAtom a = m.getAtom(0);
                a.setXYZ(0., 0., 2.);
                fixedIdx = 0;
            }
            // naive positioning of ligands
            final MolAtom ac = m.getAtom(fixedIdx);
            final MolBond b = ac.getBond(0);
            final int[] an = ctab[fixedIdx];
            final int idx = an[0];
            final MolAtom a = m.getAtom(idx);
            final double l = getDesiredBondLength(b, useShortHBondLength);
            a.setXYZ((ac.getX()) + l, ac.getY(), 2.);
        }
    }

    // POSTPROCESSING
    private boolean postProcess(
        MoleculeGraph m, int[] atomFlags,
        int[][] d, int[][] pred, int fixedC
    ) {
        if (debugLevel > 3) {
            System.err.println("POSTPROCESSSING ");
        }

        final int ac = m.getAtomCount();
        int n = 0;
        double[] fixedc = null;

        // Saves the x and y of atoms with z 2 in atom order. fixedC must equal their count to fit
        // the array.
        if (fixedC > 0) {
            fixedc = new double [2 * fixedC];
            for (int i = 0; i < ac; i++) {
                final MolAtom a = m.getAtom(i);
                if (a.getZ() == 2.) {
                    fixedc[n++] = a.getX();
                    fixedc[n++] = a.getY();
                }
            }
        }

        int step_limit = 20;
        n = 0;
        int[] path = null;

        final double coll_dist_sq = 0.2635111111111111;

        // n reaches step_limit only when collisions remain after 19 angle changes.
        while (((path =
            hasCoincidence(m, atomFlags, d, pred, fragID, coll_dist_sq))!= null) &&
          (++n) < step_limit) {
            if (debugLevel > 2) {
                System.err.println("     Collision at :" + (path[0] + 1) + " " + (path[(path.length) - 1] + 1));
            }

            if (debugLevel > 4) {
                System.err.print("     Shortest path atom indexes :");
                for (int i = (path.length) - 1; i >= 0; i--) {
                    final int idx = path[i];
                    System.err.print(" " + (idx + 1));
                }
                System.err.println();
                saveMoleculeToFile(m, "postProcess");
            }

            postprocessToAvoidCollision(m, atomFlags, ctab, btab, intang, path, debugLevel);
        }

        if (n >= step_limit) {
            if (debugLevel > 2) {
                System.err.println("     Optimize in postprocess");
            }
            n = 0;
            // restore the coordinates of the fixed atoms
            for (int i = 0; i < ac && fixedC > 0; i++) {
                final MolAtom a = m.getAtom(i);
                if (a.getZ() == 2.) {
                    a.setX(fixedc[n++]);
                    a.setY(fixedc[n++]);
                }
            }

            //optimize molecule
            optimizeMolecule(m, atomFlags, opt, 11, 1, debugLevel);
            if (!coordinatesNot0D(m, true)) {
                if (debugLevel > 2) {
                    System.err.println("     Optimization was not successfull");
                }
                return false;
            }
        }

        // Fixed ring atoms that still have non-fixed ring atoms get their ring reshaped from the
        // internal angles.
        for (int i = 0; i < ac; i++) {
            if (m.getAtom(i).getZ() == 2.) {
                final int f = atomFlags[i];
                final int fid = fragID[i] & 0xffff;
                if (
                    (((f) & 1) != 0) &&
                    hasNonfixedRingAtom(i, fid, ctab[i], atomFlags, fragID, m)
                ) {
                    tranformRingAccordingToIntang(i, fid, ctab, btab, intang, fragID, m, useShortHBondLength);
                }
            }
        }

        return true;
    }

    // Changes an internal angle on the shortest path between colliding atoms
    private static boolean postprocessToAvoidCollision(
        MoleculeGraph m,
        int[] atomFlags, int[][] ctab, BondTable btab, double[][] intang, 
        int[] shortestPath, int Debug
    ) {
        int idx_inPath = 0;

        final int l = shortestPath.length;

        // Fewer than three atoms give no internal angle to change.
        if (l < 3) {
            return false;
        }

        int i1 = -1, i2 = -1, i3 = -1;

        // An end atom that was not fixed earlier and has flag 4 is preferred, with the angle taken
        // at its path neighbour. idx_inPath stays 0 here, so the change below is applied.
        if (
            (((atomFlags[shortestPath[0]]) & (0x200)) == 0) &&
            (((atomFlags[shortestPath[0]]) & 4) != 0)
        ) {
            i1 = shortestPath[2];
            i2 = shortestPath[1];
            i3 = shortestPath[0];
        } else if (
            (((atomFlags[shortestPath[l - 1]]) & (0x200)) == 0) &&
            (((atomFlags[shortestPath[l - 1]]) & 4) != 0)
        ) {
            i1 = shortestPath[l - 3];
            i2 = shortestPath[l - 2];
            i3 = shortestPath[l - 1];
        } else {
            idx_inPath = locateUsableMiddle(shortestPath, atomFlags);

            if (idx_inPath != -1) {
                i2 = shortestPath[idx_inPath];

                // The angle vertex is oriented so that the i3 side holds no previously fixed
                // (0x200) atom. If both sides hold one, no angle is changed.
                if (!hasPreviouslyFixedAtom(shortestPath, idx_inPath, 1, atomFlags)) {
                    i1 = shortestPath[idx_inPath - 1];
                    i3 = shortestPath[idx_inPath + 1];
                } else if (!hasPreviouslyFixedAtom(shortestPath, idx_inPath, -1, atomFlags)) {
                    i3 = shortestPath[idx_inPath - 1];
                    i1 = shortestPath[idx_inPath + 1];
                } else {
                    idx_inPath = -1;
                }
            }
        }

        if (idx_inPath != -1) {
            if (Debug > 4) {
                System.err.println("\tInternal angle change: " + (i1 + 1) + "-" + (i2 + 1) + "-" + (i3 + 1));
            }

            final double fi = 0.3141592653589793; // 18 degrees

            final MolAtom cA = m.getAtom(i2);
            intangChange(i1, i2, i3, cA, fi, ctab, btab, intang, m);
            return true;
        } else {
            return false;
        }
    }

    // Returns the path index of a usable atom, searching outwards from the middle of the path, or -1
    private static int locateUsableMiddle(int[] path, int[] atomFlags) {
        // Candidates are visited outward from the middle. For length 7 the order is 3, 2, 4, 1, 5.
        // The scan stops at the first endpoint reached, so path ends are never returned.
        final int mid = path.length / 2;
        int n = 0;
        boolean p = true;

        for (int i = mid; i > 0 && i < (path.length) - 1;) {
            int idx = path[i];
            final int f = atomFlags[idx];

            // The atom counts as linear chain only when it and both path neighbours carry flag 2.
            final boolean chain =
                (((atomFlags[path[i + 1]]) &
                     (f) &
                     (atomFlags[path[i - 1]])) &
                  (2)) != 0;

            // && binds tighter than ||, so flag 8 makes the atom usable only when flag 0x400 is
            // absent.
            if (
                (((f) & 0x20) != 0) ||
                (((f) & 0x10) != 0) ||
                (((f) & 6) == 6) ||
                (((f) & 0x80) != 0) ||
                (((f) & 8) != 0) && (((f) & 0x400) == 0) ||
                !chain // if the atom is not connected linearly 
            ) {
                return i;
            }

            if (p) {
                n++;
                i = mid - n;
            } else {
                i = mid + n;
            }
            p = !p;
        }

        return -1;
    }

    // Check if there is on the path previously fixed atom
    private static boolean hasPreviouslyFixedAtom(
      int[] p, int s, int d, int[] atomFlags
    ) {
        // Walks from the atom after s in direction d (1 toward the end, -1 toward the start). s
        // itself is not checked.
        final int l = p.length;
        for (int i = s + d; i >= 0 && i < l; i += d) {
            final int idx = p[i];
            if (((atomFlags[idx]) & 0x200) != 0) {
                return true;
            }
        }
        return false;
    }
}

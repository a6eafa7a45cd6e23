package beldetia.calculations.clean;
import beldetia.core.util.BondTable;
import beldetia.core.util.GeomUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.SgroupAtom;
import java.util.BitSet;

public class Clean2D implements StereoConstants {

    private static int errorLevel;

    private int[][] cssr = null;
    private int[][] ctab = null; // connection table
    /**
     * Signed angles between bonds around a shared atom, indexed by bond index pair. It is kept
     * antisymmetric.
     */
    private double[][] intang = null;

    private boolean[] isRingBond = null;
    private int[][] atomInRing = null;

    /**
     * Rotates the ring's coordinates until its geometry agrees with the requested constraints.
     * Position i of r owns bit i of each long, and bond i runs from r[i] to r[i+1]. Returns false,
     * leaving c untouched, when the ring is longer than 64 and has spiro or trans constraints, or
     * when no rotation fits.
     */
    private static boolean transformCoordinateAccordingToCisTrans(int[] r, double[] c,
                                                                  BitSet convexAtoms, BitSet spiroCAtoms,
                                                                  BitSet cisBonds, BitSet transBonds,
                                                                  BitSet startConvexing,
                                                                  BondTable btab, 
                                                                  int Debug) {
        int l = r.length;

        if (l > 64 && ((spiroCAtoms != null && spiroCAtoms.cardinality() > 0) ||
                (transBonds != null && transBonds.cardinality() > 0))) {
            return false;
        }

        long[] bitsets = new long[9];

        int n;
        for (int i = 0; i < l; i++) {
            int atomIdx = r[i];
            int nextAtomIdx = r[(i + 1) % l]; // look at the next bond
            n = (i - 1 + l) % l;
            double[] c1 = { c[2 * n], c[2 * n + 1] };
            double[] c2 = { c[2 * i], c[2* i + 1] };
            n = (i + 1) % l;
            double[] c3 = { c[2 * n], c[2* n + 1] };
            n = (i + 2) % l;
            double[] c4 = { c[2 * n], c[2* n + 1] };
            long bn = 1L << i;

            int b_idx = btab.getBondIndex(atomIdx, nextAtomIdx);
            // Uses the four consecutive ring positions i-1, i, i+1 and i+2 around bond i.
            int s = getStereo2(c1, c2, c3, c4);

            if (s == 64) {
                bitsets[0] |= bn;
            } else if (s == 128) {
                bitsets[1] |= bn;
            }

            if (isConvex(i, c)) {
                bitsets[6] |= bn;
            } else {
                bitsets[7] |= bn;
            }

            // ************* cis/trans settings ************

            if (convexAtoms != null) {
                if (convexAtoms.get(atomIdx)) {
                    bitsets[2] |= bn;
                }
            }

            if (spiroCAtoms != null) {
                if (spiroCAtoms.get(atomIdx)) {
                    bitsets[3] |= bn;
                }
            }
            
            if (cisBonds != null) {
                if (cisBonds.get(b_idx)) {
                    bitsets[5] |= bn;
                }
            }
            
            if (transBonds != null) {
                if (transBonds.get(b_idx)) {
                    bitsets[4] |= bn;
                }
            }

            if (startConvexing != null) {
                if (startConvexing.get(atomIdx)) {
                    bitsets[8] |= bn;
                }
            }

        } // for

        int shift = 0;
        // Keeps rotated bits inside the low l bits, so bits carried out of position l-1 wrap back
        // to position 0.
        long mask = (1L << l) - 1;

        // Only the geometry sets (0, 1, 6, 7) are rotated; the constraint sets stay put. Pairings:
        // convex atoms and start-convexing atoms need convex positions, spiro atoms need
        // non-convex ones, trans bonds need stereo 64, and cis bonds need stereo 128. An empty
        // constraint set always matches.
        while ((shift < l) &&
               !(
                 isTheSetsMatch(bitsets[2], bitsets[6]) && 
                 isTheSetsMatch(bitsets[3], bitsets[7]) && 
                 isTheSetsMatch(bitsets[4], bitsets[0]) &&
                 isTheSetsMatch(bitsets[5], bitsets[1]) &&
                 isTheSetsMatch(bitsets[8], bitsets[6])
                )
              ) {
            shift ++;
            // rotate bits
            bitsets[0] = ((bitsets[0] << 1 | bitsets[0] >>> (l - 1)) & mask);
            bitsets[1] = ((bitsets[1] << 1 | bitsets[1] >>> (l - 1)) & mask);
            bitsets[6] = ((bitsets[6] << 1 | bitsets[6] >>> (l - 1)) & mask);
            bitsets[7] = ((bitsets[7] << 1 | bitsets[7] >>> (l - 1)) & mask);
        }

        // Every rotation was tried and none satisfied all constraints, so the coordinates are left
        // as they were.
        if (shift >= l) {
            if(Debug > 3) {
                System.err.println("transformCoordinateAccordingToCisTrans failure shift " + shift);
            }
            return false;
        }

        if (shift == 0) {
            return true;
        }

        double[] tmp = new double[2 * l];

        // Moves every coordinate pair forward by shift positions, the same direction the bits were
        // rotated. With l = 5 and shift = 2, new slots 0 and 1 take old slots 3 and 4, and new
        // slots 2 to 4 take old slots 0 to 2.
        System.arraycopy(c, 2 * (l - shift), tmp, 0, 2 * shift);
        System.arraycopy(c, 0, tmp, 2 * shift, 2 * (l - shift));

        System.arraycopy(tmp, 0, c, 0, 2 * l);

        return true;
    }


    /**
     * True when every bit of first is also set in second, that is, when first is a subset of
     * second.
     */
    private static boolean isTheSetsMatch(long first, long second) {
        long andset = first & second;

        if (andset == first) {
            return true;
        }
        return false;
    }


    /**
     * Reverses the ring order in place; the middle atom of an odd-length ring stays put.
     */
    private static void flipRing(int[] r) {
        int l = r.length;

        for (int i = (l/2 - 1); i >= 0; i--) {
            int t = r[i];
            r[i] = r[(l - 1) - i];
            r[(l - 1) - i] = t;
        }
    }


    private static void ringCoordsToIntang(MoleculeGraph m, BitSet system,
                                           int[][] cssr, int[][] ctab,
                                           BondTable btab,
                                           double[][] intang) {

        for (int i = cssr.length - 1; i >= 0; i--) {
            if (!system.get(i)) {
                continue;
            }

            int[] r = cssr[i];
            
            for (int j = r.length - 1; j >= 0; j--) {
                int idx = r[j];
                coordinate2IntAng(idx, ctab[idx], btab, m, intang);
            }
        }
    }


    /**
     * Records the signed angle between every pair of fixed neighbours of idx.
     */
    private static void coordinate2IntAng(int idx, int[] ct, BondTable btab,
                                          MoleculeGraph m, double[][] intang) {
        MolAtom a1;
        MolAtom a2;
        MolAtom center = m.getAtom(idx);

        for (int i = ct.length - 1; i >= 0; i--) {
            int l1 = ct[i];    
            a1 = m.getAtom(l1);
            
            // A z value of 2.0 marks a fixed atom (see fixFixedAtoms), not a real depth.
            if (a1.getZ() == 2.0) {
                int b1 = btab.getBondIndex(idx, l1);
                
                for (int j = i - 1; j >= 0; j--) {
                    int l2 = ct[j];    
                    a2 = m.getAtom(l2);

                    if (a2.getZ() != 2.0) {
                        continue;
                    }

                    double fi = getAngleFromCoords(a1, center, a2);
                    int b2 = btab.getBondIndex(idx, l2);
                    intang[b1][b2] = fi;
                    intang[b2][b1] = -fi;
                }
            }
        }
    }


    private static double getAngleFromCoords(MolAtom a1, MolAtom c, MolAtom a2) {
        double x1 = a1.getX() - c.getX();
        double y1 = a1.getY() - c.getY();
        double x2 = a2.getX() - c.getX();
        double y2 = a2.getY() - c.getY();

        double x = (x1*x2 + y1*y2) / 
                   (Math.sqrt(x1*x1 + y1*y1) * Math.sqrt(x2*x2+y2*y2));

        // Rounding can push the cosine slightly past ±1, where acos would return NaN.
        x = ((x > 1.0) ? 1.0 : ((x < -1.0) ? -1.0 : x));

        double fi = Math.acos(x);
        // The sign of the 2D cross product makes the result positive for a counterclockwise turn
        // from a1 to a2, giving a range of [-π, π].
        double s  = (x1*y2 - x2*y1);

        return (s < 0.0) ? (-fi) : fi;
    }


    private static void generateIntAngForRingLigands(MoleculeGraph m,
                                                     BitSet system,
                                                     int[][] cssr, int[] atomFlags,
                                                     int[][] ctab,
                                                     BondTable btab,
                                                     double[][] intang,
                                                     int[][] atomInRing,
                                                     BitSet[] rs,
                                                     boolean[] isRingBond) {

        for (int i = cssr.length - 1; i >= 0; i--) {
            if (!system.get(i)) {
                continue; 
            }

            int[] r = cssr[i];
            
            for (int j = r.length - 1; j >= 0; j--) {
                int idx = r[j];

                // 0x8000 is set at the end of generateIntAngForLigands, so an atom shared by
                // several rings is handled once.
                if ((atomFlags[idx] & 0x8000) != 0) { // already processed
                    continue;
                }

                generateIntAngForLigands(idx, ctab, btab, m, intang, atomInRing, cssr, rs, atomFlags, false, isRingBond);

                // Flags 0x40 on an atom with three neighbours, in exactly one ring, where
                // hasTerminal holds.
                if ((ctab[idx].length == 3) && (atomInRing[idx].length == 1) &&
                    hasTerminal(ctab[idx], atomFlags)) {                   
                    atomFlags[idx] |= 0x40;
                }
            }
        }
    }


    private static void generateIntAngForLigands(int idx, 
                                                 int[][] ctab,
                                                 BondTable btab,
                                                 MoleculeGraph m,
                                                 double[][] intang,
                                                 int[][] atomInRing,
                                                 int[][] cssr,
                                                 BitSet[] rs,
                                                 int[] atomFlags,
                                                 boolean isH,
                                                 boolean[] isRingBond) {

        MolAtom a1;
        MolAtom center = m.getAtom(idx);
        int[] an = ctab[idx];
        int ac = an.length;
        int fixedC = 0;
        int nonfixedC = 0;
        int fixedNonRingC = 0;
        int b[] = new int[ac];
        int l[] = new int[ac]; // the index of the fixed ligand atom
        int ref = -1;
        boolean triplebond = false;
        int oneNonfixedIdx = -1;
        boolean allNonFixedIsH = true;

        for (int i = 0; i < ac; i++) {
            int ligand = an[i];
            a1 = m.getAtom(ligand);

            if (a1.getZ() == 2.0) {
                int bidx = btab.getBondIndex(idx, ligand);
                b[fixedC] = bidx;
                l[fixedC] = ligand;

                if (ref == -1) {
                    ref = i; // take the first fixed
                }

                fixedC++;

                if (atomInRing[ligand].length == 0) {
                    fixedNonRingC ++;
                }
            } else {
                if (a1.getAtno() != 1) { // not H
                    allNonFixedIsH = false;
                }
                nonfixedC++;
                oneNonfixedIdx = ligand;
            }

            // Do not reorder: this reads allNonFixedIsH after the current ligand has been counted.
            isH = (isH == false) ? true : allNonFixedIsH;

            // Bond i of the centre is taken to be the bond to an[i], so ctab[idx] must list
            // ligands in the atom's bond order.
            int t = center.getBond(i).getType();

            if (t == 3) {
                triplebond = true;
            }
        }

        // Returns before the 0x8000 mark is set, so an atom whose ligands are all fixed is not
        // marked as touched.
        if (nonfixedC == 0) { // all ligands are fixed
            return;
        }

        int f = 0;

        if (atomFlags != null) {
            atomFlags[idx] |= 0x80;
            f = atomFlags[idx];
        }

        // From here on nonfixedC is the free count plus one: the number of equal slices the free
        // sector is cut into. For example, 2 free ligands in a 240° sector give 80° steps.
        nonfixedC ++;

        if (fixedC == 0) {
            // With no fixed ligand, the reference is an[0] itself. Up to 2 free ligands get 120°
            // steps; 4 free ligands get 90° steps.
            double fi_0 = ((nonfixedC - 1) < 3) ? (2*Math.PI/3) : ((2*Math.PI) / (nonfixedC - 1));
            ref = 0;
            b[0] = btab.getBondIndex(idx, an[0]);
            setUnsetIntang(idx, ref, an, m, btab, fi_0, b[0], intang);
        } else if (fixedC == 1) {
            double fi_0 = ((2*Math.PI) / (nonfixedC));

            // A single free ligand opposite one fixed ligand is bent to 120°. A triple bond or an
            // SgroupAtom centre keeps the straight 180°.
            if (((nonfixedC - 1) == 1) && 
                (!triplebond) && 
                (!(center instanceof SgroupAtom))
               ) {
                fi_0 = (2*Math.PI/3);
            } 

            setUnsetIntang(idx, ref, an, m, btab, fi_0, b[0], intang);

            // If the bond to the fixed ligand carries 0xc0 stereo flags, the free ligands are
            // mirrored by negating the step whenever the first placement contradicts that stereo.
            int s  = m.getBond(b[0]).getFlags() & 0xc0;

            if ((s != 0) && (!intAngCorrespondToStereo(b[0], btab, intang, m))) {
                setUnsetIntang(idx, ref, an, m, btab, -fi_0, b[0], intang);
            }
        } else if (fixedC == 2) {
            double fi_fix = intang[b[0]][b[1]];
            double fi_0 = 0;

            boolean convex = true;
            int largestRingSize = 0;

            // Only reached with atomFlags non-null, since f stays 0 otherwise. That is what makes
            // the atomFlags lookup in the non-convex branch reachable.
            if ((f & 1) != 0 && (f & 0x400) == 0) {
                convex = isConvexInSmallestRing(idx, cssr, atomInRing[idx], m);
                int[] rings = atomInRing[idx];

                if (rings.length > 1) {
                    BitSet commonRingPart = new BitSet();
                    commonRingPart.or(rs[rings[0]]);

                    largestRingSize += commonRingPart.cardinality();

                    for (int rc = 1; rc < rings.length; rc++) {
                        commonRingPart.and(rs[rings[rc]]);
                        largestRingSize += rs[rings[rc]].cardinality();
                    }

                    // largestRingSize becomes the atom count of the fused outline. Two 6-rings
                    // sharing one bond give 6 + 6 - 1 * 2 = 10. For a single ring it stays 0, so
                    // the odd-size test below is false.
                    int commonRingPartSize = commonRingPart.cardinality() - 1;

                    largestRingSize -= (commonRingPartSize * rings.length);
                }
            }
            
            if (convex) {
                // Takes the outer sector, with the opposite sign. A fixed angle of 120° gives
                // -240°, so one free ligand lands at -120°, bisecting the outer side.
                fi_0 = (fi_fix < 0.0) ? (2*Math.PI + fi_fix) : (-(2*Math.PI) + fi_fix);
            } else { 
                // two groups will overlap
                if (((nonfixedC - 1) == 1) && ((largestRingSize % 2 == 1) || atomFlags[oneNonfixedIdx] == 4)) {
                    // two groups will overlap and there is only 1 non-fixed group
                    fi_0 = (fi_fix < 0.0) ? (2*Math.PI + fi_fix) : (-(2*Math.PI) + fi_fix);
                } else {
                    fi_0 = fi_fix;
                }
            }

            fi_0 = fi_0 / (nonfixedC);

            if (isH && (nonfixedC - 1) == 2) {
                int n = 1;

                for (int i = 1; i < ac; i++) {
                    int ligand = an[(ref + i) % ac];
                    a1 = m.getAtom(ligand);

                    if (a1.getZ() != 2.0) {
                        int b1 = btab.getBondIndex(idx, ligand);
                        // Two free hydrogens are split unevenly, at 1.15 and 1.85 slices. In a
                        // 240° sector that places them at 92° and 148° instead of 80° and 160°.
                        double fi = (n == 1) ? (n++ * fi_0 * 1.15) : (fi_0 * 1.85);
                        intang[b[0]][b1] =  fi;
                        intang[b1][b[0]] = -fi;
                    }
                }

                resolveIntAngFromReference(an[ref], idx, btab, an, intang);
            } else {
                setUnsetIntang(idx, ref, an, m, btab, fi_0, b[0], intang);
            }
        } else if (fixedC > 2) {
            int idxInRings = atomInRing[idx].length;

            if (idxInRings == 0) {
                if (isH) {
                    int new_ref = putWedgeBondToTheTop(center, b, an, m);
                    ref = (new_ref >= 0) ? new_ref : ref;
                }

                double fi_fix = intang[b[0]][b[1]];
                double fi_0 = fi_fix / (nonfixedC);

                setUnsetIntang(idx, ref, an, m, btab, fi_0, b[0], intang);

            } else if (atomFlags != null && (atomFlags[idx] & 0x10000) == 0x10000) {
                // spiro atom
                calcIntAngAroundSpiroAtom(idx, an, rs, btab, intang, m);
            } else {

                double fi_fix;
                double fi_0;

                if (idxInRings == 1) {
                    // ring aromatic atoms (e.g.: n)

                    int n = 0;
                    boolean ringBondLocated = false;

                    for (int i = 0; (i < fixedC) && (n < 3); i++) {

                        if (!isRingBond[b[i]]) {
                            // Keeps every non-ring fixed bond and only the first ring bond,
                            // compacting them into the front of b. b[0] and b[1] then span the
                            // free sector.
                            if (n == 0) { // guessing: first non-ring-att point will be the reference
                                ref = indexOf(an, l[i]);
                            }
                            b[n++] = b[i];
                        } else if (ringBondLocated == false) {

                            // the first ring att point will be the reference
                            if (n == 0) {
                                ref = indexOf(an, l[i]);
                            }

                            b[n++] = b[i];
                            ringBondLocated = true;
                        } 
                    }

                    fi_fix = intang[b[0]][b[1]];
                    fi_0 = fi_fix;
                } else if (idxInRings == 2) {
                    // possibilities:
                    // single bond (collinear edge) 
                    // common single bond
                    // common bonds

                    int[] rIdxes = atomInRing[idx];
                    int n = 0;
                    int bCommonIdx = -1;

                    for (int i = 0; i < fixedC; i++) {

                        // A fixed ligand that shares both rings of idx, per allContains, marks the
                        // common bond. The others bound the free sector.
                        if (!allContains(rIdxes, atomInRing[l[i]])) {

                            if (n == 0) {
                                ref = indexOf(an, l[i]);
                            }

                            b[n++] = b[i];
                        } else {
                            bCommonIdx = b[i];
                        }
                    }

                    fi_fix = intang[b[0]][b[1]];

                    boolean convex = true;

                    // collinear edges
                    if (fi_fix == Math.PI || fi_fix == -Math.PI) { 
                        if (bCommonIdx < 0) {
                            convex = true;
                        } else {
                            double fi_to_common = intang[b[0]][bCommonIdx];

                            fi_to_common = convertToPos(fi_to_common);

                            if (fi_to_common > Math.PI) { 
                                fi_fix = -Math.PI;
                                convex = true;
                            } else {
                                fi_fix = Math.PI;
                            }
                        }
                    } else {
                        convex = isConvexInRings(idx, btab, cssr, atomInRing[idx], m);
                    }

                    if (convex) {
                        fi_0 = (fi_fix < 0.0) ? (2*Math.PI + fi_fix) : (-(2*Math.PI) + fi_fix);
                    } else { 
                        // two groups will overlap
                        fi_0 = fi_fix;
                    }
                } else { // greater than 2 bond in rings

                    fi_fix = 0;

                    int b0 = 0;

                    for (int i = 0; i < fixedC; i++) {
                        int bn = (i + 1) % fixedC;

                        double fi = intang[b[i]][b[bn]] % (2*Math.PI);

                        // Picks the widest gap between consecutive fixed bonds, reduced modulo 2π,
                        // as the sector and reference for the free ligands.
                        if (Math.abs(fi) > Math.abs(fi_fix)) { // look for the largest ligand-free space
                            fi_fix = fi;
                            ref = indexOf(an, l[i]);
                            b0 = b[i];
                        }
                    }

                    b[0] = b0;

                    // decide which side to put h and the 0th terminal

                    double[] polyeder = new double[fixedC * 2];

                    for (int i = 0; i < fixedC; i++) {
                        MolAtom ligandAtom = m.getAtom(l[i]);
                        polyeder[i * 2] = ligandAtom.getX();
                        polyeder[i * 2 + 1] = ligandAtom.getY();
                    }

                    // coordinates of the atom
                    double[] centerc = { center.getX(), center.getY() };

                    // if the atom is inside of the ligands hull, fi_fix is kept,
                    // otherwise the other side is taken

                    boolean inside = inpoly(polyeder, centerc);
                    // If the centre lies inside the polygon of its fixed ligands, the gap itself
                    // is used; otherwise its complement, measured the other way round, is used.
                    fi_0 = (inside ? fi_fix : (- (2*Math.PI) + fi_fix));
                }
                
                if (isH && (fixedNonRingC == 1)) {
                    fi_0 = fi_fix;
                }

                // distribute among the terminals
                fi_0 = fi_0 / (nonfixedC);
                setUnsetIntang(idx, ref, an, m, btab, fi_0, b[0], intang);
            }
        } else {
            if (errorLevel == 1) {
                System.err.println("not yet supported ");
            }
        }

        if (atomFlags != null) {
            // Lets generateIntAngForRingLigands skip this atom when it is reached again through
            // another ring.
            atomFlags[idx] |= 0x8000; // mark atom touched
        }
    }


    private static int putWedgeBondToTheTop(MolAtom c, 
                                            int[] bidxes,
                                            int[] an,
                                            MoleculeGraph m) {

        int l = bidxes.length;
        int t = 0;
        MolBond b = null;

        for (int i = 0; i < l; i++) {
            b = m.getBond(bidxes[i]);

            // Moves the first bond that starts at c and carries 0x30 wedge flags into slot 0, so
            // it becomes the reference.
            if ((b.getAtom1() == c) && ((b.getFlags() & 0x30) != 0)) {
                t = bidxes[0];
                bidxes[0] = bidxes[i];
                bidxes[i] = t;
                break;
            }
        }

        if (b == null) {
            return -1;
        }

        int idx = m.indexOf(b.getAtom2());

        return indexOf(an, idx);
    }


    /**
     * Spreads the free ligands of a spiro centre over the gaps between consecutive fixed ligands
     * that are not in a common ring. It assumes an[i] is ligand i of the atom. Returns false,
     * writing nothing, when there is no such gap.
     */
    private static boolean calcIntAngAroundSpiroAtom(int idx,
                                                     int[] an,
                                                     BitSet[] rs,
                                                     BondTable btab,
                                                     double[][] intang,
                                                     MoleculeGraph m) {
        MolAtom a0 = m.getAtom(idx);
        int l = a0.getBondCount();

        int[] tmp = new int[l];

        int n = 0;

        for (int i = 0; i < l; i++) {
            MolAtom lig = a0.getLigand(i);

            if (lig.getZ() == 2.0) {
                tmp[n++] = i;
            }
        }

        int nonFixedC = l - n;

        int[] bi = new int[n]; // the indices of bonds whose other end is fixed
        
        System.arraycopy(tmp, 0, bi, 0, n);
        double[] angles = GeomUtil.bondAngles(a0, bi);
        double[] diffs = GeomUtil.calcAngleDiffs(angles, bi, null);

        n = 0;

        l = bi.length;

        for (int i = 0; i < l; i++) {
            int id1 = an[bi[i]];
            int id2 = an[bi[(i + 1) % l]];  // next atom 
            
            if (!inTheSameRing(id1, id2, rs)) {
                n++;
            }
        }

        if (n <= 0) {
            return false; // no space for the ligands
        }

        int possiblePos = n;

        // Even share per gap; the last gap takes the remainder. For example, 3 free ligands over 2
        // gaps gives 1 and 2.
        int arrangeC = nonFixedC / n;

        int ac = an.length;

        int ref = -1;  // take the first fixed
        double dfi_ref = 0.0; // the first fixed bond angle from the polygon to the 1st free point (intang)
        int b0 = -1;

        int j = 1;

        for (int i = 0; i < l; i++) {
            int id1 = an[bi[i]];  // current atom
            int id2 = an[bi[(i + 1) % l]];  // next atom

            if (!inTheSameRing(id1, id2, rs)) {
                n--;

                if (ref == -1) {
                    ref = indexOf(an, id1);
                    b0 = btab.getBondIndex(id1, idx);
                }
                
                if (n == 0) {
                    arrangeC = nonFixedC - (possiblePos - 1) * arrangeC;
                }

                double fi_0 = diffs[i] / (arrangeC + 1);
                int count = 0;

                // j is not reset, so free ligands are consumed in cyclic order after ref across
                // all gaps.
                for (; (j < ac) && (count < arrangeC); j++) {
                    int ligand = an[(ref + j) % ac];
                    MolAtom a1 = m.getAtom(ligand);
                    
                    if (a1.getZ() != 2.0) {
                        int b = btab.getBondIndex(idx, ligand);
                        count ++;
                        // dfi_ref is the angle from the reference bond to the start of the current
                        // gap. It is still 0 for the reference's own gap, because it grows only
                        // after placement.
                        double fi = count * fi_0 + dfi_ref;
                        intang[b0][b] =  fi;
                        intang[b][b0] = -fi;
                    }
                }
            }

            if (ref >= 0) {
                dfi_ref += diffs[i];
            }
        }

        resolveIntAngFromReference(an[ref], idx, btab, an, intang); 
                
        return true;
    }


    /**
     * True when idx lies outside the polygon formed by the outline of all its rings with idx
     * itself removed.
     */
    private static boolean isConvexInRings(int idx,
                                           BondTable btab,
                                           int[][] cssr,
                                           int[] inRing,
                                           MoleculeGraph m) {
        BitSet[] bs = new BitSet[inRing.length];

        for (int i = inRing.length - 1; i >= 0; i--) {
            int ridx = inRing[i];
            BitSet rbs = generateRingBondSet(cssr[ridx], btab);
            bs[i] = rbs;
        }

        // get the bonds without the common bond(s)
        BitSet joinedRingBonds = new BitSet();

        for (int i = bs.length - 1; i >= 0; i--) {
            joinedRingBonds.or(bs[i]);
        }

        BitSet common = new BitSet();
        BitSet tmp = new BitSet();

        // Each pass leaves tmp as the intersection of all ring bond sets, so common holds the
        // bonds shared by every ring.
        for (int i = bs.length - 1; i >= 0; i--) {
            tmp.clear(); // empty, no cloning
            tmp.or(bs[i]);

            for (int j = bs.length - 1; j >= 0; j--) {
                tmp.and(bs[j]);
            }

            common.or(tmp);
        }

        joinedRingBonds.andNot(common);

        int[] atomIdxes = convertBondToContinuousAtomIndex(joinedRingBonds, m);

        int l = atomIdxes.length;
        int n = 0;

        // get the position of idx in the new r

        for (int i = 0; i < l; i++) {
            if (atomIdxes[i] == idx) {
                n = i;
                break;
            }
        }

        l--;

        int[] modIdxes = new int[l];

        System.arraycopy(atomIdxes, 0, modIdxes, 0, n);
        System.arraycopy(atomIdxes, n + 1, modIdxes, n, l - n);

        double[] c = new double[l * 2];

        n = 0;

        for (int i = 0; i < l; i++) {
            MolAtom ringAtom = m.getAtom(modIdxes[i]);
            c[n++] = ringAtom.getX();
            c[n++] = ringAtom.getY();
        }

        MolAtom atom = m.getAtom(idx);

        double[] atomc = { atom.getX(), atom.getY() };

        return !(inpoly(c, atomc));
    }


    /**
     * Walks ligands cyclically, starting after ref. The k-th free ligand gets angle k * fi_0 from
     * bond b0; fixed ligands are skipped and do not advance k. With fi_0 = -60° the angles are
     * -60°, -120°, -180°.
     */
    private static void setUnsetIntang(int idx, int ref, int[] an, 
                                       MoleculeGraph m,
                                       BondTable btab,
                                       double fi_0, int b0, double[][] intang) {
        int ac = an.length;
        int n = 1;

        for (int i = 1; i < ac; i++) {
            int ligand = an[(ref + i) % ac];
            MolAtom a1 = m.getAtom(ligand);

            if (a1.getZ() != 2.0) {
                int b = btab.getBondIndex(idx, ligand);
                double fi = n++ * fi_0;
                // intang is kept antisymmetric: the angle from b to b0 is the negation of the
                // angle from b0 to b.
                intang[b0][b] =  fi;
                intang[b][b0] = -fi;
            }
        }

        resolveIntAngFromReference(an[ref], idx, btab, an, intang);
    }


    /**
     * Atoms flagged 0x200 get z = 2.0, the marker that every "fixed" test here reads.
     */
    private static void fixFixedAtoms(MoleculeGraph m, int[] atomFlags) {
        int ac = m.getAtomCount();

        for (int i = ac - 1; i >= 0; i--) {
            if ((atomFlags[i] & 0x200) != 0) {
                MolAtom a = m.getAtom(i);
                a.setZ(2.0); // fix atom
            }
        }
    }


}

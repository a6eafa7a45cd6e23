/*
 * Static helpers for the layout and stereo marking of molecule graphs. The arrangement,
 * coordinate-saving and bracket methods hand their work to GeomUtil or SgroupBracketGenerator
 * unchanged. The code written here sums squared distances, builds a rotation about a bond axis,
 * and converts between two cis/trans notations. setCTWigglyBond turns a double bond whose
 * cis/trans bits equal CISTRANS into a neighbouring single bond with both STEREO1_MASK bits set,
 * and setCTCrossedBond does the reverse. removeCTflagFromSmallRings clears or adjusts those bits
 * on double bonds inside rings of fewer than eight atoms.
 */
package beldetia.marvin.util;

import beldetia.core.util.BondTable;
import beldetia.core.util.GeomUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.HybridizationStateConsts;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SgroupBracketGenerator;
import beldetia.struc.util.atomutil.MolAtomUtil;

import com.beldetia.common.annotations.PublicAPI;

import java.util.BitSet;

/**
 * Cleaning and arrangement utility methods. 
 */
@PublicAPI
public class CleanUtil implements HybridizationStateConsts {
    /**
     * 192 is 64|128, so a bond matches only when both of those bits are set; the two single bits
     * 64 and 128 are handled separately in removeCTflagFromSmallRings.
     */
    private static final int CISTRANS = 192;
    /**
     * 48 is 16|32; tests compare against the whole mask, so a bond counts as marked only when both
     * bits are set, while a nonzero result with one bit counts as another stereo mark in
     * isNonPreferredStereoAtom.
     */
    private static final int STEREO1_MASK = 48;

    public static boolean arrangeComponents(MoleculeGraph mol) {
        return GeomUtil.arrangeComponents(mol);
    }
    
    public static boolean arrangeComponents(MoleculeGraph mol, boolean obj) {
        return GeomUtil.arrangeComponents(mol, obj);
    }
    
    public static boolean arrangeComponents(MoleculeGraph mol, boolean obj, boolean frags) {
        return GeomUtil.arrangeComponents(mol, obj, frags);
    }
    
    public static void arrangeReaction(RxnMolecule m) {
        GeomUtil.arrangeReaction(m);
    }
    
    public static void arrangeMolecules(MoleculeGraph[] mo, int dist, int col) {
        GeomUtil.arrangeMolecules(mo, dist, col);
    }
    
    public static void arrangeDataSgroupData(MoleculeGraph m) {
        GeomUtil.arrangeDataSgroupData(m);
    }
    
    public static void arrangeRelativeDataSgroupData(MoleculeGraph m) {
        GeomUtil.arrangeRelativeDataSgroupData(m);
    }
    
    public static void arrangeSgBrackets(MoleculeGraph m) {
        GeomUtil.arrangeSgBrackets(m);
    }

    /**
     * Adds dx²+dy²+dz² for every atom; for example atoms at (1,0,0) and (0,2,0) with p at the
     * origin give 1+4=5. An empty graph returns 0.
     */
    public static double sumDistanceSquare(MoleculeGraph mol, DPoint3 p) {
        double sum = 0;
        for(int i=0;i<mol.getAtomCount();i++) {
            MolAtom a = mol.getAtom(i);
            double dx = a.getX()-p.x;
            double dy = a.getY()-p.y;
            double dz = a.getZ()-p.z;
            sum += dx*dx+dy*dy+dz*dz;
        }
        return sum;
    }

    public static double calcBadness(MoleculeGraph mol1, MoleculeGraph mol2, MolAtom sa, MolBond[] xbonds) {
        return GeomUtil.calcBadness(mol1, mol2, sa, xbonds);
    }

    public static double[] createSavedCoordsArray(MoleculeGraph g) {
        return GeomUtil.createSavedCoordsArray(g);
    }
    
    public static void saveCoords(MoleculeGraph g, double[] coords) {
        GeomUtil.saveCoords(g, coords);
    }
    
    public static void restoreCoords(MoleculeGraph g, double[] coords) {
        GeomUtil.restoreCoords(g, coords);
    }

    /**
     * The rotation axis is the unit vector from atom1 to atom2 and the centre is the bond
     * midpoint. Coinciding atoms make the length 0 and the axis components NaN under Java
     * division.
     */
    public static CTransform3D createRotationAboutBond(MolBond b, double phi) {
        DPoint3 start = b.getAtom1().getLocation();
        DPoint3 end = b.getAtom2().getLocation();
        DPoint3 center = new DPoint3((start.x+end.x)/2.0, (start.y+end.y)/2.0, (start.z+end.z)/2.0);
        double dx = end.x - start.x;
        double dy = end.y - start.y;
        double dz = end.z - start.z;
        double length = Math.sqrt(dx*dx + dy*dy + dz*dz);
        double ex = dx/length;
        double ey = dy/length;
        double ez = dz/length;
        CTransform3D t = new CTransform3D();
        t.setRotation(ex, ey, ez, phi);
        t.setRotationCenter(center);
        // Matrix entries whose magnitude is at most 1e-12 are forced to exactly 0.
        setSmallToZero(t, 1.0e-12);
        return t;
    }

    private static void setSmallToZero(CTransform3D t, double epsilon) {
        t.m00 = setSmallToZero(t.m00, epsilon);
        t.m01 = setSmallToZero(t.m01, epsilon);
        t.m02 = setSmallToZero(t.m02, epsilon);
        t.m03 = setSmallToZero(t.m03, epsilon);
        t.m10 = setSmallToZero(t.m10, epsilon);
        t.m11 = setSmallToZero(t.m11, epsilon);
        t.m12 = setSmallToZero(t.m12, epsilon);
        t.m13 = setSmallToZero(t.m13, epsilon);
        t.m20 = setSmallToZero(t.m20, epsilon);
        t.m21 = setSmallToZero(t.m21, epsilon);
        t.m22 = setSmallToZero(t.m22, epsilon);
        t.m23 = setSmallToZero(t.m23, epsilon);
        t.m30 = setSmallToZero(t.m30, epsilon);
        t.m31 = setSmallToZero(t.m31, epsilon);
        t.m32 = setSmallToZero(t.m32, epsilon);
        t.m33 = setSmallToZero(t.m33, epsilon);
    }

    private static double setSmallToZero(double x, double epsilon) {
        // Because Math.abs(NaN) > epsilon is false, a NaN entry is also replaced by 0.
        return (Math.abs(x) > epsilon) ? x : 0;
    }

    /**
     * 448 is 64|128|256, so masking with it and comparing to CISTRANS also requires bit 256 to be
     * clear.
     */
    private static final int CTUMASK = 448;
    /**
     * Compared with the value returned by getLocalParity for a neighbour atom.
     */
    private static final int PARITY_EITHER = 3;

    /**
     * Sets the CT wiggly bond marks on the neighbours of double bonds whose
     * cis/trans flag is "either", and clears that flag where this succeeded.
     * @param m molecule whose cis/trans labels to set
     * @return false if a wiggly bond could not be set for at least one double bond
     * */
    public static boolean setCTWigglyBond(MoleculeGraph m) {
        // Every bond is checked, with no bond-type test here; a failure does not stop the loop, so
        // later bonds are still converted and the result only records that at least one failed.
        boolean success = true;
        int bc = m.getBondCount();
        int[][] ctab = m.getCtab();
        for (int i=0;i<bc;i++) {
            MolBond b = m.getBond(i);
            int stereo = b.getFlags() & CTUMASK;
            if (stereo == CISTRANS) {
                if (setCTWigglyBond(m, m.indexOf(b.getAtom1()), m.indexOf(b.getAtom2()), ctab)) {
                    // The cis/trans bits are cleared only after a wiggly bond was placed, or found
                    // unnecessary, so a failed bond keeps its marking.
                    b.setFlags(0, CTUMASK);
                } else {
                    success = false;
                }
            }
        }
        return success;
    }

    public static boolean setCTWigglyBond(MoleculeGraph m, int bond) {
        MolBond b = m.getBond(bond);
        // Non-double bonds return false at once; a double bond without the CISTRANS bits returns
        // true without changes.
        if (b.getType() != 2) {
            return false;
        }
        boolean result = true;
        int stereo = b.getFlags() & CTUMASK;
        if (stereo == CISTRANS) {
            if (setCTWigglyBond(m, m.indexOf(b.getAtom1()), m.indexOf(b.getAtom2()), m.getCtab())) {
                b.setFlags(0, CTUMASK);
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Sets a CT wiggly bond on a single bond next to the double bond between the two
     * given atoms. Returns false if no suitable bond could be found.
     * */
    static boolean setCTWigglyBond(MoleculeGraph m, int idx1, int idx2, int[][] ctab) {
        MolAtom a1 = m.getAtom(idx1);
        MolAtom a2 = m.getAtom(idx2);
        // Holds the size of the smallest ring of each atom index, with 0 for atoms outside any
        // ring.
        int[] sssrSize = m.getSmallestRingSizeForIdx();

        // calculate whether we have to set a wiggly bond
        if (hasWiggly(a1) || hasWiggly(a2)) {
            // there is a wiggly bond neighbor, then we dont have to do anything
            return true;
        } else if (sssrSize[idx1]>0 && sssrSize[idx2]>0 &&  sssrSize[idx1] < 8 && sssrSize[idx2] < 8 && !isSameSSSR(idx1, idx2, m)) {
            // both atoms are in the same small ring
            return true;
        } else {
            // If exactly one of the atoms has 2 neighbours, we prefer a bond on it with no or either parity,
            // otherwise a bond to a terminal neighbour,
            // otherwise any bond with no or either parity
            MolBond b = null;
            int ll;

            // Applies when exactly one end has two ctab neighbours, for example a1 with two and a2
            // with three; only that end's bonds are searched. The loop treats a1.getBond(i) and
            // ctab[idx1][i] as the same neighbour, so bond order and ctab order must agree.
            if (ctab[idx1].length == 2 && ctab[idx2].length != 2) {
                ll = ctab[idx1].length;
                for (int i = 0; i < ll; i++) {
                    MolBond b1 = a1.getBond(i);
                    int p = m.getLocalParity(ctab[idx1][i]);
                    // Needs a single bond whose far atom has parity 0 or PARITY_EITHER and that is
                    // not already fully marked.
                    if (b1.getType() == 1 && (p == 0 || p == PARITY_EITHER) &&
                            (b1.getFlags() & STEREO1_MASK) != STEREO1_MASK) {
                        b = b1;
                        break;
                    }
                }
            } else if (ctab[idx2].length == 2 && ctab[idx1].length != 2) {
                ll = ctab[idx2].length;
                for (int i = 0; i < ll; i++) {
                    MolBond b1 = a2.getBond(i);
                    int p = m.getLocalParity(ctab[idx2][i]);
                    if (b1.getType() == 1 && (p == 0 || p == PARITY_EITHER) &&
                            (b1.getFlags() & STEREO1_MASK) != STEREO1_MASK) {
                        b = b1;
                        break;
                    }
                }
            }
            //we found a bond that has to get a wiggly bond
            if (b!=null) {
                b.setFlags(STEREO1_MASK, STEREO1_MASK);
                // The swap makes the marked bond start at the double-bond atom, because
                // setCTCrossedBond and isNonPreferredStereoAtom only read stereo bits from bonds
                // whose atom1 is that atom.
                if (b.getAtom1()!=a1 && b.getAtom1()!=a2) {
                    b.swap();
                }
                return true;
            }

            //check if we have a bond where one of the neighbors is 1 degree
            ll = ctab[idx1].length;
            for (int i=0;i<ll;i++) {
                MolBond b1 = a1.getBond(i);
                if (b1.getType()==1 &&
                        ctab[ctab[idx1][i]].length==1) {
                    b = b1;
                    break;
                }
            }
            if (b!=null) {
                b.setFlags(STEREO1_MASK, STEREO1_MASK);
                if (b.getAtom1()!=a1) {
                    b.swap();
                }
                return true;
            }
            ll = ctab[idx2].length;
            for (int i=0;i<ll;i++) {
                MolBond b2 = a2.getBond(i);
                if (b2.getType()==1 &&
                        ctab[ctab[idx2][i]].length==1) {
                    b = b2;
                    break;
                }
            }
            if (b!=null) {
                b.setFlags(STEREO1_MASK, STEREO1_MASK);
                if (b.getAtom1()!=a2) {
                    b.swap();
                }
                return true;
            }

            // take a single bond with no or either parity on the first, then on the second atom
            ll = ctab[idx1].length;
            for (int i=0;i<ll;i++) {
                MolBond b1 = a1.getBond(i);
                int p = m.getLocalParity(ctab[idx1][i]);
                if (b1.getType()==1 && (p==0 || p==PARITY_EITHER) && (b1.getFlags()&STEREO1_MASK)!=STEREO1_MASK) {
                    b = b1;
                    break;
                }
            }
            if (b!=null) {
                b.setFlags(STEREO1_MASK, STEREO1_MASK);
                if (b.getAtom1()!=a1) {
                    b.swap();
                }
                return true;
            }

            ll = ctab[idx2].length;
            for (int i=0;i<ll;i++) {
                MolBond b2 = a2.getBond(i);
                int p = m.getLocalParity(ctab[idx2][i]);
                if (b2.getType()==1 && (p==0 || p==PARITY_EITHER) && (b2.getFlags()&STEREO1_MASK)!=STEREO1_MASK) {
                    b = b2;
                    break;
                }
            }
            if (b!=null) {
                b.setFlags(STEREO1_MASK, STEREO1_MASK);
                if (b.getAtom1()!=a2) {
                    b.swap();
                }
                return true;
            }

            // Reached when neither atom has a single bond that passes any of the three tests.
            return false;
        }
    }

    /**
     * Compares the SSSR rings of the two atoms. Returns true if they share no ring.
     * */
    static boolean isSameSSSR(int i1, int i2, MoleculeGraph m) {
        // Each atom's ring indexes go into a BitSet; the intersection is empty exactly when the
        // atoms share no SSSR ring, for example rings {0,2} and {1} give true.
        int[][] atomInRing = m.getSSSRIdxesForAtoms();
        int ringCount = m.getSSSR().length;
        BitSet s1 = new BitSet(ringCount);
        int[] rs1 = atomInRing[i1];
        for (int i=rs1.length-1;i>=0;i--) {
            s1.set(rs1[i]);
        }
        BitSet s2 = new BitSet(ringCount);
        int[] rs2 = atomInRing[i2];
        for (int i=rs2.length-1;i>=0;i--) {
            s2.set(rs2[i]);
        }
        s1.and(s2);
        return s1.cardinality() == 0;
    }

    public static boolean hasWiggly(MolAtom a) {
        return MolAtomUtil.hasAtomWigglyBond(a);
    }

    /**
     * Removes the wiggly bonds starting at the atoms of double bonds and marks
     * those double bonds as crossed (cis/trans either) instead.
     * */
    public static void setCTCrossedBond(MoleculeGraph m) {
        int bc = m.getBondCount();
        for (int i=0;i<bc;i++) {
            MolBond b = m.getBond(i);
            // For each double bond, only bonds that start at one of its atoms lose both
            // STEREO1_MASK bits; a bond with a single bit of the mask is left as it is.
            if (b.getType()==2) {
                boolean removed = false;
                MolAtom a1 = b.getAtom1();
                int bondCount = a1.getBondCount();
                for (int j=0;j<bondCount;j++) {
                    MolBond lb = a1.getBond(j);
                    if (lb.getAtom1()==a1) {
                        if ((lb.getFlags() & STEREO1_MASK) == STEREO1_MASK) {
                            lb.setFlags(0, STEREO1_MASK);
                            removed = true;
                        }
                    }
                }
                MolAtom a2 = b.getAtom2();
                bondCount = a2.getBondCount();
                for (int j=0;j<bondCount;j++) {
                    MolBond lb = a2.getBond(j);
                    if (lb.getAtom1()==a2) {
                        if ((lb.getFlags() & STEREO1_MASK) == STEREO1_MASK) {
                            lb.setFlags(0, STEREO1_MASK);
                            removed = true;
                        }
                    }
                }
                if (removed) {
                    // Setting CISTRANS within CTUMASK also clears bit 256, so the bond ends up
                    // with exactly the value setCTWigglyBond looks for.
                    b.setFlags(CISTRANS, CTUMASK);
                }     
            }     
        }
    }    
    
    /**
     * An atom is considered as 'non-preferred stereo atom' if a stereo bond starts
     * at it and either the bond is not wiggly or the atom has no double bonds.
     * */
    public static boolean[] isNonPreferredStereoAtom(MoleculeGraph m) {
        int ac = m.getAtomCount();
        boolean[] s = new boolean[ac];
        // Hybridization is recalculated first, because getHybridizationState reads the stored
        // state.
        m.calcHybridization();
        for (int x=0;x<ac;x++) {
            int hs = m.getAtom(x).getHybridizationState();
            // Only atoms whose hybridization state is 1, 2 or 3 are examined; the others stay
            // false.
            if (hs == 3 || hs == 2 || hs == 1) {
                MolAtom a = m.getAtom(x);
                for (int i=a.getBondCount()-1;i>=0;i--) {
                    MolBond b = a.getBond(i);
                    int flag = (b.getFlags()&STEREO1_MASK);
                    // A stereo-marked bond counts only when it starts at this atom. A bond with
                    // both mask bits set is skipped when the atom has a double bond, but any other
                    // marked bond starting there still sets the flag.
                    if (flag != 0 && b.getAtom1() == a) {
                        if (flag == STEREO1_MASK && hasDoubleNeighbour(a)) {
                            continue;
                        }
                        s[x] = true;
                    }
                }
            }
        }
        return s;
    }

    /**
     * True when any bond of the atom, in either direction, has type 2.
     */
    private static boolean hasDoubleNeighbour(MolAtom a) {
        for (int i=a.getBondCount()-1;i>=0;i--) {
            if (a.getBond(i).getType()==2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the cis/trans "either" flag from double bonds in rings smaller than 8
     * and flips the cis/trans flag where it does not fit the ring. Returns true if
     * no flag had to be flipped.
     * */
    public static boolean removeCTflagFromSmallRings(MoleculeGraph m) {
        int[][] cssr = m.getCSSR();
        BondTable btab = m.getBondTable();
        boolean ret = true;

        for (int i=0;i<cssr.length;i++) {
            int[] r = cssr[i];
            int l = r.length;

            // Each cycle of atom indexes shorter than 8 is walked with wrap-around: the bond
            // r[j+1]–r[j+2] is examined with ring atoms r[j] and r[j+3] on either side, so for l=6
            // and j=5 the bond is r[0]–r[1] with neighbours r[5] and r[2]. A bond that lies in two
            // such rings is visited once for each.
            if (l<8) {
                for (int j=0;j<l;j++) {
                    int i1 = r[j];
                    int i2 = r[(j+1)%l];
                    int i3 = r[(j+2)%l];
                    int i4 = r[(j+3)%l];
                    MolBond b = m.getBond(btab.getBondIndex(i2,i3));
                    if (b.getType()==2) {
                        int s = b.getFlags() & CTUMASK;
                        if (s == CISTRANS) {
                            // Clearing with the CISTRANS mask removes both bits 64 and 128 and
                            // leaves bit 256 unchanged.
                            b.setFlags(0,CISTRANS);
                        } else if (s == 128 || s == 64) {
                            MolAtom a1 = m.getAtom(i1);
                            MolAtom a4 = m.getAtom(i4);

                            // The existing bit value is re-expressed relative to the two ring
                            // neighbours a1 and a4.
                            int st = b.transformCT(a1,a4,s);
                            if (st == 64) {
                                // fallback
                                b.setFlags(s ^ CISTRANS, CTUMASK);
                                ret = false;
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Cleans an invalid ligand.
     * @see GeomUtil#setBestLigandPosition(beldetia.struc.MolAtom, beldetia.struc.MolAtom, double)
     * */
    public static void setBestLigandPosition(MolAtom atom, MolAtom ligand) {
        // Passes -1 as the bond length to the three-argument overload.
        setBestLigandPosition(atom, ligand, -1);
    }

    public static void setBestLigandPosition(MolAtom atom, MolAtom ligand, double bondlength) {
        GeomUtil.setBestLigandPosition(atom, ligand, bondlength);
    }

    public static DPoint3[] calcBracketEndPoints(DPoint3[] points, DPoint3 point, double factor) {
        return GeomUtil.calcBracketEndPoints(points, point, factor);
    }

    public static DPoint3 calcDividingPoint(DPoint3 start, DPoint3 end, double ratio) {
        return GeomUtil.calcDividingPoint(start, end, ratio);
    }

    public static DPoint3[] calcSimplePolymerBracket(DPoint3 start, DPoint3 end, double ratio) {
        return GeomUtil.calcSimplePolymerBracket(start, end, ratio);
    }

    /**
     * @see beldetia.struc.sgroup.SgroupBracketGenerator#createBracket(Sgroup, DPoint3[], int)
     * */
    public static void createBracket(Sgroup sg, DPoint3[] q, int btype) {
        SgroupBracketGenerator.createBracket(sg, q, btype);
    }
    
    public static void generateBracketCoords(Sgroup sg, int btype) {
        // Calls the three-argument overload with extraSpace set to false.
        generateBracketCoords(sg, btype, false);
    }
    
    public static void generateBracketCoords(Sgroup sg, int btype, boolean extraSpace) {
        SgroupBracketGenerator.generateBracketCoords(sg, btype, extraSpace);
    }
}

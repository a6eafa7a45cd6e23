package beldetia.calculations.clean;
import beldetia.core.util.BondTable;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import java.util.BitSet;
import java.util.Vector;

/** Class for generating 2D molecule coordinates. 
 * The coordinates are built from the ring structure
 * and refined by optimization.
 * @see beldetia.struc.StereoConstants
  */	
public class Clean2D implements StereoConstants {
    private static int errorLevel = 0; //0: no output, 1: output errors

    private int[][] cssr;
    
	
    /** Optimize (part of) molecule with ring fixed.
     * @param r_idx index of the ring whose overlapping atoms are moved
     * @param c coordinates 
     * @param cssr ring sets
     * @param ss set of rings whose atoms are fixed
     * @param m molecular structure 
     * @param opt object containing optimization parameters 
     * @param Debug debugging flag
     */ 
    private static void optimizeAttachedRingIfNeeded(int r_idx, double[][] c, int[][] cssr, BitSet ss, 
                                                     MoleculeGraph m, PartialOptimization opt, int Debug) {
        int ac = m.getAtomCount();
        // 2*ac slots are enough because the fs test adds each atom at most once.
        double[] tmp = new double[2*ac];
        BitSet fs = new BitSet(ac);
        int n = 0;
        for (int i = ss.nextSetBit(0); i >= 0; i = ss. nextSetBit(i+1)) {
            int[] r = cssr[i];
            for (int j = r.length-1; j >= 0; j--) {
                int idx = r[j];
                //place coordinates from the originating rings
                MolAtom a = m.getAtom(idx);
                // An atom in several fixed rings ends up with the coordinates of the ring visited
                // last, while mc keeps the first pair recorded for it.
                a.setXYZ(c[i][2*j], c[i][2*j+1], 0.);
                //add coordinates to the fixed atom position vector, if not yet there
                if (!fs.get(idx)) {
                    fs.set(idx);
                    tmp[n++] = c[i][2*j];
                    tmp[n++] = c[i][2*j+1];
                }
            }
        }
        double[] mc = new double[n];
        System.arraycopy(tmp, 0, mc, 0, mc.length);
		
        //Test ring from original coordinates
        int[] r = cssr[r_idx];
        double[] cr = c[r_idx];
        boolean overlap = false;
        double[] c_1 = new double[2];
        double[] c_2 = new double[2];
        for (int i = r.length-1; i >= 0; i--) {
            int idx = r[i];
            if (!fs.get(idx)) {
                c_2[0] = cr[2*i]; c_2[1] = cr[2*i+1];
                // mc holds x,y pairs, so it is read backwards two at a time; mc[j-1] is x.
                for (int j = mc.length-1; j >= 0; j-=2) {
                    c_1[1] = mc[j]; c_1[0] = mc[j-1];
                    if (dist2(c_1, c_2) < 0.0154) {
                        overlap = true;
                        // The shift is taken from the unchanged c_2, so several close fixed atoms
                        // move the atom only once, by 0.077 (1.54/20) in both x and y. This writes
                        // into c[r_idx] directly.
                        cr[2*i]   = c_2[0]+0.077;
                        cr[2*i+1] = c_2[1]+0.077;
                    }
                }
            }
        }
        if (overlap) {
            BitSet ms = new BitSet(ac);
            for (int i = r.length-1; i >= 0; i--) {
                int idx = r[i];
                if (!fs.get(idx)) {
                    MolAtom a = m.getAtom(idx);
                    a.setXYZ(c[r_idx][2*i], c[r_idx][2*i+1], 0.);
                    ms.set(idx);
                }
            }
            // f marks the fixed atoms with 1. Both fixed and moved ring atoms get z = 2 before the
            // optimization.
            int[] f = new int[ac];
            for (int i = 0; i < ac; i++) {
                MolAtom a = m.getAtom(i);
                if (fs.get(i)) {
                    f[i] = 1;
                    a.setZ(2.);
                } else if (ms.get(i)) {
                    a.setZ(2.);
                }
            }
            optimizeMolecule(m, f, opt, 9, 1, Debug);
            // Only the moved, non-fixed atoms of ring r_idx are copied back; fixed atoms keep
            // their ring coordinates.
            for (int i = r.length-1; i >= 0; i--) {
                int idx = r[i];
                if (ms.get(idx)) {
                    MolAtom a = m.getAtom(idx);
                    c[r_idx][2*i]   = a.getX();
                    c[r_idx][2*i+1] = a.getY();
                }
            }
        }
    }
   
	
	
    /** Calculate coordinates for those molecules that can be built from single rings
     * @param m molecular structure
     * @param cssr ring sets
     * @param cb common bonds
     * @param shortenHbonds false to keep H-bond lengths normal
     * @param Debug debugging flag
     */
    private static void singleRingCoordinates(MoleculeGraph m, int[][] cssr, 
                                              BitSet cb, boolean shortenHbonds, int Debug) {
        if(Debug > 2) System.err.println("Try build from single rings ");
        
        int cssrl = cssr.length;
        int ac = m.getAtomCount();
        //calculate ring atoms
        BitSet[] rs = new BitSet[cssrl];
        for (int i = 0; i < cssrl; i++) {
            BitSet s = new BitSet(ac);
            int[] r = cssr[i];
            for (int j = r.length-1; j >= 0; j--) {
                s.set(r[j]);
            }
            rs[i] = s;
        }
        
        BondTable btab = m.getBondTable();
        
        boolean[] fixedR = new boolean[cssrl];
		
        // The last ring is the seed. Its atoms get z = 2, the mark that setXY with checkfixed
        // treats as already placed.
        int[] r = cssr[cssrl-1];
        double[] c = singleRingCoordinate(m, r, cb, btab, null, null, Debug);
        for (int i = 0; i < r.length; i++) {
            MolAtom a = m.getAtom(r[i]);
            a.setXYZ(c[2*i], c[2*i+1], 2.);
        }
        fixedR[cssrl-1] = true;
        
        BitSet fixedAtoms = new BitSet(ac);
        fixedAtoms.or(rs[cssrl-1]);
        // Every ring must be reachable from the last ring through pairs of shared atoms. Otherwise
        // fixedRingCount never reaches cssrl and the do-while below does not end. An empty cssr
        // fails already at cssr[cssrl-1].
        int fixedRingCount = 1;
        //cycle to check all rings if they have common atoms
        //with fixed ones (they can be placed already or during the loop)
        do {
            for (int i = 0; i < cssrl; i++) {
                //check if a common atom is fixed and place current ring
                BitSet fixed = new BitSet(ac);
                fixed.or(fixedAtoms);
                fixed.and(rs[i]);
                // A ring is placed only when at least two of its atoms, a shared bond, are already
                // fixed. One shared atom is not enough to orient it.
                if(!fixedR[i] && fixed.cardinality() > 1) {
                    r = cssr[i]; 
                    int[] fixedr = null;
                    //find another ring that contains the common atoms
                    for (int j = 0; j < cssrl && fixedr == null; j++) {
                        fixed.clear();
                        fixed.or(rs[i]);
                        fixed.and(rs[j]);
                        if(fixedR[j] && fixed.cardinality() > 1) {
                            fixedr = cssr[j];
                        }
                    }
                    // The search above stops right after a match, so fixed still holds the atoms
                    // shared with fixedr, which is the set the rearrangement needs.
                    rearrangeRingAccording(r, fixedr, fixed);
                    
                    //place atoms
                    int rl = r.length;
                    // This is the interior angle of a regular polygon: 120 degrees for rl = 6 and
                    // 108 degrees for rl = 5.
                    double fi = Math.PI - 2*Math.PI/rl;
                    // After the rearrangement r[0] and r[1] are the shared, already placed atoms,
                    // so placing starts at r[2] from the direction r[0] -> r[1].
                    for (int j = 1; j < rl; j++) {
                        int p = r[j-1]; // prev
                        int h = r[j]; //act
                        int n = r[(j+1)%rl]; //next
                        MolAtom ap = m.getAtom(p);
                        MolAtom ah = m.getAtom(h);
                        MolAtom an = m.getAtom(n);
                        MolBond b = m.getBond(btab.getBondIndex(n,h));
                        setXY(m, ap, ah, an, b, fi, false, shortenHbonds, 0);
                    }
                    fixedR[i] = true;
                    fixedRingCount++;
                    fixedAtoms.or(rs[i]);
                }
            }
        } while (fixedRingCount < cssrl);    
    }
    
    /** Collects the bonds of a ring.
     * @param r ring atom indexes
     * @param btab bond table
     * @return bitset with the bond indexes of the ring
     */
    private static BitSet generateRingBondSet(int[] r, BondTable btab) {
        BitSet s = new BitSet();
        int l = r.length;
        for (int i = 0; i < l; i++) {
            int h = r[i];
            int n = r[(i+1)%l]; 
            // This includes the closing bond r[l-1]-r[0].
            s.set(btab.getBondIndex(h,n));
        }
        return s;
    }
    
    /** Collects the atoms of a ring.
     * @param r ring atom indexes
     * @return bitset with the atom indexes of the ring
     */
    private static BitSet generateRingAtomSet(int[] r) {
        BitSet s = new BitSet();
        int l = r.length;
        for (int i = 0; i < l; i++) {
            s.set(r[i]);
        }
        return s;
    }

    /** Checks if mirroring the first coordinate set to the line through
     * (x_0, y_0) and (x_1, y_1) moves its center of mass closer
     * to the center of mass of the second coordinate set.
     * @param c1 first coordinates
     * @param c2 second coordinates
     * @return true if the mirrored center of mass is closer
     */
    private static boolean isCentOfMassAway(double x_0, double y_0, double x_1, double y_1, 
                                            double[] c1, double[] c2) {
        double[] cm1 = new double[2];
        // The arrays hold x,y pairs read from the end, so their lengths must be even.
        for (int i = c1.length-1; i >= 0; i--, i--) {
            cm1[1] += c1[i];
            cm1[0] += c1[i-1];
        }
        // An empty array gives 0/0 = NaN, and the final comparison then returns false.
        cm1[0] /= (double)(c1.length/2);
        cm1[1] /= (double)(c1.length/2);
        double[] cm2 = new double[2];
        for (int i = c2.length-1; i >= 0; i--, i--) {
            cm2[1] += c2[i];
            cm2[0] += c2[i-1];
        }
        cm2[1] /= (double)(c2.length/2);
        cm2[0] /= (double)(c2.length/2);
        double dist1_x = cm1[0] - cm2[0];
        double dist1_y = cm1[1] - cm2[1];
        double dist1 = dist1_x*dist1_x + dist1_y*dist1_y;
        mirrorCoords(x_0, y_0, x_1, y_1, cm1);
        double dist2_x = cm1[0] - cm2[0];
        double dist2_y = cm1[1] - cm2[1];
        double dist2 = dist2_x*dist2_x + dist2_y*dist2_y;
        return dist1 > dist2;
    }

    /** Builds the coordinates of a large ring as a polygon respecting
     * cis/trans information, then fits the systems of the smaller rings
     * sharing atoms with it onto the polygon.
     * @param idx index of the large ring
     * @param r ring sets
     * @param c ring coordinates
     * @param ringAtoms atom sets of the rings
     * @param rss ring systems
     * @param m molecular structure
     * @param Debug debugging flag
     * @return true if the polygon could be built
     */
    private static boolean largeRingFromPolygons(int idx, int[][] r, double[][] c, BitSet[] ringAtoms,
                                                 Vector<BitSet> rss, MoleculeGraph m, int Debug) {
        if(Debug > 3) System.err.println("\t\tlarge Ring From Polygons");
        
        int[] lr = r[idx];
        int l = lr.length;
        BitSet llset = ringAtoms[idx];
        BitSet common = new BitSet();
        BitSet cx = new BitSet();
        BitSet cc = new BitSet();
        //collect common atoms with small rings: cc inside a common chain, cx at its ends
        for (int i = r.length-1; i >= 0; i--) {
            // Rings with 10 or more atoms are not treated as small rings, and neither is the large
            // ring itself when l >= 10.
            if (r[i].length < 10) {
                common.clear();
                common.or(llset);
                common.and(ringAtoms[i]);
                if (common.cardinality() > 1) {
                    for (int j = 0; j < l; j++) {
                        int p = lr[(j-1+l)%l];
                        int h = lr[j];
                        int n = lr[(j+1)%l];
                        if (common.get(h)) {
                            if (common.get(p) && common.get(n)) {
                                cc.set(h);
                            } else {
                                cx.set(h);
                            }
                        }
                    }
                }
            }
        }
        
        BondTable btab = m.getBondTable();
        BitSet cb_f = new BitSet();
        BitSet tb_f = new BitSet();
        setupRingCisTransInfo(m, lr, btab, l, cb_f, tb_f);
        double[] coord = singleRingCoordinate(m, lr, null, btab, cb_f, tb_f, 0);
        boolean success = transformCoordinateAccordingToCisTrans(lr, coord, cx, cc, cb_f, tb_f, null, btab, Debug);
        if (!success) {
            //try with the reversed coordinate order
            for (int i = 1; i < l/2; i++) {
                // This swaps positions i and l-i and keeps index 0. For l = 8 it swaps 1-7, 2-6
                // and 3-5 and keeps 0 and 4.
                double t = coord[2*i];
                coord[2*i] = coord[2*(l-i)];
                coord[2*(l-i)] = t;
                t = coord[2*i+1];
                coord[2*i+1] = coord[2*(l-i)+1];
                coord[2*(l-i)+1] = t;
            }
            success = transformCoordinateAccordingToCisTrans(lr, coord, cx, cc, cb_f, tb_f, null, btab, Debug);
        }
        if(Debug > 3) System.err.println("large ring from polygons " + success);
        
        if (success) {
            c[idx] = coord;
            for (int j = rss.size()-1; j >= 0; j--) {
                BitSet s = rss.get(j);
                common.clear();
                for (int k = s.nextSetBit(0); k >= 0; k = s.nextSetBit(k+1)) {
                    common.or(ringAtoms[k]);
                }
                common.and(llset);
                //first and last common atom positions in the large ring
                int idx1 = -1;
                int idx2 = -1;
                // idx1 is the first matching position and idx2 keeps the last. With a single
                // common atom idx2 stays -1 and the system is left alone.
                for (int k = 0; k < l; k++) {
                    int h = lr[k];
                    if (common.get(h)) {
                        if (idx1 == -1) {
                            idx1 = k;
                        } else {
                            idx2 = k;
                        }
                    }
                }
                if (idx1 >= 0 && idx2 >= 0) {
                    transformCoordinatesToIndexes(idx1, idx2, r, c, idx, s);
                    if (!commonAtomCoordinateMatch(common, r, c, idx)) {
                        // Mirroring across the line through the two aligned anchor atoms keeps
                        // those anchors in place.
                        double[] p = new double[] {c[idx][2*idx1], c[idx][2*idx1+1], c[idx][2*idx2], c[idx][2*idx2+1]};
                        for (int k = s.nextSetBit(0); k >= 0; k = s.nextSetBit(k+1)) {
                            mirrorCoords(p[0], p[1], p[2], p[3], c[k]);
                        }
                    }
                    // The large ring joins the system only after the transform, so
                    // transformCoordinatesToIndexes does not move it.
                    s.set(idx);
                }
            }
        }
        return success;
    }

    /** Checks if the common atoms of ring idx are placed close
     * to their coordinates in the other rings.
     * @param cs common atom set
     * @param r ring sets
     * @param c ring coordinates
     * @param idx index of the ring
     * @return true if all common atoms match
     */
    private static boolean commonAtomCoordinateMatch(BitSet cs, int[][] r, double[][] c, int idx) {
        int[] lr = r[idx];
        int l = lr.length;
        for (int i = 0; i < l; i++) {
            int h = lr[i];
            if (cs.get(h)) {
                double[] llcoord = new double[] {c[idx][2*i], c[idx][2*i+1]};
                double[] coord = getCoordinates(h, idx, r, c);
                double dx = llcoord[0] - coord[0];
                double dy = llcoord[1] - coord[1];
                // The tolerance is (1.54/3)^2 = 0.51333^2, compared with the squared distance.
                if (dx*dx + dy*dy > 0.2635111111111111) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /** For the ring with index idx, marks the rings with greater index
     * that have at least one common bond with this ring.
     * @param idx ring index
     * @param ringBonds bond sets of the rings
     * @return array in the length of rings, true where a ring shares a bond with ring idx
     */
    private static boolean[] locateCommonRings(int idx, BitSet[] ringBonds) {

        int l = ringBonds.length;
        boolean[] commonrings = new boolean[l];
        BitSet largeRB = ringBonds[idx];
        BitSet cs = new BitSet();
        cs.or(largeRB);
        // Only rings with an index greater than idx are examined; all other entries stay false.
        for (int i = l-1; i > idx; i--) {
            cs.and(ringBonds[i]);
            if (cs.cardinality() > 0) {
                commonrings[i] = true;
            }
            cs.clear();
            cs.or(largeRB);
        }
        return commonrings;
    }

    /** Moves the ring systems joined to ring idx onto its common atoms,
     * choosing the mirror side by the centers of mass, then copies the
     * coordinates of the common atoms back into ring idx.
     * @param idx index of actual ring
     * @param join rings to be joined to the actual ring
     * @param c ring coordinates
     * @param r ring sets
     * @param rss ring systems
     * @param ringAtoms atom sets of the rings
     */
    private static void setCoordinatesFromRings(int idx, boolean[] join, double[][] c, 
                                                int[][] r, Vector<BitSet> rss, BitSet[] ringAtoms) {
        int[] lr = r[idx];
        int l = lr.length;
        
        //moved systems
        boolean[] moved = new boolean[join.length];
        BitSet commonAtoms = new BitSet();
        BitSet commonAtomsWithActuatSystem = new BitSet();
        //go through all ring systems which could be
        //mirrored to actual system
        for (int i = join.length-1; i >= 0; i--) {
            if (join[i] && !moved[i]) {
                commonAtomsWithActuatSystem.clear();
                commonAtomsWithActuatSystem.or(ringAtoms[idx]); //all atoms in actual ring
                BitSet rs = null;
                //locate the system containing this ring
                for (int j = rss.size()-1; j >= 0; j--) {
                    BitSet s = rss.get(j);
                    // The last system in rss that contains ring i is used.
                    if (s.get(i)) {
                        rs = s;
                        break;
                    }
                }
                //no system to join
                if (rs == null) {
                    continue;
                }
                
                //collect atoms of the moved system
                BitSet atomSystemSet = new BitSet(); 
                for (int j = rs.nextSetBit(0); j >= 0; j = rs.nextSetBit(j+1)) {
                    atomSystemSet.or(ringAtoms[j]);
                    moved[j] = true;
                }
                
                commonAtomsWithActuatSystem.and(atomSystemSet); 
                
                //Find the first and last atoms of the common chain in the actual ring
                int idx1 = -1;
                int idx2 = -1;
                // Scanning downwards, the final idx1 and idx2 are the lowest positions where a
                // chain starts or ends. If the whole ring lies in the system, neither is set and
                // the system is skipped.
                for (int j = l-1; j >= 0; j--) {
                    int p = lr[(j+l-1)%l];
                    int h = lr[j];
                    int n = lr[(j+1)%l];
                    if (atomSystemSet.get(h) && !atomSystemSet.get(p)) {
                        idx1 = j;
                    } else if (atomSystemSet.get(h) && !atomSystemSet.get(n)) {
                        idx2 = j;
                    }
                }
                
                if (idx1 >= 0 && idx2 >= 0) {
                    BitSet nonCommonAtoms = new BitSet(l);
                    nonCommonAtoms.or(ringAtoms[idx]);
                    double[] cm = calcCM(c[idx], lr, nonCommonAtoms);
                    
                    //transform system (atomset) coordinates to nice position
                    transformCoordinatesToIndexes(idx1, idx2, r, c, idx, rs);
                    
                    //distance of the centers before mirroring
                    double[] cms = new double[2];
                    int n = 0;
                    for (int j = rs.nextSetBit(0); j >= 0; j = rs.nextSetBit(j+1)) {
                        double[] tmp = calcCM(c[j]);
                        cms[0] += tmp[0];
                        cms[1] += tmp[1];
                        n++;
                    }
                    // n is at least 1, because rs contains ring i.
                    cms[0] /= n;
                    cms[1] /= n;
                    double dx = cm[0] - cms[0];
                    double dy = cm[1] - cms[1];
                    double d1 = Math.sqrt(dx*dx + dy*dy);
                    
                    // The system ends on the side where its averaged ring centers are farther from
                    // the center computed for the actual ring. Mirroring twice restores the
                    // coordinates.
                    double[] p = new double[] {c[idx][2*idx1], c[idx][2*idx1+1], c[idx][2*idx2], c[idx][2*idx2+1]};
                    for (int j = rs.nextSetBit(0); j >= 0; j = rs.nextSetBit(j+1)) {
                        mirrorCoords(p[0], p[1], p[2], p[3], c[j]);
                    }
                    
                    //distance of the centers after mirroring
                    cms[0] = 0;
                    cms[1] = 0;
                    n = 0;
                    for (int j = rs.nextSetBit(0); j >= 0; j = rs.nextSetBit(j+1)) {
                        double[] tmp = calcCM(c[j]);
                        cms[0] += tmp[0];
                        cms[1] += tmp[1];
                        n++;
                    }
                    cms[0] /= n;
                    cms[1] /= n;
                    dx = cm[0] - cms[0];
                    dy = cm[1] - cms[1];
                    double d2 = Math.sqrt(dx*dx + dy*dy);
                    
                    //mirror back if the original side was farther
                    if (d1 > d2) {
                        for (int j = rs.nextSetBit(0); j >= 0; j = rs.nextSetBit(j+1)) {
                            mirrorCoords(p[0], p[1], p[2], p[3], c[j]);
                        }	
                    } 
                    
                    //copy coordinates of the common atoms into the main ring
                    double[] llc = c[idx];
                    for (int j = l-1; j >= 0; j--) {
                        int h = lr[j];
                        if (atomSystemSet.get(h)) {	// the atom is in the new system?
                            double[] coord = getCoordinates(h, idx, r, c); 
                            llc[2*j] = coord[0];
                            llc[2*j+1] = coord[1];
                        }
                    }
                }
                
                //rs contains already mirrored systems
                rs.set(idx);
            }
            commonAtoms.or(commonAtomsWithActuatSystem);
            moved[i] = true;
        }		
    }
	
    /** Joins all systems containing the given ring into the first such system
     * and removes the others from the Vector.
     * @param s Vector containing BitSets of ring indexes
     * @param idx index of the ring whose systems are joined
     */
    private static void joinSystems(Vector<BitSet> s, int idx) {
        int l = s.size();
        for (int i = 0; i < l; i++) {
            BitSet ss = s.get(i);
            if (ss.get(idx)) {
                // This runs downwards so that removeElementAt does not shift the entries still to
                // be checked.
                for (int j = l-1; j >= i+1; j--) {
                    BitSet js = s.get(j);
                    if (js.get(idx)) {
                        ss.or(js);
                        s.removeElementAt(j);
                    }
                }
                return;
            }
        }
    }
	
    /** Transform coordinates of a system so that its atoms at idx1 and idx2
     * of the actual ring get to their positions in the actual ring.
     * @param idx1 index of first common atom in actual ring
     * @param idx2 index of second common atom in actual ring
     * @param r ring sets
     * @param c coordinates
     * @param idx index of actual ring
     * @param rs bitset representing a set of systems
     */
    private static void transformCoordinatesToIndexes(int idx1, int idx2, int[][] r, double[][] c, int idx, BitSet rs) {
        double[] llc = c[idx]; //coordinates of actual ring system
        int atomIdx1 = r[idx][idx1];
        int atomIdx2 = r[idx][idx2];
        double[] coord = getCoordinates(atomIdx1, idx, r, c); 
        
        CTransform3D T = new CTransform3D(); //transform to ideal place
        // The translation must come first, because the rotation below turns about the target
        // position of atom idx1. Only translation and rotation are applied, so atom idx2 matches
        // exactly only when its distance to atom idx1 is the same in both rings.
        T.setTranslation(llc[idx1*2]-coord[0], llc[idx1*2+1]-coord[1], 0);
        for (int j = rs.nextSetBit(0); j >= 0; j = rs.nextSetBit(j+1)) {
            transform(c[j], T);
        }
        
        coord = getCoordinates(atomIdx2, idx, r, c); 
        
        //rotate to be in the same direction
        DPoint3 p = new DPoint3();
        p.x = llc[idx1*2];
        p.y = llc[idx1*2+1];
        // phi is the difference between the direction from p to atom idx2 in the actual ring and
        // the direction to its current position in the system.
        double phi = p.angle2D(llc[idx2*2], llc[idx2*2+1]) - p.angle2D(coord[0], coord[1]);
        T.setRotation(0, 0, 1, phi);        
        T.setRotationCenter(p);
        for (int j = rs.nextSetBit(0); j >= 0; j = rs.nextSetBit(j+1)) {
            transform(c[j], T);
        }
    }

    /** Mirrors coordinates to the line through (x_0, y_0) and (x_1, y_1).
     * @param c coordinates (x, y pairs)
     */
    private static void mirrorCoords(double x_0, double y_0, double x_1, double y_1, double[] c) {
        double n_x = x_0 - x_1;
        double n_y = y_0 - y_1;
        // The two line points must differ; otherwise n_l is 0 and every result is NaN.
        double n_l = Math.sqrt(n_x*n_x + n_y*n_y);
        n_x /= n_l;
        n_y /= n_l;
        for (int i = c.length-1; i >= 0; i--, i--) {
            double y = c[i];
            double x = c[i-1];
            //projection to the line
            double d = (x-x_0)*n_x + (y-y_0)*n_y;
            // This is the reflection P' = 2*foot - P. For the line through (0,0) and (1,0), n =
            // (-1,0); the point (2,3) has d = -2, foot (2,0), and maps to (2,-3).
            c[i] = -y + 2*(y_0 + n_y*d);
            c[i-1] = -x + 2*(x_0 + n_x*d);
        }
    }

    /** Rotates the ring so that its first bond is a common one.
     * @param r ring atom indexes
     * @param cs common atom set
     * @return false if the ring has no common bond
     */
    private static boolean rearrangeRingTohaveCommonAtFirst(int[] r, BitSet cs) {
        int rl = r.length;
        for (int i = 0; i < rl; i++) {
            int h = r[i];
            int n = r[(i+1)%rl];
            if (cs.get(h) && cs.get(n)) {
                int[] tmp = new int[rl];
                // Rotates in place so the common bond comes first. For example, {a,b,c,d} with b
                // and c common becomes {b,c,d,a}. When no bond is common, r is left unchanged.
                System.arraycopy(r, i, tmp, 0, rl-i);
                System.arraycopy(r, 0, tmp, rl-i, i);
                System.arraycopy(tmp, 0, r, 0, rl);
                return true;
            }
        }
        return false;
    }

    /** Orders r1 opposite to r2 along their first common bond
     * and rotates r1 to start with a common bond.
     * @param r1 ring to be rearranged
     * @param r2 already placed ring
     * @param cs common atom set
     */
    private static void rearrangeRingAccording(int[] r1, int[] r2, BitSet cs) {
        int l = r1.length;
        // Only bonds r1[i]-r1[i+1] inside the array are tested here; the closing bond
        // r1[l-1]-r1[0] is never used to pick the direction.
        for (int i = 0; i < l-1; i++) {
            int idx = r1[i];
            int idx_n = r1[i+1];
            if (!cs.get(idx) || !cs.get(idx_n)) {
                continue;
            }
            int j;
            for (j = r2.length-1; j >= 0 && r2[j] != idx; j--) {}
            // Diagnostics print only when errorLevel is 1. With the default of 0, a shared atom
            // missing from r2 leaves j at -1 and the method carries on silently.
            if (j < 0 && errorLevel == 1) {
                System.err.println(" Error rearranging rings at idx loc");
            }
            int j1 = j;
            for (j = r2.length-1; j >= 0 && r2[j] != idx_n; j--) {}
            if (j < 0 && errorLevel == 1) {
                System.err.println(" Error rearrangingr rings at idx_n loc");
            }
            int l2 = r2.length;
            // If r2 walks the shared bond idx -> idx_n in the same direction as r1, r1 is flipped,
            // so the two rings run along their common bond in opposite directions.
            if ((j1+1)%l2 == j) {
                flipRing(r1);
            } else if ((j1-1+l2)%l2 != j && errorLevel == 1) {
                System.err.println(" Error rearranging rings " + j1 + " " + j);
            }
            break;
        }
        if (!rearrangeRingTohaveCommonAtFirst(r1, cs) && errorLevel == 1) {
            System.err.println(" Error rearrangingr rings");
        }
    }

    /** Places atom an next to ac, rotating the direction of ao by angle fi.
     * @param m molecular structure
     * @param ao previous atom
     * @param ac central atom
     * @param an atom to be placed
     * @param bnew bond between ac and an
     * @param fi angle
     * @param checkfixed true to leave already fixed atoms in place
     * @param shortenHbonds true to shorten H-bonds
     * @param Debug debugging flag
     */
    private static void setXY(MoleculeGraph m, MolAtom ao, MolAtom ac, MolAtom an, MolBond bnew, double fi,
                              boolean checkfixed, boolean shortenHbonds, int Debug) {
        // With checkfixed, an atom whose z is already 2 keeps its place.
        if (!checkfixed || an.getZ() != 2.) {
            double l = getDesiredBondLength(bnew, shortenHbonds);
            double dx = ao.getX() - ac.getX();
            double dy = ao.getY() - ac.getY();
            double c = Math.cos(fi);
            double s = Math.sin(fi);
            double dxn = c*dx - s*dy;
            double dyn = c*dy + s*dx;
            // Dividing by dn makes the new bond length l whatever the length of ao-ac. ao and ac
            // must not coincide.
            double dn = Math.sqrt(dxn*dxn + dyn*dyn);
            an.setXYZ(ac.getX() + dxn/dn*l, ac.getY() + dyn/dn*l, 2.);
            if(Debug > 7) {
                System.err.println("atom " + (m.indexOf(an)+1) + "  angle " + (m.indexOf(ao)+1) + "-"
                                   + (m.indexOf(ac)+1) + "-" + (m.indexOf(an)+1) + ":   " + fi/Math.PI*180);
            }
        }
    }

    /** Places c2 at bond length distance from c1, rotating the direction of c0 by angle fi.
     * @param c0 previous coordinates
     * @param c1 central coordinates
     * @param c2 coordinates to be set
     * @param fi angle
     */
    private static void setXY(double[] c0, double[] c1, double[] c2, double fi) {
        // With c1 = (0,0), c0 = (1,0) and fi = PI/2, c2 becomes (0, 1.54).
        double l = 1.54;
        double dx = c0[0] - c1[0];
        double dy = c0[1] - c1[1];
        double c = Math.cos(fi);
        double s = Math.sin(fi);
        double dxn = c*dx - s*dy;
        double dyn = c*dy + s*dx;
        double dn = Math.sqrt(dxn*dxn + dyn*dyn);
        c2[0] = c1[0] + dxn/dn*l;
        c2[1] = c1[1] + dyn/dn*l;
    }
}

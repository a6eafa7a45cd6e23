package beldetia.calculations.clean;
import beldetia.common.util.IntVector;
import beldetia.core.calculations.AtomBranchCoords;
import beldetia.core.util.BondTable;
import beldetia.core.util.GeomUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;

public class Clean2D implements StereoConstants {

    private static int errorLevel = 0;

    /**
     * A value of 0 means no time limit.
     */
    private long timeLimit = debugLevel < 4 ? 2000 : 0; //in milliseconds
    
    private int[][] cssr;
    private int[][] ctab;
    private int[] fragID;
    private double[][] intang;

    /** Contains the ring-indices for every atoms. an atom can be in none, one or more rings, in the latter case
     * the rings (or at least the digits being the corresponding ring's index in the smallest ring set) are
     * stored in this array.
     */
    private int[][] atomInRing;
   

    /**
     * Only atoms that exist on entry are visited, so added hydrogens are never given hydrogens
     * themselves. Each eligible atom gets at most one hydrogen, placed 1.54 away.
     */
    private static void addExplicitHydrogens(MoleculeGraph m, boolean addToFixed) {
        int ac = m.getAtomCount();
        for (int i = 0; i < ac; i++) {
            MolAtom a = m.getAtom(i);
            int ec = a.getBondCount();
            boolean triplebond = false;
            for (int j = 0; j < ec && !triplebond; j++) {
                if (a.getBond(j).getType() == MolBond.TRIPLE)
                    triplebond = true;
            }
            if (!triplebond && ec < 3 && 
                    (!addToFixed || a.getZ() == 2.0) &&
                    a.getAtno() != 135) {
                double[] angles = AtomBranchCoords.branchAngles2d(a, 1);
                double phi0 = angles[0];
                double dphi = angles[1];
                double phi = phi0 + dphi;
                double x = a.getX() + 1.54 * Math.cos(phi);
                double y = a.getY() + 1.54 * Math.sin(phi);
                double z = addToFixed ? 2.0 : 0;
                MolAtom H = new MolAtom(1, x, y, z);
                MolBond b = new MolBond(a, H);
                m.add(H);
                m.add(b);
            }
        }
    }
    
    /**
     * Removes every atom whose flag lacks the fix bits, keeping only the fixed ones. Removal runs
     * from the highest index down so the indices still to be removed stay valid. Returns the
     * number of fixed atoms.
     */
    private static int generateFixMesh(MoleculeGraph m, int[] f, int fix, IntVector mesh) {
        MoleculeGraph mf = m.clone();
        for (int i = f.length-1; i >= 0; i--) {
            if ((f[i]&fix) == 0) {
                mf.removeAtom(i);
            }
        }
        // conv maps an atom index in the reduced copy back to its index in m. This relies on the
        // copy keeping the atom order of m.
        int[] conv = new int[mf.getAtomCount()];
        int n = 0;
        for (int i = 0; i < f.length; i++) {
            if ((f[i]&fix) != 0) {
                conv[n] = i;
                n++;
            }
        }
        MoleculeGraph[] frags = mf.findFrags(SelectionMolecule.class, 1);
        for (int i = 0; i < frags.length; i++) {
            MoleculeGraph frag = frags[i];
            for (int j = 0; j < frag.getAtomCount(); j++) {
                MolAtom node = frag.getAtom(j);
                int l = node.getBondCount();
                if (l > 1) {
                    int idx1 = conv[mf.indexOf(node)];
                    for (int k = 0; k < l; k++) {
                        MolAtom ligand = node.getLigand(k);
                        int idx2 = conv[mf.indexOf(ligand)];
                        addIfNotIn(idx1, idx2, mesh);
                    }
                }
            }
            // -1 separates the pair lists of successive fragments. Edges come only from atoms with
            // more than one bond, so a two-atom fragment adds no pairs.
            if (mesh.size() > 0) {
                mesh.add(-1);
            }
        }
        return n;
    }
    
    /**
     * v holds flat index pairs with -1 separators between them. A separator is skipped alone, and
     * a pair counts as present in either order, so (3,5) blocks (5,3).
     */
    private static void addIfNotIn(int idx1, int idx2, IntVector v) {
        for (int i = 0; i < v.size(); i++) {
            int id1 = v.get(i);
            if (id1 >= 0) {
                i++;
                int id2 = v.get(i);
                if ((id1 == idx1 && id2 == idx2) || (id1 == idx2 && id2 == idx1))
                    return;
            }
        }
        v.add(idx1);
        v.add(idx2);
    }
    
    /**
     * Rotates the molecule to a preferred orientation: along its longest chain
     * if that is long enough, otherwise according to its rings.
     */
    private static void orientMolecule(MoleculeGraph m, int[][] ctab, BondTable btab, int[] atomFlags, int[] fragID, int[][] cssr, int[][] atomInRing) {
        // The chain must have more atoms than there are rings to win over ring-based orientation.
        // For example, 3 rings need at least 4 chain atoms.
        int minChainLength = cssr.length + 1;
        if (rotateToLongestTransChain(ctab, btab, m, atomFlags, fragID, minChainLength)) {
            return;
        }
        CTransform3D R = new CTransform3D();
        if (cssr != null && cssr.length > 0) {
            int[] ringsystem = null;
            // An entry longer than 1 marks an atom shared by several rings. The atom in the most
            // rings seeds the system, and on a tie the highest index is kept.
            for (int i = atomInRing.length-1; i >= 0; i--) {   //align the largest scc to X axis
                int ainr = atomInRing[i].length;
                if (ainr > 1 &&
                        (ringsystem == null || ainr > ringsystem.length)) {
                    ringsystem = atomInRing[i];
                }
            }
            if (ringsystem == null) {   //no ringsystem
                //rotate the first ring around its center so that its most connected atom points up
                DPoint3 c = new DPoint3();
                MolAtom ref = null;
                int[] r = cssr[0];
                if (!isCrownEther(m, r)) {
                    for (int i = r.length-1; i >= 0; i--) {
                        final MolAtom a = m.getAtom(r[i]);
                        c.x += a.getX();
                        c.y += a.getY();

                        if (ref == null ||
                                ref.getBondCount() < a.getBondCount()) {
                            ref = a;
                        }
                    }
                    c.x /= r.length;
                    c.y /= r.length;
                    // Turns the ring about its centre so its most bonded atom ends up straight
                    // above the centre, at an angle of pi/2.
                    final double phi = Math.PI / 2.0 - c.angle2D(ref.getX(), ref.getY());
                    R.setRotation(0, 0, 1, phi);
                    R.setRotationCenter(c);
                    m.transform(R);
                }
            } else {
                IntVector rSystem = new IntVector();
                for (int i = ringsystem.length-1; i >= 0; i--) {
                    rSystem.add(ringsystem[i]);
                }
                // rSystem grows while it is scanned. Every ring that shares an atom with a
                // collected ring is appended, until the fused system is closed.
                for (int i = 0; i < rSystem.size(); i++) {
                    final int r_idx = rSystem.get(i);
                    int[] r = cssr[r_idx];
                    for (int j = r.length-1; j >= 0; j--) {
                        final int[] r_idxes = atomInRing[r[j]];
                        for (int k = r_idxes.length-1; k >= 0; k--) {
                            if (!rSystem.contains(r_idxes[k]))
                                rSystem.add(r_idxes[k]);
                        }
                    }
                }
                int l = rSystem.size();
                double[][] rc = new double[l][2];
                for (int i = 0; i < l; i++) {
                    int[] r = cssr[rSystem.get(i)];
                    for (int j = r.length-1; j >= 0; j--) {
                        final MolAtom a = m.getAtom(r[j]);
                        rc[i][0] += a.getX();
                        rc[i][1] += a.getY();
                    }
                    rc[i][0] /= r.length;
                    rc[i][1] /= r.length;
                }
                // With exactly two ring centres, those two already form the axis.
                if(rc.length>2)
                    shortAccordingToDistance(rc);
                DPoint3 c = new DPoint3(rc[0][0], rc[0][1], 0);
                double phi = c.angle2D(rc[1][0], rc[1][1]);
                // Rotates so the line between the two farthest ring centres lies along the X axis.
                R.setRotation(0.0, 0.0, 1.0, -phi);
                R.setRotationCenter(c);
                m.transform(R);
            }
        } else {
            rotateToLongestTransChain(ctab, btab, m, atomFlags, fragID, 0);
        }
    }
    
    private static void translateToCenter(DPoint3 c, MoleculeGraph m) {
        CTransform3D R = new CTransform3D();
        // A null centre leaves m untouched. Only x and y are shifted.
        if (c != null) {
            DPoint3 center2 = m.calcCenter();
            R.setIdentity();
            R.setTranslation(c.x - center2.x, c.y - center2.y, 0.0);
            m.transform(R);
        }
    }
    
    private static boolean rotateToLongestTransChain(int[][] ctab, BondTable btab, MoleculeGraph m, int[] atomFlags, int[] fragID, int minChainLength) {
        final int l = atomFlags.length;
        // The last element of fragID holds the id count, and the low 16 bits of each atom entry
        // hold its id. Ids must stay below that count to index sizes, and id 0 is never counted.
        final int size_l = fragID[fragID.length-1];
        final int[] sizes = new int[size_l];
        for (int i = 0; i < l; i++) {
            final int id = fragID[i] & 0xffff;
            if ((atomFlags[i] & 2) != 0 && id > 0)
                sizes[id]++;
        }
        int longest = 0;
        int id = -1;
        for (int i = 1; i < size_l; i++) {
            if (sizes[i] > longest) {
                longest = sizes[i];
                id = i;
            }
        }
        if (longest < minChainLength)
            return false;
        
        boolean smallfragBond = false;
        // Only reachable when minChainLength is 0. The last atom carrying flag 0x20 decides the
        // id.
        if (longest == 0) {
            for (int i = 0; i < l; i++) {
                final int fid = fragID[i] & 0xffff;
                if ((atomFlags[i] & 0x20) != 0 && fid > 0) {
                    id = fid;
                    smallfragBond = true;
                }
            }
        }

        int cidx1;
        MolAtom a1 = null;
        MolAtom a2 = null;
        if (id > 0) {
            cidx1 = -1;
            for (int i = 0; i < l; i++) {
                final int fid = fragID[i] & 0xffff;
                if (fid == id) {
                    cidx1 = i;
                    break;
                }
            }
            if (cidx1 < 0)
                return false;
            int cidx2 = getLigandWithID(id, ctab[cidx1], fragID);
            if (cidx2 < 0)
                return false;
            int idx1 = getChainEnd(id, cidx1, cidx2, ctab, fragID);
            // With an even atom count, the first end is moved one atom inward along the chain. The
            // other end is then found by walking from cidx2 in the opposite direction.
            if (longest % 2 == 0) {
                if (!smallfragBond)
                    idx1 = getLigandWithID(id, ctab[idx1], fragID);
            }
            a1 = m.getAtom(idx1);
            a2 = m.getAtom(getChainEnd(id, cidx2, cidx1, ctab, fragID));
        } else {   //three-atom molecule: use its two terminal atoms
            if (l != 3)
                return false;
            for (int i = 0; i < l; i++) {
                MolAtom a = m.getAtom(i);
                if (a.getBondCount() == 1) {
                    if (a1 == null)
                        a1 = a;
                    else if (a2 == null)
                        a2 = a;
                }
            }
        }
        DPoint3 p1 = a1.getLocation();
        double fi = p1.angle2D(a2.getX(), a2.getY());
        // The fallback fragment found through flag 0x20 is turned by an extra 30 degrees.
        fi = smallfragBond? fi - Math.PI/6 : fi;
        CTransform3D T = new CTransform3D();
        T.setIdentity();
        T.setRotation(0.0, 0.0, 1.0, -fi);
        T.setRotationCenter(p1);
        m.transform(T);
        
        return true;
    }
    
    /**
     * Walks recursively along neighbours that share the id, never stepping back to from, and
     * returns the last atom reached. The recursion depth equals the length of the walk. At a
     * branch, the neighbour listed last is followed.
     */
    private static int getChainEnd(int id, int idx, int from, int[][] ctab, int[] fragID) {
        final int[] an = ctab[idx];
        for (int i = an.length-1; i >= 0; i--) {
            final int n = an[i];
            final int fID = fragID[n] & 0xffff;
            if (fID == id && from != n)
                return getChainEnd(id, n, idx, ctab, fragID);
        }
        return idx;
    }
    
    /**
     * Returns the neighbour listed last that has the id, or -1 if none has it.
     */
    private static int getLigandWithID(int id, int[] an, int[] fragID) {
        for (int i = an.length-1; i >= 0; i--) {
            final int n = an[i];
            final int fID = fragID[n] & 0xffff;
            if (fID == id)
                return an[i];
        }
        return -1;
    }

    /**
     * Moves the two points that are farthest from each other to the first two positions.
     */
    private static void shortAccordingToDistance(double[][] c) {
        final int l = c.length;
        double maxd = 0;
        int max_i = -1, max_j = -1; 
        double d = 0;
        for (int i = 0; i < l-1; i++) {
            double[] c1 = c[i];
            for (int j = i+1; j < l; j++) {
                double[] c2 = c[j];
                d = dist2(c1, c2);
                if (maxd < d) {
                    maxd = d;
                    max_i = i; max_j = j;
                }
            }
        }
        double[] tmp = c[0];
        c[0] = c[max_i];
        c[max_i] = tmp;
        tmp = c[1];
        c[1] = c[max_j];
        c[max_j] = tmp;
    }

    private static void transformAtomFlagsAndIDs(int[] f, int[] of, int[] iDs, int[] oIds, MoleculeGraph m) {
        int n = 0;
        int ac = f.length;
        for (int i = 0; i < ac; i++) {
            // Atoms with z equal to 5.0 keep their entries. All others take the packed old values
            // in order.
            if (m.getAtom(i).getZ() != 5.0) {
                f[i] = of[n];
                iDs[i] = oIds[n++];
            }
        }
        // Copies the trailing id count across.
        iDs[iDs.length-1] = oIds[oIds.length-1];
    }
    
    private static boolean inpoly(double[] r, double[] c) {
        boolean inp = false;
        double ax = c[0];
        double ay = c[1];
        int rl = r.length/2;
        for (int i = 0, j = rl-1; i < rl; j = i++) {
            int n = i*2;
            int k = j*2;
            // Even-odd ray casting over r, a flat array of x,y vertex pairs. The half-open y test
            // counts a shared vertex only once. It also means the division runs only when the
            // edge's two y values differ.
            if ( ( ((r[n+1] <= ay) && (ay < r[k+1])) 
                    ||
                   ((r[k+1] <= ay) && (ay < r[n+1])) 
                 )
                 &&
                 (ax < (r[k] - r[n]) 
                   * 
                   (ay - r[n+1]) / (r[k+1] - r[n+1])
                   +
                   r[n])
                ) {
                inp = !inp;
            }
        }       
        return inp;
    }

    private static double calcDist(MolBond b1, MolBond b2) {
        MolAtom a1 = b1.getAtom1();
        MolAtom a2 = b1.getAtom2();
        double x11 = a1.getX(), y11 = a1.getY(), x12 = a2.getX(), y12 = a2.getY();
        a1 = b2.getAtom1();
        a2 = b2.getAtom2();
        double x21 = a1.getX(), y21 = a1.getY(), x22 = a2.getX(), y22 = a2.getY();
        
        double x12x11 = x12 - x11,
               x11x21 = x11 - x21,
               y12y11 = y12 - y11,
               y11y21 = y11 - y21,
               x22x21 = x22 - x21,
               y22y21 = y22 - y21;

        double l1 = x12x11*x12x11 + y12y11*y12y11,
               sqrl1 = Math.sqrt(l1),
               d1 = (-x11x21*x12x11 + -y11y21*y12y11) / l1;
        // 999 marks an endpoint whose perpendicular foot falls outside the other segment. If every
        // foot does, the code falls through to the endpoint-distance pass below.
        d1 =  d1>=0 && d1<=1 ? Math.abs((y11y21*x12x11 - x11x21*y12y11)/sqrl1) : 999;
        double d2 =  (((x22-x11)*x12x11 + (y22-y11)*y12y11) / l1);
        d2 =  d2>=0 && d2<=1 ? Math.abs(((y11-y22)*x12x11 - (x11-x22)*y12y11)/sqrl1) : 999;
        double db1 = Math.min( d1, d2 );

        double l2 = x22x21*x22x21 + y22y21*y22y21,
               sqrl2 = Math.sqrt(l2);
        d1 = (x11x21*x22x21 + y11y21*y22y21)/l2;
        d1 =  d1>=0 && d1<=1 ? Math.abs((-y11y21*x22x21 - -x11x21*y22y21)/sqrl2) : 999;
        d2 = (((x12-x21)*x22x21 + (y12-y21)*y22y21) / l2);
        d2 =  d2>=0 && d2<=1 ? Math.abs(((y21-y12)*x22x21 - (x21-x12)*y22y21)/sqrl2) : 999;
        d2 =  d2>=0 && d2<=1 ? d2 : 999;
        double db2 = Math.min( d1, d2 );

        double r = Math.min( db1, db2 );

        if(r < 998) return r;

        double r2 = (-x11x21*x12x11 + -y11y21*y12y11) / sqrl1;
        if(r2 < 0)      d1 = Math.sqrt(x11x21*x11x21 + y11y21*y11y21);
        else if(r2 > 1) d1 = Math.sqrt((x12-x21)*(x12-x21) + (y12-y21)*(y12-y21));
        else            d1 = (y11y21*x12x11 - x11x21*y12y11)/sqrl1;

        r2 = ((x22-x11)*x12x11 + (y22-y11)*y12y11) / sqrl1;
        if(r2 < 0)      d2 = Math.sqrt((x11-x22)*(x11-x22) + (y11-y22)*(y11-y22));
        else if(r2 > 1) d2 = Math.sqrt((x12-x22)*(x12-x22) + (y12-y22)*(y12-y22));
        else            d2 = ((y11-y22)*x12x11 - (x11-x22)*y12y11) / sqrl1;

        db1 = Math.min( Math.abs(d1), Math.abs(d2) );

        r2 = (x11x21*x22x21 + y11y21*y22y21) / sqrl2;
        if(r2 < 0)      d1 = Math.sqrt(-x11x21*-x11x21 + -y11y21*-y11y21);
        else if(r2 > 1) d1 = Math.sqrt((x22-x11)*(x22-x11) + (y22-y11)*(y22-y11));
        else            d1 = (-y11y21*x22x21 - -x11x21*y22y21)/sqrl2;

        r2 = ((x12-x21)*x22x21 + (y12-y21)*y22y21) / sqrl2;
        if(r2 < 0)      d2 = Math.sqrt((x21-x12)*(x21-x12) + (y21-y12)*(y21-y12));
        else if(r2 > 1) d2 = Math.sqrt((x22-x12)*(x22-x12) + (y22-y12)*(y22-y12));
        else            d2 = ((y21-y12)*x22x21 - (x21-x12)*y22y21)/sqrl2;

        db2 = Math.min( Math.abs(d1), Math.abs(d2) );

        return Math.min( db1, db2 );
    }

    public static boolean crossing(MolBond e1, MolBond e2) {
        return GeomUtil.crossing(e1, e2);
    }

    private static boolean common3(int i1, int i2, int i3, int i4) {
        int n = 0;
        if(i1 == i2) n++;
        if(i1 == i3) n++;
        if(i1 == i4) n++;
        if(i2 == i3) n++;
        if(i2 == i4) n++;
        if(i3 == i4) n++;
        // True only when at least three of the four indices are equal, as in (1,1,1,2), where
        // three pairs match. Two separate pairs such as (1,1,2,2) give 2 and return false.
        return n > 2 ? true : false;
    }

    private static double convertToPos(double phi) {
        
        // The result lies in [0, 2pi), and NaN gives 0. For example, -pi/2 becomes 3pi/2. Below
        // -2pi the remainder is still negative, so the method recurses.
        if(Double.isNaN(phi)) return 0.0;
        double phic = (phi + Math.PI*2) % (Math.PI*2);
        return phic>=0 ? phic : convertToPos(phic);
    }

    private static void copy(double[][] from, double[][] to) {
        for (int i = from.length-1; i >= 0; i--) {
            System.arraycopy(from[i], 0, to[i], 0, from.length);
        }
    }
    
    /**
     * Two independent deadlines, and a limit of 0 or less turns its deadline off. A message is
     * printed only at errorLevel 1.
     */
    private static boolean timeLimit(long start, long limit, long start2, long limit2) {
        if (limit > 0) {
            boolean limitReached = start + limit < System.currentTimeMillis(); 
            if (limitReached && errorLevel == 1)
                System.err.println("Time limit " + limit/1000 + "s reached.");
            if (limitReached) {
                return true;
            }
        }
        if (limit2 > 0) {
            boolean limitReached = start2 + limit2 < System.currentTimeMillis(); 
            if (limitReached && errorLevel == 1)
                System.err.println("Time limit " + limit2/1000 + "s reached.");
            if (limitReached) {
                return true;
            }
        }
        return false;
    }

    private static final void fillCoordinates(int[] idxes, double[] c, BondTable btab, double[][] intang, MoleculeGraph m) {
        double[] c0 = new double[2];
        double[] c1 = new double[2];
        double[] c2 = new double[2];
        int l = idxes.length;
        c[0] = 0.0;
        c[1] = 0.0;
        // The first atom sits at the origin and the second at (1.54, 0). Each later atom follows
        // from the two before it and the stored angle between their bonds. c needs at least 2 *
        // idxes.length entries, and never fewer than 4.
        c[2] = 1.54;
        c[3] = 0.0;
        for (int i = 2; i < l; i++) {
            int p  = idxes[i-2];
            int h  = idxes[i-1];
            int n  = idxes[i];
            double fi  = intang[btab.getBondIndex(p, h)][btab.getBondIndex(h, n)];
            c0[0] = c[(i-2)*2];
            c0[1] = c[(i-2)*2+1];
            c1[0] = c[(i-1)*2];
            c1[1] = c[(i-1)*2+1];
            setXY(c0, c1, c2, fi);
            c[i*2] = c2[0];
            c[i*2+1] = c2[1];
        }
    }
    
    private static final boolean rectangleCheck(double[] c, int n, double ratio) {
        DPoint3 p1 = new DPoint3(c[0], c[1], 0);
        double fi = p1.angle2D(c[2*n-2], c[2*n-1]);
        CTransform3D T = new CTransform3D();
        T.setIdentity();
        T.setRotation(0.0, 0.0, 1.0, -fi);
        T.setRotationCenter(p1);
        transform(c, T);
        // The starting bounds assume all coordinates lie within plus or minus 1000.
        double[] minmax = new double[] {1000, -1000, 1000, -1000};
        for (int i = 0; i < n; i++) {
            double x = c[2*i],
                   y = c[2*i+1];
            if (x > minmax[1])
                minmax[1] = x;
            if (x < minmax[0])
                minmax[0] = x;
            if (y > minmax[3])
                minmax[3] = y;
            if (y < minmax[2])
                minmax[2] = y;
        }
        // The bounding box is measured after rotating the first-to-last line onto the X axis, and
        // c is changed in place. The ratio is folded to at most 1. Collinear points give zero
        // height, an infinite ratio, and fold to 0, which passes.
        double r = Math.abs((minmax[1]-minmax[0])/(minmax[3]-minmax[2]));
        r = r > 1 ? 1/r : r;
        return r < ratio;
    }

    /**
     * A regular hexagon with side 1.54. For example, 1.3336791 is 1.54 * cos 30°, and 2.31 is 1.54
     * + 0.77.
     */
    private static void initHEXAGON(DPoint3[] h) {
        h[0].x = 0;
        h[0].y = 0;
        h[0].z = 0;

        h[1].x = 0;
        h[1].y = 1.54;
        h[1].z = 0;

        h[2].x = 1.3336791159999999;
        h[2].y = 2.31;
        h[2].z = 0;

        h[3].x = 2.6673582319999998;
        h[3].y = 1.54;
        h[3].z = 0;

        h[4].x = 2.6673582319999998;
        h[4].y = 0;
        h[4].z = 0;

        h[5].x = 1.3336791159999999;
        h[5].y = -0.77;
        h[5].z = 0;
    }    

    /**
     * A regular pentagon with side 1.54, built from the same first edge as the hexagon.
     */
    private static void initPENTAGON(DPoint3[] h) {
        h[0].x = 0;
        h[0].y = 0;
        h[0].z = 0;

        h[1].x = 0;
        h[1].y = 1.54;
        h[1].z = 0;

        h[2].x = 1.4646324000000002;
        h[2].y = 2.01586;
        h[2].z = 0;

        h[3].x = 2.3698136;
        h[3].y = 0.77;
        h[3].z = 0;

        h[4].x = 1.4646324000000002;
        h[4].y = -0.47586;
        h[4].z = 0;
    }    
    
    /**
     * Returns true if the molcule collapsed (two atoms placed virtually on the
     * same place), false otherwise.
     */
    private static boolean checkMolCollapsion(MoleculeGraph m) {
        return checkMolCollapsion(m, null);
    }

}

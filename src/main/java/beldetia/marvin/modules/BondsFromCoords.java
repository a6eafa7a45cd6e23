/*
 * Derives bonds for a molecule from its 3D atom coordinates. initParser must run first because it
 * allocates maxBonds and sets the defaults that parseOption then changes: cut-off factor,
 * per-element connection limits, and the bond-guessing flag. calc sorts atoms into a grid of cells
 * and tests each atom only against atoms in its own and neighbouring cells. A bond is added when
 * the distance is below the desired single-bond length times the factor. Connection limits are
 * then applied, after which either charges and implicit hydrogens are cleared or ion charges, a
 * valence check and bond-type adjustment follow.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.Vector;

public class BondsFromCoords implements CallbackIface {
    /**
     * Default per-atomic-number limits with no restriction, used when calc receives a null array.
     */
    private static int[] maxBonds0 = new int[256];
    public static final double DEFAULT_BOND_CUTOFF = 1.12;
    
    static {
        for (int i = 0; i < maxBonds0.length; i++) {
            maxBonds0[i] = 2147483647;
        }
    }
    private int[] maxBonds;
    private double bondFudge;
    private int xyzBonds;
    
    public void initParser() {
        this.maxBonds = new int[256];
        
        for (int i = 0; i < this.maxBonds.length; i++) {
            this.maxBonds[i] = Integer.MAX_VALUE;
        }
        
        this.bondFudge = DEFAULT_BOND_CUTOFF;
        this.xyzBonds = 0;
    }
    
    /**
     * Returns the index after the option consumed at i, or i itself when the character starts no
     * option. "b" turns on guessing. For "f1.4", the digits and dots after 'f' become the factor
     * and 4 is returned; if they do not parse, the factor is left as it was but the text is still
     * consumed.
     */
    public int parseOption(String opts, int i) {
        char c = opts.charAt(i);
        
        if (c == 'b') {
            this.xyzBonds = 1;
            i++;
        } else {
            int j;
            if (c == 'f') {
                for (j = i + 1; j < opts.length(); j++) {
                    c = opts.charAt(j);
                    if ((c != '.') && ((c < '0') || (c > '9'))) {
                        break;
                    }
                }
                
                if (j > i + 1) {
                    try {
                        String s = opts.substring(i + 1, j);
                        this.bondFudge = Double.valueOf(s).doubleValue();
                    } catch (NumberFormatException nfe) {
                    }
                    i = j - 1;
                }
                i++;return i;
            }
            // An uppercase letter is read as an element only when another character follows it.
            // Letters are scanned only up to the second-to-last character. For "C4", s = "C" gives
            // atomic number 6, the digit sets maxBonds[6] = 4, and 2 is returned.
            if ((c >= 'A') && (c <= 'Z') && (i < opts.length() - 1)) {
                for (j = i; j < opts.length() - 1; j++) {
                    c = opts.charAt(j);
                    if (((c < 'a') || (c > 'z')) && ((c < 'A') || (c > 'Z'))) {
                        break;
                    }
                }
                if (j > i) {
                    String s = opts.substring(i, j);
                    int atno = MolAtom.numOf(s);
                    if (atno > 0) {
                        i = j;
                        int max = 0;
                        for (; j < opts.length(); j++) {
                            c = opts.charAt(j);
                            if ((c < '0') || (c > '9')) {
                                break;
                            }
                            max = max * 10 + (c - '0');
                        }
                        if (j > i) {
                            this.maxBonds[atno] = max;
                        }
                        i = j - 1;
                    }
                }
                i++;return i;
            }
        }
        return i;
    }
    
    public boolean getFixBonds() {
        return this.xyzBonds != 0;
    }
    
    public void calc(Molecule mol) {
        calc(mol, this.bondFudge, this.xyzBonds, this.maxBonds);
    }
    
    /**
     * args holds a Molecule or Molecule[], a Double factor, an Integer flag and an int[] of limits
     * (null means no limits). The method name is not used.
     */
    public Object callback(String method, Object arg) {
        Object[] args = (Object[])arg;
        
        double bondFudge = ((Double)args[1]).doubleValue();
        int xyzBonds = ((Integer)args[2]).intValue();
        int[] maxBonds = (int[])args[3];
        
        if ((args[0] instanceof Molecule[])) {
            Molecule[] mols = (Molecule[])args[0];
            
            if (mols != null) {
                for (int i = 0; i < mols.length; i++) {
                    calc(mols[i], bondFudge, xyzBonds, maxBonds);
                }
            }
        } else {
            Molecule mol = (Molecule)args[0];
            
            if (mol != null) {
                calc(mol, bondFudge, xyzBonds, maxBonds);
            }
        }
        return null;
    }
    
    public static void calc(Molecule mol, double bondFudge, int xyzBonds, int[] maxBonds) {
        if (maxBonds == null) {
            maxBonds = maxBonds0;
        }
        int na = mol.getAtomCount();
        int[] cellIx = new int[na];
        int[] cellIy = new int[na];
        int[] cellIz = new int[na];
        Vector[][][] vv = createCells(mol, cellIx, cellIy, cellIz);
        for (int i = 0; i < na; i++) {
            MolAtom a0 = mol.getAtom(i);
            int ix = cellIx[i];
            int iy = cellIy[i];
            int iz = cellIz[i];
            // The neighbour range is clamped to the grid edges, so border cells scan only the
            // cells that exist.
            int minjx = ix > 0 ? ix - 1 : 0;
            int minjy = iy > 0 ? iy - 1 : 0;
            int minjz = iz > 0 ? iz - 1 : 0;
            int maxjx = ix < vv.length      - 1 ? ix + 1 : vv.length      - 1;
            int maxjy = iy < vv[0].length   - 1 ? iy + 1 : vv[0].length   - 1;
            int maxjz = iz < vv[0][0].length- 1 ? iz + 1 : vv[0][0].length- 1;
            for (int jx = minjx; jx <= maxjx; jx++) {
                for (int jy = minjy; jy <= maxjy; jy++) {
                    for (int jz = minjz; jz <= maxjz; jz++) {
                        Vector v = vv[jx][jy][jz];
                        if (v != null) {
                            // Indices were added to each cell in ascending order. Scanning from
                            // the end and stopping at k <= i therefore tests each pair once,
                            // always with k > i.
                            for (int j = v.size() - 1; j >= 0; j--) {
                                int k = ((Integer)v.elementAt(j)).intValue();
                                if (k <= i) {
                                    break;
                                }
                                MolAtom a = mol.getAtom(k);
                                tryToBond(mol, a0, a, bondFudge, xyzBonds);
                            }
                        }
                    }
                }
            }
        }
        fixBondMax(mol, maxBonds);
        // Without guessing, bonds keep type 0 from tryToBond, charges and implicit hydrogen counts
        // are zeroed, and "anyBondsFromCoords" is set to "true".
        if (xyzBonds == 0) {
            for (int i = 0; i < na; i++) {
                MolAtom a = mol.getAtom(i);
                a.setCharge(0);
                a.setImplicitHcount(0);
            }
            mol.setProperty("anyBondsFromCoords", "true");
        } else {
            if (xyzBonds > 0) {
                fixIonCharges(mol);
                mol.valenceCheck();
                fixBondTypes(mol);
                mol.setProperty("anyBondsFromCoords", null);
            }
        }
    }
    
    private static Vector[][][] createCells(MoleculeGraph m, int[] cellIx, int[] cellIy, int[] cellIz) {
        int na = m.getAtomCount();
        double minx = 1.7976931348623157E308D;
        double miny = 1.7976931348623157E308D;
        double minz = 1.7976931348623157E308D;
        double maxx = -1.7976931348623157E308D;
        double maxy = -1.7976931348623157E308D;
        double maxz = -1.7976931348623157E308D;
        for (int i = 0; i < na; i++) {
            MolAtom a = m.getAtom(i);
            double x = a.getX();
            double y = a.getY();
            double z = a.getZ();
            if (x < minx) {
                minx = x;
            }
            if (y < miny) {
                miny = y;
            }
            if (z < minz) {
                minz = z;
            }
            if (x > maxx) {
                maxx = x;
            }
            if (y > maxy) {
                maxy = y;
            }
            if (z > maxz) {
                maxz = z;
            }
        }
        double wx = maxx - minx;
        double wy = maxy - miny;
        double wz = maxz - minz;
        // The cell edge is the cube root of the bounding-box volume per atom, at least 5.0. For a
        // 20×10×2 box with 8 atoms, the cube root of 50 (about 3.68) is raised to 5, giving 4×2×1
        // cells because nz rounds to 0 and is raised to 1.
        double d = Math.pow(wx * wy * wz / na, 0.3333333333333333D);
        if (d < 5.0D) {
            d = 5.0D;
        }
        int nx = (int)(wx / d + 0.5D);
        int ny = (int)(wy / d + 0.5D);
        int nz = (int)(wz / d + 0.5D);
        if (nx == 0) {
            nx = 1;
        }
        if (ny == 0) {
            ny = 1;
        }
        if (nz == 0) {
            nz = 1;
        }
        Vector[][][] vv = new Vector[nx][ny][nz];
        // The extra 0.001 keeps an atom at the maximum coordinate at index n-1 rather than n, and
        // avoids division by zero for flat or single-atom input.
        wx += 0.001D;
        wy += 0.001D;
        wz += 0.001D;
        for (int i = 0; i < na; i++) {
            MolAtom a = m.getAtom(i);
            int ix = (int)(nx * (a.getX() - minx) / wx);
            int iy = (int)(ny * (a.getY() - miny) / wy);
            int iz = (int)(nz * (a.getZ() - minz) / wz);
            Vector v = vv[ix][iy][iz];
            if (v == null) {
                vv[ix][iy][iz] = (v = new Vector());
            }
            v.addElement(new Integer(i));
            cellIx[i] = ix;
            cellIy[i] = iy;
            cellIz[i] = iz;
        }
        return vv;
    }
    
    private static void tryToBond(MoleculeGraph m, MolAtom a0, MolAtom a, double bondFudge, int xyzBonds) {
        double x = a.getX() - a0.getX();
        double y = a.getY() - a0.getY();
        double z = a.getZ() - a0.getZ();
        // Compares squared lengths to avoid a square root. With a desired length of 1.5 and factor
        // 1.12, a bond is made when the squared distance is below 2.8224.
        double rsq = x * x + y * y + z * z;
        double d = m.getDesiredLength(a0.getAtno(), a.getAtno(), 1) * bondFudge;
        if (rsq < d * d) {
            MolBond b = new MolBond(a0, a);
            
            int type = xyzBonds == 0 ? 0 : b.calcOrderFromLength();
            
            b.setFlags(type);
            m.add(b);
        }
    }

    /**
     * Only atoms whose bond count reaches their limit are changed. The bond with the largest
     * actual-to-desired length ratio is removed repeatedly: between ratios 1.7/1.5 and 1.2/1.1,
     * the first goes. Once the count equals the limit, flags 1 are set on the remaining bonds.
     */
    private static void fixBondMax(Molecule mol, int[] maxBonds) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a1 = mol.getAtom(i);
            int a = a1.getAtno();
            int nb = a1.getBondCount();
            int max = maxBonds[a];
            if (nb >= max) {
                while (nb > max) {
                    MolBond bmax = a1.getBond(0);
                    double lmax = bmax.getLength() / mol.getDesiredLength(bmax);
                    for (int j = 1; j < nb; j++) {
                        MolBond b = a1.getBond(j);
                        double l = b.getLength() / mol.getDesiredLength(b);
                        if (l > lmax) {
                            bmax = b;
                            lmax = l;
                        }
                    }
                    mol.removeBond(bmax);
                    nb--;
                }
                for (int j = 0; j < nb; j++) {
                    MolBond b = a1.getBond(j);
                    b.setFlags(1);
                }
            }
        }
    }
    
    private static void fixIonCharges(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            int Z = a.getAtno();
            // Unbonded atoms other than carbon get the charge from MolAtom.ionChargeOf.
            if ((a.getBondCount() == 0) && (Z != 6)) {
                a.setCharge(MolAtom.ionChargeOf(Z));
            }
        }
    }

    private static void fixBondTypes(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            
            // The first pass recomputes only type-3 bonds from valence. The condition is then
            // tested again before every bond of the atom is recomputed.
            if ((a.hasValenceError()) || (a.getImplicitHcount() != 0)) {
                for (int j = 0; j < a.getBondCount(); j++) {
                    MolBond b = a.getBond(j);
                    if (b.getType() == 3) {
                        int t = b.calcOrderFromValence();
                        b.setType(t);
                    }
                }
            }
            if ((a.hasValenceError()) || (a.getImplicitHcount() != 0)) {
                for (int j = 0; j < a.getBondCount(); j++) {
                    MolBond b = a.getBond(j);
                    int t = b.calcOrderFromValence();
                    b.setType(t);
                }
            }
            fixNplusCH(a);
        }
    }
    
    private static void fixNplusCH(MolAtom a) {
        int chg = a.getCharge();
        int negox = ((a.getAtno() >= 0) && (a.getAtno() < 116)) ? MolAtom.negOxOf(a.getAtno()) : 0;
        // elements without a negative oxidation state are handled with the opposite charge sign
        if (negox == 0) {
            chg = -chg;
        }
        // With an effective charge of 1, the first single bond to a neighbour that has exactly one
        // implicit hydrogen becomes double, and the atom's charge is set to 0.
        if (chg == 1) {
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                MolAtom aa = b.getOtherAtom(a);
                if ((b.getType() == 1) && (aa.getImplicitHcount() == chg)) {
                    b.setType(2);
                    a.setCharge(0);
                    break;
                }
            }
        }
    }
}

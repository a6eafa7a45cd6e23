package beldetia.marvin.modelling.mm;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A molecular mechanics force field on the atoms of a molecule with explicit hydrogens: bond
 * stretching, angle bending (harmonic in the cosine), torsions, out of plane terms of trigonal
 * centres and van der Waals terms of atom pairs three or more bonds apart. Energies are in
 * kcal/mol, lengths in Angstroms. The parameters follow generic rules from the element,
 * hybridization and bond order; subclasses give the functional forms of stretching and van der
 * Waals terms.
 */
public abstract class ForceField implements GradientOptimization.FunctionToMinimize {

    /** Hybridization codes. */
    protected static final int SP3 = 3;
    protected static final int SP2 = 2;
    protected static final int SP1 = 1;

    protected Molecule mol;
    protected int n;
    /** The coordinates, x, y, z of each atom. */
    protected double[] x;
    private double[] grad;
    protected int[] hyb;

    private int[] bondA;
    private int[] bondB;
    private double[] bondR0;
    private double[] bondK;

    private int[] angA;
    private int[] angB;
    private int[] angC;
    private double[] angCos0;
    private double[] angK;

    private int[] torA;
    private int[] torB;
    private int[] torC;
    private int[] torD;
    private double[] torV;
    private int[] torN;
    private double[] torSign;

    private int[] invC;
    private int[] invA;
    private int[] invB;
    private int[] invD;

    private int[] pairA;
    private int[] pairB;
    private double[] pairR0;
    private double[] pairD0;

    private final List<int[]> chiralAtoms = new ArrayList<>();
    private final List<Double> chiralSigns = new ArrayList<>();

    private boolean soft;
    private double gradientRMSLimit = 0.01;
    private static final int MAX_STEPS = 2000;
    /**
     * NaN until init has computed the first energy.
     */
    private double energy = Double.NaN;

    /** Force constant of out of plane terms, kcal/mol/A^6 of the signed volume squared. */
    private static final double K_INVERSION = 0.5;
    private static final double K_CHIRAL = 50;
    /**
     * Same unit as the signed volume, which is six times the tetrahedron volume.
     */
    private static final double CHIRAL_MARGIN = 0.5;
    private static final double K_SOFT = 10;

    /**
     * Sets up the terms for the molecule and takes its coordinates.
     *
     * @return false if the molecule has no atoms
     */
    public boolean init(Molecule m) {
        mol = m;
        n = m.getAtomCount();
        chiralAtoms.clear();
        chiralSigns.clear();
        if (n == 0) {
            return false;
        }
        x = new double[3 * n];
        grad = new double[3 * n];
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(i);
            x[3 * i] = a.getX();
            x[3 * i + 1] = a.getY();
            x[3 * i + 2] = a.getZ();
        }
        int[][] ctab = m.getCtab();
        hyb = new int[n];
        for (int i = 0; i < n; i++) {
            hyb[i] = hybridization(m, i);
        }
        for (int i = 0; i < n; i++) {
            // Runs only after every atom has a hybridization, since isResonantN reads the
            // neighbours. Nitrogen neighbours are not counted there, so changing one nitrogen
            // cannot affect another and the loop order does not matter.
            if (hyb[i] == SP3 && isResonantN(m, ctab, i)) {
                hyb[i] = SP2;
            }
        }
        setUpBonds(m);
        setUpAngles(m, ctab);
        setUpTorsions(m, ctab);
        setUpInversions(ctab);
        setUpPairs(m, ctab);
        energy = energy(x, null);
        return true;
    }

    private static int hybridization(Molecule m, int i) {
        MolAtom a = m.getAtom(i);
        int doubles = 0;
        int triples = 0;
        int aromatic = 0;
        for (int j = 0; j < a.getBondCount(); j++) {
            int t = a.getBond(j).getType();
            if (t == MolBond.DOUBLE) {
                doubles++;
            } else if (t == MolBond.TRIPLE) {
                triples++;
            } else if (t == MolBond.AROMATIC) {
                aromatic++;
            }
        }
        // && binds first: any triple bond, or two double bonds on a two-bonded atom (allene
        // centre, CO2), is linear.
        if (triples > 0 || doubles > 1 && a.getBondCount() == 2) {
            return SP1;
        }
        int z = a.getAtno();
        // P, S, As and Se with a double bond and 3 or 4 neighbours (sulfoxide, sulfone, phosphate)
        // stay tetrahedral.
        if (doubles > 0 && (a.getBondCount() == 3 || a.getBondCount() == 4)
                && (z == 15 || z == 16 || z == 33 || z == 34)) {
            return SP3;
        }
        if (doubles > 0 || aromatic > 0) {
            return SP2;
        }
        return SP3;
    }

    /** A three-bonded neutral nitrogen next to a trigonal atom is planar (amide, aniline). */
    private boolean isResonantN(Molecule m, int[][] ctab, int i) {
        MolAtom a = m.getAtom(i);
        // ctab counts all neighbours, explicit hydrogens included.
        if (a.getAtno() != 7 || ctab[i].length != 3 || a.getCharge() != 0) {
            return false;
        }
        for (int j : ctab[i]) {
            if (hyb[j] == SP2 && m.getAtom(j).getAtno() != 7) {
                return true;
            }
        }
        return false;
    }

    private static int bondOrderType(MolBond b) {
        int t = b.getType();
        // Any other bond type is treated as single.
        return t == MolBond.DOUBLE || t == MolBond.TRIPLE || t == MolBond.AROMATIC ? t : MolBond.SINGLE;
    }

    private static int atno(Molecule m, int i) {
        int z = m.getAtom(i).getAtno();
        // Atomic numbers outside 1..112 take the carbon parameters.
        return z < 1 || z > 112 ? 6 : z;
    }

    private void setUpBonds(Molecule m) {
        int nb = m.getBondCount();
        bondA = new int[nb];
        bondB = new int[nb];
        bondR0 = new double[nb];
        bondK = new double[nb];
        for (int b = 0; b < nb; b++) {
            MolBond bond = m.getBond(b);
            int i = m.indexOf(bond.getAtom1());
            int j = m.indexOf(bond.getAtom2());
            int t = bondOrderType(bond);
            bondA[b] = i;
            bondB[b] = j;
            // an aromatic bond is a little longer than the double bond (benzene 1.40 A)
            bondR0[b] = t == MolBond.AROMATIC ? MolBond.desiredLength(atno(m, i), atno(m, j), MolBond.DOUBLE, 3) + 0.06
                    : MolBond.desiredLength(atno(m, i), atno(m, j), t, 3);
            double order = t == MolBond.AROMATIC ? 1.5 : t;
            // The force constant is 700 per unit of bond order, so an aromatic bond (order 1.5)
            // gets 1050.
            bondK[b] = 700 * order;
        }
    }

    /** @return the natural angle at the atom, in radians */
    private double naturalAngle(Molecule m, int[][] ctab, int j) {
        if (hyb[j] == SP1) {
            return Math.PI;
        }
        if (hyb[j] == SP2) {
            return 2 * Math.PI / 3;
        }
        int z = atno(m, j);
        // Lone pairs on N, O, P, S, As and Se with fewer than four neighbours narrow the angle.
        if (ctab[j].length < 4) {
            if (z == 7) {
                return Math.toRadians(106.7);
            }
            if (z == 8) {
                return Math.toRadians(104.5);
            }
            if (z == 15 || z == 16 || z == 33 || z == 34) {
                return Math.toRadians(96);
            }
        }
        if (ctab[j].length > 4) {
            return Math.PI / 2;
        }
        // The tetrahedral angle, about 109.47 degrees.
        return Math.acos(-1.0 / 3);
    }

    private void setUpAngles(Molecule m, int[][] ctab) {
        List<int[]> list = new ArrayList<>();
        for (int j = 0; j < n; j++) {
            for (int a = 0; a < ctab[j].length; a++) {
                // Each unordered neighbour pair is used once, so a centre with k neighbours gives
                // k(k-1)/2 angles, e.g. 6 for a tetrahedral one.
                for (int c = a + 1; c < ctab[j].length; c++) {
                    list.add(new int[] {ctab[j][a], j, ctab[j][c]});
                }
            }
        }
        int na = list.size();
        angA = new int[na];
        angB = new int[na];
        angC = new int[na];
        angCos0 = new double[na];
        angK = new double[na];
        for (int k = 0; k < na; k++) {
            int[] t = list.get(k);
            angA[k] = t[0];
            angB[k] = t[1];
            angC[k] = t[2];
            double theta0 = naturalAngle(m, ctab, t[1]);
            angCos0[k] = Math.cos(theta0);
            double s = Math.sin(theta0);
            // 100 kcal/mol/rad^2 near the minimum; a linear centre has E = K (1 + cos)
            angK[k] = s > 1e-3 ? 100 / (s * s) : 100;
        }
    }

    private void setUpTorsions(Molecule m, int[][] ctab) {
        List<int[]> list = new ArrayList<>();
        List<double[]> par = new ArrayList<>();
        for (int b = 0; b < bondA.length; b++) {
            int j = bondA[b];
            int k = bondB[b];
            // Terminal atoms and linear centres have no defined dihedral.
            if (ctab[j].length < 2 || ctab[k].length < 2 || hyb[j] == SP1 || hyb[k] == SP1) {
                continue;
            }
            int t = bondOrderType(m.getBond(b));
            double v;
            int mult;
            double sign;
            if (t == MolBond.DOUBLE) {
                v = 45;
                mult = 2;
                sign = 1;
            } else if (t == MolBond.AROMATIC) {
                v = 25;
                mult = 2;
                sign = 1;
            } else if (hyb[j] == SP2 && hyb[k] == SP2) {
                v = 5;
                mult = 2;
                sign = 1;
            } else if (hyb[j] == SP2 || hyb[k] == SP2) {
                v = 1;
                mult = 6;
                sign = 1;
            } else {
                v = 2;
                mult = 3;
                // sign -1 with n = 3 puts the minima at 60 and 180 degrees (staggered). sign 1
                // with n = 2 puts them at 0 and 180 degrees (planar).
                sign = -1;
            }
            // The barrier is shared among all i-l combinations so the total around a bond does not
            // grow with substituents. Example: ethane has 3 x 3 torsions of 2/9 each.
            v /= (ctab[j].length - 1) * (ctab[k].length - 1);
            for (int i : ctab[j]) {
                if (i == k) {
                    continue;
                }
                for (int l : ctab[k]) {
                    // l == i happens in three-membered rings.
                    if (l == j || l == i) {
                        continue;
                    }
                    list.add(new int[] {i, j, k, l, mult});
                    par.add(new double[] {v, sign});
                }
            }
        }
        int nt = list.size();
        torA = new int[nt];
        torB = new int[nt];
        torC = new int[nt];
        torD = new int[nt];
        torV = new double[nt];
        torN = new int[nt];
        torSign = new double[nt];
        for (int q = 0; q < nt; q++) {
            int[] t = list.get(q);
            torA[q] = t[0];
            torB[q] = t[1];
            torC[q] = t[2];
            torD[q] = t[3];
            torN[q] = t[4];
            torV[q] = par.get(q)[0];
            torSign[q] = par.get(q)[1];
        }
    }

    private void setUpInversions(int[][] ctab) {
        List<int[]> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (hyb[i] == SP2 && ctab[i].length == 3) {
                // The centre is taken with its first three neighbours, and the volume term drives
                // them into one plane.
                list.add(new int[] {i, ctab[i][0], ctab[i][1], ctab[i][2]});
            }
        }
        invC = new int[list.size()];
        invA = new int[list.size()];
        invB = new int[list.size()];
        invD = new int[list.size()];
        for (int q = 0; q < invC.length; q++) {
            int[] t = list.get(q);
            invC[q] = t[0];
            invA[q] = t[1];
            invB[q] = t[2];
            invD[q] = t[3];
        }
    }

    /** Well depth of the van der Waals term of the element, kcal/mol. */
    private static double wellDepth(int z) {
        switch (z) {
            case 1: return 0.02;
            case 6: return 0.095;
            case 7: return 0.077;
            case 8: return 0.096;
            case 9: return 0.073;
            case 15: return 0.32;
            case 16: return 0.34;
            case 17: return 0.28;
            case 35: return 0.37;
            case 53: return 0.51;
            default: return 0.1;
        }
    }

    private void setUpPairs(Molecule m, int[][] ctab) {
        // pairs three or more bonds apart (or in different fragments)
        List<int[]> list = new ArrayList<>();
        int[] dist = new int[n];
        int[] queue = new int[n];
        for (int i = 0; i < n; i++) {
            // Breadth-first search to depth 2. Atoms reached within two bonds are excluded, while
            // unreached atoms (1-4 and beyond, or other fragments) form pairs.
            Arrays.fill(dist, -1);
            dist[i] = 0;
            int head = 0;
            int tail = 0;
            queue[tail++] = i;
            while (head < tail) {
                int a = queue[head++];
                // No expansion from depth-2 atoms, so dist never exceeds 2.
                if (dist[a] >= 2) {
                    continue;
                }
                for (int b : ctab[a]) {
                    if (dist[b] < 0) {
                        dist[b] = dist[a] + 1;
                        queue[tail++] = b;
                    }
                }
            }
            // j > i lists each pair once.
            for (int j = i + 1; j < n; j++) {
                if (dist[j] < 0) {
                    list.add(new int[] {i, j});
                }
            }
        }
        int np = list.size();
        pairA = new int[np];
        pairB = new int[np];
        pairR0 = new double[np];
        pairD0 = new double[np];
        for (int q = 0; q < np; q++) {
            int i = list.get(q)[0];
            int j = list.get(q)[1];
            int zi = atno(m, i);
            int zj = atno(m, j);
            pairA[q] = i;
            pairB[q] = j;
            pairR0[q] = vdwRadius(zi) + vdwRadius(zj);
            // Geometric mean of the well depths. Example: C-H gives sqrt(0.095 * 0.02) = 0.0436.
            pairD0[q] = Math.sqrt(wellDepth(zi) * wellDepth(zj));
        }
    }

    private static double vdwRadius(int z) {
        double r = PeriodicSystem.getVanDerWaalsRadius(z);
        // Elements without a tabulated radius get 1.8 A.
        return r > 0 ? r : 1.8;
    }

    /**
     * Bond stretching energy.
     *
     * @param dr the deviation from the natural length
     * @param k the force constant (kcal/mol/A^2; E = k dr^2 / 2 near the minimum)
     * @param d receives dE/dr in d[0]
     */
    protected abstract double stretch(double dr, double k, double[] d);

    /**
     * Van der Waals energy of a pair.
     *
     * @param r the distance
     * @param r0 the distance of the minimum
     * @param d0 the well depth
     * @param d receives dE/dr in d[0]
     */
    protected abstract double vdw(double r, double r0, double d0, double[] d);

    /**
     * In soft mode the van der Waals terms are replaced by a mild repulsion of atoms closer than
     * 60 % of their contact distance, so that a crude start geometry can be relaxed.
     */
    public void setSoft(boolean soft) {
        this.soft = soft;
        // The pair terms change, so the energy is recomputed. init must have been called first.
        energy = energy(x, null);
    }

    /**
     * Keeps the handedness of a centre: the signed volume of its first three neighbours (taken
     * from the centre) must have the given sign; a term pushes it there when it has not.
     */
    public void addChiralityRestraint(int center, int a, int b, int c, double sign) {
        // Restraints stay until clearChiralityRestraints or the next init.
        chiralAtoms.add(new int[] {center, a, b, c});
        chiralSigns.add(sign);
    }

    public void clearChiralityRestraints() {
        chiralAtoms.clear();
        chiralSigns.clear();
    }

    /** @return the signed volume (b-a).((c-a)x(d-a)) of four atoms at the current coordinates */
    public double signedVolume(int a, int b, int c, int d) {
        return volume(x, a, b, c, d, null, 0);
    }

    /**
     * The energy at the given coordinates.
     *
     * @param c the coordinates, x, y, z of each atom
     * @param g receives the gradient if not null
     */
    public double energy(double[] c, double[] g) {
        if (g != null) {
            // The terms below add into g, so it is cleared first.
            Arrays.fill(g, 0);
        }
        double e = 0;
        double[] d = new double[1];
        for (int b = 0; b < bondA.length; b++) {
            int i = 3 * bondA[b];
            int j = 3 * bondB[b];
            double dx = c[i] - c[j];
            double dy = c[i + 1] - c[j + 1];
            double dz = c[i + 2] - c[j + 2];
            double r = Math.sqrt(dx * dx + dy * dy + dz * dz);
            e += stretch(r - bondR0[b], bondK[b], d);
            // Coincident atoms have no defined direction and add no gradient.
            if (g != null && r > 1e-10) {
                double f = d[0] / r;
                addPair(g, i, j, f * dx, f * dy, f * dz);
            }
        }
        for (int k = 0; k < angA.length; k++) {
            e += angle(c, g, 3 * angA[k], 3 * angB[k], 3 * angC[k], angCos0[k], angK[k]);
        }
        for (int k = 0; k < torA.length; k++) {
            e += torsion(c, g, 3 * torA[k], 3 * torB[k], 3 * torC[k], 3 * torD[k], torV[k], torN[k], torSign[k]);
        }
        for (int k = 0; k < invC.length; k++) {
            double v = volume(c, invC[k], invA[k], invB[k], invD[k], null, 0);
            // The gradient 2 K v is passed as the factor f of volume.
            e += K_INVERSION * v * v;
            if (g != null) {
                volume(c, invC[k], invA[k], invB[k], invD[k], g, 2 * K_INVERSION * v);
            }
        }
        for (int k = 0; k < chiralAtoms.size(); k++) {
            int[] t = chiralAtoms.get(k);
            double s = chiralSigns.get(k);
            double v = s * volume(c, t[0], t[1], t[2], t[3], null, 0);
            // One-sided: only a signed volume below the margin is penalized. Example: v = -1 gives
            // dv = 1.5 and E = 50 * 2.25 = 112.5.
            if (v < CHIRAL_MARGIN) {
                double dv = CHIRAL_MARGIN - v;
                e += K_CHIRAL * dv * dv;
                if (g != null) {
                    // Because v = s * volume, dE/dvolume = -2 K dv s.
                    volume(c, t[0], t[1], t[2], t[3], g, -2 * K_CHIRAL * dv * s);
                }
            }
        }
        for (int q = 0; q < pairA.length; q++) {
            int i = 3 * pairA[q];
            int j = 3 * pairB[q];
            double dx = c[i] - c[j];
            double dy = c[i + 1] - c[j + 1];
            double dz = c[i + 2] - c[j + 2];
            double r = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (soft) {
                double r1 = 0.6 * pairR0[q];
                if (r < r1) {
                    e += K_SOFT * (r1 - r) * (r1 - r);
                    // Example: r0 = 3.4 gives r1 = 2.04, and at r = 1.5 the term is E = 10 *
                    // 0.54^2 = 2.9.
                    d[0] = -2 * K_SOFT * (r1 - r);
                } else {
                    d[0] = 0;
                }
            } else {
                // Pairs beyond r0 + 8 A are dropped, so the energy jumps by the small tail value
                // at the cutoff.
                if (r > 8 + pairR0[q]) {
                    continue;
                }
                e += vdw(r, pairR0[q], pairD0[q], d);
            }
            if (g != null && r > 1e-10 && d[0] != 0) {
                double f = d[0] / r;
                addPair(g, i, j, f * dx, f * dy, f * dz);
            }
        }
        return e;
    }

    private static void addPair(double[] g, int i, int j, double fx, double fy, double fz) {
        g[i] += fx;
        g[i + 1] += fy;
        g[i + 2] += fz;
        g[j] -= fx;
        g[j + 1] -= fy;
        g[j + 2] -= fz;
    }

    /** E = K/2 (cos - cos0)^2, or K (1 + cos) for a linear centre. */
    private static double angle(double[] c, double[] g, int i, int j, int k, double cos0, double kf) {
        double ax = c[i] - c[j];
        double ay = c[i + 1] - c[j + 1];
        double az = c[i + 2] - c[j + 2];
        double bx = c[k] - c[j];
        double by = c[k + 1] - c[j + 1];
        double bz = c[k + 2] - c[j + 2];
        double la = Math.sqrt(ax * ax + ay * ay + az * az);
        double lb = Math.sqrt(bx * bx + by * by + bz * bz);
        if (la < 1e-10 || lb < 1e-10) {
            return 0;
        }
        double cos = (ax * bx + ay * by + az * bz) / (la * lb);
        double e;
        double de;
        // Near cos0 = -1 the harmonic cosine form loses its curvature, so the linear form K (1 +
        // cos) is used instead.
        if (cos0 < -0.999) {
            e = kf * (1 + cos);
            de = kf;
        } else {
            e = 0.5 * kf * (cos - cos0) * (cos - cos0);
            de = kf * (cos - cos0);
        }
        if (g != null) {
            double[] di = {(bx / lb - cos * ax / la) / la, (by / lb - cos * ay / la) / la, (bz / lb - cos * az / la) / la};
            double[] dk = {(ax / la - cos * bx / lb) / lb, (ay / la - cos * by / lb) / lb, (az / la - cos * bz / lb) / lb};
            for (int q = 0; q < 3; q++) {
                g[i + q] += de * di[q];
                g[k + q] += de * dk[q];
                // The centre gets minus the sum of both ends, since moving all three atoms
                // together leaves the cosine unchanged.
                g[j + q] -= de * (di[q] + dk[q]);
            }
        }
        return e;
    }

    /** E = V/2 (1 - sign cos(n phi)). */
    private static double torsion(double[] c, double[] g, int i, int j, int k, int l, double v, int mult, double sign) {
        double[] b1 = {c[j] - c[i], c[j + 1] - c[i + 1], c[j + 2] - c[i + 2]};
        double[] b2 = {c[k] - c[j], c[k + 1] - c[j + 1], c[k + 2] - c[j + 2]};
        double[] b3 = {c[l] - c[k], c[l + 1] - c[k + 1], c[l + 2] - c[k + 2]};
        double[] m = cross(b1, b2);
        double[] nn = cross(b2, b3);
        double mm = dot(m, m);
        double nq = dot(nn, nn);
        double lb2 = Math.sqrt(dot(b2, b2));
        // Collinear atoms leave the dihedral undefined, so the term gives no energy and no
        // gradient.
        if (mm < 1e-12 || nq < 1e-12 || lb2 < 1e-10) {
            return 0;
        }
        // atan2 gives a signed phi in (-pi, pi].
        double phi = Math.atan2(lb2 * dot(b1, nn), dot(m, nn));
        double e = 0.5 * v * (1 - sign * Math.cos(mult * phi));
        if (g != null) {
            double de = 0.5 * v * sign * mult * Math.sin(mult * phi);
            double fb1 = dot(b1, b2) / (lb2 * lb2);
            double fb3 = dot(b3, b2) / (lb2 * lb2);
            for (int q = 0; q < 3; q++) {
                double dI = -lb2 / mm * m[q];
                double dL = lb2 / nq * nn[q];
                double dJ = fb3 * dL - (fb1 + 1) * dI;
                double dK = fb1 * dI - (fb3 + 1) * dL;
                g[i + q] += de * dI;
                g[j + q] += de * dJ;
                g[k + q] += de * dK;
                g[l + q] += de * dL;
            }
        }
        return e;
    }

    /**
     * The signed volume (b-a).((c-a)x(d-a)) of four atoms; with g not null, adds f times its
     * gradient to g.
     */
    private static double volume(double[] x, int a, int b, int c, int d, double[] g, double f) {
        int ia = 3 * a;
        int ib = 3 * b;
        int ic = 3 * c;
        int id = 3 * d;
        double[] p = {x[ib] - x[ia], x[ib + 1] - x[ia + 1], x[ib + 2] - x[ia + 2]};
        double[] q = {x[ic] - x[ia], x[ic + 1] - x[ia + 1], x[ic + 2] - x[ia + 2]};
        double[] r = {x[id] - x[ia], x[id + 1] - x[ia + 1], x[id + 2] - x[ia + 2]};
        double[] qr = cross(q, r);
        if (g != null) {
            double[] rp = cross(r, p);
            double[] pq = cross(p, q);
            for (int k = 0; k < 3; k++) {
                g[ib + k] += f * qr[k];
                g[ic + k] += f * rp[k];
                g[id + k] += f * pq[k];
                // a gets minus the sum of the other three, since a common translation leaves the
                // volume unchanged.
                g[ia + k] -= f * (qr[k] + rp[k] + pq[k]);
            }
        }
        // p.(q x r) is six times the tetrahedron volume.
        return dot(p, qr);
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    /** @return the energy at the current coordinates */
    public double getEnergy() {
        return energy;
    }

    /** Sets the root mean square gradient (kcal/mol/A) at which optimization stops. */
    public void setGradientRMSLimit(double limit) {
        gradientRMSLimit = limit;
    }

    /**
     * Minimizes the energy from the current coordinates.
     *
     * @return true if the gradient limit was reached
     */
    public boolean optimize() throws GradientOptimization.GradientOptimizationException {
        GradientOptimization o = new GradientOptimization(this);
        o.setGradientRMSLimit(gradientRMSLimit);
        o.setMaxSteps(MAX_STEPS);
        o.run();
        // Refreshes the stored energy from the final coordinates.
        energy = energy(x, null);
        return o.isOptimizationConverged();
    }

    /** @return a copy of the molecule with the current coordinates, dimension 3 */
    public Molecule getMoleculeWithLastUsedCoordinates() {
        Molecule m = mol.cloneMolecule();
        copyCoordinatesTo(m);
        return m;
    }

    /** Writes the current coordinates to the atoms of a molecule of the same atom order. */
    public void copyCoordinatesTo(Molecule m) {
        for (int i = 0; i < n; i++) {
            m.getAtom(i).setXYZ(x[3 * i], x[3 * i + 1], x[3 * i + 2]);
        }
        // Also marks the molecule as 3D.
        m.setDim(3);
    }

    /** Takes the coordinates of a molecule of the same atom order. */
    public void setCoordinatesFrom(Molecule m) {
        // m must have at least n atoms, in the same order.
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(i);
            x[3 * i] = a.getX();
            x[3 * i + 1] = a.getY();
            x[3 * i + 2] = a.getZ();
        }
        energy = energy(x, null);
    }

    // FunctionToMinimize

    @Override
    public double getFunctionValue() {
        energy = energy(x, null);
        return energy;
    }

    @Override
    public double[] getFunctionGradient() {
        // The same grad array is returned each time and is overwritten by the next call.
        energy = energy(x, grad);
        return grad;
    }

    @Override
    public double[] getVariables() {
        // Returns the internal array, not a copy, so changes to it move the atoms directly.
        return x;
    }

    @Override
    public boolean setVariables(double[] v) {
        // No copy is needed when the optimizer hands back x itself. Any other v must have at least
        // 3n entries.
        if (v != x) {
            System.arraycopy(v, 0, x, 0, x.length);
        }
        return true;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public void print() {
    }

    @Override
    public void print(String comment) {
    }
}

package beldetia.calculations.clean;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.common.util.MProgressMonitor;
import beldetia.core.spi.Clean3DIface;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.struc.ConformerEquivalenceUtils;
import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 3D coordinates and conformers from a force field (Dreiding, or MMFF94 with the [mmff94]
 * option). For a molecule without 3D coordinates the skeleton starts from the 2D layout (made by
 * the 2D clean if there is none) lifted off the plane by the wedges and a random shift; it is
 * relaxed with a soft repulsion, then minimized in the force field. The hydrogens are then
 * placed on it and all atoms minimized. Stereo centres keep the parity of the input. Hydrogens
 * are added for the calculation and kept only with [prehydrogenize].
 * <p>
 * Options: c2, c3 (clean level, no effect), [mmff94], [prehydrogenize], L{n} (optimization
 * limit: 0 coarse .. 3 fine), E (put the energy into the "Energy" property), [ca]{n}{m} (search
 * up to n conformers; they are stored in the {@link #CONFORMERS_PROPERTY} property and given by
 * {@link #calcConformers(Molecule)}), [timelimit]{s}, [diversity]{rmsd}, [hyperfine] (more
 * trials). Stereo options (S...) are accepted; stereo is always kept.
 */
public class Clean3D implements Clean3DIface {

    /** The property that holds the conformers of a molecule. */
    public static final String CONFORMERS_PROPERTY = "Clean3DConformersDescriptor";
    /**
     * Holds a number on success; when the E option is given and the run stops, it holds the
     * ABORTED or FAILED mark instead.
     */
    private static final String ENERGY = "Energy";
    private static final String ABORTED = "CLEAN3D_ABORTED";
    private static final String FAILED = "CLEAN3D_FAILED";

    private Map<String, List<String>> options;
    private long deadline;
    private MProgressMonitor monitor;

    /**
     * Computes 3D coordinates of the molecule.
     *
     * @return 0 on success, 1 if aborted (time limit or monitor), 2 on failure
     */
    @Override
    public int optimization3D(Molecule mol, String opts, MProgressMonitor monitor) {
        this.monitor = monitor;
        options = parseOptions(opts);
        boolean energyProp = options.containsKey("E");
        // Without [timelimit] the default is infinite and the deadline never passes; otherwise,
        // for example, 2.5 s gives now + 2500 ms.
        double seconds = number("timelimit", 0, Double.POSITIVE_INFINITY);
        deadline = Double.isInfinite(seconds) ? Long.MAX_VALUE
                : System.currentTimeMillis() + (long) (seconds * 1000);
        // An empty molecule succeeds at once, untouched and without an Energy property.
        if (mol.getAtomCount() == 0) {
            return 0;
        }
        int n0 = mol.getAtomCount();
        // All work is done on a copy. The input gets coordinates only on success, so on codes 1
        // and 2 it keeps its old ones.
        Molecule work = mol.cloneMolecule();
        int[] parity = new int[n0];
        for (int i = 0; i < n0; i++) {
            // Parities are taken before any change; a centre whose parity type is not 1 gets 0,
            // which restrainStereo skips.
            parity[i] = work.getParityType(i) == 1 ? work.getParity(i) & StereoConstants.PARITY_MASK : 0;
        }
        ForceField ff = options.containsKey("mmff94") ? new MMFF94() : new Dreiding();
        // The gradient limit is 10^(-1-L): L0 gives 0.1 and L3 gives 1e-4. Without an argument L
        // is 1, giving 0.01. A fraction is truncated, so L{2.7} acts as L2.
        ff.setGradientRMSLimit(Math.pow(10, -1 - (int) number("L", 0, 1)));
        double[][] best;
        double bestEnergy;
        List<double[][]> confs = new ArrayList<>();
        List<Double> energies = new ArrayList<>();
        try {
            if (work.getDim() != 3) {
                // the skeleton (without the implicit hydrogens) from the 2D layout: a few
                // differently lifted starts, as rings may fall into a twist form from one of them;
                // the lowest result is kept
                if (work.getDim() != 2) {
                    Cleaner.clean(work, 2);
                }
                // Only molecules of up to 100 atoms get four starts; a larger one is lifted once.
                int starts = work.getAtomCount() <= 100 ? 4 : 1;
                double[] bestX = null;
                bestEnergy = Double.NaN;
                // The first start runs even after an abort, so that bestX is never null.
                for (int s = 0; s < starts && (s == 0 || !isAborted()); s++) {
                    // Fixed seeds 1 to 4 make runs repeatable. The first start shifts atoms by at
                    // most 0.2, the others by at most 0.6.
                    lift(work, new Random(1 + s), s == 0 ? 0.4 : 1.2);
                    ff.init(work);
                    relax(ff, parity);
                    if (bestX == null || ff.getEnergy() < bestEnergy) {
                        bestEnergy = ff.getEnergy();
                        bestX = ff.getVariables().clone();
                    }
                }
                // The lowest start is written back before hydrogens are added, so they are placed
                // on that geometry.
                ff.setVariables(bestX);
                ff.copyCoordinatesTo(work);
            }
            // the hydrogens placed on the 3D skeleton, then all atoms minimized
            Hydrogenize.convertImplicitHToExplicit(work);
            // The added hydrogens come after the input atoms; copyOf pads their parities with 0,
            // so they get no restraint.
            parity = Arrays.copyOf(parity, work.getAtomCount());
            ff.init(work);
            relax(ff, parity);
            bestEnergy = ff.getEnergy();
            // A NaN energy counts as failure.
            if (Double.isNaN(bestEnergy)) {
                return fail(mol, energyProp, FAILED, 2);
            }
            // Holds every atom of the working copy, the added hydrogens included.
            best = coordinates(ff, work.getAtomCount());
            confs.add(best);
            energies.add(bestEnergy);
            if (options.containsKey("ca")) {
                // Without an argument the limit is 100. The first minimized structure counts
                // toward it, so [ca]{1} adds no new conformer.
                int max = (int) number("ca", 0, 100);
                searchConformers(ff, work, parity, max, confs, energies);
                int lowest = 0;
                for (int i = 1; i < energies.size(); i++) {
                    if (energies.get(i) < energies.get(lowest)) {
                        lowest = i;
                    }
                }
                best = confs.get(lowest);
                bestEnergy = energies.get(lowest);
            }
        } catch (GradientOptimization.GradientOptimizationException e) {
            return fail(mol, energyProp, FAILED, 2);
        }
        // Checked only after all minimizing: an abort during the search discards the whole result
        // and leaves the input as it was.
        if (isAborted()) {
            return fail(mol, energyProp, ABORTED, 1);
        }
        // The wedge flags are cleared because the 3D coordinates now carry the stereo.
        for (int b = 0; b < mol.getBondCount(); b++) {
            mol.getBond(b).setFlags(0, MolBond.STEREO1_MASK);
        }
        // Only the first n0 rows are used; the input atoms keep their indices in the working copy,
        // with the hydrogens after them.
        for (int i = 0; i < n0; i++) {
            mol.getAtom(i).setXYZ(best[i][0], best[i][1], best[i][2]);
        }
        mol.setDim(3);
        if (options.containsKey("prehydrogenize")) {
            // placed as on the working copy, in the same order: they take its coordinates
            Hydrogenize.convertImplicitHToExplicit(mol);
            // Bounded by best.length in case the molecule gets more hydrogens than the working
            // copy had.
            for (int i = n0; i < mol.getAtomCount() && i < best.length; i++) {
                mol.getAtom(i).setXYZ(best[i][0], best[i][1], best[i][2]);
            }
        }
        if (options.containsKey("ca")) {
            // stored in increasing energy
            Integer[] order = new Integer[energies.size()];
            for (int i = 0; i < order.length; i++) {
                order[i] = i;
            }
            // Arrays.sort on objects is stable, so equal energies keep their order of discovery.
            Arrays.sort(order, (i, j) -> Double.compare(energies.get(i), energies.get(j)));
            double[][][] c = new double[order.length][][];
            double[] e = new double[order.length];
            for (int i = 0; i < order.length; i++) {
                c[i] = confs.get(order[i]);
                e[i] = energies.get(order[i]);
            }
            // Each conformer holds rows for all atoms of the working copy, hydrogens included,
            // even without [prehydrogenize].
            mol.setPropertyObject(CONFORMERS_PROPERTY, new ConformersDescriptor(c, e));
        }
        if (energyProp) {
            // With [ca] this is the energy of the lowest conformer.
            mol.setProperty(ENERGY, Double.toString(bestEnergy));
        }
        return 0;
    }

    /**
     * Puts the mark into Energy in place of a number, so the caller can tell an abort from a
     * failure.
     */
    private static int fail(Molecule mol, boolean energyProp, String mark, int code) {
        if (energyProp) {
            mol.setProperty(ENERGY, mark);
        }
        return code;
    }

    /**
     * @return the conformers stored by a conformer search ([ca] option) with the molecule, each
     *         a copy of it with its "Energy" property; with none stored, a 3D molecule is its
     *         own single conformer, and for one of another dimension the result is null
     */
    public Molecule[] calcConformers(Molecule m) {
        Object o = m.getPropertyObject(CONFORMERS_PROPERTY);
        if (!(o instanceof ConformersDescriptor)) {
            return m.getDim() == 3 ? new Molecule[] {m.cloneMolecule()} : null;
        }
        ConformersDescriptor cd = (ConformersDescriptor) o;
        Molecule[] r = new Molecule[cd.getConformerCount()];
        for (int k = 0; k < r.length; k++) {
            Molecule c = m.cloneMolecule();
            // Cleared on the copy so that a conformer does not carry the whole set.
            c.setPropertyObject(CONFORMERS_PROPERTY, null);
            double[][] crd = cd.getCoordinates(k);
            // Extra rows are dropped when the molecule has fewer atoms; atoms beyond the rows keep
            // their old coordinates.
            for (int i = 0; i < crd.length && i < c.getAtomCount(); i++) {
                c.getAtom(i).setXYZ(crd[i][0], crd[i][1], crd[i][2]);
            }
            c.setDim(3);
            c.setProperty(ENERGY, Double.toString(cd.getEnergy(k)));
            r[k] = c;
        }
        return r;
    }

    /**
     * Gives the flat layout a third dimension: every atom gets a random shift of at most half
     * the jitter, and the end of an up (down) wedge goes 0.8 A above (below) its start.
     */
    private static void lift(Molecule m, Random random, double jitter) {
        int n = m.getAtomCount();
        double[] z = new double[n];
        for (int i = 0; i < n; i++) {
            // Each shift lies in [-jitter/2, jitter/2).
            z[i] = jitter * (random.nextDouble() - 0.5);
        }
        for (int b = 0; b < m.getBondCount(); b++) {
            MolBond bond = m.getBond(b);
            int f = bond.getFlags() & MolBond.STEREO1_MASK;
            if (f == MolBond.UP || f == MolBond.DOWN) {
                int i = m.indexOf(bond.getAtom1());
                int j = m.indexOf(bond.getAtom2());
                // Atom1 is the start: with its z at 0.1, an up wedge puts the other end at 0.9. A
                // later wedge may move an atom already set by an earlier one.
                z[j] = z[i] + (f == MolBond.UP ? 0.8 : -0.8);
            }
        }
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(i);
            a.setXYZ(a.getX(), a.getY(), z[i]);
        }
        m.setDim(3);
    }

    /**
     * Relaxes the geometry with the soft repulsion while each stereo centre is held to (or
     * inverted to) its input parity, until all have it; then minimizes in the force field.
     */
    private void relax(ForceField ff, int[] parity)
            throws GradientOptimization.GradientOptimizationException {
        // There are at most four soft rounds. Round 0 always runs one; later rounds run only while
        // a centre has the wrong parity. After the fourth, the final minimization keeps the
        // restraints last set.
        for (int round = 0; round < 4; round++) {
            boolean wrong = restrainStereo(ff, parity);
            if (round > 0 && !wrong) {
                break;
            }
            ff.setSoft(true);
            ff.optimize();
            // Reset so that the final minimization uses the real force field.
            ff.setSoft(false);
        }
        ff.optimize();
    }

    /**
     * Adds a handedness restraint for each stereo centre, with the sign that gives its input
     * parity; a centre of the wrong parity is first inverted where it can be.
     *
     * @return true if a centre had the wrong parity
     */
    private static boolean restrainStereo(ForceField ff, int[] parity) {
        Molecule t = ff.getMoleculeWithLastUsedCoordinates();
        int[][] ctab = t.getCtab();
        boolean wrong = false;
        // The restraints are rebuilt on every call, with signs from the current geometry.
        ff.clearChiralityRestraints();
        for (int i = 0; i < parity.length; i++) {
            int target = parity[i];
            // Centres without an input parity, and atoms with fewer than three neighbours, get no
            // restraint.
            if ((target != StereoConstants.PARITY_ODD && target != StereoConstants.PARITY_EVEN)
                    || ctab[i].length < 3) {
                continue;
            }
            // Read from the coordinates before any inversion below.
            int p = t.getParity(i) & StereoConstants.PARITY_MASK;
            boolean flipped = p != target && invert(ff.getVariables(), ctab, i);
            double v = ff.signedVolume(i, ctab[i][0], ctab[i][1], ctab[i][2]);
            // A flat centre (zero volume) counts as positive.
            double sign = Math.signum(v) == 0 ? 1 : Math.signum(v);
            if (p != target) {
                // After a successful inversion the measured sign is kept. Otherwise the opposite
                // sign is restrained, to drive the centre through the plane.
                sign = flipped ? sign : -sign;
                wrong = true;
            }
            ff.addChiralityRestraint(i, ctab[i][0], ctab[i][1], ctab[i][2], sign);
        }
        return wrong;
    }

    /**
     * Inverts a centre: one with three neighbours is mirrored through their plane; of one with
     * four, the centre and its smallest acyclic branch (a hydrogen, a methyl) are mirrored
     * through the plane of the other three neighbours.
     *
     * @return false if that cannot be done (all branches in rings through the centre)
     */
    private static boolean invert(double[] x, int[][] ctab, int i) {
        // With three neighbours only the centre moves; mirror adds it to the empty set.
        if (ctab[i].length == 3) {
            return mirror(x, ctab[i], new BitSet(), i);
        }
        // Centres with more than four neighbours are not inverted.
        if (ctab[i].length != 4) {
            return false;
        }
        BitSet branch = null;
        int h = -1;
        for (int a : ctab[i]) {
            BitSet side = new BitSet();
            collect(ctab, a, i, side);
            boolean ring = false;
            for (int b : ctab[i]) {
                // A branch that reaches another neighbour closes a ring through the centre and
                // cannot be moved alone.
                ring |= b != a && side.get(b);
            }
            // The strict comparison keeps the first of equally small branches.
            if (!ring && (branch == null || side.cardinality() < branch.cardinality())) {
                branch = side;
                h = a;
            }
        }
        if (branch == null) {
            return false;
        }
        int[] o = new int[3];
        int k = 0;
        for (int a : ctab[i]) {
            if (a != h) {
                o[k++] = a;
            }
        }
        return mirror(x, o, branch, i);
    }

    /**
     * Mirrors the centre and the atoms of the set through the plane of the three atoms.
     *
     * @return false if the three atoms are on a line
     */
    private static boolean mirror(double[] x, int[] o, BitSet atoms, int center) {
        double[] p = {x[3 * o[0]], x[3 * o[0] + 1], x[3 * o[0] + 2]};
        double[] u = new double[3];
        double[] w = new double[3];
        for (int c = 0; c < 3; c++) {
            u[c] = x[3 * o[1] + c] - p[c];
            w[c] = x[3 * o[2] + c] - p[c];
        }
        // Normal of the plane through o[0], o[1], o[2]; its length is zero when they lie on a
        // line.
        double[] nrm = {u[1] * w[2] - u[2] * w[1], u[2] * w[0] - u[0] * w[2], u[0] * w[1] - u[1] * w[0]};
        double l = Math.sqrt(nrm[0] * nrm[0] + nrm[1] * nrm[1] + nrm[2] * nrm[2]);
        if (l < 1e-8) {
            return false;
        }
        // The centre joins the given set, which the caller then sees changed.
        atoms.set(center);
        for (int a = atoms.nextSetBit(0); a >= 0; a = atoms.nextSetBit(a + 1)) {
            double d = 0;
            for (int c = 0; c < 3; c++) {
                // d is the signed distance of atom a from the plane; subtracting 2d along the unit
                // normal reflects the atom.
                d += (x[3 * a + c] - p[c]) * nrm[c] / l;
            }
            for (int c = 0; c < 3; c++) {
                x[3 * a + c] -= 2 * d * nrm[c] / l;
            }
        }
        return true;
    }

    /**
     * Searches conformers by turning the rotatable bonds of the minimized structure by random
     * angles and minimizing again; a result is kept if its heavy atom RMSD from each kept one
     * exceeds the diversity limit.
     */
    private void searchConformers(ForceField ff, Molecule work, int[] parity, int max,
            List<double[][]> confs, List<Double> energies) throws GradientOptimization.GradientOptimizationException {
        // Two structures whose heavy-atom RMSD is at most this value (default 0.1) count as one.
        double diversity = number("diversity", 0, 0.1);
        int n = work.getAtomCount();
        int[][] ctab = work.getCtab();
        List<int[]> rotatable = new ArrayList<>();
        List<BitSet> sides = new ArrayList<>();
        int[][] sssr = work.getSSSR();
        for (int b = 0; b < work.getBondCount(); b++) {
            MolBond bond = work.getBond(b);
            int i = work.indexOf(bond.getAtom1());
            int j = work.indexOf(bond.getAtom2());
            // A bond with a terminal end changes no torsion when turned; a bond with both atoms in
            // one smallest ring cannot turn freely.
            if (bond.getType() != MolBond.SINGLE || ctab[i].length < 2 || ctab[j].length < 2 || inRing(sssr, i, j)) {
                continue;
            }
            BitSet side = new BitSet(n);
            // The side that turns: the atoms reached from j without passing i.
            collect(ctab, j, i, side);
            rotatable.add(new int[] {i, j});
            sides.add(side);
        }
        BitSet heavy = new BitSet(n);
        for (int i = 0; i < n; i++) {
            if (work.getAtom(i).getAtno() != 1) {
                heavy.set(i);
            }
        }
        List<double[][]> keys = new ArrayList<>();
        // The first structure is a key too, so a trial that returns to it is not kept.
        keys.add(select(coordinates(ff, n), heavy));
        // Every trial starts from the first minimized structure, not from the previous trial.
        double[] start = ff.getVariables().clone();
        // At least 30 trials, otherwise 10 per rotatable bond and ring: 5 bonds and 2 rings give
        // 70, or 210 with [hyperfine].
        int trials = Math.max(30, 10 * (rotatable.size() + sssr.length));
        if (options.containsKey("hyperfine")) {
            trials *= 3;
        }
        // A fixed seed makes the search repeatable.
        Random random = new Random(7);
        for (int t = 0; t < trials && confs.size() < max && !isAborted(); t++) {
            double[] x = start.clone();
            for (int r = 0; r < rotatable.size(); r++) {
                // Bonds are turned one after another, each about its axis in the already turned
                // coordinates.
                rotate(x, rotatable.get(r)[0], rotatable.get(r)[1], sides.get(r),
                        2 * Math.PI * random.nextDouble());
            }
            for (int i = 0; i < x.length; i++) {
                // A shift of at most 0.15 per coordinate also moves atoms that no turn reaches.
                x[i] += 0.3 * (random.nextDouble() - 0.5);
            }
            ff.setVariables(x);
            relax(ff, parity);
            double[][] all = coordinates(ff, n);
            double[][] key = select(all, heavy);
            boolean isNew = true;
            for (double[][] k : keys) {
                // Only heavy atoms are compared, so hydrogen positions alone never make a new
                // conformer.
                if (ConformerEquivalenceUtils.rmsd(k, key) <= diversity) {
                    isNew = false;
                    break;
                }
            }
            if (isNew) {
                keys.add(key);
                confs.add(all);
                energies.add(ff.getEnergy());
            }
        }
    }

    /**
     * True only when both atoms lie in the same smallest ring; a bond joining two rings stays
     * rotatable.
     */
    private static boolean inRing(int[][] sssr, int i, int j) {
        for (int[] ring : sssr) {
            boolean a = false;
            boolean b = false;
            for (int k : ring) {
                a |= k == i;
                b |= k == j;
            }
            if (a && b) {
                return true;
            }
        }
        return false;
    }

    /** Collects the atoms reached from a without passing through from. */
    private static void collect(int[][] ctab, int a, int from, BitSet side) {
        // Iterative, so long chains cannot overflow the call stack. From is never entered, but a
        // ring through it can lead back to its other side.
        ArrayDeque<Integer> stack = new ArrayDeque<>();
        side.set(a);
        stack.push(a);
        while (!stack.isEmpty()) {
            for (int b : ctab[stack.pop()]) {
                if (b != from && !side.get(b)) {
                    side.set(b);
                    stack.push(b);
                }
            }
        }
    }

    /** Turns the atoms of one side about the axis i-j. */
    private static void rotate(double[] x, int i, int j, BitSet side, double angle) {
        double[] axis = {x[3 * j] - x[3 * i], x[3 * j + 1] - x[3 * i + 1], x[3 * j + 2] - x[3 * i + 2]};
        double l = Math.sqrt(axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2]);
        // Coincident ends give no axis, so the atoms stay in place.
        if (l < 1e-6) {
            return;
        }
        double[][] p = new double[side.cardinality()][];
        int k = 0;
        for (int a = side.nextSetBit(0); a >= 0; a = side.nextSetBit(a + 1)) {
            p[k++] = new double[] {x[3 * a], x[3 * a + 1], x[3 * a + 2]};
        }
        // The side includes j, which lies on the axis and does not move.
        p = MolGeom.rot(p, angle, x[3 * j], x[3 * j + 1], x[3 * j + 2],
                axis[0] / l, axis[1] / l, axis[2] / l);
        k = 0;
        for (int a = side.nextSetBit(0); a >= 0; a = side.nextSetBit(a + 1)) {
            System.arraycopy(p[k++], 0, x, 3 * a, 3);
        }
    }

    /**
     * Fresh rows for the first count atoms, so later changes to the variables do not reach stored
     * conformers.
     */
    private static double[][] coordinates(ForceField ff, int count) {
        double[] x = ff.getVariables();
        double[][] c = new double[count][];
        for (int i = 0; i < count; i++) {
            c[i] = new double[] {x[3 * i], x[3 * i + 1], x[3 * i + 2]};
        }
        return c;
    }

    /**
     * The rows are shared with c, not copied.
     */
    private static double[][] select(double[][] c, BitSet atoms) {
        double[][] r = new double[atoms.cardinality()][];
        int k = 0;
        for (int a = atoms.nextSetBit(0); a >= 0; a = atoms.nextSetBit(a + 1)) {
            r[k++] = c[a];
        }
        return r;
    }

    private boolean isAborted() {
        // The monitor may be null; with no time limit the deadline is Long.MAX_VALUE and never
        // passes.
        return System.currentTimeMillis() > deadline || monitor != null && monitor.isCanceled();
    }

    /** @return the argument of an option as a number, or the default */
    private double number(String option, int arg, double def) {
        // An absent option, a missing argument or an unparsable one all give the default; "[ca]"
        // alone gives 100.
        List<String> args = options.get(option);
        if (args == null || args.size() <= arg) {
            return def;
        }
        try {
            return Double.parseDouble(args.get(arg));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Splits the option string into named options with their arguments: "[name]{a}{b}" gives
     * name with a and b, a letter with {arguments} or a digit ("L{2}", "c3") gives the letter
     * with them.
     */
    static Map<String, List<String>> parseOptions(String opts) {
        // "[mmff94]L3E[ca]{20}" gives mmff94, L with 3, E, and ca with 20. A repeated option
        // replaces the earlier one.
        Map<String, List<String>> map = new HashMap<>();
        if (opts == null) {
            return map;
        }
        int i = 0;
        int len = opts.length();
        while (i < len) {
            char c = opts.charAt(i);
            String name;
            if (c == '[') {
                int e = opts.indexOf(']', i);
                if (e < 0) {
                    // An unclosed bracket ends parsing; the rest of the string is ignored.
                    break;
                }
                // Bracket names are lower-cased, but single letters keep their case, so "l2" is
                // not L.
                name = opts.substring(i + 1, e).toLowerCase();
                i = e + 1;
            } else if (Character.isLetter(c)) {
                name = String.valueOf(c);
                i++;
            } else {
                // Other characters, separators included, are skipped.
                i++;
                continue;
            }
            List<String> args = new ArrayList<>();
            while (i < len && opts.charAt(i) == '{') {
                int e = opts.indexOf('}', i);
                if (e < 0) {
                    // An unclosed brace takes the rest of the string as its argument.
                    e = len;
                }
                args.add(opts.substring(i + 1, e));
                i = e + 1;
            }
            // Bare digits are taken only after a single letter without braces, as in "c3".
            if (args.isEmpty() && name.length() == 1) {
                int s = i;
                while (i < len && Character.isDigit(opts.charAt(i))) {
                    i++;
                }
                if (i > s) {
                    args.add(opts.substring(s, i));
                }
            }
            map.put(name, args);
        }
        return map;
    }
}

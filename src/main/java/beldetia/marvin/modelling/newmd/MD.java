/*
 * Runs classical molecular dynamics on a private copy of one molecule and hands out snapshots on
 * request. The constructor checks the input, sets up the force field on the copy, draws Gaussian
 * starting velocities with zero net momentum scaled to the target temperature, and stores the
 * first accelerations. Each step() moves the positions in the force-field coordinate array, takes
 * new accelerations from the force-field gradient, updates the velocities, and applies the chosen
 * thermostat. nextStructure() runs a fixed number of steps, may remove velocity along bonded (and
 * angle) pairs, and returns a copy with its energy.
 */
package beldetia.marvin.modelling.newmd;

import beldetia.marvin.modelling.gui.StructureStream;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.util.Canceller;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Molecular dynamics of one molecule (3D, explicit hydrogens) in a force field: velocity Verlet
 * or Beeman integration, with no thermostat, velocity rescaling or a Nose-Hoover thermostat.
 * Units: Angstrom, femtosecond, atomic mass unit, kcal/mol. As a {@link StructureStream} it
 * hands out a snapshot after every few steps.
 */
public class MD implements StructureStream {

    /** kcal/mol/A/amu in A/fs^2. */
    private static final double ACCEL = 4.184e-4;
    /** Boltzmann constant, kcal/mol/K. */
    private static final double KB = 0.0019872041;

    private final MDSettings settings;
    private final Molecule mol;
    private final ForceField ff;
    private final int n;
    private final double[] mass;
    private final double[] v;
    /**
     * Accelerations at the current positions, in A/fs^2, three entries an atom.
     */
    private double[] a;
    /**
     * Accelerations of the step before, which only the Beeman formulas use.
     */
    private double[] aPrev;
    /**
     * Atom index pairs whose relative velocity along their axis coolInternals() removes.
     */
    private final int[][] cooled;
    /**
     * Nose-Hoover friction coefficient in 1/fs; it starts at zero and is changed only by step().
     */
    private double xi;
    private long count;
    private double elapsed;
    private int verbose;
    private Canceller canceller;

    /**
     * @param settings the run settings
     * @param mol the molecule with 3D coordinates; it is not changed
     */
    public MD(MDSettings settings, Molecule mol) throws MDException {
        // The fixed seed 1 gives the same starting velocities, and so the same trajectory, for the
        // same molecule and settings.
        this(settings, mol, new Random(1));
    }

    MD(MDSettings settings, Molecule mol, Random random) throws MDException {
        if (mol == null || mol.getAtomCount() < 2) {
            throw new MDException("A molecule of two or more atoms is needed.");
        }
        if (mol.getDim() != 3) {
            throw new MDException("The molecule has no 3D coordinates.");
        }
        this.settings = settings;
        // The force field is set up on this copy, and every step moves the copy's coordinates.
        this.mol = mol.cloneMolecule();
        // Any type other than FF_MMFF94 selects Dreiding.
        ff = settings.getForceFieldType() == MDSettings.FF_MMFF94 ? new MMFF94() : new Dreiding();
        if (!ff.init(this.mol)) {
            throw new MDException("The force field cannot be set up.");
        }
        n = this.mol.getAtomCount();
        mass = new double[n];
        for (int i = 0; i < n; i++) {
            double m = this.mol.getAtom(i).getMass();
            // Atoms with no positive mass count as 12 amu.
            mass[i] = m > 0 ? m : 12;
        }
        v = new double[3 * n];
        double t = settings.getTemperature();
        for (int i = 0; i < n; i++) {
            // Maxwell-Boltzmann spread of each velocity component, sqrt(kT/m); for 12 amu at 300
            // K, sqrt(0.596 * 4.184e-4 / 12) gives about 0.0046 A/fs.
            double s = Math.sqrt(KB * t * ACCEL / mass[i]);
            for (int k = 0; k < 3; k++) {
                v[3 * i + k] = s * random.nextGaussian();
            }
        }
        removeDrift();
        // Rescaling after the drift is removed makes the starting temperature exactly the target
        // despite the random draw.
        rescale(t);
        a = acceleration();
        // With aPrev equal to a, the first Beeman position update (4a - a)/6 reduces to the Verlet
        // a/2.
        aPrev = a.clone();
        cooled = cooledPairs();
    }

    private int[][] cooledPairs() {
        int nb = mol.getBondCount();
        List<int[]> pairs = new ArrayList<>();
        for (int b = 0; b < nb; b++) {
            MolBond bond = mol.getBond(b);
            pairs.add(new int[] {mol.indexOf(bond.getAtom1()), mol.indexOf(bond.getAtom2())});
        }
        if (!settings.isNaturals()) {
            int[][] ctab = mol.getCtab();
            for (int j = 0; j < n; j++) {
                // Each pair of entries in row j of the connection table is added, that is the two
                // outer atoms of an angle at j.
                for (int p = 0; p < ctab[j].length; p++) {
                    for (int q = p + 1; q < ctab[j].length; q++) {
                        pairs.add(new int[] {ctab[j][p], ctab[j][q]});
                    }
                }
            }
        }
        return pairs.toArray(new int[0][]);
    }

    private double[] acceleration() {
        double[] g = new double[3 * n];
        ff.energy(ff.getVariables(), g);
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < 3; k++) {
                // Acceleration is minus the gradient over the mass, with ACCEL turning
                // kcal/mol/A/amu into A/fs^2.
                g[3 * i + k] *= -ACCEL / mass[i];
            }
        }
        return g;
    }

    /** @return the kinetic energy in kcal/mol */
    private double kinetic() {
        double e = 0;
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < 3; k++) {
                e += 0.5 * mass[i] * v[3 * i + k] * v[3 * i + k];
            }
        }
        // Dividing by ACCEL turns amu A^2/fs^2 back into kcal/mol.
        return e / ACCEL;
    }

    /** @return the current temperature in Kelvin */
    public double getTemperature() {
        // Uses 3n degrees of freedom, from E = 3/2 n kB T.
        return 2 * kinetic() / (3 * n * KB);
    }

    private void rescale(double t) {
        double cur = getTemperature();
        // A zero temperature, as with all velocities zero, leaves the velocities as they are and
        // avoids a division by zero.
        if (cur > 0) {
            double f = Math.sqrt(t / cur);
            for (int i = 0; i < v.length; i++) {
                v[i] *= f;
            }
        }
    }

    private void removeDrift() {
        double[] p = new double[3];
        double mt = 0;
        for (int i = 0; i < n; i++) {
            mt += mass[i];
            for (int k = 0; k < 3; k++) {
                p[k] += mass[i] * v[3 * i + k];
            }
        }
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < 3; k++) {
                // Subtracting the center-of-mass velocity p/mt from each atom makes the total
                // momentum zero.
                v[3 * i + k] -= p[k] / mt;
            }
        }
    }

    /** Removes the relative velocities along the cooled atom pairs. */
    private void coolInternals() {
        double[] x = ff.getVariables();
        for (int[] pr : cooled) {
            int i = 3 * pr[0];
            int j = 3 * pr[1];
            double[] u = {x[i] - x[j], x[i + 1] - x[j + 1], x[i + 2] - x[j + 2]};
            double l = Math.sqrt(u[0] * u[0] + u[1] * u[1] + u[2] * u[2]);
            // Atoms that coincide give no axis to project on.
            if (l < 1e-10) {
                continue;
            }
            double vr = 0;
            for (int k = 0; k < 3; k++) {
                u[k] /= l;
                vr += (v[i + k] - v[j + k]) * u[k];
            }
            double mi = mass[pr[0]];
            double mj = mass[pr[1]];
            for (int k = 0; k < 3; k++) {
                // Mass-weighted shares make the relative velocity along u zero while the total
                // momentum stays the same, since mi*dvi + mj*dvj = 0; pairs are handled one after
                // another, so a later pair can bring back some motion along an earlier one.
                v[i + k] -= mj / (mi + mj) * vr * u[k];
                v[j + k] += mi / (mi + mj) * vr * u[k];
            }
        }
    }

    /**
     * Makes one time step.
     */
    public void step() {
        double dt = settings.getStepSize();
        double[] x = ff.getVariables();
        boolean beeman = settings.getIntegrator() == MDSettings.INTEGRATOR_BEEMAN;
        // The positions are updated in the array from getVariables(), and acceleration() reads the
        // positions through the same call.
        for (int i = 0; i < x.length; i++) {
            if (beeman) {
                x[i] += v[i] * dt + (4 * a[i] - aPrev[i]) * dt * dt / 6;
            } else {
                x[i] += v[i] * dt + 0.5 * a[i] * dt * dt;
            }
        }
        double[] anew = acceleration();
        double t0 = settings.getTemperature();
        // The time constant is given in steps; with the defaults tau = 10 * 1 fs = 10 fs.
        double tau = settings.getThermostatTimeConstant() * dt;
        for (int i = 0; i < v.length; i++) {
            if (beeman) {
                v[i] += (2 * anew[i] + 5 * a[i] - aPrev[i]) * dt / 6;
            } else {
                v[i] += 0.5 * (a[i] + anew[i]) * dt;
            }
            if (settings.getThermostat() == MDSettings.THERMOSTAT_NOSE_HOOVER) {
                // Friction uses the xi of the step before, since xi is updated only after the new
                // temperature is known.
                v[i] -= xi * v[i] * dt;
            }
        }
        // This swap must follow the velocity update, which still needs the old a and aPrev.
        aPrev = a;
        a = anew;
        double t = getTemperature();
        if (settings.getThermostat() == MDSettings.THERMOSTAT_FORCED) {
            // weak coupling: relax the temperature toward the target in tau
            if (t > 0) {
                // With dt/tau = 0.1, t = 330 K and t0 = 300 K, f = sqrt(1 - 0.0091) is about
                // 0.9954, a tenth of the way toward the target.
                double f = Math.sqrt(1 + dt / tau * (t0 / t - 1));
                for (int i = 0; i < v.length; i++) {
                    v[i] *= f;
                }
            }
        } else if (settings.getThermostat() == MDSettings.THERMOSTAT_NOSE_HOOVER && t0 > 0) {
            // With the defaults and t = 330 K at t0 = 300 K, xi grows by 0.01 * 0.1 = 0.001 per
            // fs, which slows the atoms more on the following steps.
            xi += dt / (tau * tau) * (t / t0 - 1);
        }
        count++;
        elapsed += dt;
    }

    /**
     * Runs the steps between two structures and hands out a copy of the molecule with the new
     * coordinates (centered if the settings say so), with its potential energy in the "Energy"
     * property.
     */
    @Override
    public Molecule nextStructure() {
        if (canceller != null && canceller.isCancelled()) {
            // Returning null ends the stream for the consumer.
            return null;
        }
        for (int s = 0; s < settings.getStepsPerStructure(); s++) {
            step();
        }
        if (settings.isCoolInternals()) {
            // Cooling is done once a structure, after all its steps, not after each step.
            coolInternals();
        }
        Molecule m = getMolecule();
        if (verbose > 1) {
            System.err.println("MD step " + count + " T=" + Math.round(getTemperature()) + " K E="
                    + m.getProperty("Energy"));
        }
        return m;
    }

    /**
     * @return a copy of the molecule at the current coordinates
     */
    private Molecule getMolecule() {
        Molecule m = ff.getMoleculeWithLastUsedCoordinates();
        if (settings.isCenterMolecule()) {
            double[] c = new double[3];
            for (int i = 0; i < n; i++) {
                // Centering uses the unweighted mean of the atom positions, not the center of
                // mass.
                c[0] += m.getAtom(i).getX() / n;
                c[1] += m.getAtom(i).getY() / n;
                c[2] += m.getAtom(i).getZ() / n;
            }
            for (int i = 0; i < n; i++) {
                MolAtom at = m.getAtom(i);
                at.setXYZ(at.getX() - c[0], at.getY() - c[1], at.getZ() - c[2]);
            }
        }
        m.setProperty("Energy", Double.toString(ff.getFunctionValue()));
        return m;
    }

    /** @return the number of time steps made */
    public long getCount() {
        return count;
    }

    /** @return the simulated time in femtoseconds */
    public double getElapsedTime() {
        return elapsed;
    }

    public void setVerbose(int verbose) {
        this.verbose = verbose;
    }

    /** @return the canceller that ends the stream, or null */
    public Canceller getCanceller() {
        return canceller;
    }

    public void setCanceller(Canceller canceller) {
        this.canceller = canceller;
    }
}

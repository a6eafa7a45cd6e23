package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.gui.StructureStream;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.newmd.MD;
import beldetia.marvin.modelling.util.Canceller;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects distinct conformations from a stream of structures of one molecule: each structure is
 * optionally optimized in the force field, kept if its energy lies within the energy window
 * above the lowest found and its root mean square deviation (after superposition) from every
 * kept conformation exceeds the match limit. In raw mode each structure is compared with the
 * last kept one only.
 */
public class ConformationMatch implements Runnable {

    /**
     * This key differs from the "Energy" property that MD sets.
     */
    private static final String ENERGY_KEY = "ForceField Energy";

    private final StructureStream stream;
    private final Molecule mol;
    private ForceField ff;
    private boolean hasConformations;
    private int verboseLevel;
    private double energyWindow = Double.POSITIVE_INFINITY;
    private boolean opt;
    private boolean automatic;
    private Canceller canceller;
    private int maxNumberOfConformations = Integer.MAX_VALUE;
    private boolean raw;
    private long countLimit = 100;
    private double matchLimit = 1.0;
    private volatile int speedLevel;

    private final List<Molecule> conformations = new ArrayList<>();
    private final List<double[][]> coordinates = new ArrayList<>();
    private final List<Double> energies = new ArrayList<>();
    private int handedOut;
    private double lowestEnergy = Double.POSITIVE_INFINITY;
    private double startingEnergy = Double.NaN;

    /**
     * @param stream the source of structures
     * @param mol the molecule (3D, explicit hydrogens) whose conformations the stream gives
     */
    public ConformationMatch(StructureStream stream, Molecule mol) {
        this.stream = stream;
        this.mol = mol;
    }

    @Override
    public void run() {
        // Without a force field or molecule, the run ends at once with nothing found.
        if (ff == null || mol == null) {
            return;
        }
        ff.init(mol);
        startingEnergy = ff.getEnergy();
        long count = 0;
        long sinceNew = 0;
        // hasConformations reads the stream to its end. Automatic mode stops after more than
        // countLimit structures in a row bring nothing new. Otherwise it stops after countLimit
        // structures, counting rejected ones as well.
        while (hasConformations || (automatic ? sinceNew <= countLimit : count < countLimit)) {
            if (canceller != null && canceller.isCancelled()) {
                break;
            }
            // The lock is taken because the getters may run on other threads while this loop adds.
            synchronized (this) {
                if (conformations.size() >= maxNumberOfConformations) {
                    break;
                }
            }
            Molecule s = stream.nextStructure();
            // speedLevel is read fresh each time, so it can change during a run. A null among the
            // skipped structures ends the run.
            for (int skip = speedLevel; s != null && skip > 0; skip--) {
                s = stream.nextStructure();
            }
            if (s == null) {
                break;
            }
            count++;
            sinceNew++;
            // A structure with another atom count is counted but not compared.
            if (s.getAtomCount() != mol.getAtomCount()) {
                continue;
            }
            ff.setCoordinatesFrom(s);
            if (opt) {
                try {
                    ff.optimize();
                } catch (GradientOptimization.GradientOptimizationException e) {
                    // A structure whose optimization fails is dropped.
                    continue;
                }
            }
            double e = ff.getEnergy();
            // The window is measured from the lowest energy kept so far. The first structure
            // always passes, because e minus infinity is minus infinity.
            if (e - lowestEnergy > energyWindow) {
                continue;
            }
            Molecule c = ff.getMoleculeWithLastUsedCoordinates();
            double[][] crd = ConformerEquivalenceUtils.getMolCoordinates(c);
            if (!isNew(crd)) {
                continue;
            }
            c.setProperty(ENERGY_KEY, Double.toString(e));
            synchronized (this) {
                conformations.add(c);
                coordinates.add(crd);
                energies.add(e);
            }
            // Only a kept conformation restarts the automatic count.
            sinceNew = 0;
            if (e < lowestEnergy) {
                lowestEnergy = e;
                // A new minimum narrows the window, so older conformations may now lie outside it.
                dropOutsideWindow();
            }
            if (verboseLevel > 0) {
                System.err.println("Conformation #" + conformations.size() + " after " + count
                        + " structures, energy " + e);
            }
        }
    }

    private boolean isNew(double[][] crd) {
        int size = coordinates.size();
        if (size == 0) {
            return true;
        }
        // Raw mode compares only with the last kept conformation, so earlier ones can be kept
        // again.
        if (raw) {
            return ConformerEquivalenceUtils.rmsd(coordinates.get(size - 1), crd) > matchLimit;
        }
        for (double[][] kept : coordinates) {
            // Atoms are compared in their stored order, with no symmetry matching.
            if (ConformerEquivalenceUtils.rmsd(kept, crd) <= matchLimit) {
                return false;
            }
        }
        return true;
    }

    /** Drops the conformations not handed out yet that are now above the energy window. */
    private synchronized void dropOutsideWindow() {
        // The loop runs backwards so removals do not shift unvisited indices. Conformations
        // already handed out are kept.
        for (int i = conformations.size() - 1; i >= handedOut; i--) {
            if (energies.get(i) - lowestEnergy > energyWindow) {
                conformations.remove(i);
                coordinates.remove(i);
                energies.remove(i);
            }
        }
    }

    /** @return the conformations kept so far */
    public synchronized Molecule[] getConformations() {
        return conformations.toArray(new Molecule[0]);
    }

    /** @return the conformations kept since the last call */
    public synchronized Molecule[] getRemainingConformations() {
        // The view is copied before handedOut moves, because it becomes invalid once the list
        // changes.
        List<Molecule> rest = conformations.subList(handedOut, conformations.size());
        Molecule[] r = rest.toArray(new Molecule[0]);
        handedOut = conformations.size();
        return r;
    }

    /** @return the name of the property that holds the energy of each conformation */
    public String getEnergyPropertyKey() {
        return ENERGY_KEY;
    }

    public double getLowestEnergy() {
        // This stays at positive infinity until a conformation is kept.
        return lowestEnergy;
    }

    /** @return the energy of the input molecule */
    public double getStartingEnergy() {
        return startingEnergy;
    }

    public void setFf(ForceField ff) {
        this.ff = ff;
    }

    /** @param hasConformations true if the stream gives finished conformations: all are read */
    public void setHasConformations(boolean hasConformations) {
        this.hasConformations = hasConformations;
    }

    public void setVerboseLevel(int verboseLevel) {
        this.verboseLevel = verboseLevel;
    }

    public void setEnergyWindow(double energyWindow) {
        this.energyWindow = energyWindow;
    }

    /** @param opt true to optimize each structure (conformers), false to keep them as they come */
    public void setOpt(boolean opt) {
        this.opt = opt;
    }

    /**
     * @param automatic true to go on while new conformations turn up: the search then stops when
     *        more than the count limit structures in a row bring no new one
     */
    public void setAutomatic(boolean automatic) {
        this.automatic = automatic;
    }

    public void setCanceller(Canceller canceller) {
        this.canceller = canceller;
        // Passing the canceller on lets MD return null, which ends the loop even when all
        // conformations are read.
        if (stream instanceof MD) {
            ((MD) stream).setCanceller(canceller);
        }
    }

    public void setMaxNumberOfConformations(int maxNumberOfConformations) {
        this.maxNumberOfConformations = maxNumberOfConformations;
    }

    public void setRaw(boolean raw) {
        this.raw = raw;
    }

    /** @param countLimit the number of structures to evaluate */
    public void setCountLimit(long countLimit) {
        this.countLimit = countLimit;
    }

    /** @param matchLimit the root mean square deviation (A) below which two are the same */
    public void setMatchLimit(double matchLimit) {
        this.matchLimit = matchLimit;
    }

    /** @param speedLevel the number of structures of the stream skipped between two evaluated */
    public void setSpeedLevel(int speedLevel) {
        this.speedLevel = speedLevel;
    }
}

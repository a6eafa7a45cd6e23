package beldetia.calculations.pka;

import beldetia.struc.Molecule;

/**
 * Result container class for the {@link MicrospeciesCalculator} when the small model is used
 * ({@link MacrospeciesDistribution} describes the other case).
 */
public class MicrospeciesDistribution extends PHDistributions {

    /**
     * Parallel to the inherited distributions, which may be empty when no pH was set.
     */
    private final Molecule[] microspecies;

    private final Molecule majorms;

    MicrospeciesDistribution(Molecule molecule, Molecule majorms ,Molecule[] microspecies, double[] distributions,
                             double pH, boolean largeModelUsed) {
        super(molecule, distributions, pH, largeModelUsed);
        // A null array becomes empty so getCount returns 0.
        this.microspecies = microspecies == null ? new Molecule[0] : microspecies;
        this.majorms = majorms;
    }

    /**
     * Get the major microspecies at the current pH. If the current pH is not set the major microspecies
     * is not calculated.
     * @return the major microspecies, or null if the pH is not set
     */
    @Override
    public Molecule getMajorMicrospecies() {
        // Even when a major species was passed in, it is hidden while pH is NaN.
        if (!Double.isNaN(pH)) {
            return majorms;
        }
        return null;
    }

    /**
     * Get the count of the microspecies
     * @return  count of the microspecies
     */
    @Override
    public int getCount() {
        return microspecies.length;
    }

    /**
     * Get the array of microspecies.
     * @return  array of microspecies
     */
    public Molecule[] getMicrospecies() {
        // This class is built with largeModelUsed false by the calculator, so this branch does not
        // run there.
        if (largeModelUsed) {
            return new Molecule[0];
        }
        return microspecies;
    }

    /**
     * Get the microspecies at given index.
     * @return  microspecies at given index
     */
    public Molecule getMicrospecies(int index) {
        if (largeModelUsed) {
            return null;
        }
        // An out-of-range index gives null instead of throwing.
        return index > -1 && index < microspecies.length ? microspecies[index] : null;
    }
}

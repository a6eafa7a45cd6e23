package beldetia.calculations.pka;

import beldetia.struc.Molecule;

/**
 * General result container class for the {@link MicrospeciesCalculator}.
 * When the large model is used, the returned {@link MacrospeciesDistribution} contains the charges and the distributions
 * for the macrospecies only.
 * Otherwise the returned {@link MicrospeciesDistribution} contains the generated microspecies
 * and the respective distribution of each.
 */
abstract class PHDistributions {

    /**
     * The input molecule as given, not the standardized one.
     */
    protected final Molecule molecule;
    /**
     * In descending order of distribution when a pH was set; empty otherwise.
     */
    protected final double[] distributions;
    /**
     * NaN when no pH was set.
     */
    protected final double pH;
    protected final boolean largeModelUsed;

    /**
     *
     * @param molecule molecule the distribution is calculated for
     * @param distributions distributions of microspecies or distributions of macrospecies
     * @param pH pH value that is used in the calculations
     * @param largeModelUsed true if large model is used, false otherwise
     */
    public PHDistributions(Molecule molecule, double[] distributions, double pH, boolean largeModelUsed){
        this.molecule = molecule;
        // A null value becomes empty, so callers never see null here.
        this.distributions = distributions == null ? new double[0] : distributions;
        this.pH = pH;
        this.largeModelUsed = largeModelUsed;
    }

    /**
     * Get the major microspecies at the current pH. If the current pH is not set the major microspecies
     * is not calculated.
     * @return the major microspecies
     */
    public abstract Molecule getMajorMicrospecies();

    /**
     * Get the array of distributions
     *
     * @return  array of distribution.
     */
    public double[] getDistributions() {
        // The stored array is returned, so caller changes are seen by this object.
        return distributions;
    }

    /**
     * Get the distribution at given index
     *
     * @return  distribution at given index, or NaN if the index is out of range
     */
    public double getDistribution(int index) {
        // A bad index gives NaN, matching a missing value.
        return index > -1 && index < distributions.length ? distributions[index] : Double.NaN;
    }

    /**
     * Get the molecule that the distribution is calculated for
     *
     * @return the molecule that the distribution is calculated for
     */
    public Molecule getMolecule() {
        return molecule;
    }

    /**
     * Get the pH value used in the calculations.
     * @return the pH value.
     */
    public double getPH() {
        return pH;
    }

    /**
     * Gives if large model is used or not.
     * @return true if large model is used, otherwise false.
     */
    public boolean isLargeModelUsed() {
        return largeModelUsed;
    }

    /**
     * Get the count of the distributions
     * @return  count of the distributions
     */
    public abstract int getCount();
}

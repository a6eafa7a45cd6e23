package beldetia.calculations.pka;

import beldetia.struc.Molecule;

/**
 * Result container class for the {@link MicrospeciesCalculator} when the large model is used, that is, the pH is set and the number
 * of ionizable atoms exceeds the limit set by {@link MicrospeciesCalculator.Builder#setMaxIonCountForDefaultModel(int)}.
 */
public class MacrospeciesDistribution extends PHDistributions {

    /**
     * Charges are parallel to the inherited distributions array; index i of both describes the
     * same macrospecies.
     */
    protected final int[] macrospeciesCharge;
    protected final Molecule majorMs;

    public MacrospeciesDistribution(Molecule molecule, Molecule majorMs, int[] charges, double[] distributions, double pH, boolean largeModelUsed) {
        super(molecule, distributions, pH, largeModelUsed);
        // A null array becomes empty so getCount returns 0 instead of failing.
        this.macrospeciesCharge = charges == null ? new int[0] : charges;
        this.majorMs = majorMs;
    }

    /**
     * Get the charge of the macrospecies at given index
     * @param index index of the macrospecies
     * @return  the charge of the macrospecies at given index
     */
    public int getMacrospeciesCharge(int index) {
        // Throws ArrayIndexOutOfBoundsException for an index outside 0..getCount()-1; there is no
        // NaN fallback here as in getDistribution.
        return macrospeciesCharge[index];
    }

    /**
     * Get the array of the charges of the macrospecies
     * @return array containing the charges of the macrospecies
     */
    public int[] getMacrospeciesCharge() {
        // The returned array is the stored one, so changes by the caller are seen by this object.
        return macrospeciesCharge;
    }

    /**
     * Get the count of the macrospecies
     * @return  count of the macrospecies
     */
    @Override
    public int getCount() {
        return macrospeciesCharge.length;
    }

    @Override
    public Molecule getMajorMicrospecies() {
        return majorMs;
    }

    /**
     * Get the minimal charge in the charge array, that is the charge of the most negative macrospecies
     * @return  the minimal charge in the charge array
     */
    public int getMinimalCharge() {
        // Throws ArrayIndexOutOfBoundsException when there are no macrospecies, for example when
        // all fall below the percent limit.
        int min = macrospeciesCharge[0];
        for (int i = 1; i < macrospeciesCharge.length; ++i) {
            if (macrospeciesCharge[i] < min) {
                min = macrospeciesCharge[i];
            }
        }
        return min;
    }

    /**
     * Get the maximal charge in the charge array, that is the charge of the most positive macrospecies
     * @return  the maximal charge in the charge array
     */
    public int getMaximalCharge() {
        // Same empty-array precondition as getMinimalCharge.
        int max = macrospeciesCharge[0];
        for (int i = 1; i < macrospeciesCharge.length; ++i) {
            if (macrospeciesCharge[i] > max) {
                max = macrospeciesCharge[i];
            }
        }
        return max;
    }

    /**
     * Get the distribution of the first macrospecies with given charge
     * @param charge  requested charge of the macrospecies
     * @return  the distribution of the first macrospecies with given charge, or NaN if there is none
     */
    public double getDistributionOf(int charge) {
        // The calculator sorts by descending distribution, so the first match is the most abundant
        // species with this charge.
        for (int i = 0; i < macrospeciesCharge.length; ++i) {
            if (macrospeciesCharge[i] == charge) {
                return distributions[i];
            }
        }
        return Double.NaN;
    }
}

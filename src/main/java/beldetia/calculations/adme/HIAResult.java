package beldetia.calculations.adme;

import beldetia.struc.Molecule;

/**
 * Result of HIA calculations. Contains the HIA value and the analyzed structure.
 */
public class HIAResult {
    
	/**
	 * HIA classification based on the HIA value.
	 */
    public enum HIAClassification {
    	/**
    	 * Poor human intestinal absorption (HIA below 50%).
    	 */
        POOR,
        /**
         * Good human intestinal absorption (HIA of at least 50%).
         */
        GOOD;

        /**
         * Return the class of HIA as string format.
         *
         * @return the class as string format
         */
        @Override
        public String toString() {
            if (this.equals(POOR)) {
                return "Poor human intestinal absorption";
            }
            else {
                return "Good human intestinal absorption";
            }
        }
    }

    private final double hia;

    /**
     * Set only in the constructor from hia. It must stay consistent with the hia value.
     */
    private HIAClassification hiaClassification;

    private final Molecule mol;

    /**
     * The constructor of HIA result.
     *
     * @param hia the predicted HIA value
     * @param mol the analyzed structure
     */
    public HIAResult(double hia, Molecule mol) {
        this.hia = hia;
        this.mol = mol;
        // The 50 boundary counts as GOOD. For example, exactly 50.0 is GOOD and 49.99 is POOR.
        if (hia >= 50) {
            hiaClassification = HIAClassification.GOOD;
        } else {
            hiaClassification = HIAClassification.POOR;
        }
    }

    /**
     * Returns the predicted HIA value.
     *
     * @return HIA value
     */
    public double getHIA() {
        return hia;
    }

    /**
     * Returns the analyzed structure.
     *
     * @return analyzed structure
     */
    public Molecule getMolecule() {
        return mol;
    }

    /**
     * Returns the class of HIA.
     *
     * @return the class of HIA
     */
    public HIAClassification getHIAClassification() {
        return hiaClassification;
    }
}

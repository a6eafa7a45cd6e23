package beldetia.calculations.adme;

import beldetia.struc.Molecule;

/**
 * Result of logBB calculations. Contains the logBB value and the analyzed structure.
 */
public class LogBBResult {

	/**
	 * LogBB classification based on the logBB value.
	 */
    public static enum LogBBClassification {
    	/**
    	 * Permeable (logBB > 0.3).
    	 */
        PERMEABLE,
        /**
         * Non-permeable (logBB < -0.3).
         */
        NON_PERMEABLE,
        /**
         * Non-classified (-0.3 <= logBB <= 0.3).
         */
        NON_CLASSIFIED;

        /**
         * Return the class of logBB as string format.
         *
         * @return the class as string format
         */
        @Override
        public String toString() {
            // NON_CLASSIFIED falls through to the final branch.
            if (this.equals(PERMEABLE)) {
                return "Permeable";
            } else if (this.equals(NON_PERMEABLE)) {
                return "Non-permeable";
            } else {
                return "Non-classified";
            }
        }
    }

    private final double logBB;

    /**
     * Derived once from logBB in the constructor.
     */
    private LogBBClassification logBBClassification;

    private final Molecule mol;

    /**
     * The constructor of logBB result.
     *
     * @param logBB the predicted logBB value
     * @param mol the analyzed structure
     */
    public LogBBResult(double logBB, Molecule mol) {
        this.logBB = logBB;
        this.mol = mol;
        // Both ±0.3 boundaries fall into NON_CLASSIFIED. For example, 0.3 and -0.3 are
        // non-classified, 0.31 is permeable and -0.31 is non-permeable.
        if (logBB > 0.3) {
            logBBClassification = LogBBClassification.PERMEABLE;
        } else if (logBB < -0.3) {
            logBBClassification = LogBBClassification.NON_PERMEABLE;
        } else {
            logBBClassification = LogBBClassification.NON_CLASSIFIED;
        }
    }

    /**
     * Returns the predicted logBB value.
     *
     * @return logBB value
     */
    public double getLogBB() {
        return logBB;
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
     * Returns the class of logBB.
     *
     * @return the class of logBB
     */
    public LogBBClassification getLogBBClassification() {
        return logBBClassification;
    }
}

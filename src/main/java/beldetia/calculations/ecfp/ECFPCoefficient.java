package beldetia.calculations.ecfp;

/**
 * Coefficient tables of the ECFP based predictions: one weight per descriptor position (1024)
 * followed by the intercept.
 */
public class ECFPCoefficient {

    private ECFPCoefficient() {
    }

    /**
     * Aqueous solubility (log S, mol/l) on ECFC descriptors: the null model, zero weights and the
     * mean log S of the published ESOL data set (Delaney, J. Chem. Inf. Comput. Sci. 2004, 44,
     * 1000), about -3.05, as intercept. A trained table replaces it through
     * ECFPPredictor.setCoefficients.
     */
    public static final double[] solubilityCoefficientECFC = createNullModel(1024, -3.05);

    /**
     * The array is one slot longer than the descriptor count. The last slot holds the intercept
     * and every weight stays 0.0, so any input predicts the intercept.
     */
    private static double[] createNullModel(int length, double intercept) {
        double[] c = new double[length + 1];
        c[length] = intercept;
        return c;
    }
}

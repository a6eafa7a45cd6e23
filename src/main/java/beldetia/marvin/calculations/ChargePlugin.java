/*
 * Wraps a Charge calculator as a plugin. setParameters reads the result types, the resonance flag
 * and the precision, and setInputMolecule hands the molecule to the one calculator instance this
 * plugin keeps for its lifetime. run computes either ordinary or major-resonance-structure charges
 * and reports failure through the calculator's critical error flag. The per-atom getters map the
 * caller's index through getAtomIndex and read the calculator, and getResult picks one of them by
 * type name, so setInputMolecule must come before run and run before any getter.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.Charge;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The charge plugin: the partial charges of the atoms (sigma, pi and total) by the charge
 * calculation ({@link Charge}), of the major microspecies if a pH is given.
 * <p>
 * Parameters: type (total, sigma, pi), resonance (charges of the major resonance structure), pH,
 * precision.
 * </p>
 */
@PublicAPI
public class ChargePlugin extends MajorMicrospeciesAccessorPlugin {

    /**
     * The allowed values of the "type" parameter; each token is checked against this list with
     * checkType before it is stored.
     */
    private static final String[] TYPE_RANGE = {"total", "sigma", "pi"};

    private final Charge charge = new Charge();
    /**
     * Result types in the order the "type" parameter listed them; only "total" until setParameters
     * gives a type.
     */
    private Object[] types = {"total"};
    /**
     * Chooses in run between calcMajorResonanceCharge (true) and calcCharges (false).
     */
    private boolean resonance = false;

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed(getProductName(), licenseEnvironment);
    }

    public String getProductName() {
        return "Charge Plugin Group";
    }

    public void setParameters(Properties params) throws PluginException {
        super.setParameters(params);
        String chtypes = params.getProperty("type");
        if (chtypes != null) {
            StringTokenizer st = new StringTokenizer(chtypes, ",");
            // The array is sized from the token count before the loop, so each token fills the
            // next slot. StringTokenizer skips empty tokens: "sigma, pi" gives ["sigma", "pi"]
            // after removeWhitespace, and "total,,pi" gives two entries, not three.
            types = new Object[st.countTokens()];
            for (int i = 0; st.hasMoreTokens(); i++) {
                String token = removeWhitespace(st.nextToken());
                checkType(token, TYPE_RANGE);
                types[i] = token;
            }
        }
        // Any value other than a case-insensitive "true", including an absent one, turns resonance
        // off. A later setParameters call without it therefore clears an earlier
        // setTakeResonantStructures(true).
        resonance = "true".equalsIgnoreCase(params.getProperty("resonance"));
        setDoublePrecision(params.getProperty("precision"));
    }

    /**
     * Takes the charges of the major resonance structure.
     */
    public void setTakeResonantStructures(boolean resonance) {
        this.resonance = resonance;
    }

    protected void setInputMolecule(Molecule mol) {
        charge.setMolecule(mol);
    }

    public boolean run() throws PluginException {
        checkLicense();
        if (resonance) {
            charge.calcMajorResonanceCharge();
        } else {
            charge.calcCharges();
        }
        // Success is the inverse of the calculator's critical error flag; getErrorMessage reads
        // the same flag, so its message is empty after a successful run.
        return !charge.getCriticalErrorFlag();
    }

    public String getErrorMessage() {
        return charge.getCriticalErrorFlag() ? "Inconsistent molecular structure." : "";
    }

    /**
     * The total (sigma + pi) partial charge of the atom, NaN if it is not calculated.
     */
    public double getTotalCharge(int index) {
        // getAtomIndex translates the caller's index; -1 gives NaN instead of a call into the
        // calculator, and the sigma and pi getters below work the same way.
        int i = getAtomIndex(index);
        return (i == -1) ? Double.NaN : charge.getTotalCharge(i);
    }

    public double getSigmaCharge(int index) {
        int i = getAtomIndex(index);
        return (i == -1) ? Double.NaN : charge.getSigmaCharge(i);
    }

    public double getPiCharge(int index) {
        int i = getAtomIndex(index);
        return (i == -1) ? Double.NaN : charge.getPiCharge(i);
    }

    public Object[] getResultTypes() {
        return types;
    }

    public int getResultDomain(Object type) {
        // All three charge types report domain 1, the value logPPlugin uses for its per-atom
        // increments.
        return 1;
    }

    public String getTypeString(Object type) {
        return type.toString().toLowerCase() + " charge";
    }

    public Object getResult(Object type, int index) throws PluginException {
        // The type is lowercased before matching, so "Total" and "PI" also match; any other name
        // reaches the exception.
        String t = type.toString().toLowerCase();
        if (t.equals("total")) {
            return Double.valueOf(getTotalCharge(index));
        } else if (t.equals("sigma")) {
            return Double.valueOf(getSigmaCharge(index));
        } else if (t.equals("pi")) {
            return Double.valueOf(getPiCharge(index));
        }
        throw new PluginException("Unknown type: " + type);
    }

    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        double x = ((Double) result).doubleValue();
        // The cast holds because getResult always returns a Double. NaN (an unmapped atom) becomes
        // an empty string, and other values are formatted with the precision from the parameters.
        return Double.isNaN(x) ? "" : format(x);
    }
}

/*
 * Wraps LogPCalculator. setParameters sets the result types and configures a builder with the
 * training method, ion concentrations, pH and tautomerization. run checks whether "increments" is
 * among the types to decide if atomic increments are calculated, then builds a new calculator and
 * stores its result. getResult returns either the single molecular logP or the increment of one
 * input atom, and either is NaN when no value is available.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.LogPCalculator;
import beldetia.calculations.LogPResult;
import beldetia.calculations.training.logp.LogPPredictor;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.Properties;

/**
 * The logP plugin: the octanol/water partition coefficient of a molecule by the logP calculator
 * ({@link LogPCalculator}), with atomic increments on request.
 * <p>
 * Parameters: type (logP, increments), method (weighted, vg, klop, phys, user), anion and cation
 * (ion concentrations), pH, considertautomerization, precision.
 * </p>
 */
@PublicAPI
public class logPPlugin extends CalculatorPlugin {

    /**
     * The allowed values of the "type" parameter, checked token by token in setParameters.
     */
    private static final String[] TYPE_RANGE = {"logP", "increments"};

    /**
     * Only "logP" until setParameters gives a type.
     */
    private Object[] types = {"logP"};
    private final LogPCalculator.Builder builder = new LogPCalculator.Builder();
    private Molecule mol = null;
    private LogPResult result = null;

    public String getProductName() {
        return "Partitioning Plugin Group";
    }

    public void setParameters(Properties params) throws PluginException {
        super.setParameters(params);
        String t = params.getProperty("type");
        if (t != null) {
            // Whitespace is removed first, then the text is split on commas. split keeps empty
            // inner tokens, so "logP,,increments" passes an empty token to checkType. types is
            // assigned only after the loop, so if checkType throws the earlier types stay.
            String[] tokens = removeWhitespace(t).split(",");
            for (String token : tokens) {
                checkType(token, TYPE_RANGE);
            }
            types = tokens;
        }
        String m = params.getProperty("method");
        if (m != null) {
            boolean found = false;
            // The uppercased method is matched as a prefix of each TrainingType name, so "vg"
            // matches any name starting with "VG". The loop does not stop at a match, so when
            // several names match, the last one in values() order is set. An empty method string
            // is a prefix of every name.
            for (LogPPredictor.TrainingType type : LogPPredictor.TrainingType.values()) {
                if (type.name().startsWith(m.toUpperCase()) || m.equalsIgnoreCase(type.name())) {
                    builder.setTrainingType(type);
                    found = true;
                }
            }
            if (!found) {
                throw new PluginException("Unknown logP method: " + m);
            }
        }
        // Ion concentrations and pH are applied only when present, so earlier builder values
        // persist otherwise. After a bad number, the values parsed before it stay applied.
        try {
            if (params.getProperty("anion") != null) {
                builder.setChloridIonContentration(Double.parseDouble(params.getProperty("anion")));
            }
            if (params.getProperty("cation") != null) {
                builder.setNatriumIonConcentration(Double.parseDouble(params.getProperty("cation")));
            }
            String pH = params.getProperty("pH");
            if (pH != null && pH.length() > 0) {
                builder.setPH(Double.parseDouble(pH));
            }
        } catch (NumberFormatException e) {
            throw new PluginException("Parameter value is not a number: " + e.getMessage());
        }
        // An absent or non-"true" value resets tautomerization to off.
        setConsiderTautomerization("true".equalsIgnoreCase(params.getProperty("considertautomerization")));
    }

    public void setConsiderTautomerization(boolean considerTautomerization) {
        builder.setConsiderTautomerization(considerTautomerization);
    }

    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);
        if (mol.isReaction()) {
            throw new PluginException("Calculation result is not defined for reactions.");
        }
        if (isRgrouped(mol)) {
            throw new PluginException("Calculation result is not defined for molecules with R-groups.");
        }
    }

    /**
     * The logP calculator standardizes the molecule itself.
     */
    public void standardize(Molecule mol) {
    }

    public boolean handlesMultiFragmentMolecules() {
        return true;
    }

    protected void setInputMolecule(Molecule mol) {
        this.mol = mol;
        this.result = null;
    }

    public boolean run() throws PluginException {
        checkLicense();
        // Recomputed on every run from the current types, case-insensitively, so changing the
        // types between runs switches increments on or off.
        boolean increments = false;
        for (Object t : types) {
            increments |= "increments".equalsIgnoreCase(t.toString());
        }
        builder.setCalcAtomicIncrements(increments);
        LogPCalculator calc = builder.build();
        calc.setLicenseEnvironment(licenseEnvironment);
        try {
            result = calc.calculate(mol);
        } catch (IllegalArgumentException e) {
            throw new PluginException(e.getMessage(), e);
        }
        return true;
    }

    /**
     * The logP of the molecule.
     */
    public double getlogPTrue() {
        // NaN before any run and after setInputMolecule clears the result.
        return (result != null) ? result.getLogP() : Double.NaN;
    }

    /**
     * The atomic increment of the atom (by input atom index).
     */
    public double getAtomlogPIncrement(int index) {
        double[] inc = (result != null) ? result.getAtomicIncrements() : null;
        // The index is used directly as a position in the increments array; a null array or an
        // index outside 0..length-1 gives NaN.
        return (inc == null || index < 0 || index >= inc.length) ? Double.NaN : inc[index];
    }

    public Object[] getResultTypes() {
        return types;
    }

    public int getResultDomain(Object type) {
        // Increments are read per atom index in getResult and logP ignores the index, which
        // matches the 1 and 2 domain values returned here.
        return "increments".equalsIgnoreCase(type.toString()) ? 1 : 2;
    }

    public String getTypeString(Object type) {
        return "increments".equalsIgnoreCase(type.toString()) ? "logP increments" : "logP";
    }

    public Object getResult(Object type, int index) throws PluginException {
        // The index is ignored for logP, so every index returns the same molecular value.
        if ("logP".equalsIgnoreCase(type.toString())) {
            return Double.valueOf(getlogPTrue());
        } else if ("increments".equalsIgnoreCase(type.toString())) {
            return Double.valueOf(getAtomlogPIncrement(index));
        }
        throw new PluginException("Unknown type: " + type);
    }

    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        // The cast holds because getResult returns a Double for both types; NaN becomes an empty
        // string.
        double x = ((Double) result).doubleValue();
        return Double.isNaN(x) ? "" : format(x);
    }
}

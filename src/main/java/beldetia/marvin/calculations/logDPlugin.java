/*
 * Wraps LogDCalculator: setParameters and setpH configure a builder kept across runs,
 * setInputMolecule stores the molecule and drops the earlier result, and run builds a fresh
 * calculator, computes the result and keeps its pH list. Result type labels are derived from that
 * pH list, one "pH=..." label per value. getResult finds the position of the requested label and
 * returns the logD value at the same position. pHs starts as {7.4} and is replaced only by run, so
 * the labels listed before a run can differ from those after it.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.LogDCalculator;
import beldetia.calculations.LogDResult;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.List;
import java.util.Properties;

/**
 * The logD plugin: the pH dependent distribution coefficient by the logD calculator
 * ({@link LogDCalculator}), at one pH or over a pH range.
 * <p>
 * Parameters: pH (a single pH), lower, upper and step (the pH range), ref1 to ref4 (reference
 * pHs), anion, cation, considertautomerization, precision.
 * </p>
 */
@PublicAPI
public class logDPlugin extends CalculatorPlugin {

    /**
     * Settings build up across setParameters calls: anion, cation and the range bounds keep their
     * earlier values when absent, while pH, ref1 to ref4 and tautomerization are written on every
     * call.
     */
    private final LogDCalculator.Builder builder = new LogDCalculator.Builder();
    private Molecule mol = null;
    private LogDResult result = null;
    /**
     * The pH values of the last run, in the order of its results.
     */
    private double[] pHs = {7.4};

    public String getProductName() {
        return "Partitioning Plugin Group";
    }

    public void setParameters(Properties params) throws PluginException {
        super.setParameters(params);
        try {
            String pH = params.getProperty("pH");
            // A non-empty pH selects one pH. Otherwise pH is reset to NaN and the range is set
            // from lower, upper and step, defaulting to 0, 14 and 1.
            if (pH != null && pH.length() > 0) {
                setpH(Double.parseDouble(pH));
            } else {
                builder.setPH(Double.NaN);
                builder.setPHLower(Double.parseDouble(params.getProperty("lower", "0")));
                builder.setPHUpper(Double.parseDouble(params.getProperty("upper", "14")));
                builder.setPHStep(Double.parseDouble(params.getProperty("step", "1")));
            }
            // Missing or empty reference pHs become NaN through parse, so each call resets them
            // rather than keeping older values.
            builder.setPHRef1(parse(params.getProperty("ref1")));
            builder.setPHRef2(parse(params.getProperty("ref2")));
            builder.setPHRef3(parse(params.getProperty("ref3")));
            builder.setPHRef4(parse(params.getProperty("ref4")));
            if (params.getProperty("anion") != null) {
                builder.setChloridIonContentration(Double.parseDouble(params.getProperty("anion")));
            }
            if (params.getProperty("cation") != null) {
                builder.setNatriumIonConcentration(Double.parseDouble(params.getProperty("cation")));
            }
        } catch (NumberFormatException e) {
            throw new PluginException("Parameter value is not a number: " + e.getMessage());
        }
        // Outside the try block; any value but a case-insensitive "true" turns tautomerization
        // off.
        builder.setConsiderTautomerization("true".equalsIgnoreCase(params.getProperty("considertautomerization")));
    }

    private static double parse(String s) {
        // Null and empty strings both give NaN; text such as "abc" throws NumberFormatException,
        // which setParameters turns into a PluginException.
        return (s == null || s.length() == 0) ? Double.NaN : Double.parseDouble(s);
    }

    /**
     * Calculates logD at this pH only.
     */
    public void setpH(double pH) {
        // Changes only the pH. A later setParameters call without pH resets it to NaN.
        builder.setPH(pH);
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
     * The logD calculator standardizes the molecule itself.
     */
    public void standardize(Molecule mol) {
    }

    public boolean handlesMultiFragmentMolecules() {
        return true;
    }

    protected void setInputMolecule(Molecule mol) {
        this.mol = mol;
        // Clearing the result makes getResult throw until run succeeds for this molecule. pHs
        // keeps the labels of the previous run.
        this.result = null;
    }

    public boolean run() throws PluginException {
        checkLicense();
        // A new calculator is built on each run, so builder changes made since the last run take
        // effect.
        LogDCalculator calc = builder.build();
        calc.setLicenseEnvironment(licenseEnvironment);
        try {
            result = calc.calculate(mol);
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException is wrapped, keeping it as the cause; other runtime
            // exceptions pass through unchanged.
            throw new PluginException(e.getMessage(), e);
        }
        pHs = result.getPHList();
        return true;
    }

    /**
     * The logD at the first pH (the one set by {@link #setpH(double)}).
     */
    public double getlogD() {
        List<LogDResult.SingleLogDResult> values = (result != null) ? result.getLogDValues() : null;
        // NaN before a run or for an empty value list; otherwise the value at position 0 of the
        // result list.
        return (values == null || values.isEmpty()) ? Double.NaN : values.get(0).getValue();
    }

    /**
     * One result type per pH.
     */
    public Object[] getResultTypes() {
        Object[] types = new Object[pHs.length];
        for (int i = 0; i < types.length; i++) {
            // The label depends on format and so on the precision: with pHs {7.4} it is "pH="
            // followed by 7.4 as format renders it. getResult compares against labels rebuilt the
            // same way.
            types[i] = "pH=" + format(pHs[i]);
        }
        return types;
    }

    public Object getResult(Object type, int index) throws PluginException {
        if (result == null) {
            throw new PluginException("Call run() before getting results.");
        }
        // The index argument is not used. The label's position i selects the value, which relies
        // on getLogDValues being in the same order as getPHList.
        Object[] types = getResultTypes();
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals(type.toString())) {
                return Double.valueOf(result.getLogDValues().get(i).getValue());
            }
        }
        throw new PluginException("Unknown type: " + type);
    }
}

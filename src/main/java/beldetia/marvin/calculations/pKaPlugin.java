/*
 * Wraps PKaCalculator and MicrospeciesCalculator. setParameters and the setters configure a
 * builder, together with fields for the listed value counts, the model, the ion limit and the pH
 * range. run builds a calculator and stores its pKa result; when msCalc is set, it also fills
 * species distributions by running a microspecies calculation at each pH of the range. All macro
 * pKa reads go through getMacro, which asks the result for the strongest values of one kind.
 * Result types are apKa1..apKaN, bpKa1..bpKaN and "atoms", filtered by the type parameter, and the
 * distribution getters read the arrays left by the last calcDistributions.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.pka.MacrospeciesDistribution;
import beldetia.calculations.pka.MicrospeciesCalculator;
import beldetia.calculations.pka.MicrospeciesDistribution;
import beldetia.calculations.pka.PKaCalculator;
import beldetia.calculations.pka.PKaResult;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The pKa plugin: the strongest acidic and basic macro pKa values of a molecule by the pKa
 * calculator ({@link PKaCalculator}), and on request the distribution of its micro (or, for many
 * ionizable atoms with the large model, macro) species over a pH range.
 * <p>
 * Parameters: type (pKa, acidic, basic), na and nb (number of acidic and basic values), mode,
 * model (small, large), min (lowest basic pKa), max (highest acidic pKa), considertautomerization,
 * precision.
 * </p>
 */
@PublicAPI
public class pKaPlugin extends CalculatorPlugin {

    /**
     * getMacro treats -1 as acidic and any other value as basic.
     */
    private static final int ACIDIC = -1;
    private static final int BASIC = 1;

    private final PKaCalculator.Builder builder = new PKaCalculator.Builder();
    /**
     * Stored lowercased so the comparisons with "basic" and "acidic" work; "pka" lists both kinds.
     */
    private String type = "pka";
    /**
     * How many acidic and basic values become result types and appear in "atoms". Zero or a
     * negative count lists none of that kind.
     */
    private int acidicCount = 2;
    private int basicCount = 2;
    private boolean largeModel = false;
    /**
     * Passed to every MicrospeciesCalculator in calcDistributions; it reaches the pKa builder only
     * through setMaxIons.
     */
    private int maxIons = 8;

    private boolean msCalc = false;
    /**
     * With the defaults 0, 14 and 0.5, the range has 29 pH points.
     */
    private double pHLower = 0;
    private double pHUpper = 14;
    private double pHStep = 0.5;

    private Molecule mol = null;
    private PKaResult result = null;
    private double[] pHs = null;
    private List<Molecule> species = null;
    private List<Integer> speciesCharges = null;
    private double[][] distributions = null;
    /**
     * Set when the calculation at any pH of the range gave macrospecies; the species rows are then
     * keyed by charge, not structure.
     */
    private boolean overflow = false;

    public pKaPlugin() {
        // Both counts are unlimited in the builder, so the result keeps all values and getMacro's
        // count argument does the trimming.
        builder.setAcidicResultCount(Integer.MAX_VALUE).setBasicResultCount(Integer.MAX_VALUE);
    }

    public String getProductName() {
        return "Protonation Plugin Group";
    }

    public void setParameters(Properties params) throws PluginException {
        super.setParameters(params);
        String t = params.getProperty("type");
        if (t != null) {
            // The whole value is checked, not split into tokens, so only one type can be chosen.
            checkType(t, new String[] {"pKa", "acidic", "basic"});
            type = t.toLowerCase();
        }
        try {
            // na and nb default to 2, so a later setParameters call without them resets the counts
            // to 2.
            acidicCount = Integer.parseInt(params.getProperty("na", "2"));
            basicCount = Integer.parseInt(params.getProperty("nb", "2"));
            if (params.getProperty("min") != null) {
                setBasicpKaLowerLimit(Double.parseDouble(params.getProperty("min")));
            }
            if (params.getProperty("max") != null) {
                setAcidicpKaUpperLimit(Double.parseDouble(params.getProperty("max")));
            }
        } catch (NumberFormatException e) {
            throw new PluginException("Parameter value is not a number: " + e.getMessage());
        }
        String model = params.getProperty("model");
        if (model != null) {
            // Any value other than a case-insensitive "large" selects the small model.
            setModel("large".equalsIgnoreCase(model) ? 1 : 0);
        }
        String mode = params.getProperty("mode");
        if (mode != null) {
            // Any mode other than a case-insensitive "micro" selects MACRO.
            builder.setMode("micro".equalsIgnoreCase(mode) ? PKaCalculator.PKaCalculationMode.MICRO
                    : PKaCalculator.PKaCalculationMode.MACRO);
        }
        builder.setConsiderTautomerization("true".equalsIgnoreCase(params.getProperty("considertautomerization")));
    }

    public void setMaxIons(int maxIons) {
        this.maxIons = maxIons;
        // Kept in the field as well, because calcDistributions passes it to the microspecies
        // calculators.
        builder.setMaxIons(maxIons);
    }

    public void setBasicpKaLowerLimit(double limit) {
        builder.setBasicpKaLowerLimit(limit);
    }

    public void setAcidicpKaUpperLimit(double limit) {
        builder.setAcidicpKaUpperLimit(limit);
    }

    public void setpHLower(double pH) {
        pHLower = pH;
    }

    public void setpHUpper(double pH) {
        pHUpper = pH;
    }

    public void setpHStep(double step) {
        pHStep = step;
    }

    /**
     * Sets whether the species distribution over the pH range is calculated.
     */
    public void setMsCalc(boolean msCalc) {
        this.msCalc = msCalc;
    }

    protected boolean isMsCalc() {
        return msCalc;
    }

    /**
     * 0: the small model (at most maxIons ionizable atoms), 1: the large model.
     */
    public void setModel(int model) {
        // Any number other than 1 selects the small model.
        largeModel = (model == 1);
        builder.setModel(largeModel ? PKaCalculator.PKaModelType.LARGE : PKaCalculator.PKaModelType.SMALL);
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
     * The pKa calculator standardizes the molecule itself, so atom indexes stay those of the
     * input.
     */
    public void standardize(Molecule mol) {
    }

    public boolean handlesMultiFragmentMolecules() {
        return true;
    }

    protected void setInputMolecule(Molecule mol) {
        this.mol = mol;
        this.result = null;
        // Clearing distributions makes getMsCount return 0 until a run with msCalc set. pHs,
        // species, speciesCharges and overflow keep their earlier values.
        this.distributions = null;
    }

    public boolean run() throws PluginException {
        checkLicense();
        PKaCalculator calc = builder.build();
        calc.setLicenseEnvironment(licenseEnvironment);
        try {
            result = calc.calculate(mol);
            // Inside the try block, so an IllegalArgumentException from either stage becomes a
            // PluginException.
            if (msCalc) {
                calcDistributions();
            }
        } catch (IllegalArgumentException e) {
            throw new PluginException(e.getMessage(), e);
        }
        return true;
    }

    /**
     * The species distributions at each pH of the range; species are told apart by their
     * structure (micro) or charge (macro).
     */
    private void calcDistributions() {
        // The number of pH points. The 1e-9 keeps a quotient such as (14 - 0) / 0.5 = 28 from
        // flooring to 27 through rounding error, giving n = 29 and pHs 0, 0.5, ..., 14.
        int n = (int) Math.floor((pHUpper - pHLower) / pHStep + 1e-9) + 1;
        pHs = new double[n];
        // Insertion-ordered maps keep the distribution rows, species and charges in first-seen
        // order; the keys are SMILES strings (micro) or charge strings (macro).
        Map<String, double[]> byKey = new LinkedHashMap<String, double[]>();
        Map<String, Molecule> molecules = new LinkedHashMap<String, Molecule>();
        Map<String, Integer> charges = new LinkedHashMap<String, Integer>();
        overflow = false;
        for (int i = 0; i < n; i++) {
            // Computed from i, not by adding the step repeatedly, so rounding error does not build
            // up.
            pHs[i] = pHLower + i * pHStep;
            MicrospeciesCalculator calc = new MicrospeciesCalculator.Builder().setPH(pHs[i])
                    .setUseLargeModel(largeModel).setMaxIonCountForDefaultModel(maxIons).build();
            calc.setLicenseEnvironment(licenseEnvironment);
            Object d = calc.calculate(mol);
            // A macrospecies result marks the whole run as overflow, and its species are keyed by
            // charge.
            if (d instanceof MacrospeciesDistribution) {
                overflow = true;
                MacrospeciesDistribution macro = (MacrospeciesDistribution) d;
                for (int k = 0; k < macro.getCount(); k++) {
                    int charge = macro.getMacrospeciesCharge(k);
                    charges.put(String.valueOf(charge), charge);
                    // The first time a key appears, computeIfAbsent creates a zero-filled row of
                    // length n, so pHs where that species is absent keep 0.
                    byKey.computeIfAbsent(String.valueOf(charge), x -> new double[n])[i] = macro.getDistribution(k);
                }
            } else {
                MicrospeciesDistribution micro = (MicrospeciesDistribution) d;
                for (int k = 0; k < micro.getCount(); k++) {
                    Molecule ms = micro.getMicrospecies(k);
                    // The SMILES string is the species identity, so the same microspecies found at
                    // several pHs shares one row; putIfAbsent keeps the first Molecule seen.
                    String key = ms.toFormat("smiles");
                    molecules.putIfAbsent(key, ms);
                    byKey.computeIfAbsent(key, x -> new double[n])[i] = micro.getDistribution(k);
                }
            }
        }
        // Row order follows key insertion, matching the index order of species (micro) or
        // speciesCharges (macro).
        distributions = byKey.values().toArray(new double[0][]);
        species = new ArrayList<Molecule>(molecules.values());
        speciesCharges = new ArrayList<Integer>(charges.values());
    }

    /**
     * The macro pKa values of the type (-1 acidic, strongest first; 1 basic, strongest first),
     * null if there is none.
     */
    public double[] getMacropKaValues(int type) {
        // Integer.MAX_VALUE asks for every value of the kind; an empty result gives null, not an
        // empty array.
        PKaResult.SinglePKaResult[] r = getMacro(type, Integer.MAX_VALUE);
        if (r.length == 0) {
            return null;
        }
        double[] values = new double[r.length];
        for (int i = 0; i < r.length; i++) {
            values[i] = r[i].getValue();
        }
        return values;
    }

    /**
     * Fills the arrays with the strongest macro pKa values of the type and their atom indexes;
     * free places get NaN and -1.
     */
    public void getMacropKaValues(int type, double[] values, int[] indexes) {
        // values.length sets how many values are requested, and indexes must be at least as long.
        // With 3 slots and one acidic value, the arrays become [v, NaN, NaN] and [atom, -1, -1].
        PKaResult.SinglePKaResult[] r = getMacro(type, values.length);
        for (int i = 0; i < values.length; i++) {
            values[i] = (i < r.length) ? r[i].getValue() : Double.NaN;
            indexes[i] = (i < r.length) ? r[i].getIndex() : -1;
        }
    }

    private PKaResult.SinglePKaResult[] getMacro(int type, int count) {
        if (result == null) {
            // Before any run, an empty array makes the callers return null, NaN or an empty atom
            // list.
            return new PKaResult.SinglePKaResult[0];
        }
        return result.getMacroPKaValues(type == ACIDIC ? PKaCalculator.PKaCalculationType.ACIDIC
                : PKaCalculator.PKaCalculationType.BASIC, count);
    }

    public double[] getpHs() {
        return pHs;
    }

    public int getMsCount() {
        return (distributions == null) ? 0 : distributions.length;
    }

    public Molecule getMsMolecule(int i) {
        // Null in overflow mode, where the rows stand for charges; otherwise the molecule of
        // distribution row i.
        return overflow ? null : species.get(i);
    }

    /**
     * The distribution (percent) of each species at each pH: [species][pH].
     */
    public double[][] getMsDistributions() {
        return distributions;
    }

    public int getMacroSpeciesCharge(int i) {
        // Meaningful for the rows of an overflow calculation; the index follows the row order of
        // getMsDistributions.
        return speciesCharges.get(i);
    }

    /**
     * True if the large model gave macrospecies because of too many ionizable atoms.
     */
    public boolean isOverflowCalculation() {
        return overflow;
    }

    public Object[] getResultTypes() {
        List<Object> types = new ArrayList<Object>();
        // With the defaults, the types are apKa1, apKa2, bpKa1, bpKa2 and atoms.
        if (!type.equals("basic")) {
            for (int i = 1; i <= acidicCount; i++) {
                types.add("apKa" + i);
            }
        }
        if (!type.equals("acidic")) {
            for (int i = 1; i <= basicCount; i++) {
                types.add("bpKa" + i);
            }
        }
        types.add("atoms");
        return types.toArray();
    }

    public String getTypeString(Object type) {
        String t = type.toString();
        if (t.startsWith("apKa")) {
            // substring(4) drops the four-letter prefix, so "apKa2" becomes "Acidic pKa 2".
            return "Acidic pKa " + t.substring(4);
        } else if (t.startsWith("bpKa")) {
            return "Basic pKa " + t.substring(4);
        }
        return "pKa atoms";
    }

    /**
     * apKaN and bpKaN: the Nth strongest acidic and basic pKa (NaN if there is none); atoms: the
     * atom numbers (1 based) of the listed values.
     */
    public Object getResult(Object type, int index) throws PluginException {
        String t = type.toString();
        if (t.startsWith("apKa") || t.startsWith("bpKa")) {
            // The number after the prefix is the rank. "apKa3" requests the three strongest acidic
            // values and returns the third, or NaN if fewer exist; the index argument is not used.
            int n = Integer.parseInt(t.substring(4));
            PKaResult.SinglePKaResult[] r = getMacro(t.startsWith("a") ? ACIDIC : BASIC, n);
            return Double.valueOf(r.length >= n ? r[n - 1].getValue() : Double.NaN);
        } else if (t.equals("atoms")) {
            StringBuilder s = new StringBuilder();
            // Atom numbers are the 0-based indexes plus 1, acidic first, then basic, each limited
            // to the counts behind the apKa and bpKa types. Acidic atoms 4 and 0 with basic atom 7
            // give "5,1,8".
            if (!this.type.equals("basic")) {
                for (PKaResult.SinglePKaResult r : getMacro(ACIDIC, acidicCount)) {
                    s.append(s.length() > 0 ? "," : "").append(r.getIndex() + 1);
                }
            }
            if (!this.type.equals("acidic")) {
                for (PKaResult.SinglePKaResult r : getMacro(BASIC, basicCount)) {
                    s.append(s.length() > 0 ? "," : "").append(r.getIndex() + 1);
                }
            }
            return s.toString();
        }
        throw new PluginException("Unknown type: " + type);
    }

    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        // pKa values arrive as Double, with NaN shown as empty; the "atoms" string is returned
        // unchanged.
        if (result instanceof Double) {
            double x = ((Double) result).doubleValue();
            return Double.isNaN(x) ? "" : format(x);
        }
        return String.valueOf(result);
    }
}

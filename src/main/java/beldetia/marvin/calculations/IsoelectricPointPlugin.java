/*
 * Computes a molecule's isoelectric point and its net charge across a pH range, using a
 * PKaLargeModel that holds both the range settings and the results. setParameters sets either one
 * pH or a lower/upper/step range on the model, along with the result types and the tautomer
 * option. createModifiedInputMolecule may replace the input with its major tautomer before
 * setInputMolecule passes it to the model, and run computes the pI. getResult and the public
 * getters read back from that model. The string-argument getResult instead uses a fresh model, so
 * the stored range and results stay unchanged.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.calculations.pka.PKaLargeModel;
import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.Properties;
import java.util.StringTokenizer;

@PublicAPI
public class IsoelectricPointPlugin extends CalculatorPlugin {

    private static final String WARNING = "No isoelectric point.";

    /**
     * The only type tokens that checkType accepts in setParameters.
     */
    private static String[] TYPE_RANGE = {
            "pI", "chargedistr"
    };

    private static final double DEF_LOWER = 0.0;
    private static final double DEF_UPPER = 14.0;
    private static final double DEF_STEP = 0.5;

    public static final String TYPE_DISTR = "chargedistr";

    // Whether the charge distribution is calculated.
    private boolean chargeCalc = true;

    private boolean considerTautomerization = false;

    private PKaLargeModel proteinIonization = null;

    /**
     * These defaults stand until setParameters replaces the array with the parsed type list.
     */
    private Object[] types =
            new Object[] { "pI", "chargedistr" };


    public IsoelectricPointPlugin() {
        proteinIonization = new PKaLargeModel();
    }

    public String getProductName() {
        return "Protonation Plugin Group";
    }

    @Override
    public void setProgressMonitor(MProgressMonitor pmon) {
        proteinIonization.setProgressMonitor(pmon);
    }

    @Override
    public void setParameters(Properties params) throws PluginException {
        String pr = params.getProperty("precision");
        setDoublePrecision(pr);

        // A given pH takes precedence: lower, upper and step are then ignored entirely.
        String pHstr = params.getProperty("pH");
        if (pHstr != null && pHstr.length() > 0) {
            double pH = Double.valueOf(pHstr).doubleValue();
            setpH(pH);
        } else {
            double lower = DEF_LOWER;
            String lstr = params.getProperty("lower");
            if (lstr != null && lstr.length() > 0) {
                lower = Double.valueOf(lstr).doubleValue();
            }
            double upper = DEF_UPPER;
            String ustr = params.getProperty("upper");
            if (ustr != null && ustr.length() > 0) {
                upper = Double.valueOf(ustr).doubleValue();
            }
            // Reversed bounds are swapped, so lower 10 and upper 2 become the range 2 to 10.
            if (upper < lower) {
                double tmp = lower;
                lower = upper;
                upper = tmp;
            }
            double step = DEF_STEP;
            String sstr = params.getProperty("step");
            if (sstr != null && sstr.length() > 0) {
                step = Double.valueOf(sstr).doubleValue();
                // A negative step is negated, so -0.5 becomes 0.5; zero is rejected and an absent
                // step keeps 0.5.
                if (step < 0.0) {
                    step = -step;
                } else if (step == 0.0) {
                    throw new PluginException("Step size is zero.");
                }
            }
            setpHLower(lower);
            setpHUpper(upper);
            setpHStep(step);
        }

        // Only the value "false", in any case, disables the distribution; an absent value or any
        // other text enables it.
        chargeCalc = ! "false".equalsIgnoreCase(params.getProperty("chargedistr"));

        String chtypes = params.getProperty("type");
        // The default type list follows chargeCalc, but an explicit type parameter overrides it
        // even when the distribution is disabled.
        if (chtypes == null) {
            chtypes = chargeCalc ?
                "pI" + "," + TYPE_DISTR :
                "pI";
        }

        setConsiderTautomerization("true".equalsIgnoreCase(params.getProperty("considertautomerization")));

        // Tokens keep their order and are validated one by one; the first invalid token stops
        // parsing inside checkType.
        StringTokenizer st = new StringTokenizer(chtypes, ",");
        types = new Object[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            checkType(token, TYPE_RANGE);
            types[i++] = token;
        }

        setKeepHydrogens(params);
    }

    protected boolean isChargeCalc() {
        return chargeCalc;
    }

    public void setpHLower(double lower) {
        proteinIonization.setpHL(lower);
    }

    public void setpHUpper(double upper) {
        proteinIonization.setpHU(upper);
    }

    public void setpHStep(double step) {
        proteinIonization.setpHS(step);
    }

    /**
     * Equal bounds with a zero step express a single pH point on the model.
     */
    public void setpH(double pH) {
        proteinIonization.setpHL(pH);
        proteinIonization.setpHU(pH);
        proteinIonization.setpHS(0.0);
    }

    /**
     * Enables the tautomer consideration during the isoelectric point calculation.
     * If enabled, the pI calculation is performed on the major tautomer
     * of the input molecule.
     * @param considerTautomerization whether the calculation should consider
     * the tautomerization or not
     */
    public void setConsiderTautomerization(boolean considerTautomerization) {
        this.considerTautomerization = considerTautomerization;
    }

    @Override
    public void checkMolecule(Molecule mol) throws PluginException {
        // Checks run in this order and the first failing one throws; unlike IonChargePlugin, the
        // superclass check is not called.
        if (mol.isQuery())
            throw new PluginException(getQueryMoleculeErrorMessage(mol));
        if (containsPseudoAtom(mol))
            throw new PluginException("Calculation result is not defined for molecules with pseudo atoms.");
        if (containsSRUSgroup(mol))
            throw new PluginException("Calculation result is not defined for molecules with SRU S-groups.");
        if (containsMulticenterSgroup(mol))
            throw new PluginException("Calculation result is not defined for molecules with multicenter S-groups.");
        if (isRgrouped(mol))
            throw new PluginException("Calculation is not defined for molecules with R-groups.");
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        proteinIonization.setMolecule(mol);
    }

    @Override
    protected final Molecule createModifiedInputMolecule(Molecule mol) throws PluginException {
        // In tautomer mode the other plugin returns the major tautomer without partial
        // neutralization and with charges protected. That structure is then passed through this
        // class's standardize before use.
        if (considerTautomerization) {
            TautomerizationPlugin plugin = new TautomerizationPlugin();
            plugin.setLicenseEnvironment("LicenseEnvironmentForPartitioningPluginGroup");
            plugin.setMolecule(mol);
            plugin.setWigglyBondVisibility(false);
            plugin.setTakeMajorTautomer(true);
            plugin.setTakePartialNeutralization(false);
            plugin.setProtectCharge(true);
            plugin.run();
            Molecule majorTautomer = plugin.getStructure(0);
            standardize(majorTautomer);
            return majorTautomer;
        } else {
            return mol;
        }
    }

    @Override
    public boolean run() throws PluginException {
        checkLicense();
        proteinIonization.calcIsoelectricPoint();
        // Success depends only on the model's critical error flag.
        return !proteinIonization.getCriticalErrorFlag();
    }

    @Override
    public String getErrorMessage() {
        if (proteinIonization.getCriticalErrorFlag()) {
            return "Inconsistent molecular structure.";
        } else {
            return "";
        }
    }

    public double getpI() {
        return proteinIonization.getpI();
    }

    public double[][] getpKaOfpI() {
        return proteinIonization.getpKaOfpI();
    }

    public double[] getpHs() {
        return proteinIonization.getpHPoints();
    }

    public double[] getChargeDistribution() {
        return proteinIonization.getChargepHDistribution();
    }

    public double[][] getChargePlusMinusDistribution() {
        return proteinIonization.getNPChargepHDistribution();
    }

    @Override
    public Object[] getResultTypes() {
        return types;
    }

    public int getResultDomain(Object type) {
        return 2;
    }

    @Override
    public int getResultCount(Object type) {
        return 1;
    }

    @Override
    public Object getResult(Object type, int index) throws PluginException {
        String typestr = type.toString();
        if (typestr.equalsIgnoreCase(TYPE_DISTR)) {
            // Row 0 holds the pH points and row 1 the charge at each point, aligned by index.
            return new double[][] {
                getpHs(), getChargeDistribution()
            };
        } else if (typestr.equalsIgnoreCase("pI")) {
            // The pI can be NaN; getResultAsString then prints an empty string and
            // getResultMolecule stores the warning instead.
            return new Double(getpI());
        } else {
            throw new PluginException("Unknown type: " + type);
        }
    }

    @Override
    public Object getResult(Object type, String arg) throws PluginException {
        double pH = Double.NaN;
        try {
            pH = Double.parseDouble(arg);
        } catch (NumberFormatException e) {
            throw new PluginException("Argument string is not a pH value: " + arg);
        }
        // The text "NaN" parses successfully and returns NaN at once, without any calculation.
        if (Double.isNaN(pH)) {
            return Double.NaN;
        }
        // A separate model calculates the charge at this single pH, where index 0 is that point,
        // so the range and the results of the last run stay as they were.
        checkLicense();
        PKaLargeModel model = new PKaLargeModel();
        model.setMolecule(getCalcMolecule());
        model.setpHL(pH);
        model.setpHU(pH);
        model.setpHS(0.0);
        model.calcIsoelectricPoint();
        return new Double(model.getChargepHDistribution()[0]);
    }

    @Override
    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        if (type.toString().equalsIgnoreCase(TYPE_DISTR)) {
            if (result instanceof double[][]) {
                return format((double[][])result, 3);
            } else {
                throw new PluginException("Result is not a double[][] object: " + result);
            }
        } else {
            if (result instanceof Double) {
                double x = ((Double)result).doubleValue();
                return Double.isNaN(x) ? "" : format(x);
            } else {
                throw new PluginException("Result is not a Double object: " + result);
            }
        }
    }

    @Override
    public String getTypeString(Object type) {
        String typestr = type.toString();
        if (typestr.equalsIgnoreCase(TYPE_DISTR)) {
            // The distribution type is labelled "Charge"; any other type is echoed back as given.
            return "Charge";
        } else {
            return typestr;
        }
    }

    @Override
    public String getWarningMessage() {
        // The warning appears only when the distribution is disabled and the pI is NaN; with the
        // distribution enabled, a NaN pI gives no warning.
        return !isChargeCalc() && Double.isNaN(getpI()) ? WARNING : "";
    }

    @Override
    public Molecule getResultMolecule() throws PluginException {
        Molecule mol = getDisplayMolecule();

        double pI = getpI();
        if (!Double.isNaN(pI)) {
            mol.setProperty("pI", format(pI));
        } else {
            // Without a pI, the warning text itself becomes the property name, with an empty
            // value.
            mol.setProperty(WARNING, "");
        }

        // keepHydrogens is set by setKeepHydrogens(params) in setParameters or by
        // setKeepExplicitHydrogens.
        if (keepHydrogens) {
            restoreExplicitHydrogens(mol);
        }

        return mol;
    }

    @Override
    public void standardize(Molecule mol) {
        // Order: ungroup S-groups, make hydrogens implicit, standardize ionic groups, dearomatize
        // then aromatize, then set wiggly bonds; the superclass standardize is not called here.
        mol.ungroupSgroups();
        Hydrogenize.convertExplicitHToImplicit(mol,  49151);
        standardizeIonicGroups(mol);
        mol.dearomatize();
        mol.aromatize(1);
        CleanUtil.setCTWigglyBond(mol);
    }

    /**
     * Sets whether the explicit hydrogens are restored on the result molecule.
     * @param keepExplicitHydrogens the new value of KeepExplicitHydrogens property
     */
    public void setKeepExplicitHydrogens(boolean keepExplicitHydrogens){
        keepHydrogens = keepExplicitHydrogens;
    }
}

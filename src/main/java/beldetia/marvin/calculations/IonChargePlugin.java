/*
 * Calculates partial atomic charges of a molecule's ionized forms at a chosen pH. setParameters
 * reads the pH, the ion limit, an optional distribution threshold and the charge type.
 * setInputMolecule hands the molecule to the Ionizer. run builds the microspecies and their
 * distribution at that pH, then passes either the main microspecies or every microspecies above
 * the threshold to Charge. getResult reads a single Double per atom from Charge, or in threshold
 * mode the per-atom array filled by run.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.Charge;
import beldetia.calculations.pka.Ionizer;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.Properties;

@PublicAPI
public class IonChargePlugin extends CalculatorPlugin {

    /**
     * ACCUMULATED selects getAccumulatedCharge and SINGLE selects getTotalCharge, both in run and
     * in getResult.
     */
    private static final int ACCUMULATED = 0;
    private static final int SINGLE      = 1;

    private static final int DEF_MAXIONS = 8;

    private static final double DEF_PH  = 7.0;

    private double pH = DEF_PH;
    /**
     * A negative value means no threshold: only the main microspecies is charged and results are
     * single Doubles. Any value of 0 or more switches to per-atom arrays.
     */
    private double distribution = -1.0;

    private Ionizer ionizer = null;
    private Charge charge = null;

    private int chgtype = SINGLE;

    /**
     * setParameters rewrites this single entry in place, to "charges" in threshold mode and
     * "charge" otherwise.
     */
    private Object[] types = new Object[] {
                "charge"
                };

    /**
     * Indexed as [atom][microspecies in sorted distribution order]; it is filled only in threshold
     * mode.
     */
    private double[][] ioncharges = (double[][])null;


    public IonChargePlugin() {
        super();

        ionizer = new Ionizer();
        charge = new Charge();
    }

    public String getProductName() {
        return "Charge Plugin Group";
    }

    @Override
    public void setParameters(Properties params) throws PluginException {
        // "pH" is read first, and "ph" only when "pH" is absent or empty; with neither, the
        // default 7.0 applies.
        String pHstr = params.getProperty("pH");
        if (pHstr == null || pHstr.length() == 0) {
            pHstr = params.getProperty("ph");
        }
        if (pHstr != null && pHstr.length() > 0) {
            pH = Double.valueOf(pHstr).doubleValue();
        } else {
            pH = DEF_PH;
        }

        int maxions = DEF_MAXIONS;
        String maxionsStr = params.getProperty("max-ions");
        if (maxionsStr != null && maxionsStr.length() > 0) {
            maxions = Integer.valueOf(maxionsStr).intValue();
            // Negative limits are clamped to 0; an absent value keeps the default of 8.
            if (maxions < 0)
                maxions = 0;
        }
        ionizer.setMaxIons(maxions);

        String distributionStr = params.getProperty("min-percent");
        if (distributionStr != null && distributionStr.length() > 0) {
            distribution = Double.valueOf(distributionStr).doubleValue();
            types[0] = "charges";
        } else {
            distribution = -1.0;
            types[0] = "charge";
        }

        String chgtypeStr = params.getProperty("charge-type");
        // Case-insensitive prefix test, so "acc" or "Accumulated" both select ACCUMULATED;
        // anything else, including an absent value, selects SINGLE.
        if (chgtypeStr != null && chgtypeStr.toUpperCase().startsWith("ACC")) {
            chgtype = ACCUMULATED;
        } else {
            chgtype = SINGLE;
        }

        String pr = params.getProperty("precision");
        setDoublePrecision(pr);
    }

    @Override
    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);
        if (isRgrouped(mol))
            throw new PluginException("Calculation result is not defined for molecules with R-groups.");
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        ionizer.setMolecule(mol);
    }

    @Override
    public boolean run() throws PluginException {
        checkLicense();
        ionizer.calcMicroSpecies();

        // The distribution must be computed before the sorted distribution values are read below.
        ionizer.calcMsDistribution(pH);
        if (distribution >= 0.0) {
            int count = ionizer.getMicroSpeciesCount();

            // microspecies are sorted by distribution; keep those above the threshold
            int chargeCount;
            // chargeCount ends as the number of leading microspecies at or above the threshold.
            // Example: sorted values 60, 30, 10 with threshold 20 give 2. If the first value is
            // already below, it is 0 and every atom gets an empty array.
            for (chargeCount = 0; chargeCount < count; chargeCount++) {
                if (ionizer.getSortedMsDistribution(chargeCount) < distribution)
                    break;
            }

            int atomCount = ionizer.getMolecule().getAtomCount();
            ioncharges = new double[atomCount][chargeCount];
            for (int i = 0; i < chargeCount; i++) {
                charge.setMolecule(ionizer.getSortedMicroSpecies(i));
                charge.calcCharges();
                for (int j = 0; j < atomCount; j++) {
                    if (chgtype == ACCUMULATED) {
                        ioncharges[j][i] = charge.getAccumulatedCharge(j);
                    } else {
                        ioncharges[j][i] = charge.getTotalCharge(j);
                    }
                }
            }
        } else {
            // Only the main microspecies is charged here; ioncharges from an earlier run is
            // ignored because getResult branches on the same threshold.
            charge.setMolecule(ionizer.getMainMicroSpecies());
            charge.calcCharges();
        }
        // Only the critical error flag decides the return value; an ion overflow alone still
        // returns true and appears only in getErrorMessage.
        return !ionizer.getCriticalErrorFlag();
    }

    @Override
    public String getErrorMessage() {
        // Both messages are joined by a newline when both conditions hold; the result is an empty
        // string when neither does.
        String msg = "";
        if (ionizer.getIonOverflowStatus()) {
            msg += "The number of ionizable atoms ("
                    + ionizer.getMaxIonsCounter()
                    + ") exceeds the specified limit ("
                    + ionizer.getMaxIons() + ").";
        }
        if (ionizer.getCriticalErrorFlag()) {
            if (msg.length() > 0) {
                msg += "\n";
            }
            msg += "Inconsistent molecular structure.";
        }
        return msg;
    }

    @Override
    public Object[] getResultTypes() {
        return types;
    }

    public int getResultDomain(Object type) {
        return 1;
    }

    @Override
    public int getResultCount(Object type) {
        return getAtomCount();
    }

    @Override
    public Object getResult(Object type, int index) throws PluginException {
        index = getAtomIndex(index);
        if (distribution >= 0.0) {
            // An index that getAtomIndex maps to -1 yields an empty array here and NAN in single
            // mode.
            if (index != -1)
                return ioncharges[index];
            else
                return new double[0];
        } else {
            if (index != -1) {
                if (chgtype == ACCUMULATED) {
                    return new Double(charge.getAccumulatedCharge(index));
                } else {
                    return new Double(charge.getTotalCharge(index));
                }
            } else {
                return NAN;
            }
        }
    }

    @Override
    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        if (result instanceof Double) {
            double x = ((Double)result).doubleValue();
            return Double.isNaN(x) ? "" : format(x);
        } else if (result instanceof double[]) {
            String str = "";
            double[] a = (double[])result;
            // Arrays become comma-separated values, with NaN entries left empty, so {a, NaN, b}
            // gives "a,,b" with a and b formatted.
            for (int i = 0; i < a.length; i++) {
                if (i > 0) {
                    str += ",";
                }
                str += Double.isNaN(a[i]) ? "" : format(a[i]);
            }
            return str;
        } else {
            throw new PluginException("Result is not a Double object or double array: " + result);
        }
    }

    @Override
    public void standardize(Molecule mol) {
        mol.ungroupSgroups();
        mol.implicitizeHydrogens(49151);
        super.standardize(mol);
    }

}

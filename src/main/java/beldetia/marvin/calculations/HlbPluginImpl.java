/*
 * Wraps an HLB calculator as a calculator plugin. The input molecule is handed to the calculator,
 * `run` computes all four HLB values and caches them, and the getters and `getResult` read those
 * caches. `setParameters` picks one method name, which becomes the only result type, and sets the
 * output precision. `getResultMolecule` then writes that result onto the display molecule. Calls
 * must go in this order: input molecule, then flags or parameters, then `run`, then results.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.HLBCalculation;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.Molecule;

import com.google.common.base.Optional;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.text.WordUtils;

public class HlbPluginImpl extends CalculatorPlugin implements HlbPlugin {

    /**
     * Owned by this plugin; it holds the molecule and the required-HLB flag, which both reach it
     * before `run`.
     */
    private final HLBCalculation calculator;
    private Molecule data = null;
    /**
     * Each cached value stays absent until `run` succeeds, so the getters use presence to detect
     * that `run` was not called.
     */
    private Optional<Double> cxnHlbValue = Optional.absent();
    private Optional<Double> daviesHlbValue = Optional.absent();
    private Optional<Double> griffinHlbValue = Optional.absent();
    private Optional<Double> requiredHlbValue = Optional.absent();

    public HlbPluginImpl() {
        calculator = new HLBCalculation();
    }
    
    protected void setInputMolecule(Molecule mol) throws PluginException {
        data = mol;
        calculator.setMolecule(mol);
    }

    @Override
    public void setRHLB(boolean setRHLB) {
        calculator.setRHLBvalueCalculationFlag(setRHLB);
    }

    @Override
    public boolean run() throws PluginException {
        checkLicense();
        // This check comes after `checkLicense`, so a license failure is reported before a missing
        // molecule.
        if (data == null) {
            throw new PluginException("Input molecule is not set!");
        }
        calculator.calculateHLBValues();
        // All four values are cached on every run, even when the required value was not requested.
        cxnHlbValue = Optional.of(calculator.getHLBValueCxn());
        daviesHlbValue = Optional.of(calculator.getDaviesHLBValue());
        griffinHlbValue = Optional.of(calculator.getGriffinHLBValue());
        requiredHlbValue = Optional.of(calculator.getRequiredHLBValue());
        return true;
    }

    @Override
    public double getHlbValue() {
        if (!daviesHlbValue.isPresent()) {
            throw new IllegalStateException("HlbPlugin.run() method is not called!");
        }
        return cxnHlbValue.get();
    }

    @Override
    public double getDaviesHlbValue() {
        if (!daviesHlbValue.isPresent()) {
            throw new IllegalStateException("HlbPlugin.run() method is not called!");
        }
        return daviesHlbValue.get();
    }

    @Override
    public double getGriffinHlbValue() {
        if (!griffinHlbValue.isPresent()) {
            throw new IllegalStateException("HlbPlugin.run() method is not called!");
        }
        return griffinHlbValue.get();
    }

    @Override
    public double getRequiredHlbValue() {
        if (!requiredHlbValue.isPresent()) {
            throw new IllegalStateException("HlbPlugin.run() method is not called!");
        }
        // The required value is cached after any run, but it is only accepted when the flag was
        // set, through `setRHLB(true)` or method "required".
        if (!calculator.isRHLBValueCalculated()) {
            throw new IllegalStateException("HlbPlugin.setRHLB(true) method is not called!");
        }
        return requiredHlbValue.get();
    }

    /**
     * `setParameters` matches these lowercase names exactly, while `getResult` ignores case.
     */
    private static final List<String> TYPE_RANGE = Arrays.asList("beldetia", "davies", "griffin", "required");
    
    /**
     * Null until `setParameters`; afterwards it holds exactly one method name.
     */
    private Object[] types;

    @Override
    public void setParameters(Properties params) throws PluginException {
        Object method = params.getProperty("method");
        // A missing "method" property gives null, which is not in the list, so it also raises the
        // invalid-name exception.
        if (TYPE_RANGE.contains(method)) {
            types = new Object[]{params.getProperty("method")};
        } else {
            throw new PluginException("Invalid HLB method name!");
        }
        if ("required".equals(method.toString())) {
            calculator.setRHLBvalueCalculationFlag(true);
        }
        try {
            String precisionString = params.getProperty("precision");
            // With no "precision" property, results are formatted to 2 digits; a non-numeric value
            // becomes a `PluginException`.
            if (precisionString == null) {
                setDoublePrecision(2);
            } else {
                int precision = Integer.parseInt(params.getProperty("precision"));
                setDoublePrecision(precision);
            }
        } catch (NumberFormatException e) {
            throw new PluginException("The 'precision' parameter must be a positive integer!");
        }
    }
    
    public int getResultDomain() {
        return 2;
    }

    @Override
    public Object[] getResultTypes() {
        return types;
    }

    @Override
    public Object getResult(Object type, int index) throws PluginException {
        // Matching ignores case, so "Davies" selects the same value as "davies".
        String typestr = type.toString();
        if (typestr.equalsIgnoreCase("beldetia")) {
            return cxnHlbValue.get();
        } else if (typestr.equalsIgnoreCase("davies")) {
            return daviesHlbValue.get();
        } else if (typestr.equalsIgnoreCase("griffin")) {
            return griffinHlbValue.get();
        } else if (typestr.equalsIgnoreCase("required")) {
            return requiredHlbValue.get();
        } else {
            throw new PluginException("Invalid HLB method name: '" + typestr + "'!");
        }
    }

    @Override
    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        // The result must be a `Double` from `getResult`; `format` applies the precision from
        // `setParameters`.
        return format(((Double) result).doubleValue());
    }

    @Override
    public Molecule getResultMolecule() throws PluginException {
        Molecule mol = getDisplayMolecule();
        // For example, types {"davies"} adds the property "Davies HLB" with the formatted value;
        // `run` must have been called first.
        for (Object o : types) {
            mol.setProperty(WordUtils.capitalize(o.toString()) + " HLB", getResultAsString(o, 0, getResult(o, 0)));
        }
        return mol;
    }

    public String getProductName() {
        return "Partitioning Plugin Group";
    }

    @Override
    public void standardize(Molecule mol) {
        // S-groups are ungrouped and explicit hydrogens made implicit before ionic groups are
        // standardized, then aromaticity is re-perceived.
        mol.ungroupSgroups();
        Hydrogenize.convertExplicitHToImplicit(mol, 49151);
        standardizeIonicGroups(mol);
        mol.dearomatize();
        mol.aromatize(1);
        CleanUtil.setCTWigglyBond(mol);
    }
}

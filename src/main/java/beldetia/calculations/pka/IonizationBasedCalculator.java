/*
 * Base for calculators built on ionization: it holds the user settings and a molecule, and lazily
 * builds a chain of cached results, each from the previous one: a standardizer, the standardized
 * calcMolecule, an Ionizer with pKa already calculated, and a PKaLargeModel that also reads the
 * Ionizer's correction library path. Every setter first calls invalidate, which drops the whole
 * chain when the value changes, so the next getter rebuilds it with the new settings. setMolecule
 * must run before isOverflowCalculation, whose inputCheck throws while validation errors are
 * recorded or no molecule was given. Subclasses supply the tautomerization plugin used for
 * standardization.
 */
package beldetia.calculations.pka;

import beldetia.calculations.pka.PKaCalculator.PKaCalculationMode;
import beldetia.calculations.pka.PKaCalculator.PKaModelType;
import beldetia.calculations.pka.PKaCalculator.PKaPrefix;
import beldetia.calculations.pka.StandardMoleculeCalculator.Builder;
import beldetia.calculator.CalculatorException;
import beldetia.calculator.CalculatorInputValidator;
import beldetia.calculator.CalculatorInputValidator.CalculatorError;
import beldetia.calculator.CalculatorLogger;
import beldetia.calculator.CalculatorLogger.Level;
import beldetia.calculator.Parameter;
import beldetia.license.LicenseHandler;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class IonizationBasedCalculator {


    private boolean considerTautomerization;

    @Parameter(name = "model", shortName = "d", description = "calculation model")
    protected PKaModelType model = PKaModelType.SMALL;
    @Parameter(name = "mode", shortName = "m", description = "")
    protected PKaCalculationMode mode = PKaCalculationMode.MACRO;
    @Parameter(name = "prefix", shortName = "P", description = "")
    protected PKaPrefix prefix = PKaPrefix.STATIC;
    @Parameter(name = "min", shortName = "i", description = "min basic pKa")
    protected double basicpKaLowerLimit = -10;
    @Parameter(name = "max", shortName = "x", description = "max acidic pKa")
    protected double acidicpKaUpperLimit = 20;
    @Parameter(name = "temperature", shortName = "T", description = "temperature in Kelvin")
    protected double temperature = 298;
    @Parameter(name = "correctionlibrary", shortName = "L", description = "correction library ID")
    protected String  correctionLibrary = "";
    
    /**
     * mscalc goes to the Ionizer and also decides whether the large model computes its macro
     * species distribution.
     */
    protected boolean mscalc = true;
    protected int maxIons = 8;
    
    /**
     * These four cached objects stay null until first requested and are reset together by
     * invalidate.
     */
    protected Ionizer ionizer = null;

    protected PKaLargeModel proteinIonization = null;

    protected Molecule calcMolecule;
    
    protected Molecule molecule;
    protected StandardMoleculeCalculator standardizer;
    /**
     * Validation errors of the last setMolecule call; null means no molecule has been given yet.
     */
    protected List<CalculatorError> result;
    private String licenseEnvironment = "";
    private CalculatorLogger logger;

    /**
     * invalidate runs before the assignment because it compares the old and new molecule with
     * equals; the first call, or a different molecule, clears the caches. The return value is true
     * only when no check fails in the default list plus the R-group and valence checks; only the
     * first error is logged.
     */
    public boolean setMolecule(Molecule molecule) {
        invalidate(this.molecule, molecule);
        this.molecule = molecule;
        List<CalculatorError> checkList = new ArrayList<CalculatorError>();
        checkList.addAll(CalculatorInputValidator.getDefaultCheckList());
        checkList.add(CalculatorError.RGROUP);
        checkList.add(CalculatorError.VALENCE);
        result = CalculatorInputValidator.getErrorList(molecule, checkList);
        if (!result.isEmpty()) {
            getLogger().log(molecule, getClass().getSimpleName(), new CalculatorException(result.get(0).getMessage()));
        }
        return result.isEmpty();
    }

    public PKaModelType getModel() {
        return model;
    }

    public void setModel(PKaModelType model) {
        invalidate(this.model, model);
        this.model = model;
    }

    public PKaCalculationMode getMode() {
        return mode;
    }

    public void setMode(PKaCalculationMode mode) {
        invalidate(this.mode, mode);
        this.mode = mode;
    }

    public PKaPrefix getPrefix() {
        return prefix;
    }

    public void setPrefix(PKaPrefix prefix) {
        invalidate(this.prefix, prefix);
        this.prefix = prefix;
    }

    public double getBasicpKaLowerLimit() {
        return basicpKaLowerLimit;
    }

    public void setBasicpKaLowerLimit(double minBasicPKa) {
        invalidate(basicpKaLowerLimit, minBasicPKa);
        this.basicpKaLowerLimit = minBasicPKa;
    }

    public double getAcidicpKaUpperLimit() {
        return acidicpKaUpperLimit;
    }

    public void setAcidicpKaUpperLimit(double maxAcidicPKa) {
        invalidate(acidicpKaUpperLimit, maxAcidicPKa);
        this.acidicpKaUpperLimit = maxAcidicPKa;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        invalidate(this.temperature, temperature);
        this.temperature = temperature;
    }

    public boolean isConsiderTautomerization() {
        return considerTautomerization;
    }

    public void setConsiderTautomerization(boolean considerTautomerization) {
        invalidate(this.considerTautomerization, considerTautomerization);
        this.considerTautomerization = considerTautomerization;
    }

    public String getCorrectionLibrary() {
        return correctionLibrary;
    }

    public void setCorrectionLibrary(String correctionLibrary) {
        invalidate(this.correctionLibrary, correctionLibrary);
        this.correctionLibrary = correctionLibrary;
    }
    
    public boolean isMscalc() {
        return mscalc;
    }

    public void setMscalc(boolean mscalc) {
        invalidate(this.mscalc, mscalc);
        this.mscalc = mscalc;
    }

    public int getMaxIons() {
        return maxIons;
    }

    public void setMaxIons(int maxIons) {
        invalidate(this.maxIons, maxIons);
        this.maxIons = maxIons;
    }

    protected PKaLargeModel getLargeModel() throws CalculatorException {
        // Building the large model needs the standardized molecule and, through setProperties, an
        // Ionizer; the species distribution step runs only when the Ionizer reports an ion
        // overflow under the LARGE model and mscalc is on.
        if(proteinIonization== null) {
            proteinIonization = new PKaLargeModel();
            proteinIonization.setMolecule(getCalcMolecule());
            setProperties(proteinIonization);
            proteinIonization.calcMacropKa();
            if(isOverflowCalculation()&& mscalc) {
                proteinIonization.calcMacroSpeciesDistribution();
            }
        }
        return proteinIonization;
    }
    
    protected Ionizer getIonizer() {
        // The Ionizer is configured from the current settings and its pKa calculated once, then
        // reused until a setter invalidates it.
        if(ionizer == null) {
            ionizer = new Ionizer();
            ionizer.setMolecule(getCalcMolecule());
            setProperties(ionizer);
            ionizer.calculatepKa();
        }
        return ionizer;
    }
    
    protected StandardMoleculeCalculator getStandardizer() {
        if (standardizer == null) {
            Builder builder = StandardMoleculeCalculator.getBuilder();
            // Hydrogens are made implicit and multi-fragment input is not allowed; the plugin
            // comes from the subclass.
            builder.setImplicitizeHs(true).setMultiFragmentAllowed(false).
                    setStandardizationPlugin(getStandardizationPlugin());
            standardizer = builder.build();
        }
        return standardizer;
    }

    protected Molecule getCalcMolecule() {
        if (calcMolecule == null) {
            // molecule must already have been set; the standardized result is cached until
            // invalidated.
            calcMolecule = getStandardizer().calculate(molecule);
        }
        return calcMolecule;
    }

    
    /**
     * Returns true and clears all four caches when oldValue is null or differs from newValue by
     * equals; primitives arrive boxed, so numbers compare by value, e.g. setTemperature(298) on
     * the default 298 clears nothing.
     */
    protected <T> boolean invalidate(T oldValue, T newValue) {
        if (oldValue == null || !oldValue.equals(newValue)) {
            calcMolecule = null;
            ionizer = null;
            proteinIonization = null;
            standardizer = null;
            return true;
        } else {
            return false;
        }
    }

    protected void setProperties(Ionizer ionizer) {
        // LARGE model and MICRO mode are passed as booleans; every other value gives false.
        ionizer.setModelType(PKaModelType.LARGE.equals(model));
        ionizer.setmicropKaCalc(PKaCalculationMode.MICRO.equals(mode));
        // The prefix is passed as a code: 1 for STATIC, 2 for any other prefix.
        ionizer.setpKaPrefixType(PKaPrefix.STATIC.equals(prefix) ? 1 : 2);
        ionizer.setAcidicpKaUpperLimit(acidicpKaUpperLimit);
        ionizer.setBasicpKaLowerLimit(basicpKaLowerLimit);
        ionizer.setTemperature(temperature);
        ionizer.setCorrectionLibrary(correctionLibrary);
        ionizer.setMspHCalc(mscalc);
        ionizer.setMaxIons(maxIons);
    }

    protected void setProperties(PKaLargeModel proteinIonization) {
        proteinIonization.setpKaPrefixType(PKaPrefix.STATIC.equals(prefix) ? 1 : 2);
        proteinIonization.setAcidicpKaUpperLimit(acidicpKaUpperLimit);
        proteinIonization.setBasicpKaLowerLimit(basicpKaLowerLimit);
        // This calls getIonizer, so preparing the large model also builds and runs the Ionizer if
        // it is not cached.
        proteinIonization.setCorrectionLibraryAbsolutePath(getIonizer().getCorrectionLibraryAbsolutePath());
    }

    public boolean isOverflowCalculation() throws CalculatorException {
        inputCheck();
        // inputCheck runs first; with any model other than LARGE the Ionizer is not built here
        // because && stops early.
        return PKaModelType.LARGE.equals(model) && (getIonizer().getIonOverflowStatus());
    }

    protected final void checkLicense() {
        LicenseHandler.getInstance().checkLicense(getProductName(), licenseEnvironment);
    }

    public String getProductName() {
        return "Protonation Plugin Group";
    }

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed(getProductName(),
                licenseEnvironment);
    }

    protected final void inputCheck() throws CalculatorException {
        // Without a prior setMolecule call a NOINPUT error is stored and thrown, and it stays
        // until setMolecule replaces result.
        if (result == null) {
            result = Arrays.asList(new CalculatorError[]{CalculatorError.NOINPUT});
        }
        if (!result.isEmpty()) {
            throw new CalculatorException(result.get(0).getMessage());
        }
    }

    public List<CalculatorError> getErrorResultList() {
        return result;
    }

    /**
     * Returns the tautomerization plugin used for standardization
     * @return the tautomerization plugin
     */
    protected abstract TautomerizationPlugin getStandardizationPlugin();

    protected CalculatorLogger getLogger() {
        if (logger == null) {
            // The default logger is created with log level OFF unless setLogger supplied one
            // first.
            logger = new CalculatorLogger();
            logger.setLogLevel(Level.OFF);
        }
        return logger;
    }

    public void setLogger(CalculatorLogger logger) {
        this.logger = logger;
    }
}

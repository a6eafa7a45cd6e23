/*
 * Computes acidic and basic pKa values for a molecule. calculate checks the license, validates the
 * input and standardizes it, optionally with a tautomerization plugin. It then runs an Ionizer
 * configured from this object's final settings, and also a PKaLargeModel when the large model is
 * chosen and the ionizer reports ion overflow; in that case the large model's values are read
 * instead of the ionizer's. Values are mapped from the standardized molecule back to the caller's
 * atom indices through the standardizer and stored in a PKaResult, which the formatter renders as
 * one separator-delimited row. A Builder holds defaults that are copied once into the final
 * fields, and the static methods run a separate tautomer-dependent path through pKaTautomer.
 */
package beldetia.calculations.pka;

import beldetia.calculations.pka.PKaResult.SinglePKaResult;
import beldetia.calculator.Calculator;
import beldetia.calculator.CalculatorBuilder;
import beldetia.calculator.CalculatorFormatter;
import beldetia.calculator.CalculatorInputValidator;
import beldetia.calculator.CalculatorInputValidator.CalculatorError;
import beldetia.calculator.CalculatorLogger;
import beldetia.calculator.Command;
import beldetia.calculator.Command.Group;
import beldetia.calculator.Parameter;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable once built: every setting is final and comes from a Builder, so one instance can be
 * reused for many molecules with the same options.
 */
public class PKaCalculator implements Calculator<Molecule, PKaResult>, Licensable {

    /**
     * Only logged, not thrown, when both the acidic and basic lists come back empty.
     */
    private static final String NO_IONIZABLE_ATOMS_FOUND = "No ionizable atoms found.";

    @Parameter(name = "model", shortName = "d", description = "calculation model")
    private final PKaModelType model;

    @Parameter(name = "mode", shortName = "m", description = "")
    private final PKaCalculationMode mode;

    @Parameter(name = "prefix", shortName = "P", description = "")
    private final PKaPrefix prefix;

    /**
     * Passed to both the Ionizer and the large model as the lower bound for basic values.
     */
    @Parameter(name = "min", shortName = "i", description = "min basic pKa")
    private final double basicpKaLowerLimit;
    /**
     * Passed to both the Ionizer and the large model as the upper bound for acidic values.
     */
    @Parameter(name = "max", shortName = "x", description = "max acidic pKa")
    private final double acidicpKaUpperLimit;

    @Parameter(name = "temperature", shortName = "T", description = "temperature in Kelvin")
    private final double temperature;

    @Parameter(name = "considertautomerization", shortName = "M", description = "consider tautomerization and resonance")
    private final boolean considerTautomerization;

    @Parameter(name = "correctionlibrary", shortName = "L", description = "correction library ID")
    private final String correctionLibrary;

    /**
     * Forced to 0 by the constructor when type is BASIC; also caps the formatter's acidic columns,
     * which never exceed 10.
     */
    @Parameter(name = "na", shortName = "a", description = "number of acidic pKa values displayed")
    private final int acidicResultCount;

    /**
     * Forced to 0 by the constructor when type is ACIDIC; the formatter likewise caps its basic
     * columns at 10.
     */
    @Parameter(name = "nb", shortName = "b", description = "number of basic pKa values displayed")
    private final int basicResultCount;

    @Parameter(name = "type", shortName = "t", description = "")
    private final PKaCalculationType type;

    private final int maxIons;

    /**
     * May be null; every use in calculate checks for null before logging.
     */
    private final transient CalculatorLogger logger;

    /**
     * Each field starts at its default, and build copies the current values, so setters called
     * after build do not change a calculator already built.
     */
    @Parameter(description = "pKa Calculator")
    public static class Builder implements CalculatorBuilder<PKaCalculator> {

        @Parameter(name = "model", shortName = "d", description = "calculation model")
        protected PKaModelType model = PKaModelType.SMALL;

        @Parameter(name = "mode", shortName = "m", description = "")
        protected PKaCalculationMode mode = PKaCalculationMode.MACRO;

        @Parameter(name = "prefix", shortName = "P", description = "")
        protected PKaPrefix prefix = PKaPrefix.STATIC;

        @Parameter(name = "min", shortName = "i", description = "min basic pKa")
        protected double basicpKaLowerLimit = -10.0d;
        @Parameter(name = "max", shortName = "x", description = "max acidic pKa")
        protected double acidicpKaUpperLimit = 20.0d;

        @Parameter(name = "temperature", shortName = "T", description = "temperature in Kelvin")
        protected double temperature = 298.0d;

        @Parameter(name = "considertautomerization", shortName = "M", description = "consider tautomerization and resonance")
        protected boolean considerTautomerization = false;

        @Parameter(name = "correctionlibrary", shortName = "L", description = "correction library ID")
        protected String correctionLibrary = "";

        /**
         * Integer.MAX_VALUE means no count is requested; the formatter still limits its output to
         * 10 columns.
         */
        @Parameter(name = "na", shortName = "a", description = "number of acidic pKa values displayed")
        protected int acidicResultCount = Integer.MAX_VALUE;

        @Parameter(name = "nb", shortName = "b", description = "number of basic pKa values displayed")
        protected int basicResultCount = Integer.MAX_VALUE;

        @Parameter(name = "type", shortName = "t", description = "")
        protected PKaCalculationType type = PKaCalculationType.PKA;

        /**
         * Matches the SMALL model's stated limit of 8 ionizable atoms.
         */
        protected int maxIons = 8;

        protected CalculatorLogger logger;

        public Builder() {
        }

        @Override
        public PKaCalculator build() {
            // The constructor reads the protected fields directly and resolves the result counts
            // from type.
            return new PKaCalculator(this);
        }

        public Builder setModel(PKaModelType model) {
            this.model = model;
            return this;
        }

        public Builder setMode(PKaCalculationMode mode) {
            this.mode = mode;
            return this;
        }

        public Builder setPrefix(PKaPrefix prefix) {
            this.prefix = prefix;
            return this;
        }

        public Builder setBasicpKaLowerLimit(double basicpKaLowerLimit) {
            this.basicpKaLowerLimit = basicpKaLowerLimit;
            return this;
        }

        public Builder setAcidicpKaUpperLimit(double acidicpKaUpperLimit) {
            this.acidicpKaUpperLimit = acidicpKaUpperLimit;
            return this;
        }

        public Builder setTemperature(double temperature) {
            this.temperature = temperature;
            return this;
        }

        public Builder setConsiderTautomerization(boolean considerTautomerization) {
            this.considerTautomerization = considerTautomerization;
            return this;
        }

        public Builder setCorrectionLibrary(String correctionLibrary) {
            this.correctionLibrary = correctionLibrary;
            return this;
        }

        public Builder setType(PKaCalculationType type) {
            this.type = type;
            return this;
        }

        public Builder setMaxIons(int maxIons) {
            this.maxIons = maxIons;
            return this;
        }


        @Override
        public Builder setLogger(CalculatorLogger logger) {
            this.logger = logger;
            return this;
        }

        public int getAcidicResultCount() {
            return acidicResultCount;
        }

        public Builder setAcidicResultCount(int acidicResultCount) {
            this.acidicResultCount = acidicResultCount;
            return this;
        }

        public int getBasicResultCount() {
            return basicResultCount;
        }

        public Builder setBasicResultCount(int basicResultCount) {
            this.basicResultCount = basicResultCount;
            return this;
        }

        public PKaModelType getModel() {
            return model;
        }

        public PKaCalculationMode getMode() {
            return mode;
        }

        public PKaPrefix getPrefix() {
            return prefix;
        }

        public double getBasicpKaLowerLimit() {
            return basicpKaLowerLimit;
        }

        public double getAcidicpKaUpperLimit() {
            return acidicpKaUpperLimit;
        }

        public double getTemperature() {
            return temperature;
        }

        public boolean isConsiderTautomerization() {
            return considerTautomerization;
        }

        public String getCorrectionLibrary() {
            return correctionLibrary;
        }

        public PKaCalculationType getType() {
            return type;
        }

        public int getMaxIons() {
            return maxIons;
        }

        public CalculatorLogger getLogger() {
            return logger;
        }
    }

    /**
     * id is the type code passed to getpKaSet: -1 selects acidic values, 1 basic values, and 0 is
     * used for PKA.
     */
    public enum PKaCalculationType {
        @Parameter(name = "pka")
        PKA(0), @Parameter(name = "acidic")
        ACIDIC(-1), @Parameter(name = "basic")
        BASIC(1);

        final int id;

        public String toString() {
            return super.toString().toLowerCase();
        }

        PKaCalculationType(int id) {
            this.id = id;
        }
    }

    public enum PKaModelType {
        @Parameter(name = "small", description = "optimized for at most 8 ionizable atoms")
        SMALL, @Parameter(name = "large", description = "optimized for a large number of ionizable atoms")
        LARGE;


        public String toString() {
            return super.toString().toLowerCase();
        }
    }

    public enum PKaCalculationMode {
        @Parameter(name = "micro")
        MICRO, @Parameter(name = "macro")
        MACRO;

        public String toString() {
            return super.toString().toLowerCase();
        }
    }

    public enum PKaPrefix {
        @Parameter(name = "static")
        STATIC, @Parameter(name = "dynamic")
        DYNAMIC;

        public String toString() {
            return super.toString().toLowerCase();
        }
    }

    /**
     * Pairs a molecule with its weight for the distribution-based overload of
     * getTautomerDependentPKa.
     */
    public static final class MolWithDistribution {
        private final Molecule molecule;
        private final double distribution;

        public MolWithDistribution(final Molecule molecule, final double distribution) {
            this.molecule = molecule;
            this.distribution = distribution;
        }

        public Molecule getMolecule() {
            return molecule;
        }

        public double getDistribution() {
            return distribution;
        }
    }

    /**
     * Read only by isLicensed; checkLicense passes null as the environment instead.
     */
    private String licenseEnvironment = "";

    public PKaModelType getModel() {
        return model;
    }

    public PKaCalculationMode getMode() {
        return mode;
    }

    public PKaPrefix getPrefix() {
        return prefix;
    }

    public double getBasicpKaLowerLimit() {
        return basicpKaLowerLimit;
    }

    public double getAcidicpKaUpperLimit() {
        return acidicpKaUpperLimit;
    }

    public double getTemperature() {
        return temperature;
    }

    public boolean isConsiderTautomerization() {
        return considerTautomerization;
    }

    public String getCorrectionLibrary() {
        return correctionLibrary;
    }

    public int getAcidicResultCount() {
        return acidicResultCount;
    }

    public int getBasicResultCount() {
        return basicResultCount;
    }

    public PKaCalculationType getType() {
        return type;
    }

    /**
     * Copies the builder's settings, then resolves the two result counts from type so that a
     * one-sided calculation reports nothing for the other side.
     */
    PKaCalculator(final Builder builder) {
        this.model = builder.model;
        this.mode = builder.mode;
        this.prefix = builder.prefix;
        this.basicpKaLowerLimit = builder.basicpKaLowerLimit;
        this.acidicpKaUpperLimit = builder.acidicpKaUpperLimit;
        this.temperature = builder.temperature;
        this.considerTautomerization = builder.considerTautomerization;
        this.correctionLibrary = builder.correctionLibrary;
        this.maxIons = builder.maxIons;
        this.type = builder.type;
        this.logger = builder.logger;
        // A null type throws NullPointerException here, because switching on a null enum fails.
        // For example, with type ACIDIC and builder counts 3 and 3, this yields acidic 3 and basic
        // 0.
        switch (this.type) {
            case ACIDIC: {
                this.basicResultCount = 0;
                this.acidicResultCount = builder.acidicResultCount;
            }
            break;
            case BASIC: {
                this.basicResultCount = builder.basicResultCount;
                this.acidicResultCount = 0;
            }
            break;
            default: {
                this.basicResultCount = builder.basicResultCount;
                this.acidicResultCount = builder.acidicResultCount;
            }
        }
    }

    /**
     * The header and every row use the same column counts, getAcidicLimit and getBasicLimit, so
     * the columns stay aligned with the header.
     */
    public CalculatorFormatter getFormatter() {
        return new CalculatorFormatter() {
            @Override
            public FormattedResult convert(final Object o) {
                if (o == null) return new FormattedResult("");
                if (o instanceof PKaResult) {
                    final PKaResult result = (PKaResult) o;
                    // The limit passed caps how many values are fetched; the loops below pad any
                    // shortfall with a blank cell.
                    final PKaResult.SinglePKaResult[] acidics = result.getMacroPKaValues(PKaCalculationType.ACIDIC, getAcidicLimit());
                    final PKaResult.SinglePKaResult[] basics = result.getMacroPKaValues(PKaCalculationType.BASIC, getBasicLimit());
                    final StringBuilder stringFormat = new StringBuilder();
                    // With limit 2 and one acidic value 4.75, this writes the formatted value then
                    // " ", each followed by the separator.
                    for (int i = 0; i < getAcidicLimit(); i++) {
                        stringFormat.append(i < acidics.length ? format(acidics[i].getValue()) : " ").append(CalculatorFormatter.separator);
                    }
                    for (int i = 0; i < getBasicLimit(); i++) {
                        stringFormat.append(i < basics.length ? format(basics[i].getValue()) : " ").append(CalculatorFormatter.separator);
                    }
                    // Atom indices are printed 1-based and joined by commas across both lists. For
                    // example, acidic atoms at 3 and basic atoms at 0 give "4,1". The acidic loop
                    // adds a trailing comma only if more indices follow.
                    for (int i = 0; i < acidics.length; i++) {
                        stringFormat.append(acidics[i].getIndex() + 1);
                        if (basics.length > 0 || i < acidics.length - 1) {
                            stringFormat.append(',');
                        }
                    }
                    for (int i = 0; i < basics.length; i++) {
                        stringFormat.append(basics[i].getIndex() + 1);
                        if (i < basics.length - 1) {
                            stringFormat.append(',');
                        }
                    }
                    return new FormattedResult(stringFormat.toString());
                }
                return new FormattedResult("");
            }

            @Override
            public String getHeader(String command) {
                // The command name matches case-insensitively. With both limits at 2 the header is
                // apKa1, apKa2, bpKa1, bpKa2 and atoms, joined by the separator.
                if ("pkacalculator".equalsIgnoreCase(command)) {
                    final StringBuffer header = new StringBuffer();
                    for (int i = 0; i < getAcidicLimit(); i++) {
                        header.append("apKa").append(i + 1).append(CalculatorFormatter.separator);
                    }
                    for (int i = 0; i < getBasicLimit(); i++) {
                        header.append("bpKa").append(i + 1).append(CalculatorFormatter.separator);
                    }
                    header.append("atoms");
                    return header.toString();
                }
                return super.getHeader(command);
            }

            // Min with 10, so the Integer.MAX_VALUE default yields 10 columns and an ACIDIC-only
            // calculator yields 0 basic columns.
            private int getAcidicLimit() {
                return Math.min(getAcidicResultCount(), 10);
            }

            private int getBasicLimit() {
                return Math.min(getBasicResultCount(), 10);
            }
        };
    }

    @Override
    public List<CalculatorError> check(final Molecule molecule) {
        final List<CalculatorError> checkList = new ArrayList<>();
        checkList.addAll(CalculatorInputValidator.getDefaultCheckList());
        checkList.add(CalculatorError.RGROUP);
        checkList.add(CalculatorError.VALENCE);
        return CalculatorInputValidator.getErrorList(molecule, checkList);
    }

    /**
     * Returns null when tautomerization is off, so the standardizer is built with no plugin.
     * Otherwise it asks for the canonical form in rational generation mode, with wiggly bonds
     * hidden.
     */
    protected TautomerizationPlugin getStandardizationPlugin() {
        if (!considerTautomerization) {
            return null;
        }
        final TautomerizationPlugin tplugin = new TautomerizationPlugin();
        tplugin.setLicenseEnvironment("LicenseEnvironmentForPartitioningPluginGroup");
        tplugin.setWigglyBondVisibility(false);
        tplugin.setTakeCanonicalForm(true);
        tplugin.setRationalTautomerGenerationMode(true);
        return tplugin;
    }

    /**
     * Must run before calculatepKa, as getIonizer does. The model and mode enums are turned into
     * boolean flags: true for LARGE and true for MICRO.
     */
    protected void setProperties(final Ionizer ionizer) {
        ionizer.setModelType(PKaModelType.LARGE.equals(model));
        ionizer.setmicropKaCalc(PKaCalculationMode.MICRO.equals(mode));
        // prefix type: 1 = static, 2 = dynamic
        ionizer.setpKaPrefixType(PKaPrefix.STATIC.equals(prefix) ? 1 : 2);
        ionizer.setAcidicpKaUpperLimit(acidicpKaUpperLimit);
        ionizer.setBasicpKaLowerLimit(basicpKaLowerLimit);
        ionizer.setTemperature(temperature);
        ionizer.setCorrectionLibrary(correctionLibrary);
        ionizer.setMaxIons(maxIons);
    }

    /**
     * Takes the correction library's absolute path from the ionizer, so the ionizer must already
     * have received setCorrectionLibrary through the other setProperties.
     */
    protected void setProperties(final PKaLargeModel proteinIonization, final Ionizer ionizer) {
        proteinIonization.setpKaPrefixType(PKaPrefix.STATIC.equals(prefix) ? 1 : 2);
        proteinIonization.setAcidicpKaUpperLimit(acidicpKaUpperLimit);
        proteinIonization.setBasicpKaLowerLimit(basicpKaLowerLimit);
        proteinIonization.setCorrectionLibraryAbsolutePath(ionizer.getCorrectionLibraryAbsolutePath());

    }


    /**
     * Returns an ionizer whose pKa calculation has already run, so callers can query it at once.
     */
    protected Ionizer getIonizer(final Molecule molecule) {
        final Ionizer ionizer = new Ionizer();
        ionizer.setMolecule(molecule);
        setProperties(ionizer);
        ionizer.calculatepKa();
        return ionizer;
    }

    /**
     * Called only when isOverflowCalculation is true, after getIonizer has configured and run the
     * ionizer whose correction library path it copies.
     */
    protected PKaLargeModel getLargeModel(final Molecule cpy, final Ionizer ionizer) {
        final PKaLargeModel proteinIonization = new PKaLargeModel();
        proteinIonization.setMolecule(cpy);
        setProperties(proteinIonization, ionizer);
        proteinIonization.calcMacropKa();
        return proteinIonization;
    }

    /**
     * Decides which engine is queried. Every lookup below re-evaluates this with the same ionizer,
     * so they agree with the choice made in calculate, where largeModel is non-null exactly when
     * this is true.
     */
    boolean isOverflowCalculation(final Ionizer ionizer) {
        return PKaModelType.LARGE.equals(model) && ionizer.getIonOverflowStatus();
    }

    /**
     * Looks up all values of one type for a single atom, given by its index in the caller's
     * molecule. An unmapped atom or a null value array gives an empty list, and each value is
     * tagged with the original index rather than the standardized one.
     */
    List<PKaResult.SinglePKaResult> getpKaValues(final int index, final PKaCalculationType type,
                                                 final StandardMoleculeCalculator standardizer,
                                                 final Ionizer ionizer, final PKaLargeModel largeModel) {
        final List<PKaResult.SinglePKaResult> pkaList = new ArrayList<>();
        final int modifiedIndex = standardizer.getModifiedIndex(index);
        double values[] = new double[0];
        // A mapped index of -1 or below means the atom has no counterpart in the standardized
        // molecule.
        if (modifiedIndex > -1) {
            values = isOverflowCalculation(ionizer) ? largeModel.getpKaSet(modifiedIndex, type.id) : ionizer.getpKaSet(modifiedIndex, type.id);
            if (values != null) {
                for (int i = 0; i < values.length; i++) {
                    pkaList.add(new PKaResult.SinglePKaResult(index, values[i], type));
                }
            }
        }
        return pkaList;
    }

    /**
     * Returns the single value for one atom, or null when the atom is unmapped or the value is
     * NaN. calculate drops those nulls from the significant list.
     */
    SinglePKaResult getpKa(final int index, final StandardMoleculeCalculator standardizer,
                                  final Ionizer ionizer, final PKaLargeModel largeModel) {
        final int modifiedIndex = standardizer.getModifiedIndex(index);
        if (modifiedIndex == -1) {
            return null;
        }
        final double pkaVal = getpKaValue(modifiedIndex, ionizer, largeModel);
        if (Double.isNaN(pkaVal)) {
            return null;
        }
        return new SinglePKaResult(index, pkaVal, getpKaType(modifiedIndex, ionizer, largeModel));
    }

    /**
     * Reads the large model's macro value under overflow, and otherwise the ionizer's value for
     * the standardized index.
     */
    private double getpKaValue(final int modifiedIndex, final Ionizer ionizer, final PKaLargeModel largeModel) {
        return isOverflowCalculation(ionizer) ? largeModel.getMacropKa(modifiedIndex) : ionizer.getpKa(modifiedIndex);
    }

    /**
     * The engine reports a numeric type code that is turned into an enum; the result may be null.
     */
    private PKaCalculationType getpKaType(final Integer modifiedIndex, final Ionizer ionizer, final PKaLargeModel largeModel) {
        final int type = isOverflowCalculation(ionizer) ? largeModel.getMacropKaType(modifiedIndex) : ionizer.getpKaType(modifiedIndex);
        // -2 means no pKa type for this atom
        if (type == -2) {
            return null;
        }
        // Only -1 maps to ACIDIC, and any other code except -2 maps to BASIC.
        return type == -1 ? PKaCalculationType.ACIDIC : PKaCalculationType.BASIC;
    }

    /**
     * Walks every atom of the standardizer's original molecule in index order, so the list is
     * ordered by atom index and may hold several entries for one atom.
     */
    List<SinglePKaResult> getMacropKaValues(final PKaCalculationType type,
                                                   final StandardMoleculeCalculator standardizer,
                                                   final Ionizer ionizer, final PKaLargeModel largeModel) {
        final List<SinglePKaResult> pKaResults = new ArrayList<>();
        for (int i = 0; i < standardizer.getOriginal().getAtomCount(); i++) {
            final List<SinglePKaResult> atomicResults = getpKaValues(i, type, standardizer, ionizer, largeModel);
            pKaResults.addAll(atomicResults);
        }
        return pKaResults;
    }

    /**
     * Puts each error message on its own line ending in a newline; an empty list gives an empty
     * string.
     */
    String getErrorMessage(final List<CalculatorError> checkResults) {
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < checkResults.size(); i++) {
            builder.append(checkResults.get(i).getMessage()).append('\n');
        }
        return builder.toString();
    }

    /**
     * The command's defaults a=2 b=2 set two acidic and two basic columns on the command line,
     * while the Builder's own default is no limit.
     */
    @Command(name = "pkacalculator", description = "pka calculation", defaults = "a=2 b=2", example = "-i -15 -x 25 -a 3 -b 3 -d large test.mol", group = Group.PROTONATION, options = "")
    public PKaResult calculate(final Molecule molecule) throws IllegalArgumentException {
        // Runs first, so nothing is computed unless the license check passes; a failure surfaces
        // as LicenseException.
        checkLicense();
        final PKaResult result = new PKaResult(molecule);
        final List<CalculatorError> checkResults = check(molecule);
        if (!checkResults.isEmpty()) {
            // The error is logged before being thrown, so a caller with a logger sees the molecule
            // together with every failed check.
            if (logger != null) logger.log(molecule, "pka", new IllegalArgumentException(getErrorMessage(checkResults)));
            throw new IllegalArgumentException(getErrorMessage(checkResults));
        }
        // Hydrogens are made implicit and multi-fragment input is not allowed; the standardizer
        // also keeps the index mapping that the lookups below depend on.
        final StandardMoleculeCalculator standardizer = StandardMoleculeCalculator.getBuilder()
                .setImplicitizeHs(true).setMultiFragmentAllowed(false)
                .setStandardizationPlugin(getStandardizationPlugin()).build();
        final Molecule calcMolecule = standardizer.calculate(molecule);
        final Ionizer ionizer = getIonizer(calcMolecule);
        // Stays null unless overflow is reported; the lookup methods only touch it when
        // isOverflowCalculation is true.
        PKaLargeModel largeModel = null;
        if (isOverflowCalculation(ionizer)) {
            largeModel = getLargeModel(calcMolecule, ionizer);
        }
        // Both lists are keyed to the caller's atom indices through the standardizer, not to
        // calcMolecule's.
        final List<SinglePKaResult> acidics = getMacropKaValues(PKaCalculationType.ACIDIC, standardizer, ionizer, largeModel);
        final List<SinglePKaResult> basics = getMacropKaValues(PKaCalculationType.BASIC, standardizer, ionizer, largeModel);
        // The resolved counts are passed along, so a one-sided type passes 0 for the other side.
        result.setAcidicPKaList(acidics, getAcidicResultCount());
        result.setBasicPKaList(basics, getBasicResultCount());
        // An empty outcome is not an error: the result is still returned, and the note is only
        // logged when a logger exists.
        if ((acidics.size() + basics.size() == 0) && logger != null) {
            logger.log(molecule, "pka", NO_IONIZABLE_ATOMS_FOUND);
        }
        // Collects at most one value per atom of the input molecule, skipping atoms that getpKa
        // reports as null.
        final List<SinglePKaResult> microPKaValues = new ArrayList<>();
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            final PKaResult.SinglePKaResult res = getpKa(i, standardizer, ionizer, largeModel);
            if (res != null) {
                microPKaValues.add(res);
            }
        }
        result.setSignificantPKaList(microPKaValues);
        return result;
    }

    /**
     * Builds a standardizer with the same settings that calculate uses, including the
     * tautomerization plugin when that option is on.
     */
    StandardMoleculeCalculator getStandardizer() {
        final StandardMoleculeCalculator standardizer = StandardMoleculeCalculator.getBuilder()
                .setImplicitizeHs(true).setMultiFragmentAllowed(false)
                .setStandardizationPlugin(getStandardizationPlugin()).build();
        return standardizer;
    }

    /**
     * Checks against this instance's product name and its settable license environment.
     */
    public final boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed(getProductName(), licenseEnvironment);
    }

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    public String getProductName() {
        return "Protonation Plugin Group";
    }

    /**
     * Throws LicenseException when the check fails, which stops calculate before any work is done.
     */
    private final void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Protonation Plugin Group", null);
    }

    /**
     * Static path that ignores all instance settings, as the exclude list of options shows. It
     * standardizes without a tautomer plugin and computes pKa from the dominant tautomer.
     */
    @Command(name = "pkat", description = "taut. dependent pka", group = Group.PROTONATION, example = "mol.sdf", exclude = "d m P i x T M L a b t")
    public static PKaResult getTautomerDependentPKa(final Molecule mol) {
        final Molecule standardized = StandardMoleculeCalculator.getBuilder().setImplicitizeHs(true).setMultiFragmentAllowed(false).build().calculate(mol);
        final pKaTautomer calculation = new pKaTautomer();
        calculation.setMolecule(standardized);
        calculation.calcpKaFromDomTau();
        return processPKaTautomer(calculation, standardized);
    }

    /**
     * Each molecule is standardized the same way and registered with its weight in argument order;
     * the first standardized molecule becomes the molecule stored in the result.
     */
    public static PKaResult getTautomerDependentPKa(final MolWithDistribution ... molWithDistribution) {
        final StandardMoleculeCalculator standardizer = StandardMoleculeCalculator.getBuilder().setImplicitizeHs(true).setMultiFragmentAllowed(false).build();
        final pKaTautomer calculation = new pKaTautomer();
        Molecule baseMol = null;
        // The same standardizer instance is reused for every input molecule.
        for (int i = 0; i < molWithDistribution.length; i++) {
            final Molecule standardized = standardizer.calculate(molWithDistribution[i].getMolecule());
            if (i == 0) {
                baseMol = standardized;
            }
            calculation.setMoleculeWithDistribution(standardized, molWithDistribution[i].getDistribution());
        }
        calculation.calcpKaFromGivenDistribution();
        return processPKaTautomer(calculation, baseMol);
    }

    /**
     * Splits the tautomer calculation's values by type code, where 0 is acidic and 1 is basic;
     * values with any other code are dropped. The stored index is the position in the
     * calculation's list, not an atom index.
     */
    protected static PKaResult processPKaTautomer(final pKaTautomer calculation, final Molecule molecule) {
        final PKaResult result = new PKaResult(molecule);
        final int count = calculation.getpKaCount();
        final List<SinglePKaResult> acidics = new ArrayList<>();
        final List<SinglePKaResult> basics = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // The type comes back as a number and is cast to int before the comparisons, so a
            // fractional code is truncated.
            final int type = (int) calculation.getpKaType(i);
            if (type == 0) {
                acidics.add(new SinglePKaResult(i, calculation.getpKa(i), PKaCalculationType.ACIDIC));
            } else if (type == 1) {
                basics.add(new SinglePKaResult(i, calculation.getpKa(i), PKaCalculationType.BASIC));
            }
        }
        // The total count is passed as the limit for both lists, so each limit is at least as
        // large as its list.
        result.setAcidicPKaList(acidics, count);
        result.setBasicPKaList(basics, count);
        return result;
    }

}

package beldetia.calculations.pka;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.calculator.CalculatorBuilder;
import beldetia.calculator.CalculatorFormatter;
import beldetia.calculator.CalculatorInputValidator;
import beldetia.calculator.CalculatorLogger;
import beldetia.calculator.Command;
import beldetia.calculator.Parameter;
import beldetia.calculator.ProgressableCalculator;
import beldetia.formats.MolExporter;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Calculator class to get the most significant microspecies of the given molecule at certain pH.
 * It builds on {@link Ionizer} and is responsible for the interface.
 * The used model depends on the ion limit set by {@link Builder#setMaxIonCountForDefaultModel(int)}.
 */
@SuppressWarnings("serial")
public class MicrospeciesCalculator extends ProgressableCalculator<Molecule, PHDistributions> {

    /**
     * Cleaned copy of the last input, set before the standardizer is built and read only to decide
     * whether several fragments are allowed.
     */
    private Molecule vMol;

    private static final String PHSET_ERROR_MSG = "Macrospecies cannot be calculated without setting pH";

    /**
     * Also the default of Builder.limit, which caps both microspecies and macrospecies counts.
     */
    public static final int DEFAULT_MICROSPECIES_LIMIT = 256;
    private final double pH;
    private final String format;
    private final String property;
    private final boolean considerTautomerization;
    private final CalculatorLogger logger;
    private final int limit;
    private final int maxIonCountForMicroModel;
    private final boolean useLargeModel;
    private final double percentLimit;

    /** Builder class for {@link MicrospeciesCalculator} */
    @Parameter(description = "Microspecies Calculator")
    public static class Builder implements CalculatorBuilder<MicrospeciesCalculator> {

        /**
         * NaN means no pH; the small model then returns microspecies without distributions, and
         * the large model refuses to run.
         */
        @Parameter(name = "pH", shortName = "H", description = "microspecies will be calculated at this pH")
        private double pH = Double.NaN;

        @Parameter(name = "format", shortName = "f", description = "output format")
        private String format = null;

        @Parameter(name = "tag", shortName = "t", description = "SDF/MRV tag to store the distribution value")
        private String property = "DISTR[pH=...]";

        @Parameter(name = "considertautomerization", description = "consider tautomerization and resonance")
        private boolean considerTautomerization = false;

        private CalculatorLogger logger = null;

        @Parameter(name = "limit", shortName="l", description = "maximum count of microspecies to be generated")
        private int limit = DEFAULT_MICROSPECIES_LIMIT;


        /**
         * Lower bound for setMaxIonCountForDefaultModel; smaller values are ignored.
         */
        public static final int DEFAULT_MAX_IONCOUNT_FOR_DEFAULT_MODEL = 8;

        private int maxIonCountForDefaultModel = DEFAULT_MAX_IONCOUNT_FOR_DEFAULT_MODEL;

        @Parameter(name="useLargeModel", shortName = "u")
        private boolean useLargeModel = true;

        @Parameter(name="percentlimit", shortName = "p", description = "microspecies with lower distribution than this limit won't be generated")
        private double percentLimit = 0.001;

        @Override
        public MicrospeciesCalculator build() {
            return new MicrospeciesCalculator(this);
        }

        @Override
        public Builder setLogger(CalculatorLogger logger) {
            this.logger = logger;
            return this;
        }

        /**
         * Gets the pH.
         *
         * @return the pH the distribution of the microspecies is calculated for
         */
        public double getPH() {
            return pH;
        }

        /**
         * Sets the current pH.
         *
         * @param pH the pH to set
         *          the distribution of the microspecies will be calculated for.
         * @return the builder
         */
        public Builder setPH(double pH){
            this.pH = pH;
            return this;
        }

        /**
         * Gets the format string.
         *
         * @return the format string for {@link MolExporter}
         */
        public String getFormat() {
            return format;
        }

        /**
         * Sets the format string.
         *
         * @param format the format string for {@link MolExporter}
         * @return the builder
         */
        public Builder setFormat(String format) {
            this.format = format;
            return this;
        }

        /**
         * Gets the property name used to store microspecies distribution
         *
         * @return the property name
         */
        public String getProperty() {
            return property;
        }

        /**
         * Sets the property name used to store microspecies distribution
         *
         * @param tag the property name
         * @return the builder
         */
        public Builder setProperty(String tag) {
            this.property = tag;
            return this;
        }

        /**
         * Checks if tautomerization is considered by the calculation
         *
         * @return true if tautomerization is allowed
         */
        public boolean isConsiderTautomerization() {
            return considerTautomerization;
        }

        /**
         * Sets if tautomerization is allowed for the calculation
         *
         * @param considerTautomerization true to consider tautomerization and false to not consider tatomerization
         * @return the builder
         */
        public Builder setConsiderTautomerization(boolean considerTautomerization) {
            this.considerTautomerization = considerTautomerization;
            return this;
        }

        /**
         * Returns the maximum number of microspecies to be generated.
         * @return the maximum count of microspecies
         */
        public int getLimit() {
            return limit;
        }

        /**
         * Sets the maximum number of microspecies to be generated
         * @param limit the maximum count of microspecies
         * @return the builder
         */
        public Builder setLimit(int limit) {
            this.limit = limit;
            return this;
        }

        /**
         * Returns the ion limit after which the large model will be used.
         * @return   count of ionizable atoms for default model
         */
        public int getMaxIonCountForDefaultModel() {
            return maxIonCountForDefaultModel;
        }

        /**
         * Sets the ion limit for model type.
         * Values below the default limit are ignored.
         * @param maxIonCountForMicroModel  count of ionizable atoms for default model
         * @return the builder
         */
        public Builder setMaxIonCountForDefaultModel(int maxIonCountForMicroModel) {
            // Values below 8 leave the current setting unchanged, so the threshold can only be
            // raised.
            if (maxIonCountForMicroModel >= DEFAULT_MAX_IONCOUNT_FOR_DEFAULT_MODEL) {
                this.maxIonCountForDefaultModel = maxIonCountForMicroModel;
            }
            return this;
        }

        /**
         * Tells if the large model may be used.
         * @return true if the large model may be used
         */
        public boolean isUseLargeModel() {
            return useLargeModel;
        }

        /**
         * Turn this on to use large model for working with large molecules.
         * Default value is true.
         * @param useLargeModel true to allow the large model
         * @return the builder
         */
        public Builder setUseLargeModel(boolean useLargeModel) {
            this.useLargeModel = useLargeModel;
            return this;
        }

        /**
         * Gets the lower calculated distribution limit. Microspecies with calculated distribution value lower than this will not be generated.
         * @return  the lower distribution limit.
         */
        public double getPercentLimit() {
            return percentLimit;
        }

        /**
         * Sets the lower limit of the calculated distributions. Microspecies with calculated distribution value lower than this will not be generated.
         * @param percentLimit value of <b> the lower percent limit</b>, default value is 0.001.
         * @return builder
         */
        public Builder setPercentLimit(double percentLimit) {
            this.percentLimit = percentLimit;
            return this;
        }
    }

    /**
     * Holds one charge and distribution pair so cutByLimit can sort and trim both together.
     */
    static class macrospecies {
        double distribution;
        int charge;
        public macrospecies (double distributions, int charge) {
            this.distribution = distributions;
            this.charge = charge;
        }
    }

    MicrospeciesCalculator(Builder builder) {
        this.pH = builder.pH;
        this.considerTautomerization = builder.considerTautomerization;
        this.format = builder.format;
        this.property = builder.property;
        this.logger = builder.logger;
        this.limit = builder.limit;
        this.maxIonCountForMicroModel = builder.maxIonCountForDefaultModel;
        this.useLargeModel = builder.useLargeModel;
        this.percentLimit = builder.percentLimit;
    }

    /**
     *  Returns a formatter that exports molecules in the given format, or in SMILES if no format is set.
     *  Without a format, the microspecies of a {@link MicrospeciesDistribution} are fused into one molecule.
     *
     *  @return  {@link CalculatorFormatter}
     */
    public CalculatorFormatter getFormatter() {
        return new CalculatorFormatter() {

            @Override
            protected String convertSingle(Object object) {
                // The logged message shows the raw format, which is "null" when SMILES was used.
                String f = MicrospeciesCalculator.this.format == null ? "smiles" : MicrospeciesCalculator.this.format;
                if (object instanceof Molecule) {
                    try {
                        return MolExporter.exportToFormat((Molecule) object, f);
                    } catch (IOException e) {
                        if (MicrospeciesCalculator.this.logger != null) {
                            MicrospeciesCalculator.this.logger.log((Molecule) object, "", new String[]{"Result cannot converted to " + MicrospeciesCalculator.this.format + " format"});
                        }
                        // An export failure gives an empty string instead of an exception.
                        return "";
                    }
                }
                return super.convertSingle(object);
            }

            @Override
            public CalculatorFormatter.FormattedResult convert(Object object) {
                if (object instanceof MicrospeciesDistribution) {
                    Molecule[] mols = ((MicrospeciesDistribution) object).getMicrospecies();
                    if (MicrospeciesCalculator.this.format == null) {
                        // Fuses in place into the first microspecies, so that molecule in the
                        // result is changed; an empty result throws
                        // ArrayIndexOutOfBoundsException.
                        Molecule fused = mols[0];
                        for (int i = 1; i < mols.length; ++i) {
                            fused.fuse(mols[i]);
                        }
                        return super.convert(fused);
                    } else {
                        return new CalculatorFormatter.FormattedResult(mols, MicrospeciesCalculator.this.format);
                    }
                }
                // Newline separator is set only for non-microspecies results.
                separator = "\n";
                return super.convert(object);
            }

            public boolean needHeader() {
                return MicrospeciesCalculator.this.format == null;
            }
        };
    }

    /**
     * Gets the pH.
     *
     * @return the pH
     */
    public double getPH(){
        return pH;
    }

    /**
     * Gets the format string to convert the microspecies.
     *
     * @return the format string
     */
    public String getFormat() {
        return format;
    }

    /**
     * Gets the property to store distribution.
     *
     * @return  the property
     */
    public String getProperty() {
        if ("DISTR[pH=...]".equals(property) && !Double.isNaN(getPH())) {
            // The pH is formatted with the same formatter as the distributions, e.g.
            // "DISTR[pH=7.4]".
            return property.replace("...",getFormatter().format(Double.valueOf(getPH())).toString());
        }
        return property;
    }

    /**
     * Tells if tautomerization is considered by the calculation.
     *
     * @return true if tautomerization is considered
     */
    public boolean isTautomerizationConsidered() {
        return considerTautomerization;
    }

    @Override
    public List<CalculatorInputValidator.CalculatorError> check(Molecule m) {
        List<CalculatorInputValidator.CalculatorError> checkList = new ArrayList<CalculatorInputValidator.CalculatorError>();
        checkList.addAll(CalculatorInputValidator.getDefaultCheckList());
        checkList.add(CalculatorInputValidator.CalculatorError.RGROUP);
        checkList.add(CalculatorInputValidator.CalculatorError.VALENCE);
        return CalculatorInputValidator.getErrorList(m, checkList);
    }

    /**
     * Calculates microspecies depending on model. The resulting {@link MicrospeciesDistribution} holds the created microspecies and possibly
     * the corresponding distribution at given pH; with the large model a {@link MacrospeciesDistribution} is returned. Aromaticity is preserved.
     * Output format can be set by {@link MicrospeciesCalculator#getFormatter()}.
     *
     * @param m  molecule to calculate microspecies from
     * @return   {@link PHDistributions} of the given molecule
     * @throws IllegalArgumentException if the molecule fails the input checks, or the large model is needed without a set pH
     */
    @Override
    @Command(name = {"msdistr2", "majorms2"},
            group = Command.Group.PROTONATION,
            description = {"Microspecies list with distributions at given pH.", "Major microspecies at given pH."},
            example = "-H 3.5 -f mol test.mol",
            options = "u=false",
            defaults = {"f=sdf:-a","H=7.4 l=1"},
            exclude = {                            "","p t l"}
    )
    public PHDistributions calculate(Molecule m) throws IllegalArgumentException {
        // finishCalculation runs in the finally block even when a check fails or the large model
        // throws.
        startCalculation();
        try {
            checkLicense();
            List<CalculatorInputValidator.CalculatorError> checkResults = check(m);
            if (!checkResults.isEmpty()){
                if (logger!=null) {
                    logger.log(m, "microspecies", new IllegalArgumentException(getErrorMessage(checkResults)));
                }
                throw new IllegalArgumentException(getErrorMessage(checkResults));
            }
            boolean isAromatized = false;
            // Records whether the input had aromatic bonds so generated species are dearomatized
            // only when the input had none.
            for(int i = 0; i < m.getBondCount() && !isAromatized; ++i){
                // bond type 4: aromatic
                if(m.getBond(i).getType() == 4){
                    isAromatized = true;
                }
            }
            // Must run before getStandardMoleculeCalculator, which reads vMol for the salt check.
            setMolToCheckSaltProperty(m);
            Molecule calcMolecule = getStandardMoleculeCalculator().calculate(m);
            Ionizer ionizer = new Ionizer();
            ionizer.setMaxIons(maxIonCountForMicroModel);
            ionizer.setMolecule(calcMolecule);
            ionizer.calcMicroSpecies();
            // Integer division: this is 0 unless the divisor is 1, i.e. no microspecies or limit
            // 0.
            sendProgress(1/(Math.min(ionizer.getMicroSpeciesCount(),limit) + 1));
            // Overflow means more ionizable atoms than maxIonCountForMicroModel; with the large
            // model disabled, the small model still runs.
            if (useLargeModel && ionizer.getIonOverflowStatus()) {
                return calculateWithLargeModel(m, calcMolecule, ionizer, isAromatized);
            } else {
                return calculateWithSmallModel(m, calcMolecule, ionizer, isAromatized);
            }
        } finally {
            finishCalculation();
        }
    }

    private MacrospeciesDistribution calculateWithLargeModel(Molecule original, Molecule calcMolecule, Ionizer ionizer, boolean isAromatized) {
        // The large model has only macrospecies distributions at a pH, so a missing pH is an error
        // here.
        if(Double.isNaN(getPH())){
            if (logger!=null) {
                logger.log(original, "microspecies", new IllegalArgumentException(PHSET_ERROR_MSG));
            }
            throw new IllegalArgumentException(PHSET_ERROR_MSG + " ionLimit: " +
                    maxIonCountForMicroModel + " ioncount: " + ionizer.getIonizableAtomCount());
        }
        PKaLargeModel model = new PKaLargeModel();
        model.setMolecule(calcMolecule);
        model.setpH(getPH());
        model.calcMacropKa();
        model.calcMacroSpeciesDistribution();
        double[] distributions = getDistributions(model);
        int[] msCharge = model.getMacroSpeciesCharge();
        // Filters, sorts by descending distribution and caps at limit, then unpacks into the
        // parallel arrays.
        macrospecies[] ms = cutByLimit(percentLimit, msCharge, distributions);
        distributions = new double [ms.length];
        msCharge = new int[ms.length];
        for(int i = 0; i < ms.length; ++i ) {
            distributions[i] = ms[i].distribution;
            msCharge[i] = ms[i].charge;
        }
        return new MacrospeciesDistribution(original, getMajorMicrospecies(getPH(), calcMolecule,isAromatized),    msCharge,distributions,pH,true);
    }

    private macrospecies[] cutByLimit(double limit, int[] charges, double[] distrs) {
        List<macrospecies> ms = new ArrayList<>();
        for (int i = 0; i < distrs.length; i++) {
            // Keeps values equal to the limit; with no survivors the result is empty.
            if (distrs[i] >= limit) {
                ms.add(new macrospecies(distrs[i], charges[i]));
            }
        }
        Collections.sort(ms, new Comparator<macrospecies>() {
            @Override
            public int compare(macrospecies o1, macrospecies o2) {
                return Double.compare(o2.distribution, o1.distribution);
            }
        });
        // Keeps the limit entries with the highest distributions; a limit of 0 or less empties the
        // list.
        while (ms.size() > this.limit) {
            ms.remove(ms.size() - 1);
        }
        return ms.toArray(new macrospecies[ms.size()]);
    }

    private MicrospeciesDistribution calculateWithSmallModel(Molecule original, Molecule calcMolecule, Ionizer ionizer, boolean isAromatized) {
        // The limit is applied before the percent cut, which may shorten the result further.
        int resultCount = Math.min(ionizer.getMicroSpeciesCount(),limit);
        Molecule[] microspecies = new Molecule[resultCount];
        if (! Double.isNaN(getPH())){
            double[] distributions = new double [ microspecies.length];
            ionizer.calcMsDistribution(getPH());
            // Local limit shadows the field; it becomes the index of the first species under
            // percentLimit.
            int limit = microspecies.length;
            for(int i = 0; i < microspecies.length; ++i ) {
                Molecule ms = ionizer.getSortedMicroSpecies(i);
                if(! isAromatized) {
                    ms.dearomatize();
                }
                microspecies[i] = ms;
                distributions[i] = ionizer.getSortedMsDistribution(i);
                // The property is set before the percent test, so the cut species also gets it but
                // is then dropped.
                microspecies[i].setProperty(getProperty(), getFormatter().format(distributions[i]).toString());
                // Sorted order makes every later species also fall below the limit, so the loop
                // stops.
                if (distributions[i] < percentLimit) {
                    limit = i;
                    break;
                }
                else {
                    // Integer division: progress stays 0 until the last step.
                    sendProgress((i + 1) / (resultCount + 1));
                }
            }
            // Shrinks both arrays to the first limit entries so they stay parallel.
            if (limit < microspecies.length) {
                Molecule[] m = microspecies;
                microspecies = new Molecule[limit];
                System.arraycopy(m,0,microspecies,0,microspecies.length);
                double[] d = distributions;
                distributions = new double[limit];
                System.arraycopy(d,0,distributions,0,distributions.length);
            }
            return new MicrospeciesDistribution(original,getMajorMicrospecies(getPH(), calcMolecule,isAromatized),microspecies,distributions,getPH(),false);
        } else {
            for(int i = 0; i < microspecies.length; ++i ) {
                // Without a pH, species come in unsorted order and distributions stay null, which
                // the container makes empty.
                Molecule ms = ionizer.getMicroSpecies(i);
                if(! isAromatized) {
                    ms.dearomatize();
                }
                microspecies[i] = ms;
                sendProgress((i+1)/(resultCount +1));
            }
            return new MicrospeciesDistribution(original,getMajorMicrospecies(getPH(),calcMolecule,isAromatized), microspecies, null, getPH(), false);
        }
    }

    private double[] getDistributions(PKaLargeModel model) {
        double distMatrix[][] = model.getMacroSpeciesDistribution();
        int resultCount = distMatrix.length;
        double[] distributions = new double[resultCount];
        for (int i = 0; i < distributions.length; ++i) {
            // Only column 0 of each row is used as that macrospecies' distribution.
            distributions[i] = distMatrix[i][0];
        }
        return distributions;
    }

    /**
     * Gets the standardizer calculator part of the given {@link MicrospeciesCalculator}.
     * @return {@link StandardMoleculeCalculator} used as first calculation
     */
    protected StandardMoleculeCalculator getStandardMoleculeCalculator() {
        boolean multiFragAllowed = false;
        // Salts keep several fragments; other inputs are standardized to one fragment.
        if (Ionizer.isSalt(vMol)) {
            multiFragAllowed = true;
        }
        return StandardMoleculeCalculator.getBuilder()
                .setImplicitizeHs(true)
                .setMultiFragmentAllowed(multiFragAllowed)
                .setStandardizationPlugin(getStandardizationPlugin())
                .build();
    }
    private Molecule getMajorMicrospecies(double pH, Molecule mol, boolean aromatic) {
        if (! Double.isNaN(pH)) {
            // Uses the large model's major microspecies for both small and large results.
            Molecule ms = new PKaLargeModel().getMajorMicroSpecies(pH, mol);
            if (! aromatic) {
                ms.dearomatize();
            }
            return ms;
        }
        // Without a pH, the standardized molecule itself is returned.
        return mol;
    }

    protected TautomerizationPlugin getStandardizationPlugin() {
        if (!considerTautomerization) {
            return null;
        }
        TautomerizationPlugin tplugin = new TautomerizationPlugin();
        tplugin.setLicenseEnvironment("LicenseEnvironmentForPartitioningPluginGroup");
        tplugin.setDominantTautomerDistributionCalculation(true);
        return tplugin;
    }

    /**
     * Returns the major microspecies.
     *
     * @param molecule mol to calculate the major microspecies from
     * @param pH          pH the major microspecies will be calculated for
     * @return            the major microspecies at a given pH
     * @throws  IllegalArgumentException if pH is not given
     */
    public static Molecule calcMajorMicospecies(Molecule molecule, double pH) {
        if (Double.isNaN(pH)){
            throw new IllegalArgumentException(PHSET_ERROR_MSG);
        }
        Builder builder = new Builder();
        // A limit of 1 keeps only the top species; the small model keeps the cast to
        // MicrospeciesDistribution valid.
        builder.setPH(pH).setLimit(1).setUseLargeModel(false);
        return ((MicrospeciesDistribution)builder.build().calculate(molecule)).getMajorMicrospecies();
    }

    /**
     * Returns a list of all microspecies for the given molecule.
     *
     * @param molecule molecule to calculate microspecies from
     * @return array containing all microspecies
     */
    public static Molecule[] calcMicrospecies(Molecule molecule) {
        // No pH is set, so the result holds all microspecies up to the default limit, without
        // distributions.
        return ((MicrospeciesDistribution) new MicrospeciesCalculator.Builder().setUseLargeModel(false).build().calculate(molecule)).getMicrospecies();
    }

    /**
     * Returns the distributions of the microspecies, or of the macrospecies when the large model is used.
     * The returned distributions are in the same order as the calculated species.
     *
     * @param molecule        mol to calculate the distributions from
     * @param pH                 the distributions will be calculated for this pH value
     * @return  the distribution information
     * @throws  IllegalArgumentException if pH is not given
     */
    public static double[] calcDistributions(Molecule molecule, double pH) {
        if (Double.isNaN(pH)){
            throw new IllegalArgumentException(PHSET_ERROR_MSG);
        }
        // The large model may be used here, so the values can belong to macrospecies.
        return  new MicrospeciesCalculator.Builder().setPH(pH).build().calculate(molecule).getDistributions();
    }

    /**
     * Returns an array of microspecies with distribution property values.
     * The distributions are stored under the default property name.
     *
     * @param molecule        mol to calculate microspecies with distributions
     * @param pH                 the distributions of microspecies will be calculated for this pH value
     * @return  microspecies with distributions
     * @throws  IllegalArgumentException if pH is not given
     */
    public static Molecule[] calcMicrospeciesWithDistributions(Molecule molecule, double pH) {
        if (Double.isNaN(pH)){
            throw new IllegalArgumentException(PHSET_ERROR_MSG);
        }
        Builder builder = new Builder();
        builder.setPH(pH).setUseLargeModel(false);
        return ((MicrospeciesDistribution) builder.build().calculate(molecule)).getMicrospecies();
    }

    /**
     *
     *  Returns an array containing the charge of the macrospecies
     *
     * @param molecule        mol to get the charge of the macrospecies
     * @param pH           the distribution of the macrospecies will be calculated for this pH value
     * @return array containing the charge of the macrospecies, empty if the large model is not used
     * @throws  IllegalArgumentException if pH is not given
     */
    public static int[] calcMacrospeciesCharge(Molecule molecule, double pH) {
        if (Double.isNaN(pH)) {
            throw new IllegalArgumentException(PHSET_ERROR_MSG);
        }
        Builder builder = new MicrospeciesCalculator.Builder().setPH(pH).setUseLargeModel(true);
        PHDistributions distributions = builder.build().calculate(molecule);
        // Falls back to an empty array when the small model was chosen.
        return (distributions instanceof MacrospeciesDistribution) ?
                ((MacrospeciesDistribution)distributions).getMacrospeciesCharge() :
                new int[0];
    }

    public String getProductName() {
        return "Protonation Plugin Group";
    }

    private void setMolToCheckSaltProperty(Molecule m) {
        // Works on a clone so the input molecule is not changed.
        this.vMol = m.clone();
        this.vMol.ungroupSgroups();
        // flags selecting which explicit hydrogens are converted
        Hydrogenize.convertExplicitHToImplicit(this.vMol, 49151);
        this.vMol.dearomatize();
        // Dearomatizing then aromatizing brings aromaticity to one form before the salt check.
        this.vMol.aromatize();
    }
}

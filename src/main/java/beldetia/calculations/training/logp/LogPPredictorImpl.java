/*
 * Predicts the logP of a molecule as a weighted sum of up to four atomic-contribution models (VG,
 * KLOP, PHYS and a user model), all run through one shared LogPPrediction whose method field
 * selects the descriptor model, cache and coefficients. Each prediction preprocesses the molecule
 * for the chosen MethodType, builds or reuses an Ionizer, and configures the post-processor with
 * weights and ion concentrations. It then either sums the methods directly or, for true
 * zwitterions under TRUE or AMPHOTER, averages 10^logP over the microspecies at the isoelectric
 * point. A KLOP or PHYS run that finds no descriptor data falls back to the VG value scaled by its
 * own weight, and so does a user run unless only trainables are predicted. Per-atom increments
 * follow the same path atom by atom in ascending order, while the weights, the preset ionizer and
 * the cached descriptors are shared state that several methods change and restore.
 */
package beldetia.calculations.training.logp;

import beldetia.calculations.pka.Ionizer;
import beldetia.calculations.training.AtomicContributionBasedPredictor;
import beldetia.calculations.training.AtomicContributionBasedTrainingModel;
import beldetia.calculations.training.PredictionAlgorithm;
import beldetia.calculations.training.SVDTrainingResult;
import beldetia.calculations.training.Stat;
import beldetia.calculations.training.TrainingModel;
import beldetia.struc.Molecule;

public class LogPPredictorImpl extends AtomicContributionBasedPredictor  implements LogPPredictor{
    /**
     * Natural log of 10; Math.log(x) / LN10 gives log10(x), e.g. Math.log(505) / LN10 ≈ 2.70.
     */
    private static final double LN10 = 2.302585092994046;

    /**
     * Use in postprocessin for setting the method weights for calculate the prediction for specific method and
     * for calculate the descriptors.
     */
    protected static  class LogPPrediction extends AtomicContributionBasedPrediction {

        /**
         * Index of the active method (VG, KLOP, PHYS or USER); it selects the model in
         * getModelByState and the per-atom table in getCacheByState, and the outer predictor
         * switches it before every run.
         */
        protected int method = 0;
        /**
         * One model per method; KLOP and PHYS both fall into the default case and share
         * defaultModel, differing only in the coefficients installed before the run.
         */
        protected AtomicContributionBasedTrainingModel VGModel = new LogPVGModel();
        protected AtomicContributionBasedTrainingModel userModel = new LogPUserModel();
        protected AtomicContributionBasedTrainingModel defaultModel = new LogPDefaultModel();
        /**
         * Set by the outer predictor before each run and handed to the algorithm only for the
         * duration of call().
         */
        protected Ionizer ionizer;

        /**
         * This variable will contain the prediction succes after the prediction. 
         * If Klop or PhysProp (or both) providing descriptor values of all atoms, then true,
         * else false.
         */
        protected boolean hasDataForMethod = true;
        /**
         * Per-atom descriptor rows of the VG model; createDescriptors also copies them into
         * atomicDescriptors when a KLOP or PHYS row is missing.
         */
        protected double[][] VGDescriptors;
        /**
         * Per-atom rows of the user model, kept apart from the atomicDescriptors table used by
         * KLOP and PHYS.
         */
        protected double[][] userDescriptors;

        /**
         * Assigned by predict(Molecule); call() and createDescriptors both push atom IDs into it,
         * so it must be set before either runs.
         */
        protected LogPPredictionPostProcessor postProcessor;

        /**
         * indicates that the descriptors must be recalculated instead of reusing the cache
         */
        protected boolean reset = true;

        /*
         * Descriptors of the last non-VG prediction, reused while reset is false.
         */
        protected double[] descriptorCache;

        public LogPPrediction(PredictionAlgorithm<SVDTrainingResult> algorithm, TrainingModel<Molecule> model) {
        	super(algorithm, model);
        }

        /**
         * Returns NaN when the active method has no per-atom table yet and 0 for an atom beyond
         * the table's length; otherwise the active coefficients are applied to that atom's
         * descriptor row.
         */
        @Override
        protected double getIncrementOf(int atomIndex) {
            if (getCacheByState() == null) {
                return Double.NaN;
            }
            if (atomIndex >= getCacheByState().length) {
                return 0;
            }
            // The algorithm is shared by all methods, so the coefficients of the current run are
            // installed again before predicting.
            algorithm.setCoefficients(trainingResults);
            return algorithm.predict(getCacheByState()[atomIndex]);
        }

        /**
         * Predicts the whole molecule with the active method and records in hasDataForMethod
         * whether it produced a number.
         */
        @Override
        public Double call() throws Exception {
        	algorithm.setCoefficients(trainingResults);
            // VG descriptors are never cached: any VG or USER run forces a fresh descriptor
            // calculation, and the next KLOP or PHYS run that follows without a reset reuses the
            // descriptors stored by the last non-VG run.
            reset |= method == VG || method == USER;
            // With reset false, e.g. a PHYS run right after KLOP on the same molecule, the
            // descriptors stored by the KLOP run are reused, which works because both use
            // defaultModel.
            double[] descriptors = reset ?
                    getModelByState().getDescriptors(item, !predictOnlytrainables, ionizer) :
                    descriptorCache;
            
            // Atom IDs are refreshed on every call, even when the cached descriptors are reused.
            postProcessor.setAtomIDs(getModelByState().getAtomIDs());            
            if (method != VG) {
                descriptorCache = descriptors;
                reset = false;
            }

            hasDataForMethod = true;
            // An empty vector means the KLOP, PHYS or user model has no data for this molecule;
            // the caller sees hasDataForMethod false and substitutes the VG value. VG itself is
            // predicted even from an empty vector.
            if (method != VG && descriptors.length == 0) {
                hasDataForMethod = false;
                return Double.NaN;
            }
            ((LogPPredictionAlgorithm) algorithm).setIonizer(ionizer);
            Double result = algorithm.predict(descriptors);
            // stdError keeps the algorithm's standard error from this run.
            stdError =((LogPPredictionAlgorithm)algorithm).getStandardError();
            ((LogPPredictionAlgorithm)algorithm).setIonizer(null);
            // A NaN result also counts as no data and triggers the same fallback in the outer
            // code.
            hasDataForMethod = !Double.isNaN(result);

            return result;
        }

        protected AtomicContributionBasedTrainingModel getModelByState() {
            switch (method) {
                case VG:
                    return VGModel;
                case USER:
                    return userModel;
                default:
                    return defaultModel;
            }
        }

        /**
         * KLOP and PHYS share atomicDescriptors, the inherited table, so the fallback in
         * createDescriptors affects both.
         */
        protected double[][] getCacheByState() {
            switch (method) {
                case VG:
                    return VGDescriptors;
                case USER:
                    return userDescriptors;
                default:
                    return atomicDescriptors;
            }
        }

        /**
         * Writes the table that getCacheByState reads for the same method value.
         */
        protected void setCacheByState(double[][] d) {
            switch (method) {
                case VG:
                    VGDescriptors = d;
                    break;
                case USER:
                    userDescriptors = d;
                    break;
                default:
                    atomicDescriptors = d;
            }
        }

        protected void setItem(Molecule item) {
            this.item = item;
        }

        /**
         * Creates the atomic descriptors of the current method; if any atom has none, falls back to the VG descriptors.
         */
        @Override
        protected void createDescriptors(Molecule molecule, Ionizer ionizer) {        	        	
            // Rows come from getDescriptorsByAtomId; a null row for a non-VG method means that
            // atom has no data.
            setCacheByState(getModelByState().getDescriptorsByAtomId(molecule, true, ionizer));
            if (method != VG) {
                // On a null row the method is switched to VG temporarily, the VG rows are computed
                // and their atom IDs pushed to the post-processor, atomicDescriptors is replaced
                // by them, and the original method is restored.
                for (int i = 0; i < getCacheByState().length; i++) {
                    if (getCacheByState()[i] == null) {
                        if (VGDescriptors != null) {
                            atomicDescriptors = VGDescriptors;
                        }
                        // The method must be saved because getModelByState and setCacheByState
                        // dispatch on it.
                        int tmpMethod = method;
                        method = VG;
                        setCacheByState(getModelByState().getDescriptorsByAtomId(molecule, true, ionizer));
                        postProcessor.setAtomIDs(getModelByState().getAtomIDs());
                        // From here on, KLOP and PHYS increments are read from the VG rows.
                        atomicDescriptors = VGDescriptors;
                        method = tmpMethod;
                    }
                }
            }
        }
    }

    // weight values of the methods to average the logP:
    // In default, we use equal weight values.
    private double weightVG = 1.0 / 3.0;
    /**
     * setWeightOfMethods normalizes these to sum 1; the defaults give the three built-in methods
     * equal shares and the user model none.
     */
    private double weightKLOP = 1.0/3.0;
    private double weightPHYS = 1.0/3.0;
    /**
     * Weight of the user model.
     */
    private double weightUSER = 0;

    /**
     * User model parameters.
     */
    private SVDTrainingResult userParameters;
    // Cl-, Na+ and K+ concentration in mole/liter:
    protected double cAnion = 0.1;
    /**
     * isValidElectrolyteConcentrations accepts each value in [0, 0.25]; both are handed to the
     * post-processor on every run.
     */
    protected double cKation = 0.1;
    // Method type of LogP: intramolecular ion-pairs, or protonated analog, or amphoter
    protected MethodType methodType = MethodType.TRUE;
    /**
     * Set true at the start of predict and predictAtomicIncrements and false when the ionizer
     * reports a critical error.
     */
    boolean valid = true;
    
    /**
     * Method indices; the order must match the {VG, KLOP, PHYS, USER} weight arrays given to the
     * post-processor and built in the zwitterion code.
     */
    protected static final int VG = 0;
    protected static final int KLOP = 1;
    protected static final int PHYS = 2;
    protected static final int USER = 3;
    
    /**
     * Ionizer for preprocess. This is equal to null if it's applied for total molecule. But it's the 
     * singleton for atomic logP calculation. Prediction has to use this  ionizer value.
     */
    private Ionizer ionizer = null;
    
    /**
     * Per-atom zwitterion increments, filled when atom 0 is requested and only read for later
     * atoms, so atoms must be requested in ascending order from 0.
     */
    double[] zwitterionincrements;
    
    /**
     * Every method shares one LogPPrediction, one LogPPredictionAlgorithm and the pre- and
     * post-processors attached here.
     */
    public LogPPredictorImpl() {
        super(new LogPPrediction(
                new LogPPredictionAlgorithm(), new AtomicContributionBasedTrainingModel()));
        this.setPreprocessor(new LogPPredictionPreProcessor());
        this.setPosprocessor(new LogPPredictionPostProcessor());
    }

    /**
     * methodType decides how preprocessing, ionizer setup and the zwitterion test behave.
     */
    public LogPPredictorImpl(MethodType mType) {
        this();
        methodType = mType;
    }

    /**
     * Sets the pH value of the solution.
     */
    @Override
    public void setPH(double pH) {
        // With a preprocessor of another type the pH is ignored.
        if (preprocessor instanceof LogPPredictionPreProcessor) {
            ((LogPPredictionPreProcessor) preprocessor).setPH(pH);
        }
    }

    /**
     * Preprcoess for properties of solvable electrolytes for pH-dependent logP calculation.
     * It's modify the needed molecule from pH value and for non-amphoter method.
     */
    private Molecule getPreprocessedItem(Molecule item) {
        // The method type is set only for this preprocess call and reset to NONE right after, so
        // other preprocess calls run without it.
        Molecule preProcessedItem = item;

        if (preprocessor instanceof LogPPredictionPreProcessor) {
            ((LogPPredictionPreProcessor) preprocessor).setMethodType(methodType);
            preProcessedItem = preprocessor.preprocess(item);
            ((LogPPredictionPreProcessor) preprocessor).setMethodType(MethodType.NONE);
        }

        return preProcessedItem;
    }

    /**
     * Preprcoess for user models for pH-dependent logP calculation.
     * For the amphoter method the molecule is preprocessed at pH 6.
     */
    private Molecule getPreprocessedUserItem(Molecule item) {
        // The current pH is saved, replaced by 6 for AMPHOTER and restored after preprocessing;
        // the caller uses this only under AMPHOTER, so the user model always sees pH 6.
        Molecule preProcessedItem = item;

        if (preprocessor instanceof LogPPredictionPreProcessor) {
            double pH = ((LogPPredictionPreProcessor) preprocessor).getPH();
            if (methodType.equals(MethodType.AMPHOTER)) {
                ((LogPPredictionPreProcessor) preprocessor).setPH(6);
            }
            ((LogPPredictionPreProcessor) preprocessor).
                    setMethodType(methodType);
            preProcessedItem = preprocessor.preprocess(item);
            ((LogPPredictionPreProcessor) preprocessor).setMethodType(MethodType.NONE);
            ((LogPPredictionPreProcessor) preprocessor).setPH(pH);
        }
        return preProcessedItem;
    }

    private void initPostProcessor(Ionizer ionizer, Molecule mol, double[] HBondCounts) {
        // processIons defaults to true for whole-molecule predictions.
        initPostProcessor(ionizer, mol, HBondCounts, true);
    }

    private void initPostProcessor(Ionizer ionizer, Molecule mol, double[] HBondCounts, boolean processIons) {
        if (!(postprocessor instanceof LogPPredictionPostProcessor)) {
            return;
        }
        LogPPredictionPostProcessor logPProc = (LogPPredictionPostProcessor) postprocessor;
        // The post-processor gets a snapshot of the current weights; later weight changes reach it
        // only through setLogPPredictionMethod or another init.
        logPProc.setMethodWeights(new double[]{weightVG, weightKLOP, weightPHYS, weightUSER});
        logPProc.setAnionConcentration(cAnion);
        logPProc.setKationConcentration(cKation);
        logPProc.resetIonizer(mol, HBondCounts, ionizer);
        logPProc.processIons = processIons;
    }
       
    /**
     * Initialize the LogPPredictionPostProcessor for specific method logP calculation
     * by configure the methodweights array.
     * @param method
     */
    private void setLogPPredictionMethod(int method) {
        ((LogPPrediction) prediction).method = method;
        // One-hot weights, e.g. KLOP (1) gives {0, 1, 0, 0}, so the post-processor handles only
        // the active method.
        double[] weights = {0, 0, 0, 0};
        weights[method] = 1;
        ((LogPPredictionPostProcessor) postprocessor).setMethodWeights(weights);
    }

    private double predict(SVDTrainingResult coeffs, double weight, Ionizer ionizer, 
            Molecule mol, int atomIndex) {        
        // Goes to the base setter, since this class's setTrainingResults only stores user
        // parameters.
        setCoefficients(coeffs);
        ((LogPPrediction)this.prediction).ionizer = ionizer;
        // atomIndex -1 means the whole molecule; otherwise one atomic increment, with the flag
        // true only for atom 0. The raw value is scaled by weight, e.g. 2.4 with weight 1/3 gives
        // 0.8.
        return (atomIndex == -1 ? super.predict(mol) : 
        	super.predictAtomicIncrement(mol, ionizer, atomIndex, (atomIndex == 0)) ) * weight;
    }

    /**
     * Return a logP value calculated by a weighted average of the different prediction methods.
     *
     * @param item The molecule for which the logP must be calculated.
     * @return logP value
     */
    @Override
    public double predict(Molecule item) {
        valid = true;        
        // This preprocessed molecule only feeds ionizer and post-processor setup; the inner
        // predict preprocesses the original item again.
        Molecule preProcessedItem = getPreprocessedItem(item);

        /// Create ionizer unless one is already set
        double[] hBondCounts = new double[2];
        int[] ionCount = new int[]{0};
        Ionizer ionizer = createIonizer(preProcessedItem, methodType, hBondCounts, ionCount);

        // init postprocessor
        initPostProcessor(ionizer, preProcessedItem, hBondCounts);
        ((LogPPrediction) prediction).postProcessor = (LogPPredictionPostProcessor)postprocessor;

        // Calculate weighted logP
        double result = predict(item, ionizer, ionCount[0], -1);
        // A preset ionizer serves one predict call only.
        this.ionizer = null;
        return result;
    }

    @Override
    public double[] predict(Molecule... items) {
        double[] result = new double[items.length];
        for (int i = 0; i < result.length; i++) {
            // Molecules are predicted one after another through the same shared prediction state.
            result[i] = predict(items[i]);
        }
        return result;
    }

    /**
     * Returns false when the molecule has no ionizable atoms; otherwise configures the given
     * ionizer for micro pKa without microspecies-pH calculation and lets it decide whether the
     * molecule is a true zwitterion.
     */
    private boolean isMacropKaCalcRequiredBylogP(Ionizer ionizer, Molecule mol) {
        // Check the possibility of "true zwitterion" only if "true logP" or "amphoter" method is active
        if (!methodType.equals(MethodType.TRUE) && !methodType.equals(MethodType.AMPHOTER)) {
            return false;
        }
        ionizer.setpKaPrefixType(1);
        ionizer.setMolecule(mol);
        ionizer.setMspHCalc(false);
        ionizer.setmicropKaCalc(true);
        ionizer.initMsCalculation();
        int ionCount = ionizer.getIonizableAtomCount();
        if (ionCount == 0) {
            return false;
        }
        return ionizer.isTrueZwitterIon();
    }

    private double predict(Molecule item, Ionizer ionizer, int ionCount, int atomIndex) {
        return predict(item, ionizer, ionCount, atomIndex, true);
    }

    private double predict(Molecule item, Ionizer ionizer, int ionCount, int atomIndex, boolean preprocessNeeded) {

        // A critical ionizer error marks the result invalid and yields NaN before any model runs.
        if (ionizer.hasCriticalError()) {
            valid = false;
            return Double.NaN;
        }
        Molecule preProcessedItem = preprocessNeeded ? getPreprocessedItem(item) : item;

        // ionCount is nonzero only when createIonizer ran the full pKa calculation, so a preset
        // ionizer or a microspecies call (ionCount 0) always takes the non-zwitterion path.
        boolean isTrueZwitterIon = (methodType.equals(MethodType.TRUE) || methodType.equals(MethodType.AMPHOTER)) &&
                ionCount != 0 && ionizer.isTrueZwitterIon();

        if (isTrueZwitterIon) {
            return predictZwitterIonLogP(preProcessedItem, ionizer, atomIndex);
        } else if (methodType.equals(MethodType.AMPHOTER)) {
            // AMPHOTER yields no value for a molecule that is not a true zwitterion.
            return Double.NaN;
        } else {
            return predictNonZwitterIonLogP(preProcessedItem, ionizer, atomIndex);
        }
    }

    private double predictZwitterIonLogP(Molecule item, Ionizer ionizer, int atomIndex) {
        // -1 computes the whole-molecule value; 0 fills zwitterionincrements for every atom and
        // returns the first; larger indices read the array filled at 0.
        if (atomIndex == -1) {
            return getZwitterIonLogP(ionizer, item, atomIndex);
        } else if (atomIndex == 0) {
            getZwitterIonLogP(ionizer, item);
            return  zwitterionincrements[0];
        } else {
            return  zwitterionincrements[atomIndex];
        }
    }

    /**
     * Sums the weighted results of each method with positive weight. VGprediction holds the
     * unweighted VG value, computed at most once, and is reused for every method that finds no
     * data.
     */
    private double predictNonZwitterIonLogP(Molecule item, Ionizer ionizer, int atomIndex) {

        double prediction = 0;
        double VGprediction = Double.NaN;
        
        ((LogPPrediction)this.prediction).reset = true;
        if (weightVG > 0) {  
            setLogPPredictionMethod(VG);
           ((LogPPredictionPostProcessor) postprocessor).setMethodWeights(new double[]{1, 0, 0, 0});
           VGprediction = predict(LogPDefaults.VG, weightVG, ionizer, item, atomIndex);
           prediction += VGprediction;
           // Back to the unweighted value, e.g. 0.5 with weightVG 0.25 gives 2.0, ready to be
           // rescaled by another method's weight.
           VGprediction /= weightVG;
        }        
        // without a preset ionizer, the "ionic" method recalculates the pKa
        // before any of the other methods is used
        if (this.ionizer == null) {
            if (methodType.equals(MethodType.IONIC)) {
        		// pKa is recalculated only when some non-VG method will run.
        		if (weightKLOP > 0 || weightPHYS > 0 || weightUSER > 0) {
                    ionizer.calculatepKa(0.0);
        		}
            }
        }
        if (weightKLOP > 0) {
            setLogPPredictionMethod(KLOP);
            double pred = predict(LogPDefaults.KLOPMAN, weightKLOP, ionizer, item, atomIndex);
            // No KLOP data: the unweighted VG value is used instead, e.g. VG 2.0 and weightKLOP
            // 0.5 give 1.0. If VG has not run yet, it runs now with weight 1.
            if (!isPredictionSucces()) {
                if (Double.isNaN(VGprediction)) {
                    setLogPPredictionMethod(VG);
                    // Under IONIC without a preset ionizer, the ionizer has been through
                    // calculatepKa, so the VG fallback gets a freshly built simple ionizer
                    // instead.
                    Ionizer simplified = this.ionizer == null && methodType.equals(MethodType.IONIC) ?
                    		createSimpleIonizer(item) : ionizer;
                    VGprediction = predict(LogPDefaults.VG, 1, simplified, item, atomIndex);
                }
                pred = VGprediction * weightKLOP;
            }
            prediction += pred;
        }
        
        if (weightPHYS > 0) {
            setLogPPredictionMethod(PHYS);            
            double pred = predict(LogPDefaults.PHYSPROP, weightPHYS, ionizer, item, atomIndex);
            // Same fallback as for KLOP, sharing any VG value already computed.
            if (!isPredictionSucces()) {
                if (Double.isNaN(VGprediction)) {
                    setLogPPredictionMethod(VG);
                    Ionizer simplified = this.ionizer == null && methodType.equals(MethodType.IONIC) ?
                    		createSimpleIonizer(item) : ionizer;                    
                    VGprediction = predict( LogPDefaults.VG, 1 ,simplified, item, atomIndex);
                }
                pred = VGprediction * weightPHYS;
            }
            prediction += pred;
        }
        
        if (weightUSER > 0) {
            setLogPPredictionMethod(USER);
            // Only AMPHOTER gets the user-specific preprocessing at pH 6.
            Molecule userItem = methodType.equals(MethodType.AMPHOTER) ?
                    getPreprocessedUserItem(item) :
                    item;
            double pred = predict(userParameters, weightUSER, ionizer, userItem, atomIndex);
            // When only trainables are predicted, a failed user run is kept as is instead of
            // falling back to VG.
            if (!isPredictionSucces() && !isPredictOnlyTrainables()) {
                if (Double.isNaN(VGprediction)) {
                    setLogPPredictionMethod(VG);
                    Ionizer simplified = this.ionizer == null && methodType.equals(MethodType.IONIC) ?
                    		createSimpleIonizer(item) : ionizer;                    
                    VGprediction = predict(LogPDefaults.VG, 1, simplified,item, atomIndex);                    
                }
                pred = VGprediction * weightUSER;
            }
            prediction += pred;
        }
        
        // A NaN in any added term makes the whole sum NaN.
        return prediction;
    }

    /**
     * Sets the weights of the logP methods in the logP prediction.<br>
     * 1. QSAR model created from Virtual Computational Chemistry Laboratory<br>
     * 2. QSAR model created from Klopman and ACD/LogP descriptors.<br>
     * 3. QSAR model created from reliable,critically evaluated logP values.<br>
     * 4. User model.<br>
     *
     * @param wVG The weight of VGLab method.
     * @param wKLOP The weight of Klopman method.
     * @param wPHYS The weight of PHYSProp methos.
     * @param wUSER The weight of the user model.
     */
    @Override
    public void setWeightOfMethods(double wVG, double wKLOP, double wPHYS, double wUSER) {
        weightVG = wVG;
        weightKLOP = wKLOP;
        weightPHYS = wPHYS;
        weightUSER = wUSER;
        standardizeMethodWeights();
    }
   
    @Override
    public void setCloridIonConcentration(double anion ){
        cAnion = anion;
    }

    @Override
    public void setNaKIonConcentration(double kation) {
        cKation = kation;
    }

    /**
     * Normalizes the method weights so that they sum to 1; if all are zero,
     * the three built-in methods get equal weights.
     */
    private void standardizeMethodWeights() {
        double sumWeight = weightVG + weightKLOP + weightPHYS + weightUSER;
        if (sumWeight == 0.0) {
            weightVG = 1.0 / 3.0;
            weightKLOP = 1.0 / 3.0;
            weightPHYS = 1.0 / 3.0;
        } else {
            // Dividing by the sum keeps the ratios, e.g. (2, 0, 0, 2) becomes (0.5, 0, 0, 0.5).
            weightVG /= sumWeight;
            weightKLOP /= sumWeight;
            weightPHYS /= sumWeight;
            weightUSER /= sumWeight;
        }
    }

    //For setting the parameter values calculated for calcModel class.
    private void setCoefficients(SVDTrainingResult coeffs) {
        super.setTrainingResults(coeffs);
    }

    /**
     * This is a special case.For USER model the user can set the trainingresult
     * object.
     */
    @Override
    public void setTrainingResults(SVDTrainingResult results) {
        // Only the user model's parameters change; the built-in methods get their coefficients
        // from LogPDefaults on each run.
        userParameters = results;
    }

    @Override
    public void setLogPMethod(MethodType mtype) {
        methodType = mtype;
    }

    public MethodType getLogPMethod() {
        return methodType;
    }

    /**
     * Whole-molecule logP of a true zwitterion: the user model runs alone on the molecule, then
     * the other methods run on each microspecies at the isoelectric point, averaged as log10 of
     * the distribution-weighted mean of 10^logP, plus the user part.
     */
    private double getZwitterIonLogP(Ionizer ionizer, Molecule mol, int atomIndex) {
        double[] weights = new double[]{weightVG, weightKLOP, weightPHYS, weightUSER};

        double userLogP = 0;
        // The user-only run uses normalized weights (0, 0, 0, 1); its result is scaled by the
        // original user weight, and the original weights are then restored.
        if (weightUSER > 0) {
             setWeightOfMethods(0, 0, 0, 1);
             userLogP = predictNonZwitterIonLogP(mol, ionizer, atomIndex) * weights[USER];
             setWeightOfMethods(weights[VG], weights[KLOP], weights[PHYS], weights[USER]);
             if (!Double.isNaN(userLogP)) {
                 // With user weight 1 the user value is the answer. Otherwise weightUSER is zeroed
                 // so microspecies runs use only the built-in methods, still at their original
                 // shares, e.g. 0.25 each when all four were 0.25.
                 if (weightUSER == 1) {
                     return userLogP;
                 } else {
                     weightUSER = 0;
                 }
             }
        }

        ionizer.getMspH(0);
        double pI = ionizer.calcpI(); // Finding the pH value of the isoelectric point
        // Microspecies are ordered and distributed at the isoelectric point pI returned by calcpI.
        ionizer.recalcSpeciesOrder(pI);
        ionizer.calcMsDistribution(pI);
        int msCount = ionizer.getMicroSpeciesCount();
        double N = 0;
        double D1 = 0;
        for (int i = 0; i < msCount; i++) {
            Molecule microSpecies = ionizer.getSortedMicroSpecies(i);
            MethodType tmp = getLogPMethod();
            // NONE sends each microspecies through the non-zwitterion path with preprocessing
            // skipped; the method type is restored after each species.
            setLogPMethod(MethodType.NONE);
            double logP = predict(microSpecies, ionizer, 0, atomIndex, false);
            setLogPMethod(tmp);
            double msdist = ionizer.getSortedMsDistribution(i);
            // Example: logP 1 and 3 with distributions 0.5 each give N = 505 and D1 = 1, so the
            // result is log10(505) ≈ 2.70.
            N += Math.pow(10, logP) * msdist;
            D1 += msdist;
        }

        // weightUSER is originaly used for only non-zwitterion calculation. In this case, we reset this value
        weightUSER = weights[USER];
        // A NaN user part adds 0; in that case weightUSER was not zeroed, so the microspecies runs
        // included the user model.
        return Math.log(N / D1) / LN10 + (Double.isNaN(userLogP) ? 0 : userLogP);
    }
    

    /**
     * Per-atom version of the zwitterion average, storing log10(NN[j] / D1) plus the user part for
     * each atom in zwitterionincrements.
     */
    private void getZwitterIonLogP(Ionizer ionizer, Molecule mol) {
        double[] weights = new double[]{weightVG, weightKLOP, weightPHYS, weightUSER};
        double[] userLogP = new double[mol.getAtomCount()];
    
        zwitterionincrements = new double[mol.getAtomCount()];

        ionizer.getMspH(0);
        double pI = ionizer.calcpI(); // Finding the pH value of the isoelectric point
        ionizer.recalcSpeciesOrder(pI);
        ionizer.calcMsDistribution(pI);
        int msCount = ionizer.getMicroSpeciesCount();
        double NN[] = new double[mol.getAtomCount()];
        double D1 = 0;
        for (int i = 0; i < msCount; i++) {
            Molecule microSpecies = ionizer.getSortedMicroSpecies(i);
            MethodType tmp = getLogPMethod();
            setLogPMethod(MethodType.NONE);
            double[] logP = new double[mol.getAtomCount()];
            // For each atom, the user increment is computed on mol with user-only weights, and the
            // built-in increment on the microspecies with weightUSER zeroed for the call.
            for (int j = 0;j< mol.getAtomCount();j++){
	            if (weightUSER > 0) {
	                 setWeightOfMethods(0, 0, 0, 1);
	                 userLogP[j] = predictNonZwitterIonLogP(mol, ionizer, j) * weights[USER];
	                 setWeightOfMethods(weights[VG], weights[KLOP], weights[PHYS], weights[USER]);             
	            }
	            // With user weight 1 this is skipped and logP[j] stays 0.
	            if (weightUSER < 1) {             
	                weightUSER = 0;
	                logP[j] = predict(microSpecies, ionizer, 0, j, false);
	                weightUSER = weights[USER];
	            }
            
            }
            setLogPMethod(tmp);
            double msdist = ionizer.getSortedMsDistribution(i);
            D1 += msdist;
            for (int j = 0;j<mol.getAtomCount();j++) {
            	NN[j] += Math.pow(10, logP[j]) * msdist;
            }
        }
        for (int j = 0;j<mol.getAtomCount();j++) {
        	// With user weight 1 only the user part is kept; otherwise the averaged built-in part
        	// is added to it.
        	zwitterionincrements[j] = weightUSER == 1 ? userLogP[j] : Math.log(NN[j] / D1) / LN10 + userLogP[j];
        }
    }

    /**
     * A preset ionizer is returned with its H-bond count in both slots and ionCount left at 0.
     */
    private Ionizer createIonizer(Molecule mol, MethodType methodType, double[] HBondCounts, int[] ionCount) {
        if (this.ionizer != null) {
            HBondCounts[0] = this.ionizer.getlogPHBondCount();
            HBondCounts[1] = HBondCounts[0];
            return this.ionizer;
        }

        Ionizer ionizer = new Ionizer();
        // For TRUE and AMPHOTER this probe ionizer is configured and tested; for other method
        // types the check returns false at once.
        boolean macroPkaNeed = isMacropKaCalcRequiredBylogP(ionizer, mol);
        switch (methodType) {
            case TRUE:
            case AMPHOTER:
                if (macroPkaNeed) {
                    // A true zwitterion gets a new ionizer with microspecies-pH calculation and a
                    // full pKa run, and ionCount records its ionizable atoms, which later enables
                    // the zwitterion path.
                    ionizer = new Ionizer();
                    ionizer.setpKaPrefixType(1);
                    ionizer.setMolecule(mol);
                    ionizer.setMspHCalc(true);
                    ionizer.calculatepKa(0.0);
                    ionCount[0] = ionizer.getIonizableAtomCount();
                }
                HBondCounts[0] = ionizer.getlogPHBondCount();
                HBondCounts[1] = HBondCounts[0];
                break;
            // NEUTRAL and IONIC set up the same micro-pKa ionizer; IONIC gets its pKa calculated
            // later, in predictNonZwitterIonLogP.
            case NEUTRAL:
                ionizer.setpKaPrefixType(1);
                ionizer.setMolecule(mol);
                ionizer.micropKaCalc = true;
                ionizer.initMsCalculation();
                HBondCounts[0] = ionizer.getlogPHBondCount();
                HBondCounts[1] = HBondCounts[0];
                break;
            case IONIC:
                ionizer.setpKaPrefixType(1);
                ionizer.setMolecule(mol);
                ionizer.micropKaCalc = true;
                ionizer.initMsCalculation();
                HBondCounts[0] = ionizer.getlogPHBondCount();
                HBondCounts[1] = HBondCounts[0];
                break;
            default:
        }
        // For NONE no setup call is made on the ionizer and the H-bond counts stay 0.
        return ionizer;
    }

    /**
     * Same setup as the NEUTRAL and IONIC branches, without any pKa calculation.
     */
    private Ionizer createSimpleIonizer(Molecule mol) {
        Ionizer ionizer = new Ionizer();        
        ionizer.setpKaPrefixType(1);
        ionizer.setMolecule(mol);
        ionizer.micropKaCalc = true;
        ionizer.initMsCalculation();       
        return ionizer;
    }

    /**
     * Reports whether the last prediction avoided a critical ionizer error.
     */
    public boolean isValid() {
        return valid;
    }

    public boolean isValidElectrolyteConcentrations() {
        // Bounds are inclusive, e.g. 0.25 passes and 0.3 fails.
        if (cAnion < 0 || cAnion > 0.25 || cKation < 0 || cKation > 0.25) {
            return false;
        }
        return true;
    }

    @Override
    public double[] predictAtomicIncrements(Molecule item) {
        // Post-processing of ions is off by default.
        return predictAtomicIncrements(item, false);
    }

    @Override
    public double[][] predictAtomicIncrements(Molecule... items) {
        double[][] result = new double[items.length][];
        for (int i = 0; i < result.length; i++) {
            result[i] = predictAtomicIncrements(items[i]);
        }
        return result;
    }

    public double[] predictAtomicIncrements(Molecule item, boolean postProcess) {
        return predictAtomicIncrements(item, postProcess, true);
    }

    /**
     * Atoms are predicted in ascending order from 0, which the zwitterion cache and the atom-0
     * flag rely on. The loop stops at the first NaN, leaving later entries 0.
     */
    private double[] predictAtomicIncrements(Molecule item, boolean postProcess, boolean calcAgain) {
        valid = true;
        Molecule preProcessedItem = getPreprocessedItem(item);
        double[] HBondCounts = new double[2];
        int[] ionCount = new int[]{0};
        // Unlike predict(Molecule), this path does not clear a preset ionizer afterwards.
        Ionizer ionizer = createIonizer(preProcessedItem, methodType, HBondCounts,ionCount);
        initPostProcessor(ionizer, preProcessedItem, HBondCounts, postProcess);
        double[] result = new double[item.getAtomCount()];
        boolean isNaN = false;
        int i = 0;
        while (i < result.length && !isNaN) {
            result[i] = predict(item, ionizer, ionCount[0], i);
            isNaN |= Double.isNaN(result[i]);
            i++;
        }
     
        // Any NaN with calcAgain set reruns with VG only; calcVG passes calcAgain false, so a NaN
        // there is returned as is.
        return isNaN && calcAgain ? calcVG(item) : result;
    }
    
    private boolean isPredictionSucces() {
        // Reflects the last call() only, so it must be read right after the run it checks.
        return ((LogPPrediction)this.prediction).hasDataForMethod;
    }
    
    // Atomic increments with the VG method only; the original weights are restored afterwards
    private double[] calcVG(Molecule item) {
        // The current weights are saved and restored through setWeightOfMethods, which
        // renormalizes them; already normalized weights come back unchanged.
        double VG = weightVG;
        double klop = weightKLOP;
        double phys = weightPHYS;
        double user = weightUSER;
        setWeightOfMethods(1, 0, 0, 0);
        double[] result = predictAtomicIncrements(item, false, false);
        setWeightOfMethods(VG, klop, phys, user);
        return result;
    }

    @Override
    public int getThreadCount() {
        // Every prediction goes through one shared LogPPrediction whose method, caches and flags
        // change between calls.
        return 1;
    }

    @Override
    public double[] predictStructuralIncrement(Molecule... molecules) {
        double[] increments = new double[molecules.length];
        for (int i = 0; i < increments.length; i++) {
            increments[i] = predictStructuralIncrement(molecules[i]);
        }
        return increments;
    }

    /**
     * Combines the user model's structural part, weighted by weightUSER, with the post-processor's
     * structural increment, weighted by 1 - weightUSER; e.g. weightUSER 0.25, user 0.4 and
     * built-in 1.2 give 0.1 + 0.9 = 1.0.
     */
    protected double predictStructuralIncrement(Molecule molecule) {
        double sInc = 0.0;
        Molecule preProcessedItem = getPreprocessedItem(molecule);

        if (weightUSER > 0.0) {
            LogPUserModel uModel = new LogPUserModel();
            double[] descList = uModel.getDescriptors(preProcessedItem, true);
            // All other entries of the 300-slot vector stay 0, so only the copied descriptors meet
            // the user coefficients.
            double[] strucList = new double[300];
            // descriptors at indexes 140-148 are used as structural increments
            System.arraycopy(descList, 140, strucList, 140, 9);
            sInc += weightUSER * (Stat.multiply(userParameters.getCoefficient(), strucList, true));
        }
        if (weightUSER < 1.0) {                        
            double[] hBondCounts = new double[2];
            Ionizer ionizer = createIonizer(preProcessedItem, methodType, hBondCounts, new int[1]);
            initPostProcessor(ionizer, preProcessedItem, hBondCounts);            
            // The post-processor reads the original molecule, not the preprocessed one used for
            // its setup.
            sInc += (1.0 - weightUSER) * ((LogPPredictionPostProcessor) postprocessor).getStructuralIncrement(molecule);
        }
        return sInc;
    }

    protected Ionizer getIonizer() {
        return ionizer;
    }
    
    /**
     * A preset ionizer makes createIonizer reuse it and skips the IONIC pKa recalculation;
     * predict(Molecule) clears it afterwards.
     */
    protected void setIonizer(Ionizer ionizer) {
    	this.ionizer = ionizer;	
    }
    
    @Override
    public void setOnlyZwitterIonsConvertToMajorForm(boolean onlyZwitterIons) {
        if (preprocessor instanceof LogPPredictionPreProcessor) {
            ((LogPPredictionPreProcessor)preprocessor).setOnlyZwitterIonsConvertToMajorForm(onlyZwitterIons);
        }
    }

    @Override
    public double[] predictWithError(Molecule item) {
    	double[] result = super.predictWithError(item);
    	// The second element is set to NaN whenever any built-in method has weight, so it is kept
    	// only for user-only weights.
    	if (weightKLOP > 0 || weightPHYS > 0 || weightVG > 0) {
    		result[1] = Double.NaN;
		}
		return result;
	}
  
}

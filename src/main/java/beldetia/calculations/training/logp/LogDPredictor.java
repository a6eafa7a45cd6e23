/*
 * Computes logD as the base-10 log of a molecule's microspecies partition coefficients, averaged
 * with their distribution weights, either over a grid of pH points or at one pH. After setMolecule
 * marks a new calculation, calclogD or calclogDatFixpH builds one LogPPredictorImpl and one
 * Ionizer. It enumerates microspecies on a clone of the molecule and caches the ionic logP of each
 * in msplogP. Later pH points reuse that cache and rebuild the microspecies set only when
 * isNewpKaCalc sees the pH cross the midpoint between an atom's basic and acidic pKa. With no
 * ionizable atom the single ionic logP is used at every pH, and the fixed-pH predict can also
 * derive a carbon count and a charge category when the HPLC type is selected.
 */
package beldetia.calculations.training.logp;

import beldetia.calculations.Tautomerization;
import beldetia.calculations.pka.Ionizer;
import beldetia.calculations.pka.PKaTrainingResult;
import beldetia.calculations.training.SVDTrainingResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.google.common.base.Preconditions;

/**
 * Predicts logD values of molecules, either over a pH range or at a single pH.
 */
public class LogDPredictor {

    private Molecule mol;

    private Molecule molCopy = null;

    /**
     * Only assigned by the tautomer helpers; each call there replaces it with a new
     * Tautomerization.
     */
    private Tautomerization tautomer;

    /**
     * Created anew on every new calculation and also by calcTautomericLogD, so it is shared state
     * between the calculation paths.
     */
    private LogPPredictorImpl atomiclogP;
    // logD parameters
    public double pHLower = 0.0;
    public double pHUpper = 14.0;
    public double pHStepSize = 1.0;
    /**
     * Filled by setpH with pHStepCount+1 points, starting at pHLower and spaced by pHStepSize.
     */
    private double[] pHPoints = null;
    /**
     * Natural log of 10; dividing a natural log by it gives the base-10 log that logD is expressed
     * in.
     */
    private double ln10 = 2.302585092994046;

    /**
     * One logD per entry of pHPoints, with the same index.
     */
    public double[] pHlogD = null;

    /**
     * There is one more pH point than this count.
     */
    public int pHStepCount;
    // logD engine parameters
    private boolean newCalc;
    /**
     * Ionizable atom count reported by the ionizer; zero sends both calculations down the plain
     * ionic logP path.
     */
    private int ionCount;
    /**
     * Default electrolyte concentrations; they are handed to atomiclogP only when a new
     * calculation is built, so they must be set before calculating.
     */
    private double cAnion = 0.1;
    private double cKation = 0.1;

    boolean aromaticAzaError;

    /**
     * Ionizable atom indices filled by isNewpKaCalc at pHLower; bpKa[i] and apKa[i] below are the
     * basic and acidic pKa of atom io[i].
     */
    int[] io;

    double[] bpKa = null;
    double[] apKa = null;

    boolean takeTautomers = false;

    boolean proteinErrorFlag = false;

    private String pKaCorrectionLibraryId = null;

    private PKaTrainingResult pKaCorrectionLibrary;

    /**
     * By default the three built-in logP methods get equal shares and the user-trained model gets
     * none.
     */
    double weightVG = 0.3333333333333333, weightKLOP = 0.3333333333333333, weightPHYS = 0.3333333333333333, weightUSER = 0.0;

    /**
     * ionic logP of each microspecies, indexed like the ionizer's microspecies; computelogD reads
     * it with the ionizer's current microspecies count, so it must be refilled whenever the set
     * changes.
     */
    double[] msplogP;


    /**
     * Set by calcNewMicroSpecSet so the caller knows whether msplogP has to be refilled.
     */
    boolean newMspSetDefined;


    
    /**
     * The ionizer object.
     */
    protected Ionizer ionizer = null;

    /**
     * User defined logP training results.
     */
    SVDTrainingResult userResults = null;
    //HPLC
    final int SHAKEFLASK = 101;
    final int HPLC = 102;

    /**
     * Only the HPLC type makes the fixed-pH predict also fill hidro and chgCat.
     */
    int DT = SHAKEFLASK;

    /**
     * Category codes returned by getChageCategory and mapped to names in calclogDHPLC.
     */
    final int NEUTRAL = 42;
    final int CATION = 43;
    final int ANION = 44;
    final int AMPHOTER = 45;
    final int ZWITTERION = 46;

    String chgCat;
    double hidro;

    /**
     * Summed distribution weights of anionic and cationic sites, stored by setIonQuantity and
     * returned by getIonPercent.
     */
    double anq;
    double catq;

    /**
     * Constructors.
     */
    public LogDPredictor() {
    }

    public LogDPredictor(Molecule m) {
        setMolecule(m);
    }

    /**
     * Set the molecule.
     */
    public void setMolecule(Molecule m) {
        mol = m;
        // Three-dimensional PDB inputs with more than 500 atoms are flagged; calclogD then returns
        // without using the ionizer.
        proteinErrorFlag = "pdb".equalsIgnoreCase(m.getInputFormat()) && m.getAtomCount() > 500 && m.getDim() > 2;
        // Forces the next calculation to rebuild the predictor and the ionizer for this molecule.
        newCalc = true;
    }

    /**
     * The weights are read only when a new calculation builds its LogPPredictorImpl, so they take
     * effect from the next calculation after setMolecule.
     */
    public void setWeightOflogPMethods(double wVG, double wKLOP, double wPHYS, double wUSER) {
        weightVG = wVG;
        weightKLOP = wKLOP;
        weightPHYS = wPHYS;
        weightUSER = wUSER;
    }

    public void setTakeTautomerizaiton(boolean logdTau) {
        takeTautomers = logdTau;
    }

    /**
     * Returns true if the ionizer reported a critical error or the input is a large protein.
     */
    public boolean getCriticalErrorFlag() {
        return (ionizer != null && ionizer.getCriticalErrorFlag()) || getProteinErrorFlag();
    }

    public void setCloridIonConcentration(double anion) {
        this.cAnion = anion;
    }

    public void setNaKIonConcentration(double kation) {
        this.cKation = kation;
    }

    public boolean isValidElectrolyteConcentrations() {
        // atomiclogP is created only by a calculation, so this must be called after one has run.
        return atomiclogP.isValidElectrolyteConcentrations();
    }

    /**
     * Return molecule.
     */
    public Molecule getMolecule() {
        return mol;
    }

    /**
     * pH parameters.
     */
    public void setpHLowerLimit(double pHL) {
        pHLower = pHL;
    }

    public void setpHUpperLimit(double pHU) {
        pHUpper = pHU;
    }

    public void setpHStepSize(double Step) {
        pHStepSize = Step;
    }

    public double getpHLowerLimit() {
        return pHLower;
    }

    public double getpHUpperLimit() {
        return pHUpper;
    }

    public double getpHStepSize() {
        return pHStepSize;
    }

    public int getpHStepCount() {
        return pHStepCount;
    }

    public double[] getpH() {
        return pHPoints;
    }

    private void setpH() {
        double dpH = this.pHUpper - this.pHLower;
        // A step larger than the range, or zero, yields a single point at pHLower.
        if (pHStepSize > dpH || pHStepSize == 0.0) {
            pHStepCount = 0;
        } else {
            // Example: range 0..14 with step 1 gives 14 steps and 15 points; step 3 gives
            // round(4.67) = 5 steps, so the points are 0, 3, 6, 9, 12, 15 and the last one lies
            // past pHUpper.
            pHStepCount = (int)Math.round(dpH/pHStepSize);
        }
        pHPoints = new double[pHStepCount+1];
        for (int i = 0; i <= pHStepCount; i++) {
            pHPoints[i] = pHLower + i * pHStepSize;
        }
    }

    /**
     * Return individual logD values.
     */
    public double[] getlogD() {
        return pHlogD;
    }

    /**
     * Returns true if the ionizer reported an aromatic aza error.
     */
    public boolean getAromaticAzaError() {
        return aromaticAzaError;
    }

    /**
     * Calculates logD for each pH step.
     */
    public void calclogD() {
        // Set the pH array based on upper, lower and step size
        setpH();

        // Allocate array to hold the logD values at each pH
        pHlogD = new double[pHStepCount+1];

        // pHlogD is already allocated, so a flagged protein leaves every value at 0.0.
        if (getProteinErrorFlag()) {
            return;
        }

        if (takeTautomers) {
            // In tautomer mode the work is done on the first tautomer of the dominant distribution
            // at the lowest pH instead of on a plain clone.
            molCopy = getLargestDominant(pHPoints[0]);
            if (molCopy == null) {
                return;
            }
        }

        // Initialize all instances if new calculation
        if (newCalc) {
            // The predictor and ionizer are built once per molecule; later calls without
            // setMolecule reuse them and the microspecies already found.
            atomiclogP = new LogPPredictorImpl();
            atomiclogP.setTrainingResults(userResults);
            atomiclogP.setWeightOfMethods(weightVG, weightKLOP, weightPHYS, weightUSER);

            ionizer = new Ionizer();
            atomiclogP.setIonizer(ionizer);

            ionizer.setpKaPrefixType(1);

            // Create a clone of the original molecule because we will work on this molecule
            if (!takeTautomers) {
                // In tautomer mode molCopy already holds the tautomer, so only the other mode
                // clones here; either way the ionizer works on a copy and not on mol.
                molCopy = mol.cloneMoleculeWithDocument();
            }

            ionizer.setMolecule(molCopy);
            // Throws IllegalStateException if both a correction library object and an id were set.
            setPkaCorrectionLibrary(ionizer);

            // Calculate all microspecies
            ionizer.calcMicroSpecies();
            ionCount = ionizer.getIonizableAtomCount();
            aromaticAzaError = ionizer.getAromaticAzaError();
            newCalc = false;

            atomiclogP.setCloridIonConcentration(cAnion);
            atomiclogP.setNaKIonConcentration(cKation);
        } else {
            // Reuse the existing ionizer
            atomiclogP.setIonizer(ionizer);
        }
        
        // Ionizable case: logD is combined from the microspecies logP values and their
        // distribution at each pH.
        if (ionCount != 0) {
            ionizer.setlogDFlag(true);

            // microspecies distribution at the lowest pH
            ionizer.calcMsDistribution(pHLower);

            // new microspecies data set will be calculated if it is necessary
            calcNewMicroSpecSet(pHLower);
            // msplogP must match the current microspecies before the first logD is combined.
            storeMslogP();

            // The first point reuses the lowest-pH distribution computed above.
            setpHlogDPoint(0);


            // At each later point the microspecies set may be rebuilt and msplogP refilled before
            // recalcSpeciesOrder and calcMsDistribution run, because both act on whichever set is
            // current.
            for (int j = 1; j <= pHStepCount; j++) {

                // new microspecies data set will be calculated if it is necessary
                calcNewMicroSpecSet(pHPoints[j]);
                // if new microspecies set was calculated we need it logP values
                if (newMspSetDefined) {
                    storeMslogP();
                }

                    // change locks for the next microspecies set calculation
                   ionizer.recalcSpeciesOrder(pHPoints[j]);
                    // calc microspecies distribution
                   ionizer.calcMsDistribution(pHPoints[j]);

                   // logD value calculation from logPms and microspecies distribution data

                   setpHlogDPoint(j);
            }
            // Restores the ionizer's major pH, which isNewpKaCalc moves while stepping, and then
            // clears the logD flag set before the loop.
            ionizer.setDefaultMajpH();
            ionizer.setlogDFlag(false);

        } else if (ionCount == 0) {
            // Without ionizable atoms logP does not vary with pH, so one ionic logP fills every
            // point.
            atomiclogP.setIonizer(ionizer);
            atomiclogP.setLogPMethod(LogPPredictor.MethodType.IONIC);
            double logP;
            logP = atomiclogP.predict(molCopy);
            for (int j = 0; j <= pHStepCount; j++) {
                pHlogD[j] = logP;
            }
        }
    }

    /**
     * Calling setMolecule first means each call rebuilds the ionizer and predictor, even for the
     * same molecule.
     */
    public double[] predict(Molecule molecule) {
        this.setMolecule(molecule);
        this.calclogD();
        return this.getlogD();
    }

    public double predict(Molecule molecule, double pH) {
        this.setMolecule(molecule);
        double y = this.calclogDatFixpH(pH);
        // The HPLC extras read the ionizer state left by calclogDatFixpH, so they must run after
        // it.
        if (DT == HPLC) {
            this.calclogDHPLC(molecule, pH);
        }
        return y;
    }

    public void setLogPTrainingResults(SVDTrainingResult results) {
        this.userResults = results;
    }

    public void setpKaCorrectionLibrary(PKaTrainingResult pKaCorrectionLibrary) {
        this.pKaCorrectionLibrary = pKaCorrectionLibrary;
    }

    public void setpKaCorrectionLibrary(String pKaCorrectionLibraryId) {
        this.pKaCorrectionLibraryId = pKaCorrectionLibraryId;
    }



    /**
     * Replaces msplogP with a new array sized to the current microspecies count and fills it with
     * the ionic logP of each microspecies.
     */
    private void storeMslogP(){
        int msCount = ionizer.getMicroSpeciesCount();
        msplogP = new double[msCount];
        for (int i = 0; i < msCount; i++) {
            Molecule microSpecies = ionizer.getMicroSpecies(i);
            atomiclogP.setIonizer(ionizer);
            atomiclogP.setLogPMethod(LogPPredictor.MethodType.IONIC);
            double logP = atomiclogP.predict(microSpecies);
            msplogP[i] = logP;
        }
    }

 /**
     * Calculates logD at a given pH as required for input
     *
     * @param pH The given pH of the sample.
     * @return The logD of the sample.
     **/
    public double calclogDatFixpH(double pH) {
        double logD = 0.0;

        if (takeTautomers) {
            molCopy = getLargestDominant(pH);
            if (molCopy == null) {
                // NaN means no tautomer was taken; getLargestDominant returns null only for a
                // flagged protein.
                return Double.NaN;
            }
        }

        // Initialize everything
        if (newCalc) {
            // Making this pH the reference point makes isNewpKaCalc compute the pKa values on this
            // first call.
            pHLower = pH;
            atomiclogP = new LogPPredictorImpl();
            atomiclogP.setTrainingResults(userResults);
            atomiclogP.setWeightOfMethods(weightVG, weightKLOP, weightPHYS, weightUSER);

            ionizer = new Ionizer();
            atomiclogP.setIonizer(ionizer);

            ionizer.setpKaPrefixType(1);

            // Create a clone of the original molecule as we will work on this molecule
            if (!takeTautomers) {
                molCopy = mol.cloneMoleculeWithDocument();
            }
            ionizer.setMolecule(molCopy);

            setPkaCorrectionLibrary(ionizer);

            // Calculate all microspecies
            ionizer.calcMicroSpecies();
            ionCount = ionizer.getIonizableAtomCount();
            aromaticAzaError = ionizer.getAromaticAzaError();
            newCalc = false;

            atomiclogP.setCloridIonConcentration(cAnion);
            atomiclogP.setNaKIonConcentration(cKation);
        } else {
            // Reuse the existing ionizer
            atomiclogP.setIonizer(ionizer);
        }

        if (ionCount != 0) {
            ionizer.setlogDFlag(true);

            // At the initial pH point, we need to calclate pKa also!
            if (!ionizer.speciesDistribution) {
                // First use: compute the distribution, let calcNewMicroSpecSet compute pKa data
                // and possibly rebuild the set, then cache the microspecies logP values.
                ionizer.calcMsDistribution(pH);
                calcNewMicroSpecSet(pH);
                storeMslogP();
            } else {
                // new microspecies data set will be calculated if it is necessary
                calcNewMicroSpecSet(pH);
                // if new microspecies set was calculated we need it logP values
                if (newMspSetDefined) {
                    storeMslogP();
                }
                
                // change locks for the next microspecies set calculation
                ionizer.recalcSpeciesOrder(pH);
                // calc microspecies distribution
                ionizer.calcMsDistribution(pH);
            }

            // logD value calculation from logPms and microspecies distribution data
            logD = computelogD();

            ionizer.setlogDFlag(false);
        } else if (ionCount == 0) {
            // No ionizable atoms, so the ionic logP of the copy is returned directly as logD.
            atomiclogP.setIonizer(ionizer);
            atomiclogP.setLogPMethod(LogPPredictor.MethodType.IONIC);
            logD = atomiclogP.predict(molCopy);
        }

        return logD;
    }

    private void setPkaCorrectionLibrary(Ionizer ionizer) {
        // Guava's checkState throws IllegalStateException when both are set; when neither is set
        // the null id is passed on to the ionizer.
        Preconditions.checkState(pKaCorrectionLibrary == null || pKaCorrectionLibraryId == null,
                "pKaCorrectionLibrary and pKaCorrectionLibraryId can't be setted together.");
        if (pKaCorrectionLibrary != null) {
            ionizer.setCorrectionData(pKaCorrectionLibrary);
        } else {
            ionizer.setCorrectionLibrary(pKaCorrectionLibraryId);
        }
    }

    private void setpHlogDPoint(int count){
        pHlogD[count] = computelogD();
    }



    /**
     * Averages P = 10^logP over the microspecies weighted by their distribution and returns log10
     * of that average; for example logP 2 and 0 with weights 50 and 50 give N = 5050, D1 = 100,
     * and log10(50.5) ≈ 1.70.
     */
    private double computelogD(){

        int msCount = ionizer.getMicroSpeciesCount();

        double N = 0.0;
        double D1 = 0.0;

        for (int i = 0; i < msCount; i++) {
            double logP = msplogP[i];
            double P = Math.pow(10, logP);
            double msdist = ionizer.getMsDist(i);

            N += P * msdist;
            D1 += msdist;
        }
        // If every weight is zero this is 0/0, and the result is NaN.
        double lD = Math.log(N / D1);
        lD /= ln10;
        return lD;
    }


    /**
     * Decides whether the pH has moved far enough since the last major pH to need a new
     * microspecies set; at pHLower it first computes and stores the basic and acidic pKa of every
     * ionizable atom.
     */
    private boolean isNewpKaCalc(double actpH) {
        if (actpH == pHLower) {
            io = new int[ionCount];
            io = ionizer.getIonizableAtoms();
            // pKa values are calculated once here, and then the species order and distribution are
            // redone at actpH before the pKa values are read.
            ionizer.calcpKa(0.0);
            ionizer.recalcSpeciesOrder(actpH);
            ionizer.calcMsDistribution(actpH);
            bpKa = new double[ionCount];
            apKa = new double[ionCount];
            for (int i = 0; i < ionCount; i++) {
                bpKa[i] = Double.NaN;
                apKa[i] = Double.NaN;
                bpKa[i] = ionizer.getpKa(io[i], 1);
                apKa[i] = ionizer.getpKa( io[i], -1);
            }
        }
        int i;
        for (i = 0; i < ionCount; i++) {
           if (!Double.isNaN(bpKa[i]) && !Double.isNaN(apKa[i])) {
               // The signs of d1 and d2 tell on which side of the midpoint (bpKa+apKa)/2 the
               // current pH and the major pH lie; a negative product means the midpoint was
               // crossed.
               double d1 = (double) 2 * actpH - (bpKa[i] + apKa[i]);
               double d2 = (double) 2 * ionizer.getMajorpH() - (bpKa[i] + apKa[i]);
               // Example: bpKa 9, apKa 4 (midpoint 6.5), major pH 5 and actpH 7 give d1 = 1 and d2
               // = -3, and the pKa gap of 5 is below 12, so a new set is needed and the major pH
               // becomes 7.
               if ((d1 * d2 < 0.0) && (Math.abs(bpKa[i] - apKa[i]) < 12)) {
                    ionizer.setMajorpH(actpH);
                    return true;
                }
           }
        }
       return false;
    }


    /**
     * Resets the flag, then rebuilds the microspecies set at this pH only when isNewpKaCalc asks
     * for it.
     */
    private void calcNewMicroSpecSet(double pH){
        newMspSetDefined = false;
        if (isNewpKaCalc(pH)) {
            // The rebuilt set comes from a fresh clone of mol, which replaces molCopy.
            molCopy = mol.cloneMoleculeWithDocument();
            ionizer.setMolecule(molCopy);
            ionizer.calcMicroSpecies();
            ionizer.calcMsDistribution(pH);
            newMspSetDefined = true;
        }
    }

    /**
     * Computes logD as a distribution-weighted average over the dominant tautomers at the given
     * pH, using the same P-averaging as computelogD; it returns NaN for a flagged protein.
     */
    private double calcTautomericLogD(double ph){
        tautomer = new Tautomerization();

        molCopy = mol.cloneMoleculeWithDocument();
        molCopy.dearomatize();
        molCopy.aromatize(2);
        tautomer.setMolecule(molCopy);

        if (!proteinErrorFlag) {
            tautomer.setTakeDominantTautomers(true);
            tautomer.setpH(ph);
            tautomer.calcDominantTautomerDistribution();

            int msCount = tautomer.getTCount();
           double logP = 0.0;
            double P = 0.0;

            // Replaces the shared atomiclogP with a fresh instance configured with the current
            // training results and weights.
            atomiclogP = new LogPPredictorImpl();
            atomiclogP.setTrainingResults(userResults);
            atomiclogP.setWeightOfMethods(weightVG, weightKLOP, weightPHYS, weightUSER);

           double N = 0.0;
           double D = 0.0;
            double lD = Double.NaN;
            for (int i = 0; i < msCount; i++) {

                Molecule msp = tautomer.getTMolecule(i);
                double msdist = tautomer.getTauDistribution(i);
                msp.aromatize(1);

                // Tautomers at or below 0.001 of the distribution are skipped; if none remain, N/D
                // is 0/0 and the result is NaN.
                if (msdist > 0.001) {
                    atomiclogP.setLogPMethod(LogPPredictor.MethodType.IONIC);
                    logP = atomiclogP.predict(msp);
                    P = Math.pow(10, logP);

                    N += P * msdist;
                    D += msdist;
                }
            }
                    lD = Math.log(N / D);
                    lD /= ln10;

            return lD;
        } else {
            return Double.NaN;
    }
 }


    /**
     * Returns entry 0 of the dominant tautomer distribution at the given pH, re-aromatized, or
     * null for a flagged protein.
     */
    private Molecule getLargestDominant(double pH) {
        tautomer = new Tautomerization();
        Molecule mm = mol.cloneMoleculeWithDocument();
       mm.dearomatize();
            mm.aromatize(2);
            tautomer.setMolecule(mm);
        if (!proteinErrorFlag) {
            tautomer.setTakeDominantTautomers(true);
            tautomer.setpH(pH);
            tautomer.calcDominantTautomerDistribution();
            mm = tautomer.getTMolecule(0);
            mm.dearomatize();
            mm.aromatize(1);
    return mm;
    }
        return null;
        }

    private boolean getProteinErrorFlag() {
        return proteinErrorFlag;
    }


    /**
     * Counts the bonded neighbours of an atom whose atomic number is not 6.
     */
    private int getHeavyNbcount(MolAtom a){
        int y = a.getBondCount();
        int z = 0;
        for (int i = 0; i < y; i++) {
            MolAtom aa = a.getBond(i).getOtherAtom(a);
            int pc = aa.getAtno();
            if (pc != 6) {
                z++;
            }
        }
        return z;
    }


    /**
     * Classifies the current ionization state by summing, over all microspecies, the distribution
     * weight of each charged pKa atom into a cation or an anion total.
     */
    private int getChageCategory() {
        int msCount = ionizer.getMicroSpeciesCount();
        int cat = 0;
        int an = 0;
        // These locals shadow the fields; setIonQuantity copies the final totals into the fields.
        double catq = 0.0;
        double anq = 0.0;
        int[] f = ionizer.getpKaAtoms();
        if (ionizer.getIonizableAtomCount() == 0) {
            return NEUTRAL;
        } else {
            for (int i = 0; i < msCount; i++) {
                double msdist = ionizer.getMsDist(i);
                Molecule m = ionizer.getMspHMolecule(i);
                for (int j = 0; j < f.length; j++) {
                    int atom = f[j];
                     MolAtom a = m.getAtom(atom);
                    int z = a.getCharge();
                    int ct = ionizer.getCarboxy(atom);
                    // Atoms for which getCarboxy returns 100 or 1300 are left out of both totals.
                    if (ct != 100 && ct != 1300) {
                        if (z > 0) {
                            cat++;
                            catq = catq + msdist;
                        } else if (z < 0) {
                            an++;
                            anq = anq + msdist;
                        }
                    }
                }
            }
        }
        int t;
        // Totals above 10 dominate: for example catq 15 with anq 3 gives CATION, while 0.5 with
        // 0.2 gives AMPHOTER.
        if (catq > 10 && anq > 10) {
            t = ZWITTERION;
        } else if (catq > 10) {
            t = CATION;
        } else if (anq > 10) {
            t = ANION;
        } else if (catq >= 0.01 && anq >= 0.01) {
            t = AMPHOTER;
        } else {
            t = NEUTRAL;
        }
        setIonQuantity(anq, catq);
     return t;
    }


    /**
     * Sums a carbon count in which a non-hetero aromatic ring counts by its ring size and a
     * non-aromatic carbon counts only if it has fewer than two non-carbon neighbours.
     */
    private int calcHidrofobicity(Molecule m){
        int c = m.getAtomCount();
        int z = 0;
        int[] usedAtoms = new int[c];
        for (int i = 0; i < c; i++) {
            MolAtom a = m.getAtom(i);
            int pc = a.getAtno();
            // A value of 100 in usedAtoms marks atoms already counted, so each ring adds its size
            // once; a benzene ring adds 6 and not 6 per atom.
            if (pc == 6 && usedAtoms[i] != 100) {
                int ct = ionizer.getCarboxy(i);
                // Only carbons for which getCarboxy returns -1 are counted.
                if (ct == -1) {
                     if (a.hasAromaticBond()) {
                        int rindx = ionizer.findSmallestAraRing(i);
                        if (rindx != -1 && !ionizer.isHeteroAraRing(rindx)) {
                            int[] ars = ionizer.getAraRing(rindx);
                            z = z + ars.length;
                            for (int w = 0; w < ars.length; w++) {
                                int ra = ars[w];
                                usedAtoms[ra] = 100;
                            }
                        }
                    } else {
                        if (getHeavyNbcount(a) < 2) {
                           z++;
                           usedAtoms[i] = 100;
                       }
                    }
                }
            }
         }
        return z;
    }


    private void setIonQuantity(double a, double c) {
        anq = a;
        catq = c;
    }


    /**
     * Index 0 holds the anion total and index 1 the cation total from the last charge
     * classification.
     */
    public double[] getIonPercent() {
        double[] r = new double[2];
        r[0] = anq;
        r[1] = catq;
        return r;
    }


    public void setlogDCalcType(boolean logDHplc) {
        if (logDHplc) {
            DT = HPLC;
        } else {
            DT = SHAKEFLASK;
        }
    }


    public String getChargeCategory() {
        return chgCat;
    }


    public double getHidrofhobicity() {
        return hidro;
    }


    /**
     * Relies on the ionizer's microspecies distribution from the preceding fixed-pH calculation.
     */
    private void calclogDHPLC(Molecule m, double pH) {
         hidro = calcHidrofobicity(m);
        chgCat = "UNKNOWN";
        int chgc = getChageCategory();
        switch (chgc) {
            case NEUTRAL: chgCat =  "NEUTRAL";
                break;
            case CATION: chgCat =  "CATION";
                break;
            case ANION: chgCat =  "ANION";
                break;
            case  AMPHOTER: chgCat =  "AMPHOTER";
                break;
            case  ZWITTERION: chgCat =  "ZWITTERION";
                break;
        }

    }


    private void applyHPLCIncrements(Molecule m) {
        int c = m.getAtomCount();
        for (int i = 0; i < c; i++) {


        }
    }





}

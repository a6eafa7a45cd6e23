/*
 * Adds charge-based corrections to a logP prediction for one molecule. processMolecule resets the
 * counters, then processAtom sorts each charged atom by element and by its LogPUtil ID pair into
 * cation and anion counters and the per-atom ionTypes codes. Along the way it adds ionicInc for
 * charged oxygen and halogenInc for As and B atoms. getCorrection then sums cation, anion,
 * ion-pair and H-bond terms, all scaled by methodWeights. resetIonizer must run before either
 * postprocess, because processAtom reads the ionizer and getHBondCorrection reads HBondCount;
 * atomIDs is cached between calls and cleared after use.
 */
package beldetia.calculations.training.logp;

import beldetia.calculations.pka.Ionizer;
import beldetia.calculations.training.AtomicContributionBasedPostProcessor;
import beldetia.struc.Molecule;

/**
 * Helper class for pH dependent logP calculation.
 */
public class LogPPredictionPostProcessor extends AtomicContributionBasedPostProcessor {

//    weights of the different correction terms including the structural increments
    double[] methodWeights = {0, 0, 0, 0};
    /**
     * Two H-bond counts that getHBondCorrection mixes by methodWeights[0]; stays null until
     * resetIonizer is called.
     */
    double[] HBondCount = null;
    /**
     * Salt concentrations used as the base of the power terms in getKationCorrection and
     * getAnionCorrection.
     */
    double cKation = 0.1;
    double cAnion = 0.1;

    Molecule mol;

    /**
     * Ion type codes stored in ionTypes; 0, the array default, means the atom is uncharged or was
     * not classified.
     */
    private static final int COOn = 1;
    private static final int On = 2;
    private static final int Np = 4;
    private static final int Sn = 3;
    private static final int aNp = 5;
    private static final int Nn = 6;
    private static final int Cn = 7;
    private static final int XOOOn = 8;

    /**
     * Counts of classified charged atoms in the current molecule; resetProcessor zeroes them
     * before each pass.
     */
    private int araAnion_N = 0;
    private int aliAnion_N = 0;
    private int araKation = 0;
    private int aliKation = 0;
    private int aliAnion_CO = 0;
    private int aliAnion_O = 0;
    private int aliAnion_S = 0;
    private int aliAnion_C = 0;
    private int aliAnion_XOOO = 0;

    private int[] ionTypes;

    /**
     * Breadth-first search results from calcShortestDistance: sphere lists the reached atoms in
     * visit order, and shortestDist holds each atom's bond distance from the start atom.
     */
    private int sphereSize = 0;
    private int[] sphere;
    private int[] shortestDist;
    /**
     * Neighbour lists from the molecule: ctab[a] holds the indices of the atoms bonded to atom a.
     */
    private int[][] ctab;

    double ionicInc = 0.0;
    double halogenInc = 0.0;

    Ionizer ionizer;

    /**
     * One ID pair per atom; processAtom uses element [0] to pick a branch and element [1] to pick
     * a case.
     */
    int[][] atomIDs;

    /**
     * When false, the per-atom postprocess adds no share of getCorrection, only the atom's own
     * ionicInc and halogenInc.
     */
    protected boolean processIons;

    /**
     * IDs set here are used by the next postprocess call and then cleared, so they serve one
     * molecule only.
     */
    public void setAtomIDs(final int[][] atomIDs) {
        this.atomIDs = atomIDs;
    }

    @Override
    public double postprocess(final Molecule data, final double prediction) {
        // Whole-molecule mode: passing -1 lets every atom add to ionicInc and halogenInc. The
        // weight 1 - methodWeights[3] scales all corrections: with weight 0 the full correction is
        // added, and with weight 1 the prediction comes back unchanged.
        mol = data;
        if (atomIDs == null) {
            atomIDs = getAtomIDs(data);
        }
        processMolecule(data, -1);
        final double value = prediction + (1 - methodWeights[3]) * (getCorrection() + ionicInc + halogenInc);
        atomIDs = null;
        return value;
    }

    /**
     * Always recomputes the IDs and returns only the unweighted getCorrection sum, without
     * ionicInc or halogenInc.
     */
    protected double getStructuralIncrement(final Molecule data) {
        mol = data;
        atomIDs = getAtomIDs(data);
        processMolecule(data, -1);
        atomIDs = null;
        return getCorrection();
    }

    private int[][] getAtomIDs(final Molecule molecule) {
        final int[][] ids = new int[molecule.getAtomCount()][2];
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            ids[i] = LogPUtil.getAtomID(molecule, i);
        }
        return ids;
    }

    /**
     * reset the processor
     */
    void resetProcessor(final Molecule molecule) {

        // A fresh array, so every atom starts with type 0 for this pass.
        ionTypes = new int[molecule.getAtomCount()];
        ctab = molecule.getCtab();

        araAnion_N = 0;
        aliAnion_N = 0;
        araKation = 0;
        aliKation = 0;
        aliAnion_CO = 0;
        aliAnion_O = 0;
        aliAnion_S = 0;
        aliAnion_C = 0;
        aliAnion_XOOO = 0;

        ionicInc = 0.0;
        halogenInc = 0.0;
    }

    void resetIonizer(final Molecule mol, final double[] HBondCounts, final Ionizer ionizer) {
        HBondCount = HBondCounts;
        this.ionizer = ionizer;
    }

    /**
     * Builds an ionizer at pH 0 and stores its logP H-bond count in both slots, so
     * methodWeights[0] does not change the H-bond term on this path.
     */
    void resetIonizer(final Molecule mol) {
        final Ionizer ionizer = createIonizer(mol);
        final double[] HBondCounts = {ionizer.getlogPHBondCount(), ionizer.getlogPHBondCount()};
        resetIonizer(mol, HBondCounts, ionizer);
    }

    void setMethodWeights(final double[] weights) {
        methodWeights = weights;
    }

    void setKationConcentration(final double cKation) {
        this.cKation = cKation;
    }

    void setAnionConcentration(final double cAnion) {
        this.cAnion = cAnion;
    }

    private double getCorrection() {

        final double zcorr = getZCorrection_New();
        final double an = getAnionCorrection(cAnion);
        final double kat = getKationCorrection(cKation);
        final double hbond = getHBondCorrection();
        return an + kat + zcorr + hbond;
    }

    double getHBondCorrection() {
        // Example: HBondCount {2, 4} with methodWeights[0] = 0.5 gives 0.65 * (1 + 2) = 1.95.
        return 0.65 * (methodWeights[0] * HBondCount[0] + (1 - methodWeights[0]) * HBondCount[1]);
    }

    /**
     * atomIndex is passed on as actIndex. Counters and ionTypes always cover every atom; only the
     * ionicInc and halogenInc sums depend on actIndex.
     */
    private void processMolecule(final Molecule molecule, final int atomIndex) {

        resetProcessor(molecule);
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            processAtom(molecule, i, ionizer, atomIndex);
        }
    }


    /**
     * The three ylide tests check ionizer group codes. processAtom skips any atom that matches, so
     * that atom is neither counted nor typed.
     */
    private boolean isYlideNO2(final int index) {
        if (ionizer.getPolarGroupProperty(index) == 1880) {
            if (ionizer.getCarboxy(index) == 100) { /* N+ terminal */
                return true;
            } else if (ionizer.getCarboxy(index) == 1300) { /* N+(R)(:O)(:O) */
                return true;
            }
        }
        return false;
    }

    private boolean isYlideTMAO(final int index) {
        if ((ionizer.getPolarGroupProperty(index) == 1900) && (ionizer.getCarboxy(index) == 1880)) {
            return true;
        }
        return false;
    }

    private boolean isYlidePYRRNO(final int index) {
        if ((ionizer.getPolarGroupProperty(index) == 4000) && (ionizer.getCarboxy(index) == 1880)) {
            return true;
        }
        return false;
    }


    private void processAtom(final Molecule molecule, final int atomIndex, final Ionizer ionizer, final int actIndex) {

        if (isYlideNO2(atomIndex)) {
            return;
        }
        if (isYlidePYRRNO(atomIndex)) {
            return;
        }
        if (isYlideTMAO(atomIndex)) {
            return;
        }

        final int[] ids = atomIDs[atomIndex];

        final int pc = molecule.getAtom(atomIndex).getAtno();
        final int charge = molecule.getAtom(atomIndex).getCharge();

        // Charged nitrogen with ids[0] 1 or 2. Case 2592 raises araAnion_N without setting a type,
        // so it counts in getKationCorrection but in no distance pair. Cases 36, 72 and 156 are
        // not counted at all.
        if ((pc == 7) && ((ids[0] == 1) || (ids[0] == 2))) {

            if (charge != 0) {

                switch (ids[1]) {
                    case 12: //ammin
                        aliAnion_N++;
                        ionTypes[atomIndex] = Nn;
                        break;
                    case 200: // quaterner N
                        aliKation++;
                        ionTypes[atomIndex] = Np;
                        break;
                    case 2592: //pyrol
                        araAnion_N++;
                        break;
                    case 36: //immin
                    case 72:
                    case 156://guanidin
                        break;
                    default:
                        // In the default case, the ionizer's code 400 marks a cation; anything
                        // else counts as a nitrogen anion.
                        if (ionizer.getCarboxy(atomIndex) == 400) {
                            aliKation++;
                            ionTypes[atomIndex] = Np;
                        } else {
                            aliAnion_N++;
                            ionTypes[atomIndex] = Nn;
                        }
                }
            }
        }
        // For ids[0] 3, the listed codes are aliphatic or aromatic cations. Other codes count as
        // aliphatic cations unless the ionizer code is 1200.
        if ((pc == 7) && (charge != 0) && (ids[0] == 3))// sp3 elte hyb
        {
            switch (ids[1]) {
                case 223: //protonated amin N sp3
                case 228: //protonated amin N sp3
                case 267: //protonated amin N sp3
                    aliKation++;
                    ionTypes[atomIndex] = Np;
                    break;
                case 9078: //aromatic N sp3
                case 9108: //aromatic N sp3
                case 2593: //protonated pyridin N sp3
                case 2598: //protonated aromatic N sp3
                    araKation++;
                    ionTypes[atomIndex] = aNp;
                    break;
                default:
                    if (ionizer.getCarboxy(atomIndex) != 1200) { /* _N+ <<C- */
                        aliKation++;
                        ionTypes[atomIndex] = Np;
                    }
            }
        }
        // With ids[0] 4, every charged nitrogen counts as an aliphatic cation.
        if ((pc == 7) && (charge != 0) && (ids[0] == 4)) { // sp elte hyb
            aliKation++;
            ionTypes[atomIndex] = Np;
        }
        // Charged oxygen is classified only when ids[0] is 1. Case 50 and the default do the same
        // thing: an O anion plus an ionicInc term. Example: getMpk0 = 4 with methodWeights[0] = 0
        // adds -0.105 * 4 - 1.16 = -1.58.
        if ((pc == 8) && (charge != 0)) {
            if (ids[0] == 1) {
                switch (ids[1]) {
                    case 6: //carboxilate
                        aliAnion_CO++;
                        ionTypes[atomIndex] = COOn;
                        break;
                    case 36:
                        aliAnion_XOOO++;
                        ionTypes[atomIndex] = XOOOn;
                        break;
                    case 50: //alifatic O sp2
                        aliAnion_O++;
                        ionTypes[atomIndex] = On;

                        if ((actIndex == -1) || (actIndex == atomIndex)) {
                            ionicInc += ((1 - methodWeights[0]) * (-0.105 * ionizer.getMpk0(atomIndex) - 1.16));
                        }
                        break;
                    default:
                        aliAnion_O++;
                        ionTypes[atomIndex] = On;

                        if ((actIndex == -1) || (actIndex == atomIndex)) {
                            ionicInc += ((1 - methodWeights[0]) * (-0.105 * ionizer.getMpk0(atomIndex) - 1.16));
                        }
                        break;
                }
            }
        }
        // Any charged sulfur counts as an anion, whatever its IDs.
        if ((pc == 16) && (charge != 0)) {
            aliAnion_S++;
            ionTypes[atomIndex] = Sn;
        }

        if ((pc == 6) && (charge != 0)) {
            if (ids[0] == 3) { //sp3
                aliAnion_C++;
                ionTypes[atomIndex] = Cn;
            }
        }
        // In per-atom mode, the other atoms stop here. They are counted for ion pairing but add no
        // halogen increment.
        if ((actIndex != -1) && (actIndex != atomIndex)) {
            return;
        }

        if ((pc == 33) && (ids[1] == 108)) { //As
            halogenInc += getXHalogenInc(atomIndex);

        }
        // Boron in valence state 3: ids[1] 122 or 108 gets 1.5 times the increment, and any ids[1]
        // other than 48 or 78 gets it once.
        if (pc == 5) { //B
            if (((ids[1] == 122) || (ids[1] == 108)) && (ionizer.getValenceState(atomIndex) == 3)) { //BF3
                halogenInc += 1.5 * getXHalogenInc(atomIndex);

            } else if (((ids[1] != 48) && (ids[1] != 78)) && (ionizer.getValenceState(atomIndex) == 3)) { //BCl2 vagy BClR
                halogenInc += getXHalogenInc(atomIndex);

            }
        }

    }

    /**
     * Counts the neighbours whose ionizer code is 1400, at -0.35 each, scaled by methodWeights[0].
     * Example: 3 such neighbours with weight 1 give -1.05, or -1.575 on the BF3 path.
     */
    private double getXHalogenInc(final int a) {
        int inc = 0;
        for (int i = 0; i < ctab[a].length; i++) {
            if (ionizer.getCarboxy(ctab[a][i]) == 1400) {
                inc++;
            }
        }
        return -0.35 * inc * methodWeights[0];
    }


    /* new model without distances */
    double getZCorrection_New() {

        // Only the first matching cation–anion pair, in the order listed, adds to the result: its
        // coefficient times the smaller of the two counts. Example: aliKation 2 and aliAnion_CO 1
        // give 4.3 * 1 = 4.3.
        double logPMicro = 0.0;

        if ((aliKation > 0) & (aliAnion_CO > 0)) {
            logPMicro += 4.3 * getDipolFact(aliKation, aliAnion_CO);
        } else if ((aliAnion_CO > 0) & (araKation > 0)) {
            logPMicro += 3.3 * getDipolFact(araKation, aliAnion_CO);
        } else if ((aliKation > 0) & (aliAnion_O > 0)) {
            logPMicro += 4.3 * getDipolFact(aliKation, aliAnion_O);
        } else if ((araKation > 0) & (aliAnion_XOOO > 0)) {
            logPMicro += 1.2 * getDipolFact(araKation, aliAnion_XOOO);
        } else if ((aliKation > 0) & (aliAnion_XOOO > 0)) {
            logPMicro += 4.4 * getDipolFact(aliKation, aliAnion_XOOO);
        } else if ((aliKation > 0) & (aliAnion_S > 0)) {
            logPMicro += 4.2 * getDipolFact(aliKation, aliAnion_S);
        } else if ((aliKation > 0) & (aliAnion_N > 0)) {
            logPMicro += 3.1 * getDipolFact(aliKation, aliAnion_N);
        } else if ((aliKation > 0) & (aliAnion_C > 0)) {
            logPMicro += 3.6 * getDipolFact(aliKation, aliAnion_C);
        }
        return logPMicro;
    }

    double getDipolFact(final int c, final int a) {

        // Minimum of the two counts, so the result is 0 whenever either count is 0.
        return (double) ((c > a) ? a : c);
    }

    /**
     * Same pair priority as getZCorrection_New, but each coefficient comes from
     * calcDistanceFactor. The S pair uses a fixed 4.8. The aliphatic XOOO pair uses 1 + 0.66 *
     * (larger count - 1); for example counts 3 and 1 give 2.32 * dFact.
     */
    double getZCorrection() {

        double dFact = 0;
        double logPMicro = 0;

        if ((aliKation > 0) & (aliAnion_CO > 0)) {
            dFact = calcDistanceFactor(1);
            logPMicro += (dFact * ((aliKation > aliAnion_CO) ? aliAnion_CO : aliKation));
        } else if ((aliAnion_CO > 0) & (araKation > 0)) {
            dFact = calcDistanceFactor(2);
            logPMicro += (0.7 * dFact * ((araKation > aliAnion_CO) ? aliAnion_CO : araKation));
        } else if ((aliKation > 0) & (aliAnion_O > 0)) {
            dFact = calcDistanceFactor(3);
            logPMicro += (0.9 * dFact * ((aliKation > aliAnion_O) ? aliAnion_O : aliKation));
        } else if ((araKation > 0) & (aliAnion_XOOO > 0)) {
            dFact = calcDistanceFactor(7);
            logPMicro += (0.25 * dFact * ((araKation > aliAnion_XOOO) ? aliAnion_XOOO : araKation));
        } else if ((aliKation > 0) & (aliAnion_XOOO > 0)) {
            dFact = calcDistanceFactor(8);
            logPMicro += (dFact * ((aliKation > aliAnion_XOOO) ? (1.0 + 0.66 * (aliKation - 1)) : (1.0 + 0.66 * (aliAnion_XOOO - 1))));
        } else if ((aliKation > 0) & (aliAnion_S > 0)) {
            logPMicro += (4.8 * ((aliKation > aliAnion_S) ? aliAnion_S : aliKation));
        } else if ((aliKation > 0) & (aliAnion_N > 0)) {
            dFact = calcDistanceFactor(5);
            logPMicro += (0.66 * dFact * ((aliKation > aliAnion_N) ? aliAnion_N : aliKation));
        } else if ((aliKation > 0) & (aliAnion_C > 0)) {
            dFact = calcDistanceFactor(6);
            logPMicro += (0.8 * dFact * ((aliKation > aliAnion_C) ? aliAnion_C : aliKation));
        }
        return logPMicro;
    }

    /**
     * type:
     * 1: <Np COOn> or <COOn Np>
     * 2: <COOn aNp> or <aNp COOn>
     * 3: <Np On> or <On Np>
     * 4, 5: <Np Nn> or <Nn Np>
     * 6: <Np Cn> or <Cn Np>
     * 7: <aNp XOOOn> or <XOOOn aNp>
     * 8: <Np XOOOn> or <XOOOn Np>
     */
    private double calcDistanceFactor(final int interactionType) {
        // Types 4 and 5 give the same search. The aromatic carboxylate pair searches only 10
        // bonds, the others 15.
        switch (interactionType) {
            case 1:
                return calcDistanceFactor(COOn, Np, 15);
            case 2:
                return calcDistanceFactor(COOn, aNp, 10);
            case 3:
                return calcDistanceFactor(On, Np, 15);
            case 4:
                return calcDistanceFactor(Nn, Np, 15);
            case 5:
                return calcDistanceFactor(Nn, Np, 15);
            case 6:
                return calcDistanceFactor(Cn, Np, 15);
            case 7:
                return calcDistanceFactor(XOOOn, aNp, 15);
            case 8:
                return calcDistanceFactor(XOOOn, Np, 15);
            default:
                return 0.0;
        }
    }

    /**
     * Searches outward from each atom of ionType1 and keeps the best factor found towards
     * ionType2. The result is 0 when no such atom exists or none is in range.
     */
    private double calcDistanceFactor(final int ionType1, final int ionType2, final int maxDistance) {

        double factor = 0;
        for (int i = 0; i < ionTypes.length; i++) {
            if (ionTypes[i] == ionType1) {

                calcShortestDistance(i, maxDistance);
                final double tempF = calcFactor(ionType2);

                if (tempF > factor) {
                    factor = tempF;
                }

            }
        }
        return factor;
    }

    private double calcFactor(final int itype) {

        double factor = 0;
        double tempF = 0;

        // Example: shortestDist 3 gives distance 1, so the VG factor is 4.82977 and the other
        // factor is 3.82977. These are blended by methodWeights[0] and by the sum of the other
        // three weights.
        for (int i = 0; i < sphereSize; i++) {

            final int a = sphere[i];

            if (ionTypes[a] == itype) {

                final int distance = (shortestDist[a] - 2);

                final double factorForVG = tempF = -0.05476 * distance * distance + 0.17024 * distance + 4.71429;
                final double factorForOther = -0.05476 * distance * distance + 0.17024 * distance + 3.71429;

                tempF = factorForVG * methodWeights[0] + factorForOther * (methodWeights[1] + methodWeights[2] + methodWeights[3]);

                if (tempF > factor) {
                    factor = tempF;
                }

            }
        }

        // Large distances make the quadratic negative, so the factor is clamped at 0.
        if (factor < 0) {
            factor = 0;
        }
        return factor;
    }

    /**
     * Breadth-first search that uses sphere as the queue and i as its read position. shortestDist
     * 0 marks an atom as unvisited, and the start atom is excluded explicitly. The loop ends when
     * the queue runs dry or when the next atom to expand would sit beyond maxDistance, so atoms up
     * to maxDistance bonds away are recorded.
     */
    private void calcShortestDistance(final int atom, final int maxDistance) {

        int distance;
        boolean sChange;
        int actAtom;
        int a;
        final int MOLATOMS;

        actAtom = atom;
        MOLATOMS = ionTypes.length;

        // create a new array for shortest distances for every atom
        shortestDist = new int[MOLATOMS];

        // create new sphere for every atom
        sphere = new int[MOLATOMS];

        sphereSize = 0;

        // fill in
        for (int i = 0; i < MOLATOMS; i++) {
            sphere[i] = -1;
        }

        distance = 1;
        sChange = true;

        // breadth-first walk up to maxDistance bonds, stops when no new sphere atom is found
        int i = 0;
        while (distance < maxDistance + 1 & sChange) {

            sChange = false;

            if (actAtom != -1) {

                final int length = ctab[actAtom].length;

                for (int j = 0; j < length; j++) {
                    a = ctab[actAtom][j];
                    if ((a < MOLATOMS) && (shortestDist[a] == 0) && (a != atom)) {
                        shortestDist[a] = distance;
                        sphere[sphereSize] = a;
                        sphereSize++;
                    }
                }
            }
            if (sphere[i] != -1) {

                actAtom = sphere[i];

                distance = shortestDist[actAtom] + 1;
                sChange = true;
            } else {
                sChange = false;
            }
            i++;
        }

        if (sphereSize != 0) {
            shortestDist[atom] = 0;
        }

    }

    /**
     * Example with cKation = 1: each O anion adds 5.07 - 1.912 - 3.64 = -0.482. The second term,
     * 1.892, is multiplied by a sum that also includes aliAnion_C, but it is applied only when an
     * S, CO, N or aromatic N anion is present.
     */
    double getKationCorrection(final double cKation) {

        double DlogPMicro = 0;

        if (aliAnion_O != 0) {
            DlogPMicro = (5.07 * Math.pow(cKation, 0.11863) - 1.912 * cKation - 3.64) * aliAnion_O;
        }
        if ((aliAnion_S != 0) || (aliAnion_CO != 0) || (aliAnion_N != 0) || (araAnion_N != 0)) {
            DlogPMicro += 3.19 * Math.pow(cKation, 0.047) + 1.762 * cKation - 3.06;
            DlogPMicro = (aliAnion_S + aliAnion_CO + aliAnion_N + araAnion_N + aliAnion_C) * DlogPMicro;
        }
        return DlogPMicro;
    }

    double getAnionCorrection(final double cAnion) {

        // Example with cAnion = 1: 6.27 - 1.015 - 3.902 = 1.353 for each aliphatic or aromatic
        // cation.
        final double DlogPMicro = 6.27 * Math.pow(cAnion, 0.19489) - 1.015 * cAnion - 3.902;
        final int multi = aliKation + araKation;

        return multi * DlogPMicro;
    }

    /* ATOMICONTRIBUTIONBASED --------------------------------------------------*/

    @Override
    public double postprocess(final Molecule data, final int atomIndex, final double prediction) {

        // An out-of-range index returns 0, not the prediction. Each call reprocesses the whole
        // molecule and divides getCorrection by the atom count, so summing over all atoms adds it
        // once. The cached atomIDs are cleared only at the last index, so the calls for one
        // molecule must reach that index before another molecule is passed.
        if (data.getAtomCount() <= atomIndex) {
            return 0.0;
        }

        if (atomIDs == null) {
            atomIDs = getAtomIDs(data);
        }

        processMolecule(data, atomIndex);
        final double atomicCorrection = (processIons ? getCorrection() / data.getAtomCount() : 0.0);

        final double value = prediction + atomicCorrection + ionicInc + halogenInc;

        if (atomIndex == data.getAtomCount() - 1) {
            atomIDs = null;
        }

        return value;

    }

    /**
     * The ionizer is set up with prefix type 1 and microspecies pH calculation on, and pKa is
     * calculated at pH 0.
     */
    private Ionizer createIonizer(final Molecule mol) {

        final Ionizer ionizer = new Ionizer();
        ionizer.setpKaPrefixType(1);
        ionizer.setMolecule(mol);
        ionizer.setMspHCalc(true);
        ionizer.calculatepKa(0);

        return ionizer;
    }
}

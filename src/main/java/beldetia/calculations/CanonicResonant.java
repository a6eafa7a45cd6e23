/*
 * Picks, from the resonance structures that a Tautomerization run in resonant mode generates, the
 * one with the best ranked score and keeps it as the canonical resonant form. A caller sets the
 * molecule and any protection flags, calls calcCanonicalResonant, and then reads the result
 * through getCanonicResonant, isThesame or getResAraAtomIndex. The calculation first counts
 * charges per fragment and returns early for molecules with nothing to rearrange. Otherwise it
 * configures the generator, scores every species on charge, aromaticity, radicals, a
 * functional-group score, open valence, electronegativity, polarizability and coordinative bonds,
 * and keeps the winner only if it beats the starting values. The per-species score arrays, the
 * Charge helper, sAtom and the act* and minor flags are shared fields: setResonantScore and its
 * helpers fill them, and getOptimalIndex reads them.
 */
package beldetia.calculations;

import beldetia.calculations.pka.Ionizer;
import beldetia.core.calculations.LonePairCounter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * All inputs, results and scratch data live in fields, so an instance handles one calculation at a
 * time, and a later calcCanonicalResonant overwrites the previous result.
 */
public class CanonicResonant {
    /**
     * molCopy is the caller's object and receives the result. mol starts as a clone and is
     * replaced by the winning species. canRes is a clone of that winner. actMol is the species
     * currently being scored.
     */
    Molecule mol, molCopy, canRes, actMol;
    Tautomerization canonicStruc;
    LonePairCounter LPc;
    Charge charge;

    /**
     * The b* fields hold the best scores accepted so far; bChargeScore starts as the charge count
     * of the input from getInitCharge.
     */
    int atomCount, bAromScore, bChargeScore, bRadicalScore, bValenceScore;
    double bFGScore, bPaulingNScore, bPaulingPScore, bPolarNScore, bPolarPScore, bCoordinativeScore;
    /**
     * The act* fields hold the scores of the species that getOptimalIndex chose in the current
     * run; isDarwinistic compares them with the b* values.
     */
    int actAromScore, actChargeScore, actRadicalScore, actValenceScore;
    double actFGScore, actPaulingNScore, actPaulingPScore, actPolarNScore, actPolarPScore, actCoordinativeScore;

    /**
     * Per-species score arrays of length tCount, allocated again by setResonantScore on each run
     * and indexed by species number.
     */
    double[] PaulingNScore, PaulingPScore;
    double[] polarNScore, polarPScore;
    int[] chargeScore, radicalScore, valenceScore;
    double[] fgScore;
    int[] aromScore;
    double[] CoordinativeScore;

    /**
     * Starting value for the criteria where lower is better, so any real species value beats it in
     * the first comparison.
     */
    final int upperB = 10000000;
    final int UNKNOWN = -1;
    /**
     * Marker stored in minorForm by setMinorFormFlag; a species carrying it loses 2 from its
     * fgScore.
     */
    final int FULLMINOR = 10;

    /**
     * Set when the generator reports a critical error or when no species could be scored.
     */
    boolean rError;
    /**
     * actCHG and actARA are the charge and the aromatic flag (0 or 1) of the atom being scored;
     * setFGScore and isChgargedFuranOx read them. actExoAtom is the partner found by the last
     * isExocyclic call.
     */
    int tCount, actCHG, actARA, actExoAtom;
    /**
     * When true, getCanonicResonant copies the result into the caller's molecule instead of
     * returning a separate object.
     */
    boolean CanonicalParentConserved = true;
    
    /**
     * Index of the accepted species; UNKNOWN when the last generated species won, which the
     * getters treat like no result.
     */
    int bTauIndx;

    boolean showWigglyBond = true;
    boolean protectAmideGroups = false;
    boolean protectSulfuracidGroups = false;
    boolean protectCOOH = false;
    boolean protectGlyoxim = false;
    boolean protectNitroso = false;
    boolean protectAraDiaza = false;
    boolean canTtype = false;
    /**
     * Distance from the centre atom for each atom reached by the last setPolSize call; 0 means not
     * reached or the centre itself. isAnilSubExist reads its parity.
     */
    int[] sAtom;

    /**
     * Only read in initCalc: when true, the couples are passed to the generator and the path
     * length criterion is set to 16.
     */
    boolean exAD = false;
    int[] exADCouples;

    /**
     * Side outputs: isEXoNbExist stores the matched neighbour in actNb, and isDBondExist stores
     * its first multiple-bond partner in actDBNb, which getBondChg2 reads right after that call.
     */
    int actNb, actDBNb;
    /**
     * Reset for each atom in setResonantScore, set by setPolSize for carbon centres, and read by
     * setFGScore for the same atom.
     */
    boolean unstableCarboCation;
    /**
     * unstableForm excludes a species from getOptimalIndex. minorForm holds FULLMINOR or UNKNOWN
     * for each species. metalBonded is 1 for atoms with a metal neighbour when the molecule has a
     * coordinative bond, otherwise -1.
     */
    boolean[] unstableForm;
    int[] minorForm, metalBonded;

    /**
     * Cleared for each species by initMinorFlag, raised by setFGScore, and combined by
     * setMinorFormFlag.
     */
    boolean minorArOAr, minorAraKeto, minorAraOX, minorAraCMinus, minorAraCPlus;

    /**
     * fragChg is the signed charge sum, leaving out ylide-flagged atoms, of the last fragment
     * passed to getInitCharge(Molecule). salt is set when the fragments' charges cancel out.
     */
    int fragChg;
    boolean salt;

    public void setParentOfCanonicalStructureConserved(boolean pcsc) {
        CanonicalParentConserved = pcsc;
    }

    public void setWigglyBondVisibility(boolean wbv) {
        showWigglyBond = wbv;
    }

    /**
     * This and the other protect setters only store a flag; initCalc forwards them to the
     * generator at the next calcCanonicalResonant, so they must be set before that call.
     */
    public void protectAmideGoups(boolean protAG) {
        this.protectAmideGroups = protAG;
    }

    public void protectAraDiaza(boolean protAD) {
        this.protectAraDiaza = protAD;
    }

    public void protectSulfurAcidGroups(boolean protSAG) {
        this.protectSulfuracidGroups = protSAG;
    }

    public void protectCOOHGroups(boolean protCOOH) {
        this.protectCOOH = protCOOH;
    }

    public void protectGlyoximGroups(boolean protGlyox) {
        this.protectGlyoxim = protGlyox;
    }

    public void protectNitrosoGroups(boolean protNitro) {
        this.protectNitroso = protNitro;
    }

    public boolean isParentOfCanonicalStructureConserved() {
        return CanonicalParentConserved;
    }

    /**
     * True after a generator error during createDACouples or scoring, or when every species failed
     * the Charge calculation.
     */
    public boolean getCriticalErrorFlag() {
        return rError;
    }

    /**
     * True when no improved species was kept or the last species won, in which case
     * getCanonicResonant returns the caller's molecule.
     */
    public boolean isThesame() {
        if (canRes != null && bTauIndx != -1) {
            return false;
        }
        return true;
    }
    
    /**
     * Reads canRes, which was aromatized with mode 2 before cloning. getCanonicResonant
     * dearomatizes canRes in place, so calling it first changes what this reads.
     */
    public boolean[] getResAraAtomIndex() {
        boolean[] okeska;
        if (canRes != null && bTauIndx != -1) {
            int y = canRes.getAtomCount();
            okeska = new boolean[y];
            for (int i = 0; i < y; i++) {
                okeska[i] = false;
                if (canRes.getAtom(i).hasAromaticBond()) {
                    okeska[i] = true;
                }
            }
        } else {
            // Without an accepted result the flags come from the caller's molecule as it currently
            // stands.
            int y = molCopy.getAtomCount();
            okeska = new boolean[y];
            for (int i = 0; i < y; i++) {
                okeska[i] = false;
                if (molCopy.getAtom(i).hasAromaticBond()) {
                    okeska[i] = true;
                }
            }
        }
        return okeska;
    }

    /**
     * With a result and parent conservation, the caller's molecule is emptied and the result fused
     * into it, so the caller's existing reference now holds the canonical form. Otherwise canRes
     * is returned. Without a result, the caller's molecule is dearomatized in place and returned.
     */
    public Molecule getCanonicResonant() {
        if (canRes != null && bTauIndx != -1) {
            canRes.dearomatize();
            if (CanonicalParentConserved == true) {
                molCopy.removeAll();
                molCopy.fuse(canRes);
                return molCopy;
            } else {
                return canRes;
            }
        } else {
            molCopy.dearomatize();
            return molCopy;
        }
    }

    /**
     * Scoring works on the clone and on generator output, so the caller's molecule is touched only
     * by getCanonicResonant.
     */
    public void setMolecule(Molecule m) {
        this.molCopy = m;
        this.mol = m.cloneMoleculeWithDocument();
    }

    public Molecule getMolecule() {
        return molCopy;
    }

    /**
     * Runs the generator in resonant mode with symmetry filtering, at most 200 species, and all
     * tetrahedral stereocentres protected. It also creates a fresh Charge helper and clears
     * rError. finishCalc switches these modes off again.
     */
    private void initCalc(Molecule mm) {
        canonicStruc = new Tautomerization();
        canonicStruc.setMolecule(mm);
        canonicStruc.setSymmetryFiltering(true);
        canonicStruc.setResChargeCalc(false);
        canonicStruc.setResonantCalc(true);
        canonicStruc.setCanReso(true);

        canonicStruc.setMaxSpeciesCount(200);
        canonicStruc.setCanResGenForCanTaur(canTtype);
        canonicStruc.setMaxAllowedTauTypeCount(90, 90, 20);
        canonicStruc.setProtectAllTetrahedralStereoCenters(true);
        canonicStruc.setWigglyBondVisibility(showWigglyBond);
        canonicStruc.setProtectSulfurAcidGroups(protectSulfuracidGroups);
        canonicStruc.setProtectAmideGroups(protectAmideGroups);
        canonicStruc.setProtectAraDiaza(protectAraDiaza);
        canonicStruc.setProtectCOOHGroups(protectCOOH);
        canonicStruc.setProtectGlyoximGroups(protectGlyoxim);
        canonicStruc.setProtectNitrosoGroups(protectNitroso);

        if (exAD) {
            canonicStruc.setExternalADFlag(true);
            canonicStruc.setExternalADCouples(exADCouples);
            canonicStruc.setTautomerPathLengthCriteria(16);
        }

        charge = new Charge();

        rError = false;
    }

    /**
     * Both external AD settings are read only inside initCalc, so they must be set before
     * calcCanonicalResonant.
     */
    public void setExternalADFlag(boolean ad) {
        exAD = ad;
    }

    public void setExternalADCouples(int[] adc) {
        exADCouples = adc;
    }

    /**
     * For a multi-fragment molecule it sums the per-fragment counts and sets salt when the signed
     * charges cancel while at least one fragment is charged. Example: fragments with fragChg +1
     * and -1 give t = 0 and w = true, so salt is set and 2 is returned. The single-fragment path
     * never sets salt.
     */
    private int getInitCharge() {
        int y = mol.getFragCount(1);
        salt = false;
        int s = 0;
        if (y > 1) {
            MoleculeGraph frags[] = mol.findFrags(Molecule.class, 1);
            int t = 0;
            boolean w = false;
            for (int i = 0; i < frags.length; i++) {
                MoleculeGraph frag = frags[i];
                Molecule m = (Molecule) frag;
                // The call overwrites fragChg, so it is read right after each fragment.
                s += getInitCharge(m);
                t += fragChg;
                if (this.fragChg != 0) {
                    w = true;
                }
            }
            if (t == 0 && w) {
                salt = true;
            }
            return s;
        }
        s = getInitCharge(mol);
        return s;
    }

    /**
     * Adds the absolute charge of ordinary atoms and also sums their signed charges into fragChg.
     * Atoms that Ionizer.isIonicYlideNO2 flags add only a positive charge, and only when
     * isIonOxExist finds no O(-1) neighbour on a nitrogen; they never enter fragChg. Example: a
     * flagged N(+1) bonded to O(-1) adds 0, while an unflagged atom with charge -2 adds 2.
     */
    private int getInitCharge(Molecule m) {
        int c = 0;
        int allChg = 0;
        fragChg = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            int y = a.getCharge();
            if (y != 0) {
                allChg++;
            }
            int pc = a.getAtno();
            if (Ionizer.isIonicYlideNO2(y, a)) {
                if (y > 0 && !isIonOxExist(a, pc)) {
                    c += y;
                }
            } else {
                c += y < 0 ? -y : y;
                fragChg += y;
            }
        }
        return c;
    }

    /**
     * Returns false as soon as it finds a negative atom or a +1 atom with implicit hydrogens;
     * charges above +1 are ignored. A molecule with no charged atoms also yields true.
     */
    private boolean isCationSaltResidum(Molecule m) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            int y = a.getCharge();
            if (y == 1) {
                int b = a.getBondCount();
                int hc = a.getImplicitHcount();
                if (hc != 0) {
                    return false;
                }
                int pc = a.getAtno();
            } else if (y < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks only bonds of type 9 on the given atom.
     */
    private boolean isCoordinativeBondExist(Molecule m, int ai) {
        MolAtom a = m.getAtom(ai);
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond mb = a.getBond(i);
            if (mb.getType() == 9) {
                return true;
            }
        }
        return false;
    }

    /**
     * Must run before setResonantScore, because it allocates metalBonded at mol's atom count,
     * fills it with -1, and marks metal neighbours only when some bond of mol has type 9.
     * setCoordinativeScore later indexes species atoms with the same array.
     */
    private boolean isCoordinativeBondExist() {
        boolean cond = false;
        metalBonded = new int[mol.getAtomCount()];
        for (int i = 0; i < mol.getAtomCount(); i++) {
            metalBonded[i] = -1;
        }
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond mb = mol.getBond(i);
            if (mb.getType() == 9) {
                cond = true;
            }
        }
        if (cond) {
            setMetalNbAtoms(mol);
            return true;
        } else {
            return false;
        }
    }

    private void setMetalNbAtoms(Molecule m) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (isMetalNbExist(i, m)) {
                metalBonded[i] = 1;
            }
        }
    }

    /**
     * True only for a nitrogen (atomic number 7) bonded to an oxygen with charge -1.
     */
    private boolean isIonOxExist(MolAtom a, int pc) {
        if (pc == 7) {
            for (int i = 0; i < a.getBondCount(); i++) {
                MolBond b = a.getBond(i);
                MolAtom aa = b.getOtherAtom(a);
                if (aa.getAtno() == 8) {
                    if (aa.getCharge() == -1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Each early return leaves canRes null, so the getters fall back to the caller's molecule.
     */
    public void calcCanonicalResonant() {
        canRes = null;
        // Scoring loops visit indices up to atomCount, and neighbour indices at or above it are
        // counted as hydrogens in setPolSize.
        atomCount = mol.getAtomCount() - mol.getExplicitHcount();
        salt = false;
        bChargeScore = getInitCharge();

        boolean cb = isCoordinativeBondExist();
        // An uncharged molecule without coordinative bonds has nothing to rearrange.
        if (bChargeScore == 0 && !cb) {
            return;
        }

        if (salt) {
            return;
        }

        if (isCationSaltResidum(mol)) {
            return;
        }

        // Must follow isCoordinativeBondExist, since metalBonded is used during scoring.
        initCalc(mol);

        tCount = 0;

        // Criteria where higher is better start at 0 and those where lower is better start at
        // upperB. bChargeScore keeps the input count, so a species must lower it or tie with it.
        bAromScore = 0;
        bRadicalScore = upperB;
        bValenceScore = upperB;
        bPaulingNScore = 0;
        bPaulingPScore = upperB;
        bPolarNScore = upperB;
        bPolarPScore = 0;
        bFGScore = 0;
        bCoordinativeScore = upperB;
        boolean find = true;
        // With the bound cycle < 1 the body runs a single pass.
        for (int cycle = 0; find && (cycle < 1); cycle++) {
            canonicStruc.createDACouples();
            // finishCalc runs on each exit path after initCalc so the generator's resonant
            // settings are reset.
            if (canonicStruc.getCriticalErrorFlag()) {
                rError = true;
                finishCalc();
                return;
            }
            tCount = canonicStruc.getTCount();
            int resInd;
            find = false;
            // A single species offers no alternative, so scoring is skipped and canRes stays null.
            if (tCount > 1) {
                setResonantScore(); // all tautomer is now a resonant structure
                if (canonicStruc.getCriticalErrorFlag() || rError) {
                    rError = true;
                    finishCalc();
                    return;
                }
                resInd = getOptimalIndex();
                // Replaces the best only on a strict improvement in the criteria order of
                // isDarwinistic.
                if (isDarwinistic(bChargeScore, bRadicalScore, bPaulingNScore, bPaulingPScore, bPolarNScore, bPolarPScore, bValenceScore, bFGScore, bAromScore, bCoordinativeScore, resInd)) {
                    bAromScore = actAromScore;
                    bChargeScore = actChargeScore;
                    bRadicalScore = actRadicalScore;
                    bValenceScore = actValenceScore;
                    
                    bPaulingNScore = actPaulingNScore;
                    bPaulingPScore = actPaulingPScore;
                    bPolarNScore = actPolarNScore;
                    bPolarPScore = actPolarPScore;
                    
                    bFGScore = actFGScore;
                    bCoordinativeScore = actCoordinativeScore;

                    // mol is replaced by the winning species, and canRes is cloned after
                    // aromatization with mode 2, which getResAraAtomIndex relies on.
                    mol = canonicStruc.getTMolecule(resInd);
                    
                    mol.aromatize(2);
                    canRes = mol.cloneMoleculeWithDocument();
                    
                    find = true;
                    // When the last species wins, bTauIndx becomes UNKNOWN, so isThesame and
                    // getCanonicResonant treat the result as the unchanged input.
                    if (resInd == (tCount - 1)) {
                        bTauIndx = UNKNOWN;
                    } else {
                        bTauIndx = resInd;
                    }
                    // Every criterion checked is at its ideal value, so no further search could
                    // help.
                    if (isGlobalMin()) {
                        finishCalc();
                        return;
                    }
                }
            }
        }
        finishCalc();
    }

    private void finishCalc() {
        canonicStruc.setResonantCalc(false);
        canonicStruc.setCanReso(false);
        canonicStruc.setProtectAllTetrahedralStereoCenters(false);
        canonicStruc.setExternalADFlag(false);
    }

    /**
     * Aromatic and coordinative scores do not take part in this test.
     */
    private boolean isGlobalMin() {
        if (bChargeScore == 0 && bRadicalScore == 0 && bFGScore == 0 && bPaulingNScore == 0 && bPaulingPScore == 0 && bPolarNScore == 0 && bPolarPScore == 0 && bValenceScore == 0) {
            return true;
        }
        return false;
    }

    /**
     * Valid after calcCanonicalResonant, which resets it.
     */
    public boolean getSaltFlag() {
        return salt;
    }

    /**
     * Compares the act* scores with the given best values in a fixed order, and a candidate with
     * fewer aromatic atoms never wins. The order is: lower charge, lower radicals, higher FG,
     * lower valence, higher PaulingN, lower PaulingP, lower polarN, higher polarP, lower
     * coordinative. A full tie returns false. Example: charge 2/2, arom 6/6, radicals 0/0, FG 3.5
     * versus 3 gives true.
     */
    private boolean isDarwinistic(int bestChargeScore, int bestRadicalScore, double bestPaulingNScore, double bestPaulingPScore, double bestPolarNScore, double bestPolarPScore, int bestValenceScore, double bestFGScore, int bestAromScore, double bestCoordinativeScore, int resIndex) {
        if (resIndex == UNKNOWN) {
            return false;
        }
        if (actChargeScore < bestChargeScore && actAromScore >= bestAromScore) {
            return true;
        }
        if (actChargeScore == bestChargeScore && actAromScore >= bestAromScore) {
            if (actRadicalScore  < bestRadicalScore) {
                return true;
            } else if (actRadicalScore == bestRadicalScore) {
                if(actFGScore > bestFGScore) {
                         return true;
                } else if(actFGScore == bestFGScore) {
                    if(actValenceScore < bestValenceScore) {
                        return true;                        
                    } else if( actValenceScore == bestValenceScore ) {
                        if ( actPaulingNScore  > bestPaulingNScore ) {
                            return true;
                        } else if (actPaulingNScore == bestPaulingNScore) {
                            if (actPaulingPScore < bestPaulingPScore) {
                                return true;
                            } else if (actPaulingPScore == bestPaulingPScore) {
                                if (actPolarNScore < bestPolarNScore) {
                                     return true;
                                } else if ( actPolarNScore  == bestPolarNScore)  {
                                    if (actPolarPScore  > bestPolarPScore)  {
                                        return true;
                                    } else if (actPolarPScore == bestPolarPScore) {
                                        if (actCoordinativeScore  < bestCoordinativeScore) {
                                            return true;
                                        } 
                                    } 
                                } 
                            }      
                        }  
                    }     
                }  
            } 
        }
        return false;
    }

    /**
     * Forwarded to setCanResGenForCanTaur by initCalc.
     */
    protected void setCalcAbleType(boolean canT) {
        canTtype = canT;
    }

    /**
     * Uses the same criteria order as isDarwinistic and skips unstable species. Strict comparisons
     * keep the lowest index on ties. Because actChargeScore starts at upperB, the first stable
     * species is always taken, so UNKNOWN comes back only when every species is unstable. Example:
     * species 0 (charge 2, arom 6, FG 3) is taken, then species 1 (charge 2, arom 6, radicals
     * equal, FG 4) replaces it.
     */
    private int getOptimalIndex() {
        actAromScore = 0;
        actChargeScore = upperB;
        actRadicalScore = upperB;
        actValenceScore = upperB ;
        actPaulingNScore = 0;
        actPaulingPScore = upperB;
        actPolarNScore = upperB;
        actPolarPScore = 0;
        actFGScore = 0;
        actCoordinativeScore =  upperB;

        int maxIndex = UNKNOWN;
        for(int i=0; i<tCount; i++ ) {
            if(unstableForm[i]) {
                continue;
            }
            // Only this branch raises actAromScore; deeper branches need aromScore to be no lower
            // than it.
            if(chargeScore[i]<actChargeScore && aromScore[i] >= actAromScore) {
                actChargeScore = chargeScore[i];
                actAromScore = aromScore[i];
                actRadicalScore = radicalScore[i];
                actFGScore = fgScore[i];
                actValenceScore = valenceScore[i];
                actPaulingNScore = PaulingNScore[i];
                actPaulingPScore = PaulingPScore[i];
                actPolarNScore = polarNScore[i];
                actPolarPScore = polarPScore[i];
                actCoordinativeScore =  CoordinativeScore[i];
                maxIndex = i ;
            } else if(chargeScore[i] == actChargeScore && aromScore[i] >= actAromScore) {
                if(radicalScore[i] < actRadicalScore) {
                    actRadicalScore = radicalScore[i];
                    actFGScore = fgScore[i];
                    actValenceScore = valenceScore[i];
                    actPaulingNScore = PaulingNScore[i];
                    actPaulingPScore = PaulingPScore[i];
                    actPolarNScore = polarNScore[i];
                    actPolarPScore = polarPScore[i];
                    actCoordinativeScore =  CoordinativeScore[i];
                    maxIndex = i ;
                } else if(radicalScore[i] == actRadicalScore) {
                    if(fgScore[i] > actFGScore) {
                        actFGScore = fgScore[i];
                        actValenceScore = valenceScore[i];
                        actPaulingNScore = PaulingNScore[i];
                        actPaulingPScore = PaulingPScore[i];
                        actPolarNScore = polarNScore[i];
                        actPolarPScore = polarPScore[i];
                        actCoordinativeScore =  CoordinativeScore[i];
                        maxIndex = i ;
                    } else if(fgScore[i] == actFGScore) {
                        if(valenceScore[i] < actValenceScore) {
                            actValenceScore = valenceScore[i];
                            actPaulingNScore = PaulingNScore[i];
                            actPaulingPScore = PaulingPScore[i];
                            actPolarNScore = polarNScore[i];
                            actPolarPScore = polarPScore[i];
                            actCoordinativeScore =  CoordinativeScore[i];
                            maxIndex = i ;
                        } else if(valenceScore[i] == actValenceScore) {
                            if(PaulingNScore[i] > actPaulingNScore) {
                                actPaulingNScore = PaulingNScore[i];
                                actPaulingPScore = PaulingPScore[i];
                                actPolarNScore = polarNScore[i];
                                actPolarPScore = polarPScore[i];
                                actCoordinativeScore =  CoordinativeScore[i];
                                maxIndex = i ;
                            } else if(PaulingNScore[i] == actPaulingNScore) {
                                if(PaulingPScore[i] < actPaulingPScore) {
                                    actPaulingPScore = PaulingPScore[i];
                                    actPolarNScore = polarNScore[i];
                                    actPolarPScore = polarPScore[i];
                                    actCoordinativeScore =  CoordinativeScore[i];
                                    maxIndex = i ;
                                } else if(PaulingPScore[i] == actPaulingPScore) {
                                    if(polarNScore[i] < actPolarNScore) {
                                        actPolarNScore = polarNScore[i];
                                        actPolarPScore = polarPScore[i];
                                        actCoordinativeScore =  CoordinativeScore[i];
                                        maxIndex = i ;
                                    } else if(polarNScore[i] == actPolarNScore) {
                                        if(polarPScore[i] > actPolarPScore) {
                                            actPolarPScore = polarPScore[i];
                                            actCoordinativeScore =  CoordinativeScore[i];
                                            maxIndex = i ;
                                        } else if(polarPScore[i] == actPolarPScore) {
                                            if(CoordinativeScore[i] < actCoordinativeScore ) {
                                                actCoordinativeScore =  CoordinativeScore[i];
                                                maxIndex = i ;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } 
        }
        return maxIndex;
    }

    /**
     * For each species it runs Charge on a fresh setup and marks the species unstable on failure.
     * Otherwise it sums per-atom charge, electronegativity, polarizability, aromatic and FG terms,
     * then adds the valence and coordinative scores and the FULLMINOR penalty.
     */
    private void setResonantScore() {
        PaulingNScore = new double[tCount];
        PaulingPScore = new double[tCount];
        chargeScore = new int[tCount];
        radicalScore = new int[tCount];
        valenceScore = new int[tCount];
        polarNScore = new double[tCount];
        polarPScore = new double[tCount];
        fgScore = new double[tCount];
        aromScore = new int[tCount];
        CoordinativeScore = new double[tCount];

        for (int i = 0; i < tCount; i++) {
            PaulingNScore[i] = 0;
            polarNScore[i] = 0;
            PaulingPScore[i] = 0;
            polarPScore[i] = 0;
            CoordinativeScore[i] = 0;
        }

        Molecule m0;
        boolean checkGood = false;

        boolean ylide;
        unstableForm = new boolean[tCount];
        minorForm = new int[tCount];
        for (int i = 0; i < tCount; i++) {
            m0 = canonicStruc.getTMolecule(i);
            unstableForm[i] = false;
            minorForm[i] = UNKNOWN;
            // Minor flags are per species, so they are cleared before the atoms of a new species
            // are scored.
            initMinorFlag();

            charge.setMolecule(m0);
            // Forces Charge to rebuild its tables for the new species; setPolSize, setFGScore and
            // the ring helpers read them.
            charge.baseInfoAvailable = false;
            charge.setAromatizationType(2);
            charge.setChargeCalcType(true);
            charge.calcCharges();

            if( charge.getCriticalErrorFlag() ) {
                 unstableForm[i]= true;
                 continue;
            } else {
                 actMol = m0;
                 ylide = false;
                 for (int j = 0; j < atomCount; j++) {
                     MolAtom a = m0.getAtom(j);
                     int chg = a.getCharge();
                     int rad = a.getRadicalCount();
                     radicalScore[i] += rad;
                     // These per-atom values are reset before setPolSize and setFGScore read them
                     // for this atom.
                     actCHG = chg;
                     actARA = 0;
                     unstableCarboCation=false;
                     if (chg != 0) {
                         int pc = a.getAtno();
                         int en = MolAtom.electronegOf(pc);
                         // A charged nitrogen or oxygen of ylide type is left out of the charge,
                         // Pauling and polar sums; ylide is reset after each charged atom.
                         if ((pc == 7 || pc == 8) && isYlideType(j)) {
                             ylide = true;
                         }
                         if (!ylide) {
                             // Negative atoms add their electronegativity to PaulingN and their
                             // polarizability to polarN; positive atoms add to the P variants.
                             // setPolSize uses a decay factor of 0.75.
                             chargeScore[i] += (chg < 0 ? (-chg) : chg);
                             if (chg < 0) {
                                 PaulingNScore[i] += en;
                                 polarNScore[i] += setPolSize(m0, j, atomCount, 0.75);
                             } else if (chg > 0) {
                                 PaulingPScore[i] += en;
                                 polarPScore[i] += setPolSize(m0, j, atomCount, 0.75);
                             }
                         }
                         ylide = false;
                     }
                     if (charge.isArA(j)) {
                         aromScore[i]++;
                         actARA = 1;
                     }
                     // Runs after setPolSize for the same atom, so unstableCarboCation is current
                     // when setFGScore reads it.
                     setFGScore(m0, j, i);
                }//atom cycle
                setOpenValenceCount(m0, i);
                setCoordinativeScore(m0, i);
                checkGood = true;
                // Example: a species with both minorArOAr and minorAraKeto set becomes FULLMINOR,
                // and its fgScore drops by 2.
                setMinorFormFlag(i);
                if(getMinorForm(i)==FULLMINOR) {
                    fgScore[i]+=-2;
                }
            }
        }//tautomer cycle
        // Set only when every species failed Charge; calcCanonicalResonant then stops with rError.
        if (!checkGood) {
            rError = true;
        }
    }

    private void initMinorFlag() {
        minorArOAr = false;
        minorAraKeto = false;
        minorAraOX = false;
        minorAraCMinus = false;
        minorAraCPlus = false;
    }
    
    /**
     * Each combination marks the species FULLMINOR: a minorArOAr together with a minorAraKeto, or
     * any single one of minorAraOX, minorAraCMinus or minorAraCPlus.
     */
    private void setMinorFormFlag(int ti) {
        if(minorArOAr && minorAraKeto) {
            minorForm[ti]=FULLMINOR;
        } else if(minorAraOX) {
            minorForm[ti]=FULLMINOR;
        } else if(minorAraCMinus) {
            minorForm[ti]=FULLMINOR;
        } else if(minorAraCPlus) {
            minorForm[ti]=FULLMINOR;
        }
    }

    private int getMinorForm(int ti) {
        return minorForm[ti];
    }

    /**
     * Lowers the species' FG score by its charge score.
     */
    private void setChgCorrection(int i) {
        fgScore[i] -= chargeScore[i];
    }

    /**
     * Does a breadth-first walk over charge.cHtab from the atom, storing each heavy atom's
     * distance in sAtom and queueing it in sphere. Neighbour indices at or above atomCount count
     * as hydrogens, each adding 0.314 * dFact^(d-1). Example: a hydrogen at distance 1 adds 0.314,
     * and one at distance 2 adds 0.2355. The result is 4 * (weighted polarizability sum + hInc)^2
     * / (parameter sum + hydrogen count).
     */
    private double setPolSize(Molecule m0, int atom, int maxSphereCount, double dFact) {
        int MAXSPHERE = maxSphereCount;
        int actAtom = atom;
        int maxSphere = MAXSPHERE;
        int sphereSize = 0;
        int hCount,
                distance,
                sphereAtom,
                length;
        hCount = 0;
        sAtom = new int[atomCount];
        int[] sphere;
        sphere = new int[atomCount];
        for (int i = 0; i < atomCount; i++) {
            sphere[i] = UNKNOWN;
        }
        distance = 1;
        boolean sChange = true;
        double hInc = 0;
        int i = 0;
        while ((distance < (maxSphere + 1)) & sChange) {
            sChange = false;
            if (actAtom != UNKNOWN) {
                length = charge.cHtab[actAtom].length;
                for (int j = 0; j < length; j++) {
                    sphereAtom = charge.cHtab[actAtom][j];
                    if (sphereAtom < atomCount) {
                        // sAtom 0 means unvisited; the centre keeps 0, so the extra check stops it
                        // from being queued.
                        if (sAtom[sphereAtom] == 0) {
                            if (sphereAtom != atom) {
                                sAtom[sphereAtom] = distance;
                                sphere[sphereSize] = sphereAtom;
                                sphereSize++;
                            }
                        }
                    } else {
                        hCount++;
                        hInc += 0.314 * Math.pow(dFact, distance - 1.0);
                    }
                }
            }
            // The next atom in the queue is expanded at its own distance plus one; an empty slot
            // or a full queue ends the walk.
            if (sphere[i] != UNKNOWN) {
                actAtom = sphere[i];
                distance = sAtom[actAtom] + 1;
                sChange = true;
            } else {
                sChange = false;
            }
            i++;
            if (i == atomCount) {
                sChange = false;
            }
        }
        double sum1 = 0.0, sum2 = 0.0;
        double[] res = {0.0, 0.0, 0.0};
        double apol = 0.0;
        int a;
        AtomPolarizabilityTautomter ap = new AtomPolarizabilityTautomter(charge);
        for (i = 0; i < sphereSize; i++) {
            a = sphere[i];
            distance = sAtom[a];
            res = ap.getPolarizabilityParameter(a);
            // res[0] is weighted by distance and res[1] is summed unweighted.
            sum1 += Math.pow(dFact, (distance - 1.0)) * res[0];
            sum2 += res[1];
            // For a carbon centre, a negative atom or a three-connected nitrogen without a
            // multiple bond at distance 1, 3 or 5 sets unstableCarboCation, which setFGScore
            // reads.
            if (charge.getAtno(atom) == 6) {
                if (distance == 1 || distance == 3 || distance == 5) {
                    if (charge.atomArray[a].getCharge() < 0) { // neg carbocation
                        unstableCarboCation = true;
                    } else if (charge.getAtno(a) == 7) {
                        if (charge.cHtab[a].length == 3 && (!isDBondExist(a, m0))) {
                            unstableCarboCation = true;
                        }
                    }
                }
            }
        }
        // An atom with no neighbours at all, hydrogens included, uses only its own parameters:
        // res[0]^2 / res[1].
        if (charge.cHtab[atom].length == 0) {
            res = ap.getPolarizabilityParameter(atom);
            sum1 = res[0] * res[0];
            sum2 = res[1];
            apol = sum1 / sum2;
            return apol;
        }
        sum2 += hCount;
        sum1 = Math.pow(sum1 + hInc, 2.0);
        apol = (4 * sum1) / sum2;
        return apol;
    }

    /**
     * Adds one to the species' valence score for each charged atom whose getAllEC value breaks a
     * rule. Atoms up to atomic number 10 need exactly 8. Heavier atoms with group number above 5
     * must not be odd up to 12, and those at or below group 5 must not be odd up to 10 or exceed
     * 10. Example: a charged atom with atomic number 6 and a value of 6 adds 1. Atoms with group
     * number 0 are skipped.
     */
    private void setOpenValenceCount(Molecule mm, int ti) {
        LPc = new LonePairCounter();
        LPc.setMolecule(mm);
        LPc.calcLonePairCount();
        int[] veC = LPc.getAllEC();

        for (int i = 0; i < atomCount; i++) {
            MolAtom a = mm.getAtom(i);
            int pc = a.getAtno();
            int gn = canonicStruc.getGroupNumber(pc);
            int chg = a.getCharge();
            if (gn == 0 || chg == 0) {
                continue;
            } else {
                if (pc <= 10) {
                    if (veC[i] != 8) {
                        valenceScore[ti]++;
                    }
                } else if (gn > 5) {
                    if ((veC[i] <= 12)) {
                        if (canonicStruc.isOddNumber(veC[i])) {
                            valenceScore[ti]++;
                        }
                    }
                } else if (gn <= 5) {
                    if ((veC[i] <= 10)) {
                        if (canonicStruc.isOddNumber(veC[i])) {
                            valenceScore[ti]++;
                        }
                    } else {
                        valenceScore[ti]++;
                    }
                }
            }
        }
    }

    /**
     * Loops over the species' own atom count while indexing metalBonded, which was sized from the
     * input, so both must have the same number of atoms. The sum is scaled by 1000.
     */
    private void setCoordinativeScore(Molecule mm, int ti) {
        double sum = 0;
        for (int i = 0; i < mm.getAtomCount(); i++) {
            if (metalBonded[i] == 1 && isCoordinativeBondExist(mm, i)) {
                sum += getBondChg2(mm, i);
            }
        }
        CoordinativeScore[ti] = 1000 * sum;
    }

    /**
     * Reads actDBNb, the first multiple-bond partner that isDBondExist just recorded, and sums
     * calcBChg2 over that partner's heavy neighbours other than ai.
     */
    private double getBondChg2(Molecule m, int ai) {
        double chg = 0;
        if (isDBondExist(ai, m)) {
            for (int i = 0; i < charge.cHtab[actDBNb].length; i++) {
                int nb = charge.cHtab[actDBNb][i];
                if (nb < atomCount && nb != ai) {
                    chg += calcBChg2(nb, m);
                }
            }
        }
        return chg;
    }

    /**
     * Starts from the atom's Qsum and adds each carbon neighbour's Qsum, or 0.25 for a carbon with
     * charge -1. Example: Qsum 0.1 with one C(-1) neighbour gives 0.35.
     */
    private double calcBChg2(int ai, Molecule m) {
        double sum = charge.Qsum[ai];
        for (int j = 0; j < charge.cHtab[ai].length; j++) {
            int nb = charge.cHtab[ai][j];
            if (nb < m.getAtomCount()) {
                MolAtom neighbour = charge.atomArray[nb];
                if (neighbour.getAtno() == 6) {
                    sum += (neighbour.getCharge() == (-1)) ? 0.25 : charge.Qsum[nb];
                }
            }
        }
        return sum;
    }

    /**
     * Finds the first non-aromatic heavy neighbour joined by bond type 2 and records it in
     * actExoAtom; the field is reset to UNKNOWN on each call.
     */
    private boolean isExocyclic(int a) {
        actExoAtom = UNKNOWN;
        for (int i = 0; i < charge.cHtab[a].length; i++) {
            int nb = charge.cHtab[a][i];
            if (nb < atomCount) {
                if (!charge.isArA(nb)) {
                    int bt = getBondType(a, nb);
                    if (bt == 2) {
                        actExoAtom = nb;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Adds a bonus or penalty for one atom to the species' fgScore, chosen by the atom's
     * polar-group codes or, failing that, by its aromatic state and element. It also raises the
     * minor flags that setMinorFormFlag combines and can mark the species unstable. Bond and ring
     * tests use Charge tables built for the current species.
     */
    private void setFGScore(Molecule m0, int ai, int ti) { // potentailConjugationPonts=FG
        if (charge.getPolarGroups().carboxy[ai] != -1) {
            int type = charge.getPolarGroups().carboxy[ai];
            int prop = charge.getPolarGroups().groupProperty[ai];
            int gtype = charge.getPolarGroups().groupType[ai];
            // Net result: +1, or 0 for a positive atom that has a multiple bond and no implicit H.
            // In that case an aromatic O, S, Se or Te, or a two-connected non-aromatic one, also
            // raises minorAraOX.
            if (type == 2) {
                fgScore[ti]+=1;

                // positive
                if (actCHG > 0) {
                    if ((isDBondExist(ai, m0))) {
                        if ((!isHExist(ai, m0))) {
                            fgScore[ti]+=-1;
                            if (actARA == 1) {
                                int pc = m0.getAtom(ai).getAtno();
                                if (pc == 8) {
                                    minorAraOX = true;
                                } else if (pc == 16 || pc == 34 || pc == 52) {
                                    minorAraOX = true;
                                }
                            } else {
                                if (charge.cHtab[ai].length == 2) {
                                    int pc = m0.getAtom(ai).getAtno();
                                    if (pc == 8 || pc == 16 || pc == 34 || pc == 52) {
                                        minorAraOX = true;
                                    }
                                } else if (charge.cHtab[ai].length == 3) {
                                    int pc = m0.getAtom(ai).getAtno();
                                }
                            }
                        }
                    }
                }

            } else if (prop == 6000 && type == 1700) { // indole
                fgScore[ti]+=1;
            } else if (type == 100 || type == 1300) {
                fgScore[ti]+=1;
            } else if (type == 300) {
                // gtype 870 gives -0.5, prop 600 or 800 gives 0, and all other cases give +1.
                if (gtype == 870) {
                    fgScore[ti]+=-0.5;
                } else if (prop == 600 || prop == 800) {
                    // no charge correction
                } else {
                    fgScore[ti]+=1;
                }
            } else {
                if (gtype == 850) { // -COOH
                    fgScore[ti]+=1.5;
                } else if (type == 1000) { // furan
                    fgScore[ti]+=1;
                    // An aromatic atom in an even-membered smallest aromatic ring raises
                    // minorArOAr, which yields FULLMINOR only together with minorAraKeto.
                    if (actARA == 1) {
                        if (!isFuranLikeRing(ai)) {
                            minorArOAr = true;
                        }
                    }
                } else if (type == 400 || type == 800) { // aromatic compounds except six
                    fgScore[ti]+=1;
                } else if (type == 200 && prop == 409) {
                    fgScore[ti]+=1;
                    // Net -1 when an aromatic atom has an O(-1) neighbour.
                    if (isPreYlide(ai)) {
                        fgScore[ti]+=-2;
                    }
                } else if (type == 600 || type == 700) {
                    fgScore[ti]+=1;
                } else if (type == 500 && prop == 409) {
                    fgScore[ti]+=1;
                } else if (type == 200 && prop == 410) {
                    fgScore[ti]+=1;
                    // Net -2 when an oxygen in the atom's polar group has chargeState 900.
                    if (isKetoProtonatedAraAmide(ai)) {
                        fgScore[ti]+=-3;
                    }
                } else if (type == 500 && prop == 410) {
                    fgScore[ti]+=1;
                } else if (type == 200 && prop == 411) {
                    fgScore[ti]+=1;
                } else if (type == 500 && prop == 411) {
                    fgScore[ti]+=1;
                } else if (prop == 700) {
                    fgScore[ti]+=1;
                } else if (type == 1 && prop != 1100) {
                    fgScore[ti]+=1;
                    // A +1 atom next to an aromatic atom raises minorAraKeto.
                    if (actCHG == 1) {
                        if (isAraKetoNbExist(ai)) {
                            minorAraKeto = true;
                        }
                    }
                } else if (type == 1 && prop == 1100) {
                    fgScore[ti]+=0;
                } else if (prop == 422) {
                    fgScore[ti]+=1;
                } else if (type == 1600) {
                    fgScore[ti]+=1;
                    // A +1 atom with both a multiple bond and implicit H scores 1.5 in total.
                    if (actCHG == 1) {
                        if (isDBondExist(ai, m0) && (isHExist(ai, m0))) {
                            fgScore[ti]+=0.5;
                        }
                    }

                } else if (type == 1500 ) {
                    fgScore[ti]+=1;
                    // For a positive atom without implicit H, a multiple bond gives -0.5. An
                    // aromatic atom in a five-membered ring loses another 0.5, and a beta
                    // non-aromatic nitrogen marks the species unstable.
                    if (actCHG > 0) {
                        if ((!isHExist(ai, m0))) {
                            if (isDBondExist(ai, m0)) {
                                fgScore[ti]+=-0.5;
                                if (!charge.isArA(ai)) {

                                }
                            }
                            if(charge.isArA(ai) && isFiveMemRing(ai)){
                                fgScore[ti]+=-0.5;
                                if(isBetaAliNExist(ai,m0)){
                                unstableForm[ti]=true;  
                                }   
                            }
                        }
                    }
                } else if (type == 1700) {
                    if (charge.sAra[ai] == 1) {
                        fgScore[ti]+=1;
                    } else if (charge.isArA(ai)) {
                        fgScore[ti]+=1;
                        // An aromatic, positive, H-free atom in a five-membered ring nets -0.5. A
                        // beta non-aromatic nitrogen then makes the species unstable; otherwise
                        // three ring neighbours take another 1 off.
                        if ((!isHExist(ai, m0)) && isFiveMemRing(ai) && actCHG > 0) {
                            fgScore[ti]+=-1.5;
                            if(isBetaAliNExist(ai,m0)){
                                unstableForm[ti]=true;  
                            }else if(isRingCrossed(ai,m0)){
                                fgScore[ti]+=-1;
                            }
                        }
                    } else if (isEXoNbExist(ai, m0)) {
                        fgScore[ti]+=-0.5;
                    }

                } else if (type == 1200) {
                    // Both penalized cases and the charged aromatic oxygen in an odd ring mark the
                    // species unstable. Other atoms get +1, or +2 when aromatic.
                    if(gtype==2200) {
                        fgScore[ti]+=-3;
                        unstableForm[ti]=true;
                    } else {
                        if(isChgargedFuranOx(ai,m0)) {
                            minorAraOX = true;
                            unstableForm[ti]=true;
                            return;
                        } else if(isChgargedEsterKetOx(ai,m0)) {
                            fgScore[ti]+=-3;
                            unstableForm[ti]=true;
                        } else {
                            fgScore[ti]+=1;
                            if (charge.isArA(ai)) {
                                fgScore[ti]+=1;
                            }
                        }
                    }
                    
                    
                } else if (type == 900) {
                    if(isSemiAraEsterCanBeFormed(m0, ai)) {
                        fgScore[ti] += -0.5;
                    }
                   
                    
                } else if (gtype == 610) {
                    fgScore[ti]+=1;
                } else if (gtype == 620) {
                    fgScore[ti]+=-0.5;
                } else if (type == 1870 && prop == 5000) {
                    // isAnilSubExist reads sAtom left by the most recent setPolSize call.
                    if (isAnilSubExist(ai)) {
                        fgScore[ti]+=-1;
                    } else {
                        fgScore[ti]+=1;
                    }
                } else if (isYlideType(ai)) {
                    fgScore[ti]+=1;
                } else if (type == 1100) {
                    // carbonyl
                    if (charge.isArA(ai)) {
                        if (isCarbonCationInring(ai)) {
                            fgScore[ti]+=-1;
                        } else if (isExocyclicAtomInring(ai)) {
                            fgScore[ti]+=-1;

                        } else {
                            fgScore[ti]+=1;
                        }
                    }
                } else {
                    // Remaining polar-group atoms score only when aromatic: negative -1, neutral
                    // +1, positive -1 only for an H-free sulfur with a multiple bond.
                    if (charge.isArA(ai)) {
                        if (actCHG < 0) {
                            fgScore[ti]+=-1;
                            if (isExoRing(ai)) {
                                minorAraCMinus = true;
                            }
                        } else if (actCHG > 0) {
                            if ((!isHExist(ai, m0)) && isDBondExist(ai, m0)) {
                                if (charge.getSymbol(ai).equals("S")) {
                                    fgScore[ti]+=-1;
                                    minorAraOX = true;
                                }
                            }
                        } else {
                            fgScore[ti]+=1;
                        }
                    }
                }
            }
        } else if (charge.isArA(ai)) {
            if (actCHG == 0) {
                if (isExocyclic(ai)) {
                    fgScore[ti]+=0.50;
                } else {
                    fgScore[ti]+=1;
                }
            } else if (actCHG != 0){
                if (charge.getSymbol(ai).equals("C")) {
                    if (actCHG > 0) { //cation
                        fgScore[ti]+=-1;
                        minorAraCPlus = true;
                    } else { //anion
                        // An aromatic carbanion takes no score penalty when its largest ring has a
                        // non-carbon exocyclic partner; it raises minorAraCMinus instead.
                        if (isExoRing(ai)) {
                            minorAraCMinus = true;
                        } else {
                            fgScore[ti]+=-1;
                        }
                    }
                } else if (charge.getSymbol(ai).equals("O")) {
                    if (actCHG > 0) {
                        if (isChgargedFuranOx(ai,m0)) {
                            minorAraOX = true;
                            return;
                        } else {
                            fgScore[ti]+=1;
                        }
                    } else {
                        fgScore[ti]+=0.5;
                    }
                } else { // N, S, P etc.
                    if (actCHG > 0) {
                        if (charge.getSymbol(ai).equals("N")) {
                            fgScore[ti]+=1;
                        } else {
                            fgScore[ti]+=-1;
                            minorAraOX = true;
                            return;
                        }
                    } else {
                        fgScore[ti]+=0.85;
                    }
                }
            }
        } else if (charge.sAra[ai] == 1) {
            if (actCHG == 0) {
                if (isExocyclic(ai)) {
                    fgScore[ti]+=0.50;
                } else {
                    fgScore[ti]+=1;
                }
            } else if (actCHG != 0){
                if (charge.getSymbol(ai).equals("C")) {
                    if (actCHG > 0) {
                        fgScore[ti]+=-0.5;

                    } else {
                        fgScore[ti]+=0.5;
                    }
                } else {
                    fgScore[ti]+=0.85;
                }
            } else {
                fgScore[ti]+=0.85;
            }
        } else { // aliphatic charge corr
            if (actCHG > 0) {
                if (charge.getSymbol(ai).equals("N")) {
                    if (isEXoNbExist(ai, m0)) {
                        fgScore[ti]+=-0.5;
                    } else {
                        if ((!isHExist(ai, m0)) && isDBondExist(ai, m0)) {
                            fgScore[ti]+=-0.5;
                        }
                    }
                } else if (charge.getSymbol(ai).equals("S")) {
                    if (isDBondExist(ai, m0) && (!isHExist(ai, m0))) {
                        fgScore[ti]+=-0.5;
                        minorAraOX = true;
                    }
                } else if (charge.getSymbol(ai).equals("C")) {
                    // A three-connected C(+) loses 1. If setPolSize flagged it unstable, it raises
                    // minorAraCPlus; otherwise, with no multiple bond and no H, it loses another
                    // 0.5 and raises the flag. Example: an H-free, singly bonded, unflagged C(+)
                    // nets -1.5.
                    if (charge.cHtab[ai].length == 3) {
                        fgScore[ti]+=-1;

                        if (unstableCarboCation) {
                            minorAraCPlus = true;
                        } else {
                            if ((!isDBondExist(ai, m0)) && (!isHExist(ai, m0))) {
                                fgScore[ti]+=-0.5;
                                minorAraCPlus = true;
                            }
                        }
                    }
                } else {
                    // Other positive elements gain 1 only with a multiple bond and a metal
                    // neighbour.
                    if ((isDBondExist(ai, m0)) && isMetalNbExist(ai, m0)) {
                        fgScore[ti]+=1;
                    }
                }
            }
        }
    }

    /**
     * True when at least three heavy neighbours are aromatic or in a ring.
     */
    private boolean isRingCrossed(int ai, Molecule m) {
        int L = charge.cHtab[ai].length;
        int MC = m.getAtomCount();
        int c=0;
        for(int i=0;i<L;i++){
           int nb = charge.cHtab[ai][i];  
           if(nb<atomCount){
               if(charge.isArA(nb)){
                   c++;
               } else if(charge.isInRing()[nb]) {
                   c++;
               }
           }   
        }
        if(c>=3){
         return true;
        }
        return false;
    }

    /**
     * Looks two bonds out through aromatic neighbours for a non-aromatic, three-connected
     * nitrogen, provided ai itself has no multiple bond.
     */
    private boolean isBetaAliNExist(int ai, Molecule m0) {
        int L = charge.cHtab[ai].length;
        for(int i=0;i<L;i++){
           int nb = charge.cHtab[ai][i];  
           if(nb<atomCount){
               if(charge.isArA(nb)){
                   int LL = charge.cHtab[nb].length;
                   for(int j=0;j<LL;j++){
                       int nnb = charge.cHtab[nb][j];
                       if(nnb<atomCount){
                           if(!charge.isArA(nnb)){
                               if(charge.getSymbol(nnb).equals("N") && charge.cHtab[nnb].length==3 && !isDBondExist(ai, m0)){
                                   return true;
                               }                              
                           }
                       }    
                   }                        
               }
           }   
        }
    return false;
    }

    /**
     * Uses the smallest aromatic ring that Charge reports; false for non-aromatic atoms or when
     * none is found.
     */
    private boolean isFiveMemRing(int ai) {
        if(charge.isArA(ai)){
            int ri=charge.findSmallestAraRing(ai);
            if(ri!=-1){
               int L = charge.aAtoms[ri].length;
               if(L==5){
                return true;
               }
            }
        }
    return false;
    }

    /**
     * Depends on actCHG and actARA, so it is only meaningful for the atom setFGScore is currently
     * scoring.
     */
    private boolean isChgargedFuranOx(int ai, Molecule m0) {
        int pc = m0.getAtom(ai).getAtno();
        if(pc==8 && actCHG==1){
            if (actARA == 1) {
                if(isFuranLikeRing(ai)){
                    return true;
                }
            }
        }
    return false;
    }

    /**
     * Like isChgargedFuranOx, it reads the current atom's actCHG and actARA: true for a
     * non-aromatic O(+1).
     */
    private boolean isChgargedEsterKetOx(int ai, Molecule m0) {
        int pc = m0.getAtom(ai).getAtno();
        if(pc==8 && actCHG==1){
            if (actARA != 1) {
                return true;
            }
        }
    return false;
    }

    /**
     * Checks every member of the largest ring for an exocyclic double bond. actExoAtom is read
     * only after isExocyclic returned true, so it is set.
     */
    private boolean isExoRing(int ai) {
         int ri = charge.getLargestRing(ai);
         if(ri!=-1){
             int L = charge.aAtoms[ri].length;
             for(int i=0;i<L;i++){
                 int ra = charge.aAtoms[ri][i];
                 if(isExocyclic(ra) && !charge.getSymbol(actExoAtom).equals("C")){
                     return true;
                 }
             }
         }
    return false;
    }
    
     /**
      * Odd size test on the smallest aromatic ring: 5 gives true and 6 gives false.
      */
     private boolean isFuranLikeRing(int ai) {
         int ri=charge.findSmallestAraRing(ai);
         if(ri!=-1){
            int L=charge.aAtoms[ri].length;
            if((L&1)==1){
                return true;
            }
         }
    return false;
    }

    private boolean isAraKetoNbExist(int ai) {
        for (int i = 0; i < charge.cHtab[ai].length; i++) {
            int nb = charge.cHtab[ai][i];
            if (nb < atomCount) {
                if (charge.isArA(nb)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts along two-bond aromatic paths: neutral three-connected carbons and two-connected
     * nitrogens in c, neutral O, S, Se or Te in x. Counts are per path, so an atom reached through
     * two aromatic neighbours counts twice. Exactly one of each is required.
     */
    private boolean isSemiAraEsterCanBeFormed(Molecule m0,int ai) {
        int c=0;
        int x=0;
        for(int i=0; i<charge.cHtab[ai].length;i++ ){
            int nb = charge.cHtab[ai][i];
            if(nb<atomCount){
                if(charge.isArA(nb)){
                    for(int j=0; j<charge.cHtab[nb].length; j++){
                        int nnb=charge.cHtab[nb][j];
                        if(nnb<atomCount){
                            if(charge.isArA(nnb)){
                                int pc = charge.atomArray[nnb].getAtno();
                                int chg = charge.atomArray[nnb].getCharge();
                                int L = charge.cHtab[nnb].length;
                                if (chg == 0) {
                                    if (pc == 6) {
                                        if (L == 3) {
                                            c++;
                                        }
                                    } else if (pc == 7) {
                                        if (L == 2) {
                                            c++;
                                        }
                                    } else if (pc == 8 || pc == 16 || pc == 34 || pc == 52) {
                                        x++;
                                    }
                                }
                            }
                        } 
                    }
                }                
            }
        }
        if(c==1 && x==1) {
            return true;
        } else {
          return false;  
        } 
    }
    
    private boolean isPreYlide(int ai){
        if (charge.isArA(ai)) {
            int L = charge.cHtab[ai].length;
            for (int i = 0; i < L; i++) {
                int nb = charge.cHtab[ai][i];
                if (nb < atomCount) {
                    if ((charge.atomArray[nb].getAtno() == 8) && (charge.atomArray[nb].getCharge() == -1)) {
                        return true;
                    }
                }
            }
        }
    return false;   
    }

    /**
     * Walks the polar group that contains n and returns true at the first oxygen member with
     * chargeState 900.
     */
    private boolean isKetoProtonatedAraAmide(int n) {
        if (charge.isArA(n) == true) {
            int x = charge.getPolarGroups().groupIndex[n];
            int size = charge.getPolarGroups().groups[x].length;
            int[] ga = new int[size];
            for (int i = 0; i < size; i++) {
                ga[i] = charge.getPolarGroups().groups[x][i];
                if (charge.getPolarGroups().chargeState[ga[i]] == 900) {
                    if (charge.atomArray[ga[i]].getAtno() == 8) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isExocyclicAtomInring(int ara) {
        int ind = charge.getLargestAraRingIndex(ara);
        if (ind != -1) {
            for (int i = 0; i < charge.aAtoms[ind].length; i++) {
                int ra = charge.aAtoms[ind][i];
                if (isExocyclic(ra)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isCarbonCationInring(int ara) {
        int ind = charge.getLargestAraRingIndex(ara);
        if (ind != -1) {
            for (int i = 0; i < charge.aAtoms[ind].length; i++) {
                int ra = charge.aAtoms[ind][i];
                if (charge.getSymbol(ra).equals("C") && (charge.atomArray[ra].getCharge() == 1)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only for the listed pairs of group property with carboxy or group-type codes.
     * setResonantScore uses it to leave charges out, and setFGScore uses it to add a bonus.
     */
    private boolean isYlideType(int index) {
        if (charge.getPolarGroups().getGroupProperty()[index] == 4000) {
            if (charge.getPolarGroups().getCarboxy()[index] == 1880) {
                return true;
            }
        } else if (charge.getPolarGroups().getGroupProperty()[index] == 1900) {
            if (charge.getPolarGroups().getCarboxy()[index] == 1880) {
                return true;
            }
        }
        if (charge.getPolarGroups().getGroupProperty()[index] == 1880) {
            if (charge.getPolarGroups().getCarboxy()[index] == 100) {
                return true;
            } else if (charge.getPolarGroups().getCarboxy()[index] == 1300) {
                return true;
            }
        } else if (charge.getPolarGroups().getGroupProperty()[index] == 1950) {
            if (charge.getPolarGroups().getGroupType()[index] == 610) {
                return true;
            } else if (charge.getPolarGroups().getCarboxy()[index] == 1880) {
                return true;
            }
        }
        return false;
    }

    /**
     * Members of the largest aromatic ring at an odd distance in sAtom (1, 3, 5) are tested.
     * Unreached atoms and the centre have 0 and are skipped.
     */
    private boolean isAnilSubExist(int ai) {
        int ind = charge.getLargestAraRingIndex(ai);
        if (ind != -1) {
            for (int i = 0; i < charge.aAtoms[ind].length; i++) {
                int ra = charge.aAtoms[ind][i];
                if (sAtom[ra] % 2 == 1) {
                    if (isAnilNAvailable(ra)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A neighbour counts if its carboxy code is 880, or if it is a non-carbon without a multiple
     * bond that has implicit H or a negative charge in actMol.
     */
    private boolean isAnilNAvailable(int ra) {
        for (int i = 0; i < charge.cHtab[ra].length; i++) {
            int nb = charge.cHtab[ra][i];
            if (nb < atomCount) {
                int type = charge.getPolarGroups().carboxy[nb];
                if (type == 880) {
                    return true;
                }
                if (!charge.getSymbol(nb).equals("C") && !isDBondExist(nb, actMol) && (isHExist(nb, actMol) || getCharge(nb, actMol) < 0)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Metal detection is delegated to CriticalErrorCalculation.isMetal for each bonded atom.
     */
    private boolean isMetalNbExist(int ai, Molecule mm) {
        int L = mm.getAtom(ai).getBondCount();
        MolAtom atom1 = mm.getAtom(ai);
        MolAtom atom2;
        for (int i = 0; i < L; i++) {
            MolBond mb = atom1.getBond(i);
            atom2 = mb.getOtherAtom(atom1);
            int pc = atom2.getAtno();
            if (CriticalErrorCalculation.isMetal(pc, atom2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bond types come from the Charge tables of the current species. Only the first matching
     * partner is recorded in actDBNb.
     */
    private boolean isDBondExist(int ai, Molecule mm) {
        int L = charge.cHtab[ai].length;
        for(int i=0; i<L; i++ ) {
            int nb = charge.cHtab[ai][i];
            if(nb<atomCount) {
                int bt = getBondType(ai, nb);
                // bond type 9 is a coordinative bond
                if(bt>=2 && bt != 9) {
                    actDBNb=nb;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches a neighbour joined by bond type 2 that has its own exocyclic double bond; the
     * isExocyclic call also overwrites actExoAtom.
     */
    private boolean isEXoNbExist(int ai, Molecule mm) {
        int L = charge.cHtab[ai].length ;
        for(int i=0; i<L; i++) {
            int nb = charge.cHtab[ai][i];
            if(nb<atomCount){
                int bt = getBondType(ai, nb);
                if(bt==2 && isExocyclic(nb)) {
                    actNb=nb;
                return true;
                }
            }
        }
    return false;
    }

    /**
     * Only implicit hydrogens are counted; explicit hydrogen atoms do not make this true.
     */
    private boolean isHExist(int ai, Molecule mm) {
        MolAtom a = mm.getAtom(ai);
        int s = a.getImplicitHcount();
        if (s != 0) {
            return true;
        }
        return false;
    }

    private int getCharge(int ai, Molecule mm) {
        MolAtom a = mm.getAtom(ai);
        return a.getCharge();
    }

    private int getBondType(int atom1, int atom2) {
        return charge.getBondType(atom1, atom2);
    }
}

/*
 * Computes the free valence of one atom during an aromaticity check from its AtomInfo counts. The
 * options-taking entry point first rejects a charge beyond ±1 and disallowed double-bond patterns.
 * For a charged atom it then shifts the periodic column by the charge and hands off to one checker
 * per column from 13 to 16; any other column gives a local error. Each checker reads the bond
 * counts indexed by BondType ordinal, the radical count and the implicit hydrogen count, and
 * returns either an exact Valence or an error.
 */
package beldetia.core.calculations.valencecheck;

import beldetia.core.ChemConst;
import beldetia.struc.BondType;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Calculates the local valence of a given atom in aromatic mode.
 */
final class LocalAromaticValenceCalculator {

    private static final Logger logger = Logger.getLogger(LocalAromaticValenceCalculator.class.getName());

    /**
     * Ordinals used as indices into the per-type bond-count array returned by getBonds().
     */
    private static final int SINGLE = BondType.SINGLE.ordinal();
    private static final int DOUBLE = BondType.DOUBLE.ordinal();
    private static final int TRIPLE = BondType.TRIPLE.ordinal();
    private static final int AROMATIC = BondType.AROMATIC.ordinal();

    /**
     * Creates a new instance.
     */
    private LocalAromaticValenceCalculator() {
    }

    /**
     * Calculates the valence of an atom currently being under aromaticity check.
     *
     * @param <AtomReference> atom reference type
     * @param atomInfo AtomInfo containing the atom (obtained from the MoleculeGraph).
     * @return the calculated valence
     */
    static final <AtomReference> Valence freeValenceElectronCountForAtom(ValenceCalculatorUtil.AtomInfo<AtomReference> atomInfo) {
        // Whether a neutral atom of atomic number 7, 15 or 16 with one double-bonded oxygen may
        // keep more than two ligands then depends on the default options'
        // isTraditionalNitrogensAllowed().
        return freeValenceElectronCountForAtom(atomInfo, ValenceCheckOptions.DEFAULT);
    }

    /**
     * Calculates the valence of an atom currently being under aromaticity check.
     * @param  <AtomReference> atom reference type
     * @param atomInfo AtomInfo containing the atom (obtained from the MoleculeGraph).
     * @param options Defines valence check options.
     * @return the calculated valence
     */
    static final <AtomReference> Valence freeValenceElectronCountForAtom(ValenceCalculatorUtil.AtomInfo<AtomReference> atomInfo, ValenceCheckOptions options) {
        Valence result = null;
        final int charge = atomInfo.getCharge();

        final int[] bonds = atomInfo.getBonds();

        final int atNo = atomInfo.getAtno();
        int column = ChemConst.getColumn(atNo);

        if(logger.isLoggable(Level.FINER)) {
            logger.finer("Local aromatic valence check.");
        }

        // Squaring tests |charge| > 1 without Math.abs: charges 0 and ±1 pass, while ±2 gives 4
        // and is a local error before any column logic runs.
        if(charge * charge > 1)  { // exclude abs(charge) > 1
            if(logger.isLoggable(Level.FINEST)) {
                logger.finest("Valence error."
                        + "\nCause: abs(charge) > 1");
            }
            return Valence.createValenceError();
        }

        
        // Applies only to a neutral atom with exactly one double bond and three or more ligands;
        // with zero or several double bonds, or two ligands or fewer, nothing is checked here.
        if(charge == 0) {  // exclude X(0)=Y with more than 2 ligands
            if(bonds[DOUBLE] == 1) {
                if(atomInfo.getLigandCount() > 2 && !hasValidDoubleBondedLigand(atomInfo, options))   {
                    if(logger.isLoggable(Level.FINEST)) {
                        logger.finest("Valence error."
                                + "\nCause: charge == 0"
                                + "\n1 double bond"
                                + "\nLigandCount > 2"
                                + "\nhasValidDoubleBondedLigand == false");
                    }
                    return Valence.createValenceError();
                }                
            }
        } else {                                   // exclude charged atoms with double bonds, except allowed N+ and P+
            // Any double bond on a charged atom is an error unless
            // isNorPwithAllowedDoubleBondedLigand allows it; that helper needs charge +1, so a −1
            // atom with a double bond is always rejected.
            if(bonds[DOUBLE] > 0 && !isNorPwithAllowedDoubleBondedLigand(atomInfo)) {
                if(logger.isLoggable(Level.FINEST)) {
                    logger.finest("Valence error."
                            + "\nCause: charge == 0"
                            + "\nDouble bond count > 0"
                            + "isNorPwithAllowedDoubleBondedLigand == false");
                }
                return Valence.createValenceError();
            }                                     
            //for charged atoms (+1 and -1) decrease the column index by charge
            column -= charge;
        }

        // For charged atoms the column was lowered by the charge, so column 15 with +1 goes to
        // checkCarbonLike, 16 with +1 to checkNitrogenLike, 15 with −1 to checkOxygenLike, and 16
        // with −1 reaches 17 and falls to default.
        switch (column) {

            case 13: //boron like
                result = checkBoronLike(atomInfo);
                break;

            case 14: //carbon like

                result = checkCarbonLike(atomInfo);
                break;

            case 15: //nitrogen like
                result = checkNitrogenLike(atomInfo);
                break;

            case 16: //oxygen like
                result = checkOxygenLike(atomInfo);
                break;

            default:
                result = Valence.createValenceError();
                break;
        }
        return result;
    }

    /**
     * Checks whether the atom is N+ or P+ with exactly one double bond.
     *
     * @param <AtomReference> atom reference type
     * @param atomInfo AtomInfo object
     * @return true if the atom is N+ or P+ with exactly one double bond
     */
    private static <AtomReference> boolean isNorPwithAllowedDoubleBondedLigand(ValenceCalculatorUtil.AtomInfo<AtomReference> atomInfo) {
        int atno = atomInfo.getAtno();
        int charge = atomInfo.getCharge();
        // Exactly one double bond is required, so two double bonds on such an atom fail here and
        // the caller returns a local error.
        if (charge == 1 && (atno == 7 || atno == 15) && atomInfo.getBonds()[DOUBLE] == 1) {
            if(logger.isLoggable(Level.FINEST)) {
                logger.finest("IsNorPwithAllowedDoubleBondedLigand method result is true.");
            }
            return true;
        }
        return false;
    }

    /**
     * Check if the atom has a valid ligand.
     *
     * @param <AtomReference> atom reference type
     * @param atomInfo AtomInfo object
     * @param options Valence check options.
     * @return true if the atom has a valid ligand.
     */
    private static <AtomReference> boolean hasValidDoubleBondedLigand(ValenceCalculatorUtil.AtomInfo<AtomReference> atomInfo, ValenceCheckOptions options) {
        final int atNo = atomInfo.getAtno();
        // Only atomic numbers 6, 7, 15 and 16 can pass; cases 7, 15 and 16 share one rule and,
        // when it fails, fall out of the switch to the false return, as does any other element.
        switch (atNo) {

            case 6://carbon
                // Accepts atomic number 6 when its first double-bonded ligand has atomic number 6,
                // 7, 8, 15, 16 or 34, or is a special atom per
                // ValenceCalculatorUtil.isSpecialAtom.
                if (hasAllowedLigand(atomInfo, new int[]{6, 7, 8, 15, 16, 34}, true)) {
                    if(logger.isLoggable(Level.FINEST)) {
                        logger.finest("HasValidDoubleBondedLigand method result is true.");
                    }
                    return true;
                }
                break;
            case 7:
            case 15:
            case 16:
                // Needs exactly one double-bonded oxygen and the traditional-nitrogens option; two
                // such oxygens do not qualify.
                if (atomInfo.getDoubleBondOxygen()==1 && options.isTraditionalNitrogensAllowed()) {
                    if(logger.isLoggable(Level.FINEST)) {
                        logger.finest("HasValidDoubleBondedLigand method result is true.");
                    }
                    return true;
                }
        }
        return false;
    }

    /**
     * Checks whether the first double bonded ligand of the atom is an allowed one.
     *
     * @param <AtomReference> atom reference type
     * @param atomInfo AtomInfo object
     * @param allowedLigands array of atom numbers of allowed ligands
     * @param allowSpecial whether special atoms are accepted as ligands
     * @return true if the first double bonded ligand is allowed, else false
     */
    private static <AtomReference> boolean hasAllowedLigand(ValenceCalculatorUtil.AtomInfo<AtomReference> atomInfo, int[] allowedLigands, boolean allowSpecial) {
        MoleculeWithValence<AtomReference> mol = atomInfo.getMol();
        AtomReference atom = atomInfo.getAtom();
        // Only the first DOUBLE ligand in ligand order decides: the loop returns on it either way,
        // so later double-bonded ligands are never examined, and an atom with none gives false.
        for (int i = 0; i < atomInfo.getLigandCount(); i++) {
            if (mol.getLigandBondType(atom, i) == BondType.DOUBLE) {
                int ligandAtno = mol.getLigandAtno(atom, i);
                if(allowSpecial) {
                    // Special atoms are accepted before the list is searched, so they pass even
                    // when absent from allowedLigands.
                    if (ValenceCalculatorUtil.isSpecialAtom(ligandAtno)) {
                        return true;
                    }
                }
                for (int j = 0; j < allowedLigands.length; j++) {
                    if (allowedLigands[j] == ligandAtno) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    //only for aromatic atoms!!!!
    //corresponding column is 13
    private static <AtomReference> Valence checkBoronLike(ValenceCalculatorUtil.AtomInfo<AtomReference> atomInfo) {
        final MoleculeWithValence<AtomReference> mol = atomInfo.getMol();
        final AtomReference atom = atomInfo.getAtom();
        int attachmentPoints = mol.getFreeAttachmentPoints(atom);
        int radical = mol.getRadicalCount(atom);
        int bondingElectronCount = atomInfo.getElectronCountInBondsWithAromatic();
        int impHno = atomInfo.getImplicitHCount();
        // Implicit hydrogens are netted out: for example a bonding count of 4 with impHno 2 and no
        // radical gives usedElectrons 2, the value every branch below keys on.
        final int usedElectrons = radical + bondingElectronCount - impHno;
        final int[] bonds = atomInfo.getBonds();

        int freeValence = 0;

        if(logger.isLoggable(Level.FINER)) {
            logger.finer("Boronlike atom.");
        }

        //more than 3 used electrons are accepted only for these bond patterns
        if (usedElectrons > 3
                && !(bonds[SINGLE] == 1 && bonds[AROMATIC] == 2 && bonds[DOUBLE] == 0
                        && radical == 0 && attachmentPoints == 0)
                && !(bonds[SINGLE] == 0 && bonds[DOUBLE] == 0
                        && bonds[AROMATIC] == 2 && (radical + attachmentPoints) == 1)
                && !(bonds[SINGLE] == 0 && bonds[DOUBLE] == 0
                        && bonds[AROMATIC] == 3 && radical == 0 && attachmentPoints == 0)) {
            // Reached when more than three electrons are used and none of the three allowed shapes
            // holds: one single plus two aromatic bonds with no radical or attachment point, two
            // aromatic bonds with exactly one radical or attachment point, or three aromatic bonds
            // with neither.
            return Valence.createValenceError();
        }

        if (impHno > 1) {
            if (usedElectrons <= 2) {
                // For the example above (bonding 4, impHno 2, radical 0) this gives 3 − 4 − 0 =
                // −1.
                return Valence.createExactValence(3 - bondingElectronCount - radical);
            }
            if (usedElectrons == 3 && bonds[AROMATIC] == 2) {
                return Valence.createExactValence(4 - bondingElectronCount - radical);
            }
            return Valence.createExactValence(0 - impHno);
        }
        if (impHno == 1) {
            if ((usedElectrons == 2 && bonds[SINGLE] == 1)
                    || (usedElectrons == 3 && bonds[AROMATIC] == 2)) {
                // With one implicit hydrogen, exact zero needs either one single bond at two used
                // electrons or two aromatic bonds at three; the no-single-bond case below uses the
                // 3-based formula, and every other case returns −1.
                return Valence.createExactValence(0);
            }
            if (usedElectrons <= 2 && bonds[SINGLE] == 0) {
                return Valence.createExactValence(3 - bondingElectronCount - radical);
            }
            //undercoordinated
            return Valence.createExactValence(-1);
        } else {
            // Without implicit hydrogens, the shapes listed here return 0 and anything not caught
            // by the next test reaches the final return of freeValence, still 0, so this branch
            // yields only 0 or 3 − bondingElectronCount − radical.
            if ((usedElectrons == 2 && bonds[SINGLE] == 1)
                    || (usedElectrons == 3 && (bonds[AROMATIC] == 2 
                          || (radical + attachmentPoints) == 1))
                    || (usedElectrons == 4 && (radical + attachmentPoints) == 1)) {
                return Valence.createExactValence(0);
            }
            if (usedElectrons <= 2 && bonds[SINGLE] == 0) {
                return Valence.createExactValence(3 - bondingElectronCount - radical);
            }
        }
        return Valence.createExactValence(freeValence);
    }

    //corresponding column is 14
    private static <AtomReference> Valence checkCarbonLike(ValenceCalculatorUtil.AtomInfo<AtomReference> atomInfo) {
        final MoleculeWithValence<AtomReference> mol = atomInfo.getMol();
        final AtomReference atom = atomInfo.getAtom();
        int radical = mol.getRadicalCount(atom);

        int electronsInBonds = atomInfo.getElectronCountInBondsWithAromatic();
        int implicitHcount = atomInfo.getImplicitHCount();
        final int[] bonds = atomInfo.getBonds();
        int impHno = 0;
        if(logger.isLoggable(Level.FINER)) {
            logger.finer("Carbonlike atom.");
        }
        // more than one aromatic bond
        if (bonds[AROMATIC] > 1) {
            // With two or more aromatic bonds the result is 4 − electronsInBonds − radical, e.g. 3
            // electrons and no radical give 1; the exception is two aromatic bonds plus one double
            // bond at exactly 5, which yields −radical.
            if (bonds[AROMATIC] == 2 && bonds[DOUBLE] == 1 && electronsInBonds == 5) {
                impHno = 0 - radical;
            } else {
                impHno = 4 - electronsInBonds - radical;
            }
        } else {
            // Implicit hydrogens are removed here and subtracted separately in the 1 to 3 cases;
            // for example 2 real electrons, one implicit hydrogen and no radical give 1 − 0 − 1 =
            // 0.
            final int electronsInRealBonds = electronsInBonds - implicitHcount;
            if (electronsInRealBonds == 1) {
                impHno = 2 - radical - implicitHcount;
            } else if (electronsInRealBonds == 2) {
                impHno = 1 - radical - implicitHcount;
            } else if (electronsInRealBonds == 3) {
                // At three real electrons only a single double bond leaves one more than −radical
                // − implicitHcount; two single bonds or any other mix give exactly that.
                if (bonds[SINGLE] == 2) {
                    impHno = 0 - radical - implicitHcount;
                } else if (bonds[DOUBLE] == 1) {
                    impHno = 1 - radical - implicitHcount;
                } else {
                    impHno = 0 - radical - implicitHcount;
                }
            } else {
                // Zero or four or more real electrons land here; these formulas subtract
                // electronsInBonds, which still includes implicit hydrogens, from a base of 4 if
                // any double bond exists and 3 otherwise, except the one-aromatic, two-double
                // shape at 5.
                if ((bonds[AROMATIC] == 1 && bonds[DOUBLE] == 2) && electronsInRealBonds == 5) {
                    impHno = 0 - radical - implicitHcount;
                } else if (bonds[DOUBLE] > 0) {
                    impHno = 4 - radical - electronsInBonds;
                } else {
                    impHno = 3 - radical - electronsInBonds;
                }
            }
        }       
        return Valence.createExactValence(impHno);
    }

    //corresponding column is 15
    private static <AtomReference> Valence checkNitrogenLike(ValenceCalculatorUtil.AtomInfo<AtomReference> atomInfo) {

        final AtomReference atom = atomInfo.getAtom();
        final MoleculeWithValence<AtomReference> mol = atomInfo.getMol();
        final int implH = atomInfo.getImplicitHCount();
        final int radical = mol.getRadicalCount(atom);
        final int singleBonds = atomInfo.getBonds()[SINGLE];
        final int doubleBonds = atomInfo.getBonds()[DOUBLE];
        final int tripleBond = atomInfo.getBonds()[TRIPLE];
        final int aromaticBonds = atomInfo.getBonds()[AROMATIC];
        // Implicit hydrogens are excluded and radicals added, so e.g. a bond count of 4 with one
        // implicit hydrogen and no radical gives 3.
        final int electronsInBonds = atomInfo.getElectronCountInBondsWithAromatic() + radical - implH;
        int freeValence;

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Nitrogenlike atom.");
        }

        //electronConfig must satisfied
        if (radical > 1 || tripleBond != 0 || electronsInBonds > 5) {
            // More than one radical, any triple bond or more than five electrons is an error
            // whatever the aromatic bond count.
            return Valence.createValenceError();
        }

        if(aromaticBonds == 2) {
            if (electronsInBonds == 3) {
                // Two aromatic bonds at three electrons: zero or one implicit hydrogen both give
                // 0; only two or more give −implH.
                if (implH > 1) {
                    return Valence.createExactValence(0 - implH);
                }
                return Valence.createExactValence(0);
            } else if (electronsInBonds == 4) {
                return Valence.createExactValence(-implH);
            } else if (electronsInBonds == 5 && singleBonds == 0) {
                freeValence = -implH;
                return Valence.createExactValence(freeValence);
            }
        } else if(aromaticBonds == 3) {
            if (electronsInBonds == 4) {
                freeValence = -implH;
                return Valence.createExactValence(freeValence);
            }            
        } else if(aromaticBonds == 1) {
            if (electronsInBonds == 1) {
                // One aromatic bond with one electron leaves 2 − implH, e.g. 1 with one implicit
                // hydrogen; the other accepted one-aromatic states return −implH.
                return Valence.createExactValence(2 - implH);
            } else if ((electronsInBonds > 1 && electronsInBonds < 4)
                    || (electronsInBonds == 4 && doubleBonds == 1) 
                    || (electronsInBonds == 5 && singleBonds == 0)) {
                return Valence.createExactValence(-implH);
            }
        }
        // Reached for zero or more than three aromatic bonds and for any electron count not listed
        // above.
        return Valence.createValenceError();
    }

    //corresponding column is 16
    private static <AtomReference> Valence checkOxygenLike(ValenceCalculatorUtil.AtomInfo<AtomReference> atomInfo) {

        final int aromaticBonds = atomInfo.getBonds()[AROMATIC];
        final int doubleBonds = atomInfo.getBonds()[DOUBLE];
        final int implH = atomInfo.getImplicitHCount();
        final int radical = atomInfo.getMol().getRadicalCount(atomInfo.getAtom());
        final int electronsInBonds = atomInfo.getElectronCountInBondsWithAromatic() + radical - implH;

        if(logger.isLoggable(Level.FINER)) {
            logger.finer("Oxygenlike atom.");
        }

        // With two aromatic bonds only three electrons, or five with exactly one double bond,
        // pass; each returns −implH.
        if(aromaticBonds == 2 && electronsInBonds == 3) {
            return Valence.createExactValence(0 - implH);
        }
        if(aromaticBonds == 2 && electronsInBonds == 5 && doubleBonds == 1) {
            return Valence.createExactValence(0 - implH);
        }
        // With one aromatic bond and at most two electrons, exactly one electron gives 0 and any
        // other count −implH; atoms with no aromatic bond or three or more are errors.
        if (aromaticBonds == 1 && electronsInBonds <= 2) {
            return Valence.createExactValence(electronsInBonds == 1 ? 0 : 0 - implH);
        }
        return Valence.createValenceError();
    }
}

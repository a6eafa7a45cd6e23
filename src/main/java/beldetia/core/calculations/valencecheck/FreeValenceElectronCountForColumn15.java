/*
 * Computes the free valence of a column-15 atom from the counts its AtomInfo exposes: electrons in
 * bonds, charge, radical count and implicit hydrogens. The entry method rejects atoms of other
 * columns with ValenceColumnException and returns early for a six-halogen anion. It then sends
 * nitrogen to its own path and every heavier member to a second path. Each path first turns
 * impossible charge and radical combinations into a valence error, then derives an exact valence
 * by integer arithmetic. The helpers keep no state beyond the logger and the two base valences.
 */
package beldetia.core.calculations.valencecheck;

import beldetia.core.ChemConst;
import beldetia.struc.BondType;

import java.util.logging.Level;
import java.util.logging.Logger;

final class FreeValenceElectronCountForColumn15 {

    private static final Logger logger = Logger.getLogger(FreeValenceElectronCountForColumn15.class.getName());
    /**
     * Base valence for nitrogen; bonds and radicals are subtracted from it, and a charge term is
     * added.
     */
    private static final int N_VALENCE = 3;
    /**
     * Base valence for P and heavier members, from which the bond and charge terms are subtracted.
     */
    private static final int NOT_N_VALENCE = 5;

    private FreeValenceElectronCountForColumn15() {
    }

    static final <AtomReference> Valence checkValencefor15Group(final ValenceCalculatorUtil.AtomInfo<AtomReference> atomInfo) throws ValenceColumnException {
        // Same check using the default options, which only matter on the nitrogen path.
        return checkValencefor15Group(atomInfo, ValenceCheckOptions.DEFAULT);
    }

    static final <AtomReference> Valence checkValencefor15Group(final ValenceCalculatorUtil.AtomInfo<AtomReference> atomInfo, final ValenceCheckOptions opt) throws ValenceColumnException {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Checking valence for the 15th group.");
        }
        final int atno = atomInfo.getAtno();
        if (ChemConst.getColumn(atno) == 15) {
            final int bondingElectronCount = atomInfo.getElectronCountInBonds();
            final int charge = atomInfo.getCharge();
            final int radical = atomInfo.getRadicalCount();
            final int impHNo = atomInfo.getImplicitHCount();
            // A singly charged anion with six single-bonded F or Cl ligands is taken as saturated,
            // so the result is minus the implicit H count; with no implicit H it is exactly 0.
            if (bondingElectronCount == 6 && isHexaFluoroPhosphate(atomInfo)) {
                return Valence.createExactValence(-impHNo);
            }
            final Valence freeValence;
            // Only nitrogen receives the options; the heavier elements ignore them.
            if (atno == 7) {
                freeValence = checkValenceOfN(atomInfo, N_VALENCE, bondingElectronCount, charge, radical, impHNo, opt);

            } else {
                freeValence = checkValenceOfPAsSbBi(atno, NOT_N_VALENCE, bondingElectronCount, charge, radical, impHNo);
            }
            return freeValence;
        } else {
            throw new ValenceColumnException("Calling column 15 for atom" + atno);
        }
    }

    private static <AtomReference> Valence checkValenceOfN(final ValenceCalculatorUtil.AtomInfo<AtomReference> atomInfo, final int valence, final int bond, final int charge, final int radical, final int impHNo, final ValenceCheckOptions opt) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Checking valence for the Nitrogen.");
        }
        // The charge term is the charge itself up to +1, then falls off: +1 gives 1, +2 gives 0,
        // +3 gives -1, and -1 gives -1.
        final int impHFromCharge = calcImpHFromChargeForNitrogen(charge);
        Valence v = null;
        // The term drops below -3 only for a charge of -4 or less, or +6 or more (2 - 6 = -4).
        if (impHFromCharge < -3) {
            return Valence.createValenceError();
        }
        if (radical > 3) {
            return Valence.createValenceError();
        }
        if (charge + radical > 5) {
            return Valence.createValenceError();
        }
        // For a neutral or negative atom, the magnitude of the charge plus radicals may not exceed
        // 3; for example, a charge of -2 with two radicals is rejected.
        if (charge <= 0 && Math.abs(charge) + radical > 3) {
            return Valence.createValenceError();
        }
        // A neutral nitrogen with at least four electrons outside its implicit H bonds needs
        // special handling; any other case falls through to the generic formula.
        if (charge == 0 && bond - impHNo + radical >= 4) {
            // Exactly one double and one triple bond is accepted with valence 0 only when
            // traditional nitrogens are allowed and there are no radicals or implicit H.
            if (atomInfo.getDoubleBondNitrogen() == 1 && atomInfo.getTripleBondNitrogen() == 1) {
                if (opt.isTraditionalNitrogensAllowed() && radical == 0 && impHNo == 0) {
                    return Valence.createExactValence(0);
                }
                return Valence.createValenceError();
            }
            final int numOfDoubleBondedOxygen = atomInfo.getDoubleBondOxygen();
            if (numOfDoubleBondedOxygen >= 1) {
                v = setValenceOfNWithDoubleBondO(numOfDoubleBondedOxygen, bond, radical, opt);
                return v;
            }
        }
        // Generic rule, for example bond 4, charge +1, no radical: 3 - 4 + 1 - 0 = 0.
        v = setValenceOfN(valence, bond, impHFromCharge, radical);
        return v;
    }

    private static Valence setValenceOfNWithDoubleBondO(final int numOfDoubleBondedOxygen, final int bond, final int radical, final ValenceCheckOptions opt) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("SetValenceOfNWithDoubleBondO method called.");
        }
        // With traditional nitrogens allowed, the N=O case is measured against 5 instead of 3.
        final int valence = opt.isTraditionalNitrogensAllowed() ? 5 : 3;
        if (numOfDoubleBondedOxygen == 2) {
            // With two double-bonded oxygens, bond plus radical equal to 4 or to the base gives 0;
            // otherwise the result is base minus both. For example, base 3 with bond 5 gives -2.
            int resultImpHNo = (bond + radical) == 4 || (bond + radical) == valence ? 0 : valence - bond - radical;
            return Valence.createExactValence(resultImpHNo);
        } else {
            // For example, base 5, bond 4, no radical gives 1.
            return Valence.createExactValence(valence - bond - radical);
        }
    }

    private static Valence setValenceOfN(final int valence, final int bond, final int impHFromCharge, final int radical) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("SetValenceOfN method called.");
        }
        return Valence.createExactValence(valence - bond + impHFromCharge - radical);
    }

    private static int calcImpHFromChargeForNitrogen(final int charge) {
        if (charge <= 1) {
            return charge;
        } else {
            return (2 - charge);
        }
    }

    private static Valence checkValenceOfPAsSbBi(final int atomicNumber, final int valence, final int bond, final int charge, final int radical, final int impHNo) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Checking valence for the P, As, Sb, Bi.");
        }
        // Charges outside -3..+5 are impossible for these elements.
        if (charge > 5 || charge < -3) {
            return Valence.createValenceError();
        }
        if (radical > 3) {
            return Valence.createValenceError();
        }
        if (charge > 0 && charge + radical > 5) {
            return Valence.createValenceError();
        }
        if (charge <= 0 && Math.abs(charge) + radical > 3) {
            return Valence.createValenceError();
        }
        // A bare, neutral bismuth (atomic number 83) is accepted with nothing left to fill.
        if (atomicNumber == 83 && bond == 0 && charge == 0 && radical == 0 && impHNo == 0) {
            return Valence.createExactValence(0);
        }
        // A bare +3 cation of any member except phosphorus is accepted as saturated.
        if (charge == 3 && atomicNumber != 15 && bond == 0 && radical == 0 && impHNo == 0) {
            return Valence.createExactValence(0);
        }
        // The result is 5 minus the bond term minus the charge term. Neutral with bond 3: 5 - (3 +
        // 2) - 0 = 0; neutral with bond 5 and no implicit H: 5 - 5 - 0 = 0.
        final int impHFromBonds = setImpHFromBonds(bond, radical, impHNo, charge);
        final int impHFromFromCharge = charge == 0 ? 0 : setImpHFromChargeForPAsSbBi(charge, bond, radical, impHNo);
        return Valence.createExactValence(valence - impHFromBonds - impHFromFromCharge);
    }

    private static int setImpHFromChargeForPAsSbBi(final int charge, final int bond, final int radical, final int impHNo) {
        final int impHFromCharge;
        // A positive charge on an atom with at most three bonding electrons yields charge - 2,
        // which can be negative. Otherwise the magnitude of the charge is used, so bond 4 with
        // charge +1 gives 5 - 4 - 1 = 0.
        if (bond <= 3 && charge > 0) {
            impHFromCharge = charge - 2;
        } else {
            impHFromCharge = Math.abs(charge);
        }
        return impHFromCharge;
    }

    private static int setImpHFromBonds(final int bond, final int radical, final int impHNo, final int charge) {
        final int impHFromBonds;
        // More than three used electrons count as is when the atom is charged, or when more than
        // three remain after removing implicit H; otherwise 2 is added. For example, bond 4 with 2
        // implicit H gives 6, so the result is -1.
        if ((bond + radical > 3) && (charge != 0 || bond + radical - impHNo > 3)) {
            impHFromBonds = bond + radical;
        } else {
            impHFromBonds = bond + radical + 2;
        }
        return impHFromBonds;
    }

    /**
     * Shared with the entry method's six-bonding-electron check.
     */
    private static <AtomReference> boolean isHexaFluoroPhosphate(final ValenceCalculatorUtil.AtomInfo<AtomReference> atomInfo) {
        final int atno = atomInfo.getAtno();
        if (atno >= 15) {
            final int charge = atomInfo.getCharge();
            int clBonds;
            int fBonds;
            final int radical = atomInfo.getRadicalCount();
            if (charge == -1 && radical == 0) {
                clBonds = ValenceCalculatorUtil.numberOfSpecificLigandWithSpecificBondType(atomInfo.getMol(), atomInfo.getAtom(), 17, BondType.SINGLE);
                fBonds = ValenceCalculatorUtil.numberOfSpecificLigandWithSpecificBondType(atomInfo.getMol(), atomInfo.getAtom(), 9, BondType.SINGLE);
                // The six single-bonded ligands must all be chlorine (17) or all fluorine (9);
                // mixed sets do not count.
                return clBonds == 6 || fBonds == 6;

            }
        }
        return false;

    }
}

/*
 * Computes the free valence of noble gases. A neutral atom without radicals gets minus its
 * bonding-electron count, and any other state is an error. Xenon additionally gets valence 0 when
 * its ligands are only fluorines and double-bonded oxygens in one of the listed combinations.
 */
package beldetia.core.calculations.valencecheck;

import beldetia.core.ChemConst;

import java.util.logging.Level;
import java.util.logging.Logger;

final class FreeValenceElectronCountForColumn18 {

    private static final Logger logger = Logger.getLogger(FreeValenceElectronCountForColumn18.class.getName());
    /**
     * Each pair is {fluorine count, oxygen count}. For example, {4, 0} is four fluorines, and {2,
     * 2} is two fluorines with two oxygens.
     */
    static final int[][] ACCEPTED_F_O = {{0, 3}, {0, 4}, {2, 0}, {2, 2}, {2, 3}, {4, 0}, {4, 1}, {6, 0}};

    static final <AtomReference> Valence checkValenceFor18Group(final ValenceCalculatorUtil.AtomInfo<AtomReference> atomInfo) throws ValenceColumnException {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Checking valence for the 18th group.");
        }
        final int atno = atomInfo.getAtno();
        if (ChemConst.getColumn(atno) == 18) {
            final int bondCount = atomInfo.getElectronCountInBonds();
            final int charge = atomInfo.getCharge();
            final int radical = atomInfo.getRadicalCount();
            if (atno == 54) {
                return checkValenceOfXenon(atomInfo.getMol(), atomInfo.getAtom(), bondCount, charge, radical);
            } else {
                return defaultValence(bondCount, charge, radical);
            }


        } else {
            throw new ValenceColumnException("Bad atom number: " + atno);
        }
    }

    private static <AtomReference> Valence checkValenceOfXenon(final MoleculeWithValence<AtomReference> mol, final AtomReference atom, final int bondCount, final int charge, final int radical) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Checking valence for the Xenon.");
        }

        int numberOfOatoms = 0;
        int numberOfFatoms = 0;
        final Valence defaultValence = defaultValence(bondCount, charge, radical);
        // Errors from the default rule are passed on, so charge and radical checks also apply to
        // xenon.
        if (defaultValence.getType() == Valence.ValenceType.LOCAL_ERROR) {
            return defaultValence;
        }
        // Only an even count from 2 to 8 bonding electrons can match a listed combination.
        if (bondCount <= 0 || bondCount > 8 || bondCount % 2 != 0) {
            return defaultValence;
        }
        // Only oxygen (8) and fluorine (9) ligands are counted; other ligands are ignored here.
        for (int i = 0; i < mol.getLigandCount(atom); i++) {
            switch (mol.getLigandAtno(atom, i)) {
                case 8:
                    numberOfOatoms++;
                    break;
                case 9:
                    numberOfFatoms++;
                    break;
            }

        }
        // The electron count must equal one per fluorine plus two per oxygen, so each oxygen is
        // double-bonded; two F and one O need 4.
        if (bondCount != numberOfFatoms + 2 * numberOfOatoms) {
            return defaultValence;
        }
        for (int[] c : ACCEPTED_F_O) {
            if (c[0] == numberOfFatoms && c[1] == numberOfOatoms) {
                // A listed combination counts as saturated, giving 0 instead of minus the bond
                // count.
                return Valence.createExactValence(0);
            }
        }
        return defaultValence;

    }

    private static Valence defaultValence(final int bondCount, final int charge, final int radical) {
        // Other noble gases allow neither charge nor radicals; bond 2 gives -2.
        if (charge == 0 && radical == 0) {
            return Valence.createExactValence(-bondCount);
        } else {
            return Valence.createValenceError();
        }

    }
}

package beldetia.core.calculations.valencecheck;

import beldetia.core.ChemConst;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Calculates free valence electron number and a boolean marking the atom
 * as having impossible basic valence in any of it's possible species.
 */
final class FreeValenceElectronCountForColumn1 {

    /**
     * Logging is guarded by level checks so the messages are only built when needed.
     */
    private static final Logger logger = Logger.getLogger(FreeValenceElectronCountForColumn1.class.getName());

    private FreeValenceElectronCountForColumn1() {
    }


    /**
     * Checks Hydrogen's and Group 1 metals' bond partners and charges.
     * Returns the atom's free valence.
     *
     * @throws ValenceColumnException if the atom is neither Hydrogen nor any Group 1 Metal.
     */
    static final <AtomReference> Valence checkValencefor1Group(ValenceCalculatorUtil.AtomInfo<AtomReference> atomInfo) throws ValenceColumnException {

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Checking valence for the 1st group.");
        }

        int atno = atomInfo.getAtno();

        if (ChemConst.getColumn(atno) == 1) {
            int electronsInBonds = atomInfo.getElectronCountInBonds();
            int radical = atomInfo.getRadicalCount();
            // Column 1 atoms have a single valence electron, so two or more radical electrons is
            // an error.
            if (radical > 1) {
                return Valence.createValenceError();
            }
            int charge = atomInfo.getCharge();

            if (atno == 1) {
                return checkValenceOfH(electronsInBonds, charge, radical);
            } else {
                return checkValenceOf1stGroupMetals(electronsInBonds, charge, radical);
            }
        } else {
            throw new ValenceColumnException("Bad atom number: " + atno);
        }

    }

    /**
     * Checks valence correctness for Li, Na, etc.
     */
    private static <AtomReference> Valence checkValenceOf1stGroupMetals(int electronsInBonds, int charge,
                                                                        int radical) {

        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Checking valence for the 1st group metals.");
        }

        // Only charge 0 or +1 is accepted.
        if (charge < 0 || charge > 1) {   // These metals can't have negatives charges. 
            return Valence.createValenceError();    // Also more than one positive charge is impossible.      
        }

        int freeValence;
        // An isolated neutral metal is valid with free valence 0 rather than 1.
        if (electronsInBonds == 0 && charge == 0 && radical == 0) {
            freeValence = 0;
        } else {
            // Example: Na+ with no bonds gives 1 - 0 - 0 - 1 = 0; one bond with +1 charge gives
            // -1.
            freeValence = 1 - electronsInBonds - radical - charge;    // All of these metals have a valence of one
        }
        return Valence.createExactValence(freeValence);

    }

    /**
     * Checks valence correctness for Hydrogen.
     */
    private static <AtomReference> Valence checkValenceOfH(int electronsInBonds, int charge, int radical) {

        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Checking valence for the Hydrogen.");
        }

        // Both H+ and H- use up the single valence, so only the size of the charge counts.
        int absCharge = Math.abs(charge);
        if (absCharge > 1) {   // Hydrogen can't have more than one negative and more than one positive charge. 
            return Valence.createValenceError();
        }

        int freeValence = 1 - electronsInBonds - radical - absCharge;    // Hydrogen's valence is always one

        // A free valence of 1 can only come from a bare neutral hydrogen with no radical, and that
        // is rejected.
        if (freeValence == 1) {    // A neutral hydrogen without bonds and radical is rejected.
            return Valence.createValenceError();
        }

        return Valence.createExactValence(freeValence);
    }
}

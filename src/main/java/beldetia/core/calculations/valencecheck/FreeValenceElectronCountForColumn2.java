package beldetia.core.calculations.valencecheck;

import beldetia.core.ChemConst;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Check valences for the elements of the 2<sup>nd</sup> group of the periodic table.
 * </p>
 */
final class FreeValenceElectronCountForColumn2 {
    private static final Logger logger = Logger.getLogger(FreeValenceElectronCountForColumn2.class.getName());

    /**
     * The valence of the 2<sup>nd</sup> group of the periodic table elements is 2.
     */
    private static final int VALENCE = 2;

    /**
     * Creates a new instance.
     */
    private FreeValenceElectronCountForColumn2() { }

    /**
     * Check valence for the elements of the 2<sup>nd</sup> group of the periodic table.
     *
     * @param <AtomReference> atom reference type
     * @param atomInfo AtomInfo object
     * @return the calculated valence
     * @throws ValenceColumnException if the atom is not in the 2<sup>nd</sup> column
     */
    static final <AtomReference> Valence checkValencefor2Group(ValenceCalculatorUtil.AtomInfo<AtomReference> atomInfo) throws ValenceColumnException {
        if(logger.isLoggable(Level.FINER)) {
            logger.finer("Checking valence for the 2nd group.");
        }
        // A column other than 2 throws instead of returning a valence error, so callers must route
        // only column-2 atoms here.
        int atno = atomInfo.getAtno();
        int freeValence, bondingElectronCount, charge, radical;
        if(ChemConst.getColumn(atno) == VALENCE) {
            bondingElectronCount = atomInfo.getElectronCountInBonds();
            charge = atomInfo.getCharge();
            radical = atomInfo.getRadicalCount();
            freeValence = 0;
            // A bare neutral atom with no radical is accepted with zero free valence rather than
            // being filled up to 2.
            if(bondingElectronCount == 0 && charge == 0 && radical == 0) {
                freeValence = 0;                                 //0 0 0
            } else {
                // Any negative charge is rejected before the bond count is checked.
                if(charge < 0) {
                    return Valence.createValenceError();
                }
                // Only 0 or 2 bonding electrons are normal; 1 is accepted only with a +1 charge,
                // e.g. 2 - 1 - 0 - 1 = 0.
                if(bondingElectronCount != 0 && bondingElectronCount != 2) {
                    if(bondingElectronCount == 1 && charge == 1) {
                        freeValence = VALENCE - bondingElectronCount - radical - charge;  // 1 1 0 ; 1 1 1
                    } else {
                        return Valence.createValenceError();             //other
                    }
                } else {
                    // With 2 bonding electrons, a radical or charge drives the result negative,
                    // e.g. 2 - 2 - 1 - 0 = -1; callers must treat negatives as overfilled.
                    freeValence = VALENCE - bondingElectronCount - radical - charge;
                }
            }
        } else {
            throw new ValenceColumnException("Calling column " + VALENCE + " for atom number: " + atno);
        }
        return Valence.createExactValence(freeValence);
    }
}

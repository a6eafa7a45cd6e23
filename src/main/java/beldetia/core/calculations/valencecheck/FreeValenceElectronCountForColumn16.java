/*
 * Computes the free valence of column-16 atoms. The entry method rejects other columns with
 * ValenceColumnException and rejects more than two radicals, then splits by element. Oxygen's
 * result comes from charge arithmetic alone. Sulfur and heavier members go through a branch table
 * keyed on charge, on used electrons (bonding electrons plus radicals) and on real electrons (used
 * minus implicit H). Some anion branches also consult the count of double-bonded oxygens, and
 * positive Se, Te and Po go through a separate helper.
 */
package beldetia.core.calculations.valencecheck;

import beldetia.core.ChemConst;

import java.util.logging.Level;
import java.util.logging.Logger;

final class FreeValenceElectronCountForColumn16 {

    private static final Logger logger = Logger.getLogger(FreeValenceElectronCountForColumn16.class.getName());

    /**
     * Base valence for the uncharged, unexpanded shell.
     */
    private static final int VALENCE = 2;

    private FreeValenceElectronCountForColumn16() {
    }

    static final <AtomReference> Valence checkValencefor16Group(final ValenceCalculatorUtil.AtomInfo<AtomReference> atomInfo) throws ValenceColumnException {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Checking valence for the 16th group.");
        }
        final int atno = atomInfo.getAtno();
        if (ChemConst.getColumn(atno) == 16) {
            final int bondingElectronCount = atomInfo.getElectronCountInBonds();
            final int radical = atomInfo.getRadicalCount();
            if (radical > 2) {
                return Valence.createValenceError();
            }
            final int charge = atomInfo.getCharge();
            final Valence freeValence;
            if (atno == 8) {
                freeValence = checkValenceForO(bondingElectronCount, charge, radical);
            } else {
                freeValence = checkValenceForS(atomInfo, bondingElectronCount, charge, radical, atomInfo.getImplicitHCount());
            }
            return freeValence;

        } else {
            throw new ValenceColumnException("Calling column 16 for atom number: " + atno);
        }
    }

    private static <AtomReference> Valence checkValenceForS(final ValenceCalculatorUtil.AtomInfo<AtomReference> atomInfo, final int bondingElectrons, final int charge, final int radical, final int implicitHCount) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Checking valence for the S, Se, Te, Po.");
        }
        int freeValence = 0;
        // Radicals count as used electrons, and real also excludes electrons spent on implicit H.
        int usedElectrons = bondingElectrons + radical;
        final int real = usedElectrons - implicitHCount;
        if (charge == 0) {
            if (usedElectrons == 0) {
                freeValence = VALENCE;
            } else if (usedElectrons > 6) {
                if (real > 4) {
                    freeValence = 6 - usedElectrons;
                } else if (real > 2) {
                    freeValence = 4 - usedElectrons;
                } else {
                    freeValence = VALENCE - usedElectrons;
                }
            } else if (usedElectrons == 3) {
                freeValence = -1;
            } else if (usedElectrons == 5) {
                if (implicitHCount > 0) {
                    freeValence = -1;
                } else {
                    freeValence = 1;
                }
            } else if (radical > 0 && real == 2) {
                freeValence = 2 - usedElectrons;
            } else if (real < VALENCE + 1) {
                freeValence = VALENCE - usedElectrons;
            } else {
                // Reached with used 4 or 6 and real 3 or more, so the parity gives 0.
                freeValence = usedElectrons % 2;
            }

        } else {
            if (charge < 0) {
                // Charges below -2 are rejected.
                if (charge < -2) {
                    return Valence.createValenceError();
                }
                // The start is 1 for a charge of -1 and 0 for -2, less the used electrons; charge
                // -1 with one bond gives 0.
                freeValence = charge == -2 ? 0 : 1;
                freeValence -= usedElectrons;
                if (freeValence == -2) {
                    final int o2 = atomInfo.getDoubleBondOxygen();
                    //SO2 case 
                    if (o2 == 1 && charge == -1 && usedElectrons == 3) {
                        // This restores 0 only for charge -1 with three used electrons.
                        freeValence += 2;
                    }
                } else if (freeValence <= -4) {
                    final int o2 = atomInfo.getDoubleBondOxygen();

                    //TEO4 case
                    if (o2 == 2) {
                        freeValence += 4;
                        //TEO3
                    } else if (charge == -1 && (usedElectrons == 5 || usedElectrons == 6)) {
                        freeValence += 4;
                        //TEO2
                    } else if (charge == -2 && usedElectrons == 4) {
                        freeValence += 4;
                    }
                }

            } else if (charge > 6) {
                return Valence.createValenceError();
            } else {
                if (atomInfo.getAtno() == 16) {
                    // Sulfur at +1 with fewer than four real electrons measures against 4;
                    // otherwise it measures against 6. For example, +1 with used 3 and real 3
                    // gives 4 - 3 - 1 = 0.
                    if (charge == 1 && real < 4) {
                        freeValence = 4 - usedElectrons - charge;
                    } else {
                        freeValence = 6 - usedElectrons - charge;
                    }
                } else {
                    freeValence = checkPositiveSeTePo(charge, implicitHCount, usedElectrons);
                }
            }
        }
        return Valence.createExactValence(freeValence);

    }

    private static int checkPositiveSeTePo(final int charge, final int implicitHCount, int usedElectrons) {
        //checking for Se,Te,Po with positive charge
        int freeValence;
        // Charges of +5 and +6 always measure against 6.
        if (charge > 4) {
            freeValence = 6 - charge - usedElectrons;
        } else if (charge > 2) {
            if (usedElectrons + charge > 4) {
                freeValence = 6 - charge - usedElectrons;
            } else {
                freeValence = 4 - charge - usedElectrons;
            }
        } else {
            // For +1 and +2, the shell is chosen from the electrons excluding implicit H, and the
            // implicit H are subtracted again afterwards. Charge 1, used 3, one implicit H gives 4
            // - 1 - 2 - 1 = 0. Reassigning the parameter only changes the local copy.
            usedElectrons = usedElectrons - implicitHCount;
            if (usedElectrons + charge > 4) {
                freeValence = 6 - charge - usedElectrons;
            } else {
                if (usedElectrons + charge > 2) {
                    freeValence = 4 - charge - usedElectrons;
                } else {
                    freeValence = 2 - charge - usedElectrons;
                }
            }
            freeValence -= implicitHCount;
        }
        return freeValence;

    }

    private static Valence checkValenceForO(final int bondingElectrons, final int charge, final int radical) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Checking valence for the Oxygen.");
        }

        // Starts as 2 minus bonds and radicals, then is shifted by charge.
        final int impHNo = 2 - bondingElectrons - radical;
        // A charge of 6 gets the same result as neutral.
        if (charge == 0 || charge == 6) {
            return Valence.createExactValence(impHNo);
        } else {
            if (charge < -2 || charge > 6) {
                return Valence.createValenceError();
            } else {
                if (charge < 0) {
                    // A negative charge lowers the result by its magnitude; -1 with one bond gives
                    // 1 - 1 = 0.
                    return Valence.createExactValence(charge + impHNo);
                }
                if (charge == 5) {
                    return Valence.createExactValence(impHNo - 1);
                } else {
                    if (charge == 2) {
                        return Valence.createExactValence(impHNo + 2);
                    } else {
                        // Charges +1 and +3 add 1, while +4 adds nothing; +1 with three bonds
                        // gives -1 + 1 = 0.
                        return Valence.createExactValence(impHNo + charge % 2);
                    }
                }
            }
        }
    }

}

/*
 * Computes the free valence of halogens. The entry method rejects other columns, then checks, in
 * order, radical count 1, negative charge (only -1 allowed), neutral, +1, and higher charges
 * (always an error). The neutral and anion paths delegate to helpers that inspect ligands through
 * the molecule: counts of single-bonded halogens, fluorines and oxygens, and whether the ligand
 * set matches an oxoacid-like pattern. A result of minus the implicit H count marks a centre
 * accepted as saturated by an expanded shell.
 */
package beldetia.core.calculations.valencecheck;

import beldetia.core.ChemConst;
import beldetia.struc.BondType;
import beldetia.struc.PeriodicSystem;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

final class FreeValenceElectronCountForColumn17 {

    private static final Logger logger = Logger.getLogger(FreeValenceElectronCountForColumn17.class.getName());

    /**
     * Base valence of an unexpanded halogen.
     */
    private static final int VALENCE = 1;

    private FreeValenceElectronCountForColumn17() {
    }

    static <AtomReference> Valence checkValenceFor17Group(ValenceCalculatorUtil.AtomInfo<AtomReference> atomInfo) throws ValenceColumnException {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Checking valence for the 17th group.");
        }
        final int atno = atomInfo.getAtno();
        if (ChemConst.getColumn(atno) == 17) {
            final int bondingElectronCount = atomInfo.getElectronCountInBonds();
            final int charge = atomInfo.getCharge();
            final int radical = atomInfo.getRadicalCount();
            int freeValence = 0;
            if (radical == 1) {
                // For Cl and heavier, four listed shapes are accepted as saturated: neutral with
                // two double-bonded O, +1 with two bonding electrons, +2 with two single-bonded O,
                // and a bare +4.
                if ((atno >= 17 && ((charge == 0 && bondingElectronCount == 4 && atomInfo.getDoubleBondOxygen() == 2) || (charge == 1 && bondingElectronCount == 2) || (charge == 2 && bondingElectronCount == 2 && atomInfo.getSingleBondOxygen() == 2) || (charge == 4 && bondingElectronCount == 0)))) {
                    freeValence = -atomInfo.getImplicitHCount();
                } else {
                    // Any other single-radical case is an error when charged, except +1 with
                    // exactly one bonding electron, which gives 0.
                    if (charge != 0) {
                        if (charge == 1 && bondingElectronCount == 1) {
                            return Valence.createExactValence(0);
                        } else {
                            return Valence.createValenceError();
                        }
                    } else {
                        freeValence = -bondingElectronCount;
                    }
                }
            } else if (charge < 0) {
                if (charge != -1) {
                    return Valence.createValenceError();
                }
                freeValence = checkOneNegativeHalogen(atomInfo);

            } else if (charge == 0) {
                // Here the radical count is not 1, so it must be 0.
                if (radical != 0) {
                    return Valence.createValenceError();
                }
                freeValence = checkHalogensNoRadicalNoCharge(atomInfo);
            } else if (charge == 1) {
                if (radical != 0) {
                    // +1 with two radicals is allowed only with at most two bonding electrons,
                    // giving minus that count.
                    if (radical == 2 && bondingElectronCount <= 2) {
                        return Valence.createExactValence(0 - bondingElectronCount);
                    } else {
                        return Valence.createValenceError();
                    }
                } else {
                    final int implH = atomInfo.getImplicitHCount();
                    // Exactly two non-H electrons are accepted, giving minus the implicit H. More
                    // than two in total is an error, and fewer give 2 - bond; bond 1 gives 1.
                    if (bondingElectronCount - implH == 2) {
                        freeValence = 0 - implH;
                    } else if (bondingElectronCount > 2) {
                        return Valence.createValenceError();
                    } else {
                        freeValence = 2 - bondingElectronCount;
                    }
                }
            } else if (charge > 1) {
                return Valence.createValenceError();
            }

            return Valence.createExactValence(freeValence);
        } else {
            throw new ValenceColumnException("Calling column 17 for atom number: " + atno);
        }

    }

    private static <AtomReference> int checkOneNegativeHalogen(ValenceCalculatorUtil.AtomInfo<AtomReference> atomInfo) {
        final int bondingElectronCount = atomInfo.getElectronCountInBonds();
        final int realBondsElectronCount = bondingElectronCount - atomInfo.getImplicitHCount();
        // For Cl and heavier, an even real count below 7 that equals the number of qualifying
        // halogen ligands is accepted. For example, iodine with two single-bonded chlorines and no
        // H or radical gives 0.
        if (atomInfo.getAtno() >= 17 && realBondsElectronCount < 7 && realBondsElectronCount % 2 == 0 && numberOfValidHalogenLigands(atomInfo) == realBondsElectronCount) {
            return 0 - atomInfo.getImplicitHCount() - atomInfo.getRadicalCount();
        }
        // Otherwise each bonding electron and radical lowers the result from 0.
        return 0 - bondingElectronCount - atomInfo.getRadicalCount();
    }

    private static <AtomReference> int numberOfValidHalogenLigands(ValenceCalculatorUtil.AtomInfo<AtomReference> atomInfo) {
        final AtomReference centralAtom = atomInfo.getAtom();
        final MoleculeWithValence<AtomReference> molecule = atomInfo.getMol();
        final List<AtomReference> ligands = ValenceCalculatorUtil.getAtomsWithSpecificBondType(centralAtom, BondType.SINGLE, molecule);
        int numOfValidHalogenLigands = 0;
        for (int i = 0; i < ligands.size(); i++) {
            final int centralAtomNum = molecule.getAtomicNumber(centralAtom);
            final int ligandAtomNum = molecule.getAtomicNumber(molecule.getLigand(centralAtom, i));
            // A ligand qualifies when it is a halogen with an atomic number no greater than the
            // central atom's, so the same element counts.
            if (PeriodicSystem.isHalogen(ligandAtomNum)
                    && ligandAtomNum <= centralAtomNum) {
                numOfValidHalogenLigands++;
            }
        }
        return numOfValidHalogenLigands;
    }

    private static <AtomReference> int checkHalogensNoRadicalNoCharge(final ValenceCalculatorUtil.AtomInfo<AtomReference> atomInfo) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Checking valence for the halogens without radical and charge.");
        }
        // This default of -1 is returned when seven real electrons match none of the accepted
        // ligand patterns.
        int result = -1;
        final int currentAtomNumber = atomInfo.getAtno();
        final int bondingElectronCount = atomInfo.getElectronCountInBonds();
        //number of bonding electrons - number of bonding hydrogens
        final int realBondsElectronCount = bondingElectronCount - atomInfo.getImplicitHCount();
        if (realBondsElectronCount == 0) {
            //like element: H
            result = VALENCE - atomInfo.getImplicitHCount();
        } else if (realBondsElectronCount == 1) {
            //like element: F2
            result = -atomInfo.getImplicitHCount();
        } else {
            //like elements: HClO3,ClO2,HClO4,HClO,HClO2
            if ((realBondsElectronCount == 3 || realBondsElectronCount == 5) && isAcceptableHalogenAndOxygenLigands(atomInfo)) {
                // Three or five real electrons are accepted only when the ligand set passes the
                // halogen-and-oxygen test.
                result = -atomInfo.getImplicitHCount();
            } else {
                //like elements: halogen as central atom & 7 real bonding electrons:  IO5,ICl,ICl3,F7ClO,Cl7IO4,Cl7IO3,I2Cl,I3Cl,I5Cl,ClF3,IF5,IF7                
                if (realBondsElectronCount == 7) {
                    // Iodine (53) is saturated by seven single-bonded fluorines.
                    if (currentAtomNumber == 53) {
                        final int numOfFluorLigands = ValenceCalculatorUtil.numberOfSpecificLigandWithSpecificBondType(atomInfo.getMol(), atomInfo.getAtom(), 9, BondType.SINGLE);
                        if (numOfFluorLigands == 7) {
                            result = -atomInfo.getImplicitHCount();
                        }
                    }
                    // For Cl and heavier, one single- and three double-bonded oxygens are
                    // accepted; iodine additionally accepts five single and one double.
                    if (currentAtomNumber > 9) {
                        final int numberOfSingleBondOxygen = atomInfo.getSingleBondOxygen();
                        final int numberOfDoubleBondOxygen = atomInfo.getDoubleBondOxygen();
                        if (numberOfSingleBondOxygen == 1 && numberOfDoubleBondOxygen == 3) {
                            result = -atomInfo.getImplicitHCount();
                        }
                        if (currentAtomNumber == 53 && numberOfSingleBondOxygen == 5 && numberOfDoubleBondOxygen == 1) {
                            result = -atomInfo.getImplicitHCount();
                        }
                    }

                } else {
                    //HCLO,HCLO2,FO
                    result = VALENCE - bondingElectronCount;
                }
            }
        }
        return result;
    }

    private static <AtomReference> boolean isAcceptableHalogenAndOxygenLigands(final ValenceCalculatorUtil.AtomInfo<AtomReference> atomInfo) {
        // Fluorine never gets an expanded shell here.
        if (atomInfo.getAtno() == 9) {
            return false;
        }
        final MoleculeWithValence<AtomReference> molecule = atomInfo.getMol();
        final AtomReference atom = atomInfo.getAtom();
        boolean alreadyOneNotHalogenOrOFound;
        final int ligandCount = molecule.getLigandCount(atom);

        final int[] bonds = atomInfo.getBonds();
        // The bonds array is indexed by bond-type ordinal. If single plus double bonds are fewer
        // than the ligands, some ligand has another bond type, so the set is rejected.
        if (bonds[BondType.SINGLE.ordinal()] + bonds[BondType.DOUBLE.ordinal()] < ligandCount) {
            return false;
        }
        alreadyOneNotHalogenOrOFound = false;
        int atNo;
        // Single-bonded ligands may be O, F or Cl freely, plus at most one atom from columns 14 to
        // 16. Multiple bonds are allowed only to oxygen, so a second carbon ligand is rejected.
        for (int i = 0; i < molecule.getLigandCount(atom); i++) {
            atNo = molecule.getAtomicNumber(molecule.getLigand(atom, i));
            if (molecule.getLigandBondType(atom, i) == BondType.SINGLE) {
                if (!isAcceptedMultipleAtom(atNo)) {
                    if (alreadyOneNotHalogenOrOFound || !isCorrectColumn(atNo)) {
                        return false;
                    } else {
                        alreadyOneNotHalogenOrOFound = true;
                    }
                }
            } else if (atNo != 8) {
                return false;
            }

        }

        return true;

    }

    private static boolean isAcceptedMultipleAtom(final int atno) {
        return atno == 8 || atno == 9 || atno == 17;
    }

    private static boolean isCorrectColumn(final int atno) {
        final int column = ChemConst.getColumn(atno);
        return (column > 13 && column < 17);
    }
}

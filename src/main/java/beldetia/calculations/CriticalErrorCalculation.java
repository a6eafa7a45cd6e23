package beldetia.calculations;

import beldetia.calculator.CalculatorValenceChecker;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Checks a molecule for valence errors that are considered critical.
 */
public final class CriticalErrorCalculation implements CalculatorValenceChecker {

    /**
     * Static shortcut: builds a fresh checker for each call and returns its result for the given
     * molecule.
     */
    public static boolean calculate(Molecule mol) {
        return new CriticalErrorCalculation().check(mol);
    }
    
    @Override
    public boolean check(Molecule mol) {
    	// A null molecule counts as having a critical error.
    	if (mol == null) {
    		return true;
    	}
        int n = mol.getAtomCount();
        MolAtom a;
        int pc, vc;
        // Set on any critical atom, but the loop goes on over all atoms; the result is only true
        // or false.
        boolean flag = false;
        //check for valence errors
        for (int i = 0; i < n; i++) {
            a = mol.getAtom(i);
            pc = a.getAtno();
            if (a.hasValenceError()) {
                //valence error is present
                vc = a.getValence();
                if (pc == 1) {//hydrogen
                    flag = true;
                } else if (pc <= 10 && vc > 4) {//first row atoms
                    if (!isRNO(a)) {
                        flag = true;
                    }
                } else if (pc > 10 && vc > 8) {
                    flag = true;
                } else if (!isMetal(pc, a) && !isMissedSulfate(pc, a)) {
                    //neither a free form metal nor a missed sulfate
                    flag = true;
                }
            } else if (pc == 7) {
            	// A nitrogen with no valence error is still checked: for charge -1 with two bonds
            	// and one implicit H, v = 2 + (1 + 1) = 4 > 3, so it is critical.
            	int chg = a.getCharge();
            	if (chg < 0) {
            		chg *= -1;
            		int hc = a.getImplicitHcount();
            		int v = a.getBondCount() + (hc+chg);
            		if (v > 3) {
            			flag = true;
            		}
            	}
            }
        }
        return flag;
    }

    /**
     * Returns true if the given atom is a metal, even if the valence is over
     * the maximum.
     */
    protected static boolean isMetal(final int pc, MolAtom a) {
    	// More than six bonds never counts as a metal, whatever the atomic number.
    	final int bc = a.getBondCount();
    	if (bc > 6) {
            return false;
        }
        // These atomic number ranges return false; every other number, hydrogen included, counts
        // as a metal here.
        if (pc >= 5 && pc <= 9) {
            return false;
        }
        if (pc >= 14 && pc <= 17) {
            return false;
        }
        if (pc >= 33 && pc <= 35) {
            return false;
        }
        if (pc >= 52 && pc <= 53) {
            return false;
        }
        if (pc >= 84 && pc <= 85) {
            return false;
        }
        return true;
    }

    /**
     * Returns true if the given atom is S and has four double bonds to oxygen.
     * Probably a free form sulfate.
     */
    private static boolean isMissedSulfate(final int pc, MolAtom a) {
        // Stays 0 for any atom that is not sulfur, so non-sulfur atoms return false.
        int c = 0;
        if (pc == 16) {
            // Exactly four bonds is required; bond indices 0 to 3 are then all valid.
            if (a.getBondCount() == 4) {
                MolBond b = null;
                MolAtom aa;
                for (int i = 0; i < 4; i++) {
                    b = a.getBond(i);
                    if (b.getType() == 2) {
                        aa = b.getOtherAtom(a);
                        if (aa.getAtno() == 8) {
                            c++;
                        }
                    }
                }
            } else {
                return false;
            }
        }
        // True only when all four bonds are double bonds to oxygen.
        if (c == 4) {
            return true;
        }
        return false;
    }

    /** True if the given atomic number is that of hydrogen, otherwise false. */
    protected static boolean isHydron(int pc) {
        if (pc == 1) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if the given atom is a nitrogen with a double bond to a
     * non-carbon atom.
     */
    private static boolean isRNO(MolAtom a) {
        MolAtom aa;
        MolBond b;
        if (a.getAtno() == 7) {
            int bc = a.getBondCount();
            for (int i = 0; i < bc; i++) {
                b = a.getBond(i);
                if (b.getType() == 2) {
                    //double bond
                    aa = b.getOtherAtom(a);
                    // A double bond to carbon does not count; the first double bond to any other
                    // element returns true.
                    if (aa.getAtno() != 6) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True if a hydrogen atom has higher neighbor count than 1. False otherwise.
     */
    protected static boolean hasHValenceError(Molecule molecule) {
        MolAtom atom;
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            atom = molecule.getAtom(i);
            // Hydrogen with two or more bonds is reported; the first match stops the scan.
            if (atom.getAtno() == 1 && atom.getBondCount() > 1) {
                return true;
            }
        }
        return false;
    }
}

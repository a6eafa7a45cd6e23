package beldetia.core.calculations.valencecheck;

import beldetia.core.ChemConst;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Calculates free valence electron number and a boolean marking the atom as
 * having impossible basic valence in any of it's possible species.
 */
final class FreeValenceElectronCountForColumn13 {

	private static final Logger logger = Logger.getLogger(FreeValenceElectronCountForColumn13.class.getName());
	/**
	 * Basic valence used for all column 13 elements.
	 */
	private static final int VALENCE = 3; 

	private FreeValenceElectronCountForColumn13() {
	}

	
	/**
     * Checks the bond partners and charges of Boron, Aluminium, Gallium, Indium
     * and Thallium. Returns the atom's free valence.
     * @param atomInfo A reader of the relevant electron data of the parent atom.
     * @throws ValenceColumnException 
     */
	static final <AtomReference> Valence checkValencefor13Group(ValenceCalculatorUtil.AtomInfo<AtomReference> atomInfo) throws ValenceColumnException {
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Checking valence for the 13th group.");
		}
		int atno = atomInfo.getAtno();
		
		// Check that only atoms of column 13 called this method.
		if (ChemConst.getColumn(atno) != 13) {
			throw new ValenceColumnException("Calling column 13 for atom" + atno);
		}		
		
		int bond = atomInfo.getElectronCountInBonds();
		int charge = atomInfo.getCharge(); 
		int radical = atomInfo.getRadicalCount();
		  
		Valence freeValence;
		
		
				
		// Boron follows its own charge rule; every other column 13 element goes to the shared
		// method.
		if (atno == 5) {
			freeValence = checkValenceOfB(bond, charge, radical);
		}
		// For the method every non-Boron atom is either an Aluminium, a Gallium, 
		// an Indium or a Thallium atom, all of which can be checked in one method.
		else {
			freeValence = checkValenceOfAlGaInTl(bond, charge, radical);
		}
		
		return freeValence;
	}

    /**
     * Counts the valence for Boron.
     * @param bond
     * @param charge
     * @param radical
     */
	private static Valence checkValenceOfB(int bond, int charge, int radical) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Checking valence for the Boron.");
		}

		
		// For negative charges abs(charge) is decreased by two.
		int impHFromCharge = calcImpHFromCharge(charge);
		
		
		if (impHFromCharge > VALENCE) {
			// If the charge part exceeds VALENCE then the valence is unreallistic.
			return Valence.createValenceError();
		}
		
		else if (radical > VALENCE) {
			// If radical electron count > VALENCE then the valence is also unreallistic.
			return Valence.createValenceError();
		}
		
		// Example: BH4- has charge -1, so the charge term is -1, and with 8 bond electrons the
		// result is 3 - 8 + 1 - 0 = -4.
		int impHNo = VALENCE - bond - impHFromCharge - radical;
		
		return Valence.createExactValence(impHNo);
	}

	
	/**
	 * Counts the number of implied H's that depend on the charge of the atom only.
	 * @param charge
	 * @return The amount of implied H's.
	 */
	private static int calcImpHFromCharge(int charge) {
		int impHFromCharge = 0;
		
		if (charge > 0) {
			impHFromCharge = charge ;
		}
		
		else if (charge < 0) {
			// A negative charge gives abs(charge) - 2, e.g. -1 gives -1, which raises the free
			// valence by one.
			impHFromCharge = Math.abs(charge) - 2;
		}
		else {
			impHFromCharge = 0;
		}
		
		return impHFromCharge;
	}
	
	/**
     * Counts the valance for Aluminium, Gallium, Indium and Thallium.
     * @param bond The electron count in bonds.
     * @param charge Atom's charge
     * @param radical The radical electron count.
     * @return The free valance number of the atom.
     */
	private static Valence checkValenceOfAlGaInTl(int bond, int charge, int radical) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Checking valence for the Al, Ga, In, Tl.");
		}
		
		// Atoms without bonds accept charges 0..3 only; +2 with no radical is an error.
		if (bond==0) {
			if (charge<0 || charge>VALENCE) {
				return Valence.createValenceError();
			}
			if (radical+charge > VALENCE) {
				return Valence.createValenceError();
			}
			if (charge == 0 && radical == 0) {
				return Valence.createExactValence(0);
			} else if (charge != 0 && radical == 0) {
				if (charge != 2) {
					return Valence.createExactValence(0);
				} else {
					return Valence.createValenceError();
				}
			} else if (radical != 0) {
				// Example: charge +1 with one radical gives 3 - 1 - 1 = 1.
				return Valence.createExactValence(VALENCE - radical - charge);
			} else {
				return Valence.createValenceError();
			}
		}

		// Bonded atoms accept a charge of -1 or more; the negative part then adds to the free
		// valence.
		if(charge >= -1) {			
			return Valence.createExactValence(VALENCE - bond - charge - radical);
		}

		return Valence.createValenceError();

	}	

}

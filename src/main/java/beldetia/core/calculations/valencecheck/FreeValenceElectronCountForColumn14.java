package beldetia.core.calculations.valencecheck;

import beldetia.core.ChemConst;
import beldetia.struc.BondType;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Calculates free valence electron number and a boolean marking the atom as
 * having impossible valence in any of it's possible species.
 */
final class FreeValenceElectronCountForColumn14 {

	private static final Logger logger = Logger.getLogger(FreeValenceElectronCountForColumn14.class.getName());
	/**
	 * Basic valence used for all column 14 elements.
	 */
	private static final int VALENCE = 4;

	private FreeValenceElectronCountForColumn14() {
	}

	
	/**
     * Checks Carbon's, Silicon's, Germanium's, Tin's and Lead's bond partners 
     * and charges. Returns the atom's free valence.
     * @param atomInfo Basic atom data.
     * @throws ValenceColumnException 
     */
	static final <AtomReference> Valence checkValencefor14Group(ValenceCalculatorUtil.AtomInfo<AtomReference> atomInfo) throws ValenceColumnException {
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Checking valence for the 14th group.");
		}
		int atno = atomInfo.getAtno();
		
		// Checks that only atoms of column 14 call this method.
		if (ChemConst.getColumn(atno) != 14) {
			throw new ValenceColumnException("Calling column 14 for atom number: " + atno);
		}
		
		int bondingElectronCount = atomInfo.getElectronCountInBonds();
		int radical = atomInfo.getRadicalCount();
		int charge	= atomInfo.getCharge();
		
		int absCharge = Math.abs(charge);
		
		// Rejects unrealistic charge or radical electron counts.
		if (absCharge>VALENCE || radical>VALENCE-1) {
			return Valence.createValenceError();
		}
		
		int usedElectrons = bondingElectronCount + absCharge + radical;
		int impH = VALENCE - usedElectrons;	
		
		switch(atno) {
		case 6: // Carbon
		case 14: // Silicon
		case 32: // Germanium
			return Valence.createExactValence(impH);			
		case 50: // Tin
			// For tin, the implicit H count is taken off the bond electrons so that only explicit
			// bonds are seen.
			return checkValenceForSn(atomInfo, usedElectrons, charge, radical, bondingElectronCount - atomInfo.getImplicitHCount());
		default: // Lead
			break;
		}
		
		int implicitHCount = atomInfo.getImplicitHCount();
		// Any column 14 number other than 6, 14, 32 or 50 is treated as lead.
		return checkValenceForPb( charge, radical, usedElectrons, bondingElectronCount == 0, implicitHCount);
	}

	

	/**
	 * Checks the valence of Lead atoms.
	 * @param charge Atom's charge
	 * @param radical Atom's radical electron count
	 * @param usedElectrons The sum of bonding electrons, abs(charge) and radical.
	 * @param isStandalone This marks, whether the atom has no bonds.
	 * @param implicitHCount The impl.H count
	 * @return Valence object with free valence.
	 */
	private static Valence checkValenceForPb( int charge, int radical, int usedElectrons, boolean isStandalone, int implicitHCount) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Checking valence for the Pb.");
		}

		if (charge < 0) {// negative charges are not allowed

			return Valence.createValenceError();
		}

		if (isStandalone) {
			return checkStanadaloneAtoms(charge, radical, 82);
		}

		// Lead with bonds is checked separately.
		return checkValenceForNotStandalonePb(usedElectrons, implicitHCount);
	}

	/**
	 * Checks the valence of Lead atoms only if the atom is not a standalone atom.
	 * The free valence depends on the used electrons without the implicit H's.
	 * @param usedElectrons The sum of bonding electrons, abs(charge) and radical.
	 * @param implicitHCount The impl.H count
	 * @return Valence object with free valence.
	 */
	private static Valence checkValenceForNotStandalonePb(int usedElectrons, int implicitHCount) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Checking valence for the not standalone Pb.");
		}

		int freeElectrons = 0;

		// Example: usedElectrons 6 with 1 implicit H gives real 5, which falls in the 5..6 range,
		// so the result is 5 - 6 = -1.
		int real = usedElectrons - implicitHCount;

		if (real > 6) {
			freeElectrons = 4 - usedElectrons;
		}
		else if (real > 4) {
			freeElectrons = real - usedElectrons;
		}
		else if (real > 2) {
			freeElectrons = 4 - usedElectrons; 
		}
		else {
			freeElectrons = 2 - usedElectrons; 
		}
		
		return Valence.createExactValence(freeElectrons);
	}

	/**
	 * Check the atom's valence of Tin.
	 * @param atomInfo Basic atom data.
	 * @param usedElectrons The sum of bonding electrons, abs(charge) and radical.
	 * @param charge Atom's charge
	 * @param radical Atom's radical electron count
	 * @param electronsInBonds The electron count of the bonds of the atom without the implicit H's.
	 * @return Valence object with free valence.
	 */
	private static <AtomReference> Valence checkValenceForSn(ValenceCalculatorUtil.AtomInfo<AtomReference> atomInfo, int usedElectrons, int charge, int radical, int electronsInBonds) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Checking valence for the Sn.");
		}


		if (charge < 0) {// negative charges are not allowed
			return Valence.createValenceError();
		}

		if (usedElectrons <= 0) {
			return checkStanadaloneAtoms(charge, radical, 50);
		}

		// Tin with more than 4 explicit bond electrons and 5 or 6 used electrons is accepted with
		// free valence 0.
		if (electronsInBonds > 4 && (usedElectrons == 5 || usedElectrons == 6)) {
			return Valence.createExactValence(0);
		}

		if (electronsInBonds==0 && charge == 2 && usedElectrons == 2) {
			return Valence.createExactValence(0);
		}
		if (electronsInBonds==0 && charge == 2) {
			return Valence.createExactValence(2 - usedElectrons);
		}
		int numOfCoordinateBonds = ValenceCalculatorUtil.numberOfSpecificBondType(atomInfo.getMol(), atomInfo.getAtom(), BondType.COORDINATE);
		// Two or more coordinate bonds with 2 explicit bond electrons give a free valence that
		// cancels the implicit hydrogens.
		if (electronsInBonds==2 && numOfCoordinateBonds>=2) {
			return Valence.createExactValence(-atomInfo.getImplicitHCount());
		}
		// Otherwise tin is tetravalent.
		return Valence.createExactValence(4 - usedElectrons);
	}

	/**
	 * Counts the valence of atoms, which don't take part in bonds in the molecule graph.
	 *
	 * @param absCharge Charge value of the atom
	 * @param radical The radical number of the atom
	 * @param atom Lead or Tin atomic number, in every case this method presumes that the
	 * atom is a standalone atom.
	 */
	private static Valence checkStanadaloneAtoms(int absCharge, int radical, int atom) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Checking valence for the standalone Pb or Sn.");
		}
		
		int freeValence=0;
		
		// An even charge and no radical, e.g. Pb2+, gives free valence 0 whatever the element.
		if(absCharge%2 == 0 && radical == 0) {
			return Valence.createExactValence(0);
		}
		
		int used = absCharge + radical;
		
		// Only the parity counts for Lead up to four used electrons, otherwise tetravalent.
		if(used <= 4 && atom!=50) {
			freeValence = used % 2;
		}
		else {
			freeValence = 4 - used;
		}

		return Valence.createExactValence(freeValence);
	}
	
}

/*
 * A pKa polarizability calculator variant whose carbon rule always adds a charge term with factor
 * 3.0 and ignores the polCharge argument.
 */
package beldetia.calculations;

import beldetia.calculations.pka.AtomPolarizabilityPKa;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Atomic polarizability calculator for tautomerism calculation
 * 
 */
class AtomPolarizabilityTautomter extends AtomPolarizabilityPKa {
	protected AtomPolarizabilityTautomter(final Molecule molecule) {
		super(molecule);
	}
	protected AtomPolarizabilityTautomter(final Charge charge) {
		super(charge);
	}

	/**
	 * Carbon polarizability with the partial charge effect always applied.
	 */
	@Override
	protected double[] getCarbonPolarizability(int atomIndex, Charge charge, boolean polCharge) {
		final MolAtom atom = standardizedMolecule.getAtom(atomIndex);
		final int protonCount = 6;	
		double[] res = new double[]{0.0,protonCount,0.0};

		final int valence = getBondCount(atom);
		switch (valence) {
		case 2:
			   // Example: a total charge of −0.1 gives (1 + 3·(−0.0234))·1.393 ≈ 1.295.
			   res[0]=(1.0+3.0*(-0.1234-charge.getTotalCharge(atomIndex)))*APOL[4];
			   res[2]=4.0*res[0]*res[0]/(protonCount);
			return res;
		case 3:
			// Only aromatic carbons with three or more aromatic-bonded neighbours skip the charge
			// term.
			if ((atom.hasAromaticBond())&&(getAromaticNeighbourCount(atom)>=3)) {
			      res[0]= APOL[3];
			}else{
			      res[0]= (1.0+3.0*(-0.0622-charge.getTotalCharge(atomIndex)))*APOL[2];
			}
			res[2]=4.0*res[0]*res[0]/(protonCount);
			return res;	
		case 4:
			  res[0]=(1.0+3.0*(-0.0530-charge.getTotalCharge(atomIndex)))*APOL[1];
			  // 6.697744 is 4·1.294², the unadjusted table entry, so this value does not follow
			  // the charge-adjusted res[0].
			  res[2]=6.697744/protonCount;
			return res;
		default:
			return getDefaultPolarizability(6);
		}
	}

	@Override
	protected double[] getPolarizabilityParameter(int atomIndex){
		return super.getPolarizabilityParameter(atomIndex);
	}
}

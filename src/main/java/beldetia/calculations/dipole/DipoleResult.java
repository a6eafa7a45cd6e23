/*
 * Holds a dipole vector, its length, the molecule it was computed for and the unit of those
 * numbers. The length is computed once in the constructor, and setUnit rescales both vector and
 * length in place.
 */
package beldetia.calculations.dipole;

import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

@PublicAPI
public class DipoleResult{

	public enum Unit { Debye, eA };
		
	private double[] dipoleVector = new double[3];
	private double dipole;
	private Molecule mol;
	private Unit unit;
	
	/**
	 * Debye to e·Å factor: 2.0 D × 0.20822678 ≈ 0.4165 e·Å, and dividing by it converts back.
	 */
	protected final static double DEBYE_TO_EA = 0.20822678;

	public DipoleResult(double dipoleX, double dipoleY,
						double dipoleZ, Molecule mol) {
		this(dipoleX, dipoleY, dipoleZ, Unit.Debye, mol);
	}
	
	public DipoleResult(	double dipoleX, double dipoleY, 
			double dipoleZ, Unit unit, Molecule mol) {
		dipoleVector[0] = dipoleX;
		dipoleVector[1] = dipoleY;
		dipoleVector[2] = dipoleZ;
		dipole = JLinAlg.VLength(dipoleVector);
		this.unit = unit; 
		this.mol = mol; 
	}
	
	public double[] getDipoleVector() {
		// Returns the stored array itself rather than a copy.
		return dipoleVector;
	}

	public double getDipole() {
		return dipole;
	}
	
	public double getDipoleX() {
		return dipoleVector[0];
	}
	
	public double getDipoleY() {
		return dipoleVector[1];
	}
	
	public double getDipoleZ() {
		return dipoleVector[2];
	}
	
	public Molecule getMolecule() {
		return mol;
	}
	
	public void setUnit(Unit unit) {
		// Setting the unit the result already has leaves the numbers unchanged.
		if (this.unit.equals(Unit.eA) && unit.equals(Unit.Debye)) {
			for (int i=0; i < dipoleVector.length; i++) { 
				dipoleVector[i] = dipoleVector[i] / DEBYE_TO_EA; 
			}
			dipole = dipole / DEBYE_TO_EA;
		}
		else if (this.unit.equals(Unit.Debye) && unit.equals(Unit.eA)) {
			for (int i=0; i < dipoleVector.length; i++) {
				dipoleVector[i] = dipoleVector[i] * DEBYE_TO_EA;
			}
			dipole=dipole * DEBYE_TO_EA;
		}
		this.unit = unit;
	}
	
	public Unit getUnit() {
		return unit;
	}
}

/*
 * Calculates a molecule's dipole moment from atomic partial charges and formats the result.
 * calculate works on a copy of the input: it adds explicit hydrogens, validates it with check, and
 * builds 3D coordinates when the input is not 3D. It then moves the atoms into the principal axes
 * of the inertia tensor with transformIntoPAS and sums each atom's charge times its position. The
 * formatter from getFormatter prints either the dipole length or an annotated copy of the
 * molecule, depending on the format given to the Builder.
 */
package beldetia.calculations.dipole;

import beldetia.calculations.Geometry;
import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.calculator.CalculatorBuilder;
import beldetia.calculator.CalculatorFormatter;
import beldetia.calculator.CalculatorInputValidator;
import beldetia.calculator.CalculatorInputValidator.CalculatorError;
import beldetia.calculator.CalculatorLogger;
import beldetia.calculator.Command;
import beldetia.calculator.Parameter;
import beldetia.calculator.ProgressableCalculator;
import beldetia.formats.MolExporter;
import beldetia.marvin.calculations.ChargePlugin;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

@Parameter(description = "Dipole Moment Calculator")
@PublicAPI
public class DipoleCalculator extends ProgressableCalculator<Molecule, DipoleResult>{
	
	private static final int DIM = 3;
	/**
	 * "length", compared ignoring case, selects numeric output; any other value is used as a
	 * molecule format name.
	 */
	private String format;
	
	public static class Builder implements CalculatorBuilder<DipoleCalculator>{
		
		private CalculatorLogger logger;
		
		/**
		 * Stays "length" unless setFormat is called before build.
		 */
		@Parameter(name = "format", shortName = "f", description = "output format, 'length' for the length of the dipole moment vector, or any molecule format (eg. sdf)")
		private String format = "length";
				
		public String getFormat() {
			return format;
		}
		
		public Builder setFormat(String format) {
			this.format = format;
			return this;
		}
		
		@Override
		public DipoleCalculator build() {
			return new DipoleCalculator(format);
		}

		@Override
		public Builder setLogger(CalculatorLogger logger) {
			this.logger = logger;
			return this;
		}

		public CalculatorLogger getLogger() {
			return logger;
		} 
	}
	
	/**
	 * Dipole Calculator
	 *
	 */
	DipoleCalculator(String format) {
		this.format = format;
	}
	
	/**
	 * Transform molecule into the Principal Axes System
	 * @param mol the molecule to transform
	 */
	private void transformIntoPAS(Molecule mol) {
		
		int atomCount = mol.getAtomCount();
		
		double[][] geom = new double[atomCount][3];
		double mass[] = new double[atomCount];
		double totalMass = 0.0;
		for (int i=0; i < atomCount; i++) {
			MolAtom atom = mol.getAtom(i);
			
			mass[i] = atom.getMass();
			totalMass += mass[i];
			
			geom[i][0] = atom.getX();
			geom[i][1] = atom.getY();
			geom[i][2] = atom.getZ();
		}
		
		// Centre of mass is Σ m_i x_ij / totalMass; masses 12 and 16 at x = 0 and 1.13 give 16 ×
		// 1.13 / 28 ≈ 0.65.
		double[] com = new double[DIM];
		for (int i=0; i < atomCount; i++) 
			for (int j=0; j < DIM; j++)
				com[j] += mass[i] * geom[i][j];
		
		for (int i=0; i < DIM; i++)
			com[i] = com[i] / totalMass;
		
		for (int i=0; i < atomCount; i++) {
			for (int j = 0; j < 3; j++) {
				geom[i][j] += -com[j];
			}
		}
		
		// Diagonal terms are Σ m times the squares of the other two coordinates; the next loop
		// fills the upper off-diagonal terms -Σ m a b and mirrors them, so the tensor is
		// symmetric.
		double[][] inertia = new double[DIM][DIM];
		for (int i=0; i < atomCount; i++) {
			inertia[0][0] += mass[i] * (Math.pow(geom[i][1], 2) + Math.pow(geom[i][2], 2));
			inertia[1][1] += mass[i] * (Math.pow(geom[i][0], 2) + Math.pow(geom[i][2], 2));
			inertia[2][2] += mass[i] * (Math.pow(geom[i][0], 2) + Math.pow(geom[i][1], 2));
		}
		
		for (int i=0; i < DIM; i++) {
			for (int j=i + 1; j < DIM; j++) {
				for (int k=0; k < atomCount; k++) {
					inertia[i][j] += -mass[k] * geom[k][i] * geom[k][j];
				}
				inertia[j][i] = inertia[i][j];
			}
		}
		
		JLinAlg.Matrix inertiaMx = new JLinAlg.Matrix(inertia);
		inertiaMx.diagonalize();
		// aREV from the diagonalized matrix is used as the rotation, and each centred position is
		// multiplied by it. The row-count comparison decides between that rotation and the
		// fallback below, which lays atoms out along x.
		JLinAlg.Matrix eigvec = inertiaMx.aREV;
		if (eigvec.getRowCount() == inertiaMx.getRowCount()){
			for (int i=0; i < atomCount; i++) {
				double[] position = JLinAlg.mVMultiply(eigvec, geom[i]);
				MolAtom atom = mol.getAtom(i);
				atom.setXYZ(position[0], position[1], position[2]);
			}
		}
		else {
			// Distances and angles are read from a clone because atoms 0 and 1 of mol are moved
			// before the later atoms are measured. The clone still holds the coordinates from
			// before this branch.
			Molecule molClone = mol.cloneMolecule();
			Geometry geometry = new Geometry();
			geometry.setMolecule(molClone);
			MolAtom atom0 = mol.getAtom(0);
			atom0.setXYZ(0,0,0);
			MolAtom atom1 = mol.getAtom(1);
			double r = geometry.distance(0, 1);
			atom1.setXYZ(r,0,0);
			
			for (int i=2; i < mol.getAtomCount(); i++) {
				MolAtom atom = mol.getAtom(i);
				r = geometry.distance(0, i);
				double angle = geometry.angle(1,0,i);
				// An angle above 179.9 degrees places the atom opposite atom 1 at -r; one below
				// 0.1 places it on atom 1's side at +r.
				if (angle > 179.9) {
					atom.setXYZ(-r,0,0);
				}
				else if (angle < 0.1) {
					atom.setXYZ(r,0,0);
				}
			}

			// Recentres along x only, subtracting the mass-weighted mean x computed with totalMass
			// from the first loop.
			double comX = 0.0;
			MolAtom[] atoms = mol.getAtomArray();
			for (MolAtom atom : atoms) {
				comX += atom.getMass() * atom.getX();
			}
			comX = comX / totalMass;
			for (MolAtom atom : atoms) {
				atom.setX(atom.getX() - comX);
			}
		}	
	}
	
	public CalculatorFormatter getFormatter() {
		return new CalculatorFormatter() {
			
			@Override
			public FormattedResult convert(Object obj) {
				// Any format other than "length" turns a result or an array of results into
				// annotated molecules; anything else goes to the default conversion.
				if (!"length".equalsIgnoreCase(format) && obj instanceof DipoleResult) {
					DipoleResult result = (DipoleResult) obj;
					Molecule resMol = getResultMolecule(result);
					return new FormattedResult(new Molecule[]{resMol}, format);
				}
				else if (!"length".equalsIgnoreCase(format) && obj instanceof DipoleResult[]) {
					DipoleResult[] resArray = (DipoleResult[])obj;
					Molecule[] resMols = new Molecule[resArray.length];
					for (int i = 0; i < resMols.length; i++) {
						resMols[i] = getResultMolecule(resArray[i]);
					}
					return new FormattedResult(resMols, format);
				}
				else {
					return super.convert(obj);
				}
			}
			
			@Override
			protected String convertSingle(Object obj) {
				return getAsString(obj);
			}
			
			public boolean needHeader() {
				if (format.equalsIgnoreCase("length")) {
					return true;
				}
				else {
					return false;
				}
			}
			
			private String getAsString(Object obj) {
				if (obj instanceof DipoleResult) {
					DipoleResult result = (DipoleResult) obj;
					try {
						if (format.equalsIgnoreCase("length")) {
							DecimalFormat decFormat = new DecimalFormat("0.00");
							return decFormat.format(result.getDipole());
						} 
						else {
							// An IOException from the export falls back to the result's toString.
							return MolExporter.exportToFormat(getResultMolecule(result), format);
						}
					} 
					catch (IOException e) {
						return obj.toString();
					}
				}
				else {
					return obj.toString();
				}
			}
			
			private Molecule getResultMolecule(DipoleResult result) {
				DecimalFormat decFormat = new DecimalFormat("0.00");
				// Properties go onto a clone, so the result's own molecule is not annotated.
				// Values are rounded to two decimals, e.g. 1.237 becomes "1.24".
				Molecule mol = result.getMolecule().cloneMolecule();
				
				mol.setProperty("Dipole",decFormat.format(result.getDipole()));
				mol.setProperty("Dipole X",decFormat.format(result.getDipoleX()));
				mol.setProperty("Dipole Y", decFormat.format(result.getDipoleY()));
				mol.setProperty("Dipole Z", decFormat.format(result.getDipoleZ()));
				mol.setProperty("Dipole unit", result.getUnit().toString());
				
				return mol;
			}
		};
	}

	@Override
	public List<CalculatorError> check(Molecule t) {
		// calculate treats an empty returned list as valid input and otherwise turns it into an
		// IllegalArgumentException message.
		List<CalculatorError> checkList = new ArrayList<CalculatorError>();
		checkList.add(CalculatorError.NOINPUT);
		checkList.add(CalculatorError.QUERY);
		checkList.add(CalculatorError.PSEUDOATOM);
		checkList.add(CalculatorError.REACTION);
		checkList.add(CalculatorError.RGROUP);
		checkList.add(CalculatorError.VALENCE);
		return CalculatorInputValidator.getErrorList(t, checkList);
	}

	@Override
	@Command(name = "dipole", 
			description="Calculates dipole moment for the given molecule in Debye unit.", 
			example="-f sdf test.mol",
			group = Command.Group.CHARGE
			)
	public DipoleResult calculate(Molecule molecule) throws IllegalArgumentException {
		try {
			startCalculation();
			checkLicense();
			// Hydrogen addition, S-group expansion, aromatization, cleaning and atom moves all act
			// on this copy rather than the caller's molecule.
			Molecule mol = molecule.cloneMolecule();
			Hydrogenize.convertImplicitHToExplicit(mol);
			mol.expandSgroups();
			mol.aromatize();
			
			boolean is3D = false;
			if (mol.getDim() == 3) {
				is3D = true;
			}
			
			List<CalculatorError> checkResults = check(mol);
			if (!checkResults.isEmpty()) {
				throw new IllegalArgumentException(getErrorMessage(checkResults));
			}
			
			// Fewer than two atoms give a zero dipole in Debye, without cleaning or charge
			// calculation.
			if (mol.getAtomCount() < 2) {
				return new DipoleResult(0.0, 0.0, 0.0, mol);
			}
			
			if (!is3D) {
				// A cancel during cleaning, or a failed clean, makes calculate return null; the
				// finally block still calls finishCalculation.
				boolean isCleaned = Cleaner.clean(mol, 3, "c30", new CalculatorMProgressMonitor(this,0,80));
				if (isCancelled()) {
					cancelCalculation();
					return null;
				}
				if (!isCleaned) {
					return null;
				}
			}
			
			transformIntoPAS(mol);
			
			if (!is3D) {
				sendProgress(0.9f);
			}
			else {
				sendProgress(0.5f);
			}
			
			if (isCancelled()) {
				cancelCalculation();
				return null;
			}
			
			// Each component is Σ q_i × coordinate_i in the principal axes frame. Dividing by
			// DEBYE_TO_EA converts e·Å to Debye, e.g. 1 e·Å / 0.20822678 ≈ 4.80 D.
			double[] dipoleVector = new double[3];
			try {
				ChargePlugin chPlugin = new ChargePlugin();
				chPlugin.setLicenseEnvironment(licenseEnvironment);
				chPlugin.setMolecule(mol);
				chPlugin.setTakeResonantStructures(true);
				chPlugin.run();
				for (int i=0; i < mol.getAtomCount(); i++) {
					double charge = chPlugin.getTotalCharge(i);
					MolAtom atom = mol.getAtom(i);
					
					dipoleVector[0] += charge * atom.getX();
					dipoleVector[1] += charge * atom.getY();
					dipoleVector[2] += charge * atom.getZ();
				}
				for (int i=0; i < dipoleVector.length; i++) {
					dipoleVector[i] = dipoleVector[i] / DipoleResult.DEBYE_TO_EA;
				}
				sendProgress(1);
			} catch (PluginException e) {
				// Plugin failures reach the caller as an IllegalArgumentException carrying the
				// original exception as its cause.
				throw new IllegalArgumentException(e);
			}
			
			return new DipoleResult(dipoleVector[0], dipoleVector[1], dipoleVector[2], mol);
		}
		finally {
			finishCalculation();
		}
	}

	public String getProductName() {
		return "Charge Plugin Group";
	}
}

package beldetia.calculations;

import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.common.util.GeomCalc;
import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.mm.mmff94.MMFF94Exception;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.util.DDistanceMatrix;

public class Geometry {

    private Molecule mol;
	//whether we have the lowest-energy conformer
	private boolean lecc = false;
	//Dreiding energy
	private double dreidingEnergy = Double.NEGATIVE_INFINITY;
	private MMFF94 mmff;
	//MMFF94 energy
	private double mmff94Energy = Double.NEGATIVE_INFINITY;
	private int inputMolDim;
	private DDistanceMatrix dtab;
	//optimizer convergence limit
	private String optlimit = "1";
	private ProjectedSurfaceArea proj;
	private MProgressMonitor progressMonitor = null;
	private VanDerWaalsVolume volume;
	private boolean accuratemode = false;
	private String licenseEnvironment;
	private boolean displayCirclesAndVectors=true;

	public void setMolecule(Molecule mol) {
		this.inputMolDim = mol.getDim();
		this.mol = mol.cloneMolecule();
		Hydrogenize.addHAtoms(this.mol);
		dtab = null;
	}

	/**
	* The progress monitor to be used by other objects
	* running within this calculation, as well as by this.
	* Can be null, default is null.
	*/
	public void setProgressMonitor(MProgressMonitor pmon) {
		progressMonitor = pmon;
	}

	/**
	* @return the molecule with explicit hydrogen atoms and 3D coordinates;
	* or null if the molecule is not 3D.
	*/
	public Molecule get3DMolecule() {
		return mol != null && mol.getDim() == 3
			? mol : null;
	}
	
	/**
	 * @return the dimension of the input molecule.
	 */
	public int getInputMolDim() {
		return inputMolDim;
	}
	
	public void setOptimization(int opt) {
		optlimit = Integer.toString(opt);
	}

	/**
	 * Force field type.
	 */
	public enum ForceField {
		/**
		 * Dreiding force field.
		 */
		DREIDING,
		/**
		 * MMFF94 force field.
		 */
		MMFF94
	}

	/**
	 * Calculates the lowest energy conformer of a molecule.
	 *
	 * @param ff
	 *            force field to use
	 * @return false if the clean procedure failed or was aborted.
	 */
	public boolean calculateLowestEnergyConformer(ForceField ff) {
		// The clean options always request 3D with fine stereo handling, the current optimizer
		// limit and an energy result; for example setOptimization(2) gives "c3S{fine}L{2}E".
		String cleanOpt = "c3S{fine}L{"+optlimit+"}E";
		if (ff == ForceField.MMFF94) {
			cleanOpt += "[mmff94]";
		}
		boolean success =
			Cleaner.clean(mol, 3, cleanOpt, progressMonitor);
		lecc = success;
		dtab = null;
		// The clean procedure reports its outcome through the "Energy" property, either as a
		// number or as one of two marker strings; when the property is absent the energy fields
		// keep their previous values.
		String energyStr = mol.getProperty("Energy");
		if (energyStr != null) {
			// An aborted run is marked by NaN and a failed run by positive infinity, so callers
			// can tell both apart from the initial negative infinity, which means "not
			// calculated".
			if (energyStr.equals("CLEAN3D_ABORTED")) {
				dreidingEnergy = Double.NaN;
				// Dropping the molecule here makes get3DMolecule() and getLowestEnergyConformer()
				// return null, and makes later geometry calls fail until setMolecule() is called
				// again.
				mol = null;
				return false;
			} else if (energyStr.equals("CLEAN3D_FAILED")) {
				dreidingEnergy = Double.POSITIVE_INFINITY;
				mol = null;
				return false;
			} else {
				if (ff == ForceField.MMFF94) {
					try {
						// An init or optimize that returns false counts as a failed run.
						if (!calculateMMFF94Energy(true)) {
							dreidingEnergy = Double.POSITIVE_INFINITY;
							mol = null;
							return false;
						}
					} catch (Exception e) {
						dreidingEnergy = Double.POSITIVE_INFINITY;
						mol = null;
						return false;
					}
					// The MMFF94-optimized coordinates replace the cleaned ones before the
					// Dreiding energy is computed, so both energies refer to the same geometry.
					mol = mmff.getMoleculeWithLastUsedCoordinates();
					calculateDreidingEnergy();
					// This overwrites the Dreiding energy that calculateDreidingEnergy() just
					// stored in the "Energy" property, so the returned molecule carries the MMFF94
					// energy.
					mol.setProperty("Energy", Double.toString(mmff94Energy));
				} else {
					dreidingEnergy = Double.parseDouble(energyStr);
				}
			}
		}
		return success;
	}

	/**
	* @return the resulting molecule after the clean3d optimization steps;
	* or null if the clean3d procedure has failed.
	*/
	public Molecule getLowestEnergyConformer() {
		 return lecc ? mol : null;
	}

	/**
	* Calculates the Dreiding energy of the molecule from the
	* "Energy" property set by the clean procedure.
	*/
	public void calculateDreidingEnergy() {
		// The "c2" options clean the molecule again in place and refresh its "Energy" property; no
		// progress monitor is passed, so this step cannot be followed or aborted through it.
		Cleaner.clean(mol, 3, "c2L{"+optlimit+"}E");
		dtab = null;
		String energyStr = mol.getProperty("Energy");
		if (energyStr != null) {
			if (energyStr.equals("CLEAN3D_ABORTED")) {
				dreidingEnergy = Double.NaN;
			} else if (energyStr.equals("CLEAN3D_FAILED")) {
				dreidingEnergy = Double.POSITIVE_INFINITY;
			} else {
				dreidingEnergy = Double.parseDouble(energyStr);
			}
		}
	}

	/**
	* @return the calculated Dreiding energy of the molecule, or
	* a negative infinity, if the Dreiding energy is not calculated.
	*/
	public double dreidingEnergy() {
		return dreidingEnergy;
	}

	// MMFF94 energy calculation
	public boolean calculateMMFF94Energy(boolean optimize)
		throws GradientOptimization.GradientOptimizationException, MMFF94Exception
	{
		// One MMFF94 instance is reused across calls; init() is called every time so that the
		// current molecule is the one evaluated.
		if (mmff == null) {
			mmff = new MMFF94();
		}
		if (!mmff.init(mol)) {
			return false;
		}
		if (optimize && !mmff.optimize()) {
			return false;
		}
		mmff94Energy = mmff.getEnergy();
		// A NaN energy counts as failure, but it is still stored in mmff94Energy.
		if (Double.isNaN(mmff94Energy)) {
			return false;
		}
		return true;
	}

	public double getMMFF94Energy() {
		return mmff94Energy;
	}

	//Projection
	/**
	* @return the maximal Z value of the projection
	* after calculateMoleculeProjection(), or NaN.
	*/
	public double getMaxZ() {
		return proj != null ? proj.getMaxZ() : Double.NaN;
	}

	/**
	* @return the minimal Z value of the projection
	* after calculateMoleculeProjection(), or NaN.
	*/
	public double getMinZ() {
		return proj != null ? proj.getMinZ() : Double.NaN;
	}

	/**
	* Calculates the distances between the atoms in the
	* molecule and stores them in the distance matrix.
	*/
	private void initializeDistanceMatrix() {
		int n = mol.getAtomCount();
		dtab = new DDistanceMatrix(n);
		for (int i = 0; i < n; ++i) {
			// Only pairs with j < i are filled, one per unordered pair; for n atoms that is
			// n(n-1)/2 distances, for example 6 for 4 atoms.
			for (int j = 0; j < i; ++j) {
				dtab.setDistance(i, j,
					mol.getAtom(i).getLocation().distance(
					mol.getAtom(j).getLocation() ));
			}
		}
	}

	/**
	* @return the distance between the two atoms.
	* @param atom1 the index of the first atom.
	* @param atom2 the index of the second atom.
	*/
	public double distance(int atom1, int atom2) {
		// Without a matrix the distance is computed directly from the coordinates, so this method
		// does not build or cache the matrix.
		if (dtab == null) {
			double[] a1 = {mol.getAtom(atom1).getX(),
						   mol.getAtom(atom1).getY(),
						   mol.getAtom(atom1).getZ()};
			double[] a2 = {mol.getAtom(atom2).getX(),
						   mol.getAtom(atom2).getY(),
						   mol.getAtom(atom2).getZ()};
			return GeomCalc.distance(a1, a2);
		}
		return dtab.getDistance(atom1, atom2);
	}

	/**
	* @return the bond angle between the three atoms
	* @param atom1 the index of the first atom.
	* @param atom2 the index of the second (middle) atom.
	* @param atom3 the index of the third atom.
	*/
	public double angle(int atom1, int atom2, int atom3) {
		double[] a1 = {mol.getAtom(atom1).getX(),
					   mol.getAtom(atom1).getY(),
					   mol.getAtom(atom1).getZ()};
		double[] a2 = {mol.getAtom(atom2).getX(),
					   mol.getAtom(atom2).getY(),
					   mol.getAtom(atom2).getZ()};
		double[] a3 = {mol.getAtom(atom3).getX(),
					   mol.getAtom(atom3).getY(),
					   mol.getAtom(atom3).getZ()};
		return GeomCalc.angle(a1, a2, a3);
	}

	/**
	* @return the dihedral angle between the four atoms
	* @param atom1 the index of the first atom.
	* @param atom2 the index of the second (middle) atom.
	* @param atom3 the index of the third (middle) atom.
	* @param atom4 the index of the fourth atom.
	*/
	public double dihedral(int atom1, int atom2, int atom3, int atom4) {
		double[] a1 = {mol.getAtom(atom1).getX(),
					   mol.getAtom(atom1).getY(),
					   mol.getAtom(atom1).getZ()};
		double[] a2 = {mol.getAtom(atom2).getX(),
					   mol.getAtom(atom2).getY(),
					   mol.getAtom(atom2).getZ()};
		double[] a3 = {mol.getAtom(atom3).getX(),
					   mol.getAtom(atom3).getY(),
					   mol.getAtom(atom3).getZ()};
		double[] a4 = {mol.getAtom(atom4).getX(),
					   mol.getAtom(atom4).getY(),
					   mol.getAtom(atom4).getZ()};
		return GeomCalc.dihedral(a1, a2, a3, a4);
	}

	/**
	* @return the longest atom distance in the molecule
	*/
	public double longestAtomDistance() {
		// The matrix is built on first use and cleared by setMolecule() and by every call that
		// changes or reassigns mol, such as the projection or the conformer search.
		if (dtab == null) {
			initializeDistanceMatrix();
		}
		return dtab.getMaxDistance();
	}

	/**
	* Calculates the steric hindrance corresponding to the atom
	* with the specified index.
	*
	* @param a the index of the atom
	* @return the steric hindrance around the atom
	*/
	public double stericHindrance(int a) {
		if (dtab == null) {
			initializeDistanceMatrix();
		}
		double h = 0.0;
		// covalent radii are taken relative to carbon
		double crad = PeriodicSystem.getCovalentRadius(6);
		for(int i = 0; i < dtab.length(); i++) {
			if(i == a) {
				continue;
			}
			// Skipping coinciding atoms avoids a division by zero that would make the sum
			// infinite.
			if (dtab.getDistance(a,i) == 0.0) {
				// skip coinciding atoms
				continue;
			}
			double r =
				PeriodicSystem.getCovalentRadius(mol.getAtom(i).getAtno())/crad;
			h += (r*r*r)/(dtab.getDistance(a,i)*dtab.getDistance(a,i)
					*dtab.getDistance(a,i));
		}
		return h;
	}
	
	/**
	 * Sets the license environment for the license checking of this
	 * and other objects that may be used from this.
	 */
	public void setLicenseEnvironment(String env) {
		licenseEnvironment = env;
	}

	/**
	* Calculates the projection of the molecule.
	*/
	public void calculateMoleculeProjection() {
		if(proj==null){
			proj = new ProjectedSurfaceArea();
		}
		proj.setLicenseEnvironment(licenseEnvironment);
		proj.setAccurateMode(accuratemode);
		proj.setMolecule(mol);
		proj.run();
		// When enabled, the projection result replaces the working molecule, so later distance,
		// angle and volume calculations run on that returned molecule.
		if(displayCirclesAndVectors){
			mol=proj.getMoleculeWithCirclesAndVectors();
			dtab = null;
		}
	}
	/**
	 * @param displayCirclesAndVectors the displayCirclesAndVectors to set
	 */
	public void setDisplayCirclesAndVectors(boolean displayCirclesAndVectors) {
		this.displayCirclesAndVectors = displayCirclesAndVectors;
	}

	/**
	 * @return the minimal projected area after calculateMoleculeProjection()
	 */
	public double getMinimalArea() {
		return proj != null ? proj.getMinArea() : Double.NaN;
	}
	/**
	 * @return the maximal projected area after calculateMoleculeProjection()
	 */
	public double getMaximalArea() {
		return proj != null ? proj.getMaxArea() : Double.NaN;
	}
	/**
	 * @return the minimal radius of the projection
	 * after calculateMoleculeProjection()
	 */
	public double getMinimalRadius() {
		return proj != null ? proj.getMinRadius() : Double.NaN;
	}
	/**
	 * @return the maximal radius of the projection
	 * after calculateMoleculeProjection()
	 */
	public double getMaximalRadius() {
		return proj != null ? proj.getMaxRadius() : Double.NaN;
	}
	public void setAccurateMode(boolean acc) {
		this.accuratemode=acc;
	}
	/**
	 * Calculates the molecule's van der Waals volume.
	 */
	public void volume() {
		if(volume==null){
			volume = new VanDerWaalsVolume();
		}
		volume.setLicenseEnvironment(licenseEnvironment);
		volume.setMolecule(mol);
		volume.run();
	}
	public double getVolume() {
		// This throws a NullPointerException if volume() has not been called before.
		return volume.getVolume();
	}
	
	public Molecule getMoleculeWithCirclesAndVectors(){
		// This throws a NullPointerException if calculateMoleculeProjection() has not been called
		// before.
		return proj.getMoleculeWithCirclesAndVectors();
	}
}

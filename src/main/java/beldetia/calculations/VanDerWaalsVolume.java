package beldetia.calculations;

import beldetia.calculations.clean.Cleaner;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/**
 *  Class for calculating the van der Waals volume for molecules.
 *  Carbon and hydrogen atoms are treated specially.
 */

public class VanDerWaalsVolume implements Licensable {

	//Molecule(molecule) to process.
	private Molecule molecule;
	
	// Options for the 3D generation step.
	private String generate3Dopts = "";	

	// Calculated volume.
	private double volume = 0.0;

	private String licenseEnvironment = "";

	/**
	 * Fixed contributions for every carbon and hydrogen, used instead of a sphere volume; bond
	 * overlaps are still subtracted for these atoms.
	 */
	private static final double C_VOLUME = 20.579526276115534;
	private static final double H_VOLUME = 7.2382294738708834;
		

	final void checkLicense() throws LicenseException {
       LicenseHandler.getInstance().checkLicense("Geometry Plugin Group", licenseEnvironment);
   }

   	public boolean isLicensed() {
   		return LicenseHandler.getInstance().isLicensed("Geometry Plugin Group", licenseEnvironment);
   	}

   	@Override
   	public void setLicenseEnvironment(String env) {
       licenseEnvironment = env;
   	}

	/**
	 * Sets the input molecule.
	 * Generates 3D coordinates for the molecule, if
	 * it is not already 3D type.
	 *
	 * @param molecule		molecule
	 */
	public void setMolecule(Molecule molecule) {
		// The caller's molecule is cleaned in place, and the result of the clean is ignored.
		if (molecule.getDim()!=3) { 
			Cleaner.clean(molecule, 3, generate3Dopts);
		}
		this.molecule = molecule;		
	}

	/** 
	The fill volume contains the carbon and hydrogen atoms.
	The average atomic radius of carbon is 1.7 A;
	the average atomic radius of hydrogen 1.2 A.
	*/



	public void setGenerate3Dopts(String generate3Dopts) {
		this.generate3Dopts = generate3Dopts;
	}

	/** 
	 * Calculates the volume of sphere of radius 'r'.
	 *
	 * @param	r1			radius of the first sphere
	 * @return 			calculated volume
	 */
	private double getSphereVolume(double r1) {
		return 4*r1*r1*r1*Math.PI/3;
	}

	/**
	 * Returns the volume of intersection of two intersecting spheres. 
	 * @param	r1			radius of the first sphere
	 * @param	r2			radius of the second sphere
	 * @param	a			distance between the sphere centres
	 * @return 				the calculated volume 
	 */

	private double getAnalitcVoulmeOfIntersection(double r1, double r2, double a) {
		// Lens volume of two spheres at centre distance a. It holds only for |r1 − r2| < a < r1 +
		// r2, and a = 0 divides by zero.
		double l0 = (a-r1)*(a-r1)-r2*r2;
		double v1 = l0*l0 * (a*a+4*a*r1+r1*r1-r2*r2);

		double l1 = a + r1 - r2;
		double l2 = -a + r1 + r2;

		double v2 = l1*l1*l2*l2 * (a*a+4*a*r2-r1*r1+r2*r2);
		return Math.PI/(24*a*a*a)*(v1+v2);
	}

   /**
    * Main method for the calculation of van der Waals molecular volume.
    */
    public void run() {
		// A missing license throws before any volume is reset.
		checkLicense();

		volume = 0.0;

		for (int j=0; j<molecule.getAtomCount(); j++) {
			int z = molecule.getAtom(j).getAtno();
			if (z==1) {
				volume += H_VOLUME;
			} else if (z==6) {
				volume += C_VOLUME;
			} else {
				double vdw = getVDWRadius(z);
				volume += getSphereVolume(vdw);
			}
		}

		// Each bond's overlap is subtracted once. Overlaps between unbonded atoms are not counted.
		for (int i=0; i<molecule.getBondCount(); i++) {
			MolBond b = molecule.getBond(i);
			double vdwAtom1 = getVDWRadius(b.getAtom1().getAtno());
			double vdwAtom2 = getVDWRadius(b.getAtom2().getAtno());
			double length = b.getLength();

			double inters = getAnalitcVoulmeOfIntersection(vdwAtom1, vdwAtom2, length);
			volume -= inters;
		}
	}

	private double getVDWRadius(int z) {
		double radius = PeriodicSystem.getVanDerWaalsRadius(z);

		// A radius of exactly 2.0 is treated as a missing table value. It is replaced for xenon
		// and radon only, and all others keep 2.0.
		if (radius==2.0) {
			radius = getCalculatedVDWValue(z);
		}
		return radius;
	}

	private double getCalculatedVDWValue(int z) {
		switch (z) {
			case 54: // value for Element: Xenon
				return 2.16;
			case 86: // value for Element: Radon
				return 2.22;
			default:
				return 2.0;
		}
	}
   
   	/**
	 * Returns the calculated volume.
     *
	 * @return				the calculated volume
	 */
	public double getVolume() {
		return volume;
	}

}

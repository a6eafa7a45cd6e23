package beldetia.calculations.pka;

import beldetia.struc.Molecule;

/**
 * Works out pKa values and distributions for a metal ion, using the parameter row chosen by the
 * atomic number of atom 0 of the molecule.
 */
public class PKaMetalIons { 
	
	// This class is responsible for the calculations related 
	// to metal ions (micro species, macro species distributions, etc.)
	
	// The protonation equilibria are calculated by PKaLargeModel
	
	// Field variables
	double[] pHCharge = null;
	/**
	 * Never assigned in this class, so it is null until something else sets it.
	 */
	double[] X = null;
	double[][] XX = null; 
	
	int mpKaCount;
	int itemCount;
	
	// Atomic numbers of the handled elements
	static final int Ga = 31;
	static final int Fe = 26;
	static final int Al = 13;
	static final int In = 49;
	static final int Tl = 81;
	/**
	 * S has only two values, so getpKa returns an array of length 2 for it and length 4 for the
	 * metals.
	 */
	static final int S = 16; // SH-, S2- (first and second dissociation)

	PKaLargeModel pKaL;
	
	// Parameters per element: the first column is the atomic number, the rest are the values
	private double[][] pKa = {	{Ga,	3.09,	3.55,	4.4,	6.05 },
								{Fe,	2.68,	3.73,	6.33,	9.35 },
								{Al,	5.46,	4.58,	5.7,	7.75 },
								{In,	4.49,	4.07,	4.58,	9.42 },
								{Tl,	1.11,	1.20,	1.73,	11.45},
								{S,		6.90,	13.8								}
							};
	double pHL = 0.0;
	double pHU = 14.0;
	double pHStep = 0.5;
	boolean criticalErrorFlag = false;
	/**
	 * Reset on every getpKa call, then set when the element has no row in the table.
	 */
	boolean missingMetalParameter;
	
	private Molecule mol;
	
	// Public methods //
	
	public double[] getMetalIonpKaValues(){
		return getpKaValue(mol);
	}
	
	public void setMolecule(Molecule m){
		mol = m;
	}

	// Calculate micro species charge distribution
	public void calcMetalIonChargeDistribution() {
		// initCalc builds a new PKaLargeModel, so pH settings made after the last calculation take
		// effect only here.
		initCalc();	
		pKaL.setMolecule(mol);
		// Only the pKa values are passed on; the model has no other access to the parameter table.
		pKaL.calcMetalIonChargeDistribution(getpKaValue(mol));
	}
	
	public double[] getChargepHDistribution(){
		pHCharge = pKaL.getChargepHDistribution();
		return pHCharge;
	}
	
	// Macro species distributions
	public void calcMacroSpeciesDistribution(){
		// Reruns the whole charge calculation, so any earlier model and its results are replaced.
		calcMetalIonChargeDistribution();
		pKaL.calcMacroSpeciesDistribution();
	}

	public int getMicroSpecCount(){
		return getMacroSpeciesCount();
	}
	public double[][] getMacroSpeciesDistribution(){
		return pKaL.getMacroSpeciesDistribution();
	}
	
	// Distribution of the given species
	public double[] getMacroSpeciesDistribution(int mpsecIndex){
		return pKaL.getMacroSpeciesDistribution(mpsecIndex);
	}

	// Return pH points for distributions
	public double[] getpHPoints(){
		return pKaL.getpHPoints();
	}
	
	// Return critical error flag
	public boolean getCriticalErrorFlag(){
		return criticalErrorFlag;
	}
	
	private void setMissingMetalParameter(){
		missingMetalParameter = true;
	}
	
	private boolean getMissingMetalParameter(){
		return missingMetalParameter;
	}
	
	// Set critical error flag
	public void setCriticlaErrorFlag(boolean b){
		criticalErrorFlag = b;
	}
	
	// Get metal pKa values; falls back to the first row if the element is unknown
	private double[] getpKa(int pc){
		int i = 0;
		
		int length = pKa.length;
		boolean find = false;
		
		missingMetalParameter = false;
		while(i< length && !find){
			// Row keys are atomic numbers stored as doubles; ints up to 81 compare exactly.
			if(pKa[i][0] == pc){
				find = true;
			}
			else{
				i++;
			}
		}
		
		if (find == false){
			// An unknown element silently gets the Ga row; only missingMetalParameter shows this.
			i=0;
			setMissingMetalParameter();
		}
			
		length = pKa[i].length-1; //-1 because the first column contains the atomic number
		double[] x = new double[length];
		
		for(int j = 0; j< length; j++){
			x[j] = pKa[i][j+1];
		}
		
		return x;
	}
	
	private double[] getpKaValue(Molecule mol){
		// Only the first atom is read. An empty molecule makes getAtom(0) fail.
		return getpKa(mol.getAtom(0).getAtno());
	}
	
	// Set pHL, pHU and pHstep
	public void setPhParameters(double pHLowerBound, double pHUpperBound, double pHIncrement){
		pHL = pHLowerBound;
		pHU = pHUpperBound;
		pHStep = pHIncrement;
	}
	
	// Private methods //
	
	// ph Parameters are useful parameters, but if for some reason they are not set by the use,
	// the model automatically takes default values 
	// pHL = 0.0; pHU = 14.0; pHStep = 0.5; see global declaration
	private void initCalc(){
		criticalErrorFlag = false;
		pKaL = new PKaLargeModel();
		pKaL.setpHL(pHL);
		pKaL.setpHU(pHU);
		pKaL.setpHS(pHStep);
		
	}
	// Print Charge distribution
	private void printChgDistr(){
		for(int i = 0; i< pHCharge.length;i++){
			System.err.println(pHCharge[i]);
		}
		System.err.println();
	}
	// Print Micro Species distribution
	private void printMSpecDistr(){
		for(int i = 0; i< X.length;i++){
			System.err.println(X[i]);
		}
		System.err.println();
	}
	// Print all Micro Species distribution
	public void printDistrOfAllMspec(){
		mpKaCount = getMacroSpeciesCount();
		itemCount = getItemCount();
		
		// XX is indexed [macro species][pH point].
		XX = getMacroSpeciesDistribution();
		// i go over in items (indexes of pH points)
		for(int i = 0; i<= itemCount;i++){
			// j go over all macro spec.
			for(int j = 0; j<mpKaCount;j++){
				System.err.print(XX[j][i]+"\t");
			}
			System.err.println();
		}
		
		System.err.println();
	}
	
    // Return the number of macro species
	private  int getMacroSpeciesCount(){
		
		return pKaL.getMacroSpeciesCount();

	}

	// Number of calculated pH points
	private int getItemCount(){
			return pKaL.getpHStepCount();
	}

}

/*
 * Estimates the solvent-accessible and van der Waals surface area of a molecule, per atom and in
 * total, and splits the per-atom areas by partial charge. setMolecule stores a clone. calcSASA or
 * calcVDWSA then runs initCalc, which adds explicit hydrogens, computes charges, ensures 3D
 * coordinates, and builds the neighbour tables, bond tables and polar-group codes. calcAtomicSASA
 * then fills aSA from pairwise overlaps of probe-inflated atom spheres. The getters only read the
 * arrays and totals left by the last calculation, so one of the two calc methods must run first.
 */
package beldetia.calculations;

import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.util.moleculeutil.MoleculeGraphUtil;

import java.io.IOException;

public class MolSurfaceArea  implements Licensable{

	private Molecule molCopy;
	private MolAtom[] atomArray;
	PolarGroups pg;
	Charge chg;
	private int atomCount;
	private MoleculeGraph mol;
	boolean[] isArom;
	//get coordiantes
	double[][] xyz;
	double[] aSA;
	String[] aSymbol;
	double[] VDWRadii;
	final int UNKNOWN = -1;
	/**
	 * Charge threshold: atoms whose absolute summed charge is below 0.125 count as hydrophobic,
	 * the rest as polar.
	 */
	final double tchg = 0.125; 
	/**
	 * Probe radius added to every atomic radius; 1.4 by default, and temporarily 0 inside
	 * calcVDWSA.
	 */
	double Rprob; 
	double SASA;
	double VDWSA;
	boolean criticalError;
	boolean[] inRing;
	boolean peptidORprotein;
	/**
	 * cHtab[a] lists the neighbour indices of atom a, and bctab[a][i] is the bond to neighbour
	 * cHtab[a][i]; the helpers skip neighbour indices at or above atomCount or read them as
	 * hydrogen.
	 */
	private int[][] cHtab;
	private MolBond[][] bctab;
	protected String licenseEnvironment = "";

	public MolSurfaceArea(){
		Rprob = 1.4; // water molecule probe radius
		peptidORprotein = true;
	}
	
	public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Geometry Plugin Group", licenseEnvironment);
    }

    private void checkLicense() throws LicenseException {
    	LicenseHandler.getInstance().checkLicense("Geometry Plugin Group", licenseEnvironment);
    }
    
    @Override
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }
    
	public void setMolecule(Molecule mol){
		// Works on a clone, so hydrogenization, cleaning and the SMILES round trip in initCalc
		// change the copy, not the caller's molecule; getMolecule returns that modified copy.
		molCopy = mol.cloneMoleculeWithDocument();
	}
	
	public void setRpobe( double r){
		Rprob = r;
	}
	
	public boolean getCriticalErrorFlag(){
		return criticalError;
	}
	
	public Molecule getMolecule(){
		return molCopy;
	}
	
	public double getASA(){
		return getSASA();
	}
	
	/**
	 * Sums aSA of positively charged atoms; atoms with exactly zero charge fall into neither this
	 * sum nor getASANegative. The areas come from whichever calc method ran last.
	 */
	public double getASAPlus(){
		double asap = 0;
		for(int i = 0; i < atomCount; i++){
			if(chg.Qsum[i] > 0) asap += getAtomicSA(i);
		}
		return asap;
	}
	
	public double getASANegative(){
		double asan = 0;
		for(int i = 0; i < atomCount; i++){
			if(chg.Qsum[i] < 0) asan += getAtomicSA(i);
		}
		return asan;
	}
	
	public double getASAHydrophobic(){
		double asah = 0;
		for(int i = 0; i < atomCount; i++){
			// Hydrophobic and polar split the atoms by |Qsum| against 0.125, e.g. a charge of -0.2
			// counts as polar and 0.1 as hydrophobic, so together they cover the sum of the atomic
			// areas.
			if( Math.abs(chg.Qsum[i]) < tchg ) asah += getAtomicSA(i);
		}
		return asah;
	}
	
	public double getASAPolar(){
		double asap = 0;
		for(int i = 0; i < atomCount; i++){
			if( Math.abs(chg.Qsum[i]) >= tchg ) asap += getAtomicSA(i);
		}
		return asap;
	}
	
	public double getAtomicSA(int ai){
		return aSA[ai];
	}
	
	public double getSASA(){
		return SASA;
	}
	
	public double getVDWSA(){
		return VDWSA;
	}
	
	public void calcSASA(){
		initCalc();
		// Stops when charge or 3D setup reported a critical error; the totals are then not
		// recomputed.
		if(chg.getCriticalErrorFlag()) return;
		calcAtomicSASA();
		for(int i = 0; i < atomCount; i++){
			SASA += aSA[i];
		}
	}
	
	public void calcVDWSA(){
		initCalc();
		if(chg.getCriticalErrorFlag()) return;
		// Saves the probe radius and sets it to zero so getSi and getBij use bare van der Waals
		// spheres; it is restored after the sum, so a later calcSASA uses the set probe again.
		double Rpo = Rprob;
		Rprob = 0.0;
		calcAtomicSASA();
		for(int i = 0; i < atomCount; i++){
			VDWSA += aSA[i];
		}
		// The hydrogen correction is only added when peptidORprotein is false; the constructor
		// sets it true.
		if(!peptidORprotein) VDWSA += getHyDrogenCorrection();
		Rprob = Rpo;
	}
	
	private void initCalc(){
		setVDWRadii();
		hydrogenize();
		// The || short-circuits: if the charge step fails, calc3DCoordinates is not run, so
		// atomCount, atomArray and xyz are not refreshed. Hydrogenize must come first because it
		// can replace molCopy, and all later indices refer to the hydrogenized molecule.
		criticalError = (calcCharge() || calc3DCoordinates());
		if(criticalError) return;
		cHtab = MoleculeGraphUtil.createCHTable(molCopy);
		bctab = MoleculeGraphUtil.createBondConnectionTable(molCopy);
		aSymbol = new String[atomCount];
		isArom = new boolean[atomCount];
		aSA = new double[atomCount];
		for(int i = 0; i < atomCount; i++){
			MolAtom a = molCopy.getAtom(i);
			aSymbol[i] = a.getSymbol();
			isArom[i] = a.hasAromaticBond();
		}
		// The polar-group codes in pg.carboxy are read by getPi and isEWD.
		setGroups(molCopy);
		SASA = 0.0D;
		VDWSA = 0.0D;
	}
	
	private boolean calcCharge(){
		chg = new Charge();
		chg.setMolecule(molCopy);
		inRing = chg.getRings().isInRing();
		chg.calcMajorResonanceCharge();
		return chg.getCriticalErrorFlag();
	}
	
	private double getVDWRadii(int a){
		int pc = atomArray[a].getAtno();
		// Radii are looked up by atomic number, so atno must be below 150; elements missing from
		// the table get 2.0. A non-aromatic carbon with a double bond to O or S gets 1.72, and a
		// saturated one with two hydrogens gets 1.90; other carbons get 1.80. E.g. a chain CH2
		// gets 1.90.
		if(VDWRadii[pc] == 0) return 2.000D;
		if(pc == 6){
			int hc = getHc(a);
			if(!isArA(a)){
				if(isUnsaturated(a)){
					if(isCarbonyl(a)) return 1.720D;
				}
				else if(hc == 2) return 1.900D;
			}
			return VDWRadii[pc];
		}
		// Oxygen that is not aromatic and has any bond of order 2 or more gets 1.70 instead of
		// 1.52; a non-aromatic nitrogen with two or three hydrogens gets 1.60 instead of 1.55.
		if(pc == 8){
			if(!isArA(a)){
				if(isKeto(a)) return 1.700D;
			}
			return VDWRadii[pc];
		}
		if(pc == 7){
			if(!isArA(a)){
				int hc = getHc(a);
				if(hc == 3) return 1.600D;
				if(hc == 2) return 1.600D;
			}
			return VDWRadii[pc];
		}
		return VDWRadii[pc];
	}
	
	private boolean isCarbonyl(int ai){
		for(int i = 0; i < cHtab[ai].length; i++){
			int nb = cHtab[ai][i];
			// Neighbour indices at or above atomCount have no atom entry and are skipped.
			if(nb >= atomCount) continue;
			if(bctab[ai][i].getType() >= 2){
				int pc = atomArray[nb].getAtno(); 
				if(pc == 16){
					return true;
				}
				if(pc == 8){
					return true;
				}
			}
		}
		return false;
	}
	
	private boolean isDBonded(int ai){
		return isKeto(ai);
	}
	
	//true if the atom has a bond of order 2 or higher
	private boolean isKeto(int ox){
		for(int i = 0; i < cHtab[ox].length; i++){
			int nb = cHtab[ox][i];
			if(nb >= atomCount) continue;
			if(bctab[ox][i].getType() >= 2) return true;
		}
		return false;
	}
	
	private void setVDWRadii(){
		// The index is the atomic number; entries left at zero mark elements without a radius,
		// which getVDWRadii maps to 2.0.
		VDWRadii = new double[150];
		//expand if needed from 1 to 103
		VDWRadii[47] = 1.72D; //47. Ag
		VDWRadii[18] = 1.88D; //18. Ar
		VDWRadii[33] = 1.85D; //33. As
		VDWRadii[79] = 1.66D; //79. Au
		VDWRadii[35] = 1.85D; //35. Br
		VDWRadii[6] = 1.80D; //6.  C -sp3
		//6.  C -sp2 (1.72) -sp1 (1.61) phenyl (1.76)
		//(cyclopropane 50%) 
		VDWRadii[48] = 1.58D; //48. Cd
		VDWRadii[17] = 1.75D; //17. Cl
		VDWRadii[29] = 1.40D; //29. Cu
		VDWRadii[9] = 1.47D;  //9.  F 
		VDWRadii[31] = 1.87D; //31. Ga
		VDWRadii[1] = 1.10D;  //1.  H -explicit H
		VDWRadii[2] = 1.40D; //2.  He
		VDWRadii[80] = 1.55D; //80. Hg
		VDWRadii[53] = 1.98D; //53. I 
		VDWRadii[49] = 1.93D; //49. In
		VDWRadii[19] = 2.75D; //19. K 
		VDWRadii[36] = 2.02D; //36. Kr
		VDWRadii[3] = 1.82D;  //3.  Li
		VDWRadii[12] = 1.73D; //12. Mg
		VDWRadii[7] = 1.55D;  //7.  N -sp3
		//7.  N -sp2 (1.60) -sp1 (1.60)
		VDWRadii[11] = 2.27D; //11. Na
		VDWRadii[10] = 1.54D; //10. Ne
		VDWRadii[28] = 1.63D; //28. Ni
		VDWRadii[8] = 1.52D; //8.  O - sp3
		//8.  O - sp2 (1.48) resonance (1.29)
		VDWRadii[15] = 1.80D; //15. P
		VDWRadii[82] = 2.02D; //82. Pb
		VDWRadii[46] = 1.63D; //46. Pd
		VDWRadii[78] = 1.72D; //78. Pt
		VDWRadii[16] = 1.80D; //16. S
		VDWRadii[34] = 1.90D; //34. Se
		VDWRadii[14] = 2.10D; //14. Si
		VDWRadii[50] = 2.17D; //50. Sn
		VDWRadii[52] = 2.06D; //52. Te
		VDWRadii[81] = 1.96D; //81. Tl
		VDWRadii[92] = 1.86D; //92. U
		VDWRadii[54] = 2.16D; //54. Xe
		VDWRadii[30] = 1.39D; //30. Zn 
	}

	private double getHyDrogenCorrection(){
		double t = 0;
		for( int i = 0; i < atomCount; i++){
			MolAtom a = molCopy.getAtom(i);
			int pc = a.getAtno();
			if( pc == 1) t += getHCorrection(i); //H
		}
		return t;
	}
	
	private double getHCorrection(int aH){
		// Looks only at the hydrogen's first neighbour. An aromatic, ring or multiply bonded
		// neighbour gives -5.0, a carbon segment gives -2.6, and anything else gives -10.5, added
		// to VDWSA.
		int nbH = cHtab[aH][0];
		MolAtom a = molCopy.getAtom(nbH);
		a.getAtno();
		if(isArA(nbH)) return - 5.0D;
		if(inRing[nbH]) return - 5.0D;
		if(isDBonded(nbH)) return -5.0D;
		if(isCSegment(nbH)) return -2.6D;
		return -10.5D;
	}
	
	private boolean isCSegment(int ai){
		int c = 0;
		for(int i = 0; i < cHtab[ai].length; i++){
			int nb = cHtab[ai][i];
			if( isHeteroNBExist(ai) ) return false;
			String atsymb =  getSymbol(nb);
			if( atsymb.equals("H") ) c++;
		}
		if(c == 4) return true; //all NB H - CH4
		return true;
	}
	
	private boolean isHeteroNBExist(int ai){
		// Returns true as soon as a neighbour is neither carbon nor hydrogen, or is a carbon with
		// fewer than four connections, e.g. the carbon of a C=O.
		for(int i = 0; i < cHtab[ai].length; i++){
			int nb = cHtab[ai][i];
			if( getSymbol(nb).equals("C")){
				if( cHtab[nb].length < 4) return true;
				continue;
			}
			if(getSymbol(nb).equals("H")) continue;
			return true;
		}
		return false;
	}
	
	private double getPi(int a){
		double pi;
		String symb = getSymbol(a);
		// Per-atom factor for the overlap term: aromatic carbon gets 1.073 and unsaturated carbon
		// 1.554. Other carbons go by hydrogen count: 1.276, 1.045 or 0.880 for CH, CH2 or CH3.
		// Carbon without hydrogens ends at the final 1.0.
		if(symb.equals("C")){
			if( isArA(a) ){
				pi = 1.073D;
				return pi;
			}
			if( isUnsaturated(a) ){
				pi = 1.554D;
				return pi;
			}
			int hc = getHc(a);
			if(hc == 1){
				pi = 1.276D;
				return pi;
			}
			if(hc == 2){
				pi = 1.045D;
				return pi;
			}
			if(hc == 3){
				pi = 0.880D;
				return pi;
			}
		}
		else if(symb.equals("O")){
			int hc = getHc(a);
			if( hc != 0){
				pi = 1.080D;
				return pi; 
			}
			if( isUnsaturated(a)){
				return 0.926D; 
			}
			return 0.922D;
		}
		else if(symb.equals("N")){
			// A nitrogen whose polar-group code is one of these values gets 1.028 before its
			// hydrogens are counted; otherwise NH2 and NH3 get 1.215.
			if(pg.carboxy[a] == 200 || pg.carboxy[a] == 500 || pg.carboxy[a] == 800 
			   || pg.carboxy[a] == 1600 || pg.carboxy[a] == 1500 || pg.carboxy[a] == 600 
			   || pg.carboxy[a] == 1200 || pg.carboxy[a] == 1300 || pg.carboxy[a] == 400) return 1.028D;
			int hc = getHc(a);
			if( (hc == 2) || (hc == 3) ) return 1.215D;
			return 1.028D;
		}
		else if(symb.equals("S")) return 1.121D;
		else if(symb.equals("H")){
			if( isPolarHydrogen(a) ) return 1.128D;
			return 1.0D;
		}
		return 1.0D;
	}
	
	private boolean isPolarHydrogen(int ai){
		int nb = cHtab[ai][0];
		// Only the first neighbour counts, and a charged neighbour makes the hydrogen polar
		// outright. Otherwise the neighbour's electronegativity, divided by 10, is compared with
		// 2.2 for hydrogen, and a gap above 0.5 means polar. A methyl carbon next to an
		// electron-withdrawing group also counts.
		if(nb == -1) return false; //unbonded
		MolAtom a = molCopy.getAtom(nb);
		int pc = a.getAtno();
		double en = MolAtom.electronegOf(pc);
		int chg = a.getCharge();
		if( chg != 0 ) return true; //+ or -
		en /= 10;
		double aen = 2.2D; //electron-negativity of H
		double absEn = Math.abs(en - aen);
		if(absEn > 0.5D) return true; //polar bond like O-H , N-H
		if( ( getHc(nb) == 3 ) && isAlphaEWD(nb) ) return true; //maybe C-H polar
		return false;
	}
	
	private boolean isAlphaEWD(int ai){
		//any electro-withdraw group is at alpha postion of the molecule
		for(int i = 0; i < cHtab[ai].length; i++){
			if(isEWD( cHtab[ai][i] )) return true;
		}
		return false;
	}
	
	private boolean isEWD(int ai){
		if(getSymbol(ai).equals("H")) return false;
		// Hydrogens never count; other atoms count when their polar-group code is one of the
		// listed values.
		switch (pg.carboxy[ai]){
		//the carboxy numbers : see at PolarGroups class
		case 1: return true;
		case 2: return true;
		case 100: return true;
		case 200: return true;
		case 400: return true;
		case 500: return true;
		case 600: return true;
		case 700: return true;
		case 800: return true;
		case 1200: return true;
		case 1300: return true;
		case 1400: return true;
		case 1700: return true;
		}
		return false;
	}
	
	private int getHc(int a){
		int c = 0;
		for(int i = 0; i < cHtab[a].length ; i ++){
			int nb = cHtab[a][i];
			if(getSymbol(nb).equals("H")) c++;
		}
		return c;
	}
	
	private boolean isUnsaturated(int a){
		for (int i = 0; i < cHtab[a].length; i++) {
			int nb = cHtab[a][i];
			if(nb >= atomCount) continue;
			int bt = bctab[a][i].getType();
			if(bt >= 2) return true;
		}
		return false;
	}
	
	private double getPij(int i, int j){
		for(int k = 0; k < cHtab[i].length; k++){
			int nb = cHtab[i][k];
			// 0.8875 for directly bonded pairs and 0.3516 for every other pair.
			if( nb == j) return 0.8875D;
		}
		return 0.3516D;
	}
	
	private double getDistance(int i, int j){
		double d1 = xyz[i][0]-xyz[j][0];
		double d2 = xyz[i][1]-xyz[j][1];
		double d3 = xyz[i][2]-xyz[j][2];
		double sum = d1*d1+d2*d2+d3*d3;
		sum = Math.sqrt(sum);
		return sum;
	}
	
	
	private double getBij(int i, int j){
		double d = getDistance(i, j);
		double vdw_i = getVDWRadii(i);
		double vdw_j = getVDWRadii(j);
		// Overlap term: zero when the atoms are farther apart than c, else
		// π(r_i+Rprob)(c−d)(1+(r_j−r_i)/d). E.g. two sp3 carbons (1.80) 1.54 apart with Rprob 1.4:
		// c=6.4, bij ≈ 3.1416·3.2·4.86 ≈ 48.86.
		double c = vdw_i + vdw_j + 2 * Rprob;
		if(d > c) return 0.0D;
		double s1 = 3.141593D * ( vdw_i + Rprob );
		s1 *= c - d;
		double s2 = ( vdw_j - vdw_i ) / d;
		s2 = 1.0D + s2;
		s1 *= s2;
		return s1;
	}
	
	/**
	 * Approximates exposed area: the full sphere area of atom i times the product of (1 -
	 * pi*pij*bij/Si) over every overlapping atom j.
	 */
	private void calcAtomicSASA(){
		double bij, si, s1, pr;
		for(int i = 0; i < atomCount; i++){		
			si = getSi(i) ;
			pr = 1.0;
			for(int j = 0; j < atomCount; j++){
				bij = 0.0; s1 = 1.0;
				if(i != j) bij = getBij(i,j);
				if(bij > 0.0){
					// Each overlapping atom multiplies the exposed fraction by 1 − pi·pij·bij/si.
					// Continuing the example for a methyl carbon: 0.880·0.8875·48.86/128.68 ≈
					// 0.297, so the factor is about 0.703.
					s1 = getPi(i) * getPij(i,j) * bij;
					s1 /= si;
					s1 = 1.0 - s1;
					pr *= s1;
				}
			}
			aSA[i] = si * pr;
		}
	}

	private double getSi(int ai){
		double sasa_i = getVDWRadii(ai) + Rprob ;
		double s_i = sasa_i * sasa_i ;
		// Full sphere area 4πr² of the probe-inflated radius, where 12.566372 is 4π; for r=1.80
		// and Rprob 1.4, si ≈ 128.68.
		double si = 12.566372D * s_i;
		return si;
	}
	
	private void setGroups(Molecule m){
		pg = new PolarGroups(m);
		pg.setGroups();
	}
	
	public String getSymbol(int i){
		// Indices at or above atomCount are treated as hydrogen.
		if(i >= atomCount) return "H"; 
		return aSymbol[i];
	}
	
	/**
	 * retuns true if the given atom is an aromatic atom
	 * 
	 * @param atom
	 * @return false for nonaromatic atoms and for indices beyond the atom count
	 */
	protected boolean isArA(int atom) {
		if (atom >= atomCount) {
			return false;
		}
		return isArom[atom];
	}

	private boolean calc3DCoordinates(){
		atomCount = molCopy.getAtomCount();
		boolean criticalError = false;
		boolean ok = false;
		// Molecules of dimension 2 or less are cleaned with dimension argument 3 before
		// coordinates are read. A failed clean sets the critical-error flag, which is also copied
		// into chg so calcSASA and calcVDWSA see it.
		if( molCopy.getDim() <= 2 ){ //2D
			ok = Cleaner.clean(molCopy, 3, "S{fine}");
			if(!ok) criticalError = true; 
		}	
		atomArray = molCopy.getAtomArray();
		xyz = new double[atomCount][3];
		for(int i = 0; i < atomCount; i++){
			xyz[i][0] = atomArray[i].getX();
			xyz[i][1] = atomArray[i].getY();
			xyz[i][2] = atomArray[i].getZ();
		}
		chg.setCriticalErrorFlag(criticalError);
		return criticalError;
	}
	
	private void hydrogenize(){
		int IMPLICITH = molCopy.getImplicitHcount();
		// Nothing is done when there are no implicit hydrogens. Otherwise they become explicit and
		// the molecule is round-tripped through CXSMILES. An export error is printed and an
		// IOException is ignored; either way molCopy keeps the hydrogenized structure.
		if( IMPLICITH == 0 ) return;
		Hydrogenize.convertImplicitHToExplicit(molCopy, null, 16384);
		try {
			convertMolToSmiles();
		} catch (MolExportException e) {
			e.printStackTrace();
		}
	}
	
	private void convertMolToSmiles() throws MolExportException{
		try {
			String s = MolExporter.exportToFormat(molCopy,"cxsmiles");
			molCopy = MolImporter.importMol(s);
		} catch (IOException e) {}
	}

}

/*
 * Reads the ATOM records of a PDB file in two passes and builds, per chain, residues that hold
 * atom symbols and coordinates. Each residue then gets a fixed model pKa and a center point, and a
 * report goes to standard error. setAtomCount makes the first pass and counts chains, residues per
 * chain and atoms per residue. The Protein constructor sizes its arrays from those counts, and
 * readPDBFile makes the second pass and fills them, so runProteinpKa must call them in that order.
 * Alternate-location lines are taken in pairs, and both passes keep only the one with the higher
 * occupancy.
 */
package beldetia.calculations.pka;

import beldetia.formats.MolFormatException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

public class ProteinpKa{

	/**
	 * Assigned in runProteinpKa before readPDBFile, so the residue code reaching it through
	 * isTermCOOH sees the same object being filled.
	 */
	Protein prot=null;
	
	/**
	 * Number of distinct chain identifiers met by setAtomCount; the Protein constructor allocates
	 * this many structures.
	 */
	int MAX_STRUC_COUNT;
	
	
	String pPath;
	
	/**
	 * Per chain slot, the number of residues counted in the first pass, in order of first
	 * appearance of the chain.
	 */
	int[] strucResidueSize;
	int[] strucAtomSize;
	/**
	 * Atom count per [chain slot][residue slot] from the first pass; it sizes each residue's atom
	 * array and tells readPDBFile when a residue is complete.
	 */
	int[][]residueAtomSize;
	int actOccupancy;
	
	/**
	 * Shared per-line flag: getBestAltLocPos sets it and getSplittedLine reads it, so each read
	 * loop clears it before parsing a line.
	 */
	boolean altExist;
 	
	/**
	 * Returned by getAtomIndex when no atom in a residue has the requested symbol.
	 */
	final int UNKNOWN=-1;
	
	private ProteinpKa(){}
	
	
	/**
	 * Used when main got no file argument; a failure while counting is printed and leaves the
	 * count arrays as far as they got.
	 */
	private void setInitPArameters(){
		if (pPath == null) pPath="D:/MOLEKULA/protein/medium/2HPR.pdb";
		try {setAtomCount(pPath);} catch (IOException e) {e.printStackTrace();}
	}

	/**
	 * @return the maxResidueCount
	 */
	private int getMaxResidueCountOfStructure(int indx) {
		return strucResidueSize[indx];
	}


	/**
	 * @return the maxAtomCount
	 */
	private int getMaxAtomCountOfStructure(int indx) {
		return strucAtomSize[indx];
	}


	/**
	 * @return the maxStrucCount
	 */
	private int getMaxStructureCount() {
		return MAX_STRUC_COUNT;
	}

	private void seStructureCount(int sc){
		MAX_STRUC_COUNT=sc;
	}
	/**
	 * @return the residueAtomSize
	 */
	private int getAtomCountOfResidue(int strucIndex,int resIndex) {
		return residueAtomSize[strucIndex][resIndex];
	}

	
	/**
	 * Only valid after setAtomCount, because the field initializer and constructor read the counts
	 * it stores.
	 */
	public class Protein {

		ProteinStructure[] struc = new ProteinStructure[getMaxStructureCount()];
		
		/**
		 * Allocates the full nested arrays in advance: structures, then residues per structure,
		 * then atoms per residue, with every atom object created so readPDBFile only assigns
		 * fields.
		 */
		public Protein() {
			for(int i=0;i<MAX_STRUC_COUNT;i++) {
				int x=getMaxResidueCountOfStructure(i);
				int y=getMaxAtomCountOfStructure(i);
				struc[i] =new ProteinStructure();
				struc[i].atom = new AtomParameters[y];
				struc[i].residue = new ResidueParameters[x];
				for(int j=0;j<x;j++) {
					struc[i].residue[j] = new ResidueParameters();
					// y is reused here: from now on it holds the atom count of residue j, not of
					// the structure.
					y=getAtomCountOfResidue(i,j);
					struc[i].residue[j].atom=new AtomParameters[y];
					for(int k=0;k<y;k++) {
					struc[i].residue[j].atom[k]=new AtomParameters();
					}
				}
			}
		}
	}
	
	public class ProteinStructure{
		ResidueParameters[] residue;
		AtomParameters[] atom;
		String chain;
		int residueCountOfStruc;
		int atomCountOfStruc;
		int structIndex;
		
		public void setChainName(String s) {
			chain=s;
		}	
		public String getChainName() {
			return chain;
		}
		public void setResidueCount(int r) {
			residueCountOfStruc=r;
		}	
		public int getResidueCountOfStructure() {
			return residueCountOfStruc;
		}		
		public void setAtomCount(int a) {
			atomCountOfStruc=a;
		}	
		public int getMaxAtomCount() {
			return atomCountOfStruc;
		}	
		public void setAtomIndex(int aIndx,int i) {
			atom[aIndx].atomIndex=i;
		}	
		public int getAtomIndex(int aIndx) {
			return atom[aIndx].atomIndex;
		}	
		public void setResidueName(int resIndex,String resName) {
			residue[resIndex].residueName=resName;
		}	
		public String getResidueName(int resIndex) {
			return residue[resIndex].residueName;
		}	
		/**
		 * Reads the residue's name and index, so those must be set before this is called.
		 */
		public void setResidueModelpKa(int resIndex) {
		residue[resIndex].pKaModelValue=getModelpKaValue(residue[resIndex]);
		}	
		public double getResidueModelpKa(int resIndex) {
			return residue[resIndex].pKaModelValue;
		}			
		/**
		 * Compares the stored atom count with the expected count for the residue's name, so the
		 * name must already be set.
		 */
		public void setResidueAtomSize(int resIndex,int aSize) {
			residue[resIndex].atomSize=aSize;
			residue[resIndex].sizeFlag=checkExpectedResidueSize(residue[resIndex],aSize);
		}	
		public boolean isResidueModelSizeCorrect(int resIndex) {
		return residue[resIndex].sizeFlag;
		}		
		public int getResidueAtomSize(int resIndex) {
		return residue[resIndex].atomSize;
		}			
		
	}
	
	/**
	 * One residue of a chain; its atom array is sized from the first pass and filled in file order
	 * by readPDBFile.
	 */
	public class ResidueParameters{
		AtomParameters[] atom;
		double pKaModelValue;
		double[] centerPoint;
		String residueName;
		int atomSize;
		int firstAtom;
		int residueIndex;
		int structIndex;
		boolean sizeFlag;
		
		public void setResidueName(String resName) {
			residueName=resName;
		}			
		public void setResidueFirstAtomIndex(int aIndx) {
			firstAtom=aIndx;
		}		
		public int getResidueFirstAtomIndex() {
			return firstAtom;
		}	
		public String getResidueName() {
			return residueName;
		}	
		public void setResidueIndex(int rIndx) {
			residueIndex=rIndx;
		}	
		public void setAtomSizeOfResidue(int aSize) {
			atomSize=aSize;
			sizeFlag=checkExpectedResidueSize(this,aSize);
		}			
		public boolean isResidueModelSizeCorrect() {
			return sizeFlag;
		}		
		public int getAtomSizeOfResidue() {
			return atomSize;
		}			
		
		public void setResiduepKaValue() {
			pKaModelValue=getModelpKaValue(this);
		}		
		public void setResidueCenterPoint() {
			centerPoint=setResidueCT(this);
		}	
		public double[] getResidueCenterPoint() {
			return centerPoint;
		}		
		
		public void setAtomSymbol(int aIndx,String s) {
			atom[aIndx].atomSymbol=s;
		}			
		public String getAtomSymbol(int aIndx) {
			return atom[aIndx].atomSymbol;
		}			
		/**
		 * Returns only the first atomSize symbols; before the size is set this gives an empty
		 * array.
		 */
		public String[] getAtomSymbolsOfResidue() {
			String[] y = new String[atomSize];
			for(int i=0;i<atomSize;i++) {
				y[i]=atom[i].atomSymbol;
			}
			return y;
		}		
		
		public void setAtomIndex(int aIndx,int i) {
			atom[aIndx].atomIndex=i;
		}	
				
		public void setAtomX(int aIndx,double x) {
			atom[aIndx].x=x;
		}	
		public void setAtomY(int aIndx,double y) {
			atom[aIndx].y=y;
		}	
		public void setAtomZ(int aIndx,double z) {
			atom[aIndx].z=z;
		}		
		
		public void setAtomResidueName(int aIndx,String s) {
			atom[aIndx].residueSymbol=s;
		}	
				
		public void setAtomResidueIndex(int aIndx,int rIndx) {
			atom[aIndx].residueIndex=rIndx;
		}	
		public int getAtomResidueIndex(int aIndx) {
			return atom[aIndx].residueIndex;
		}	
		public void setStructIndexOfResidue(int sIndex) {
			structIndex=sIndex;
		}	
		public int getStructIndexOfResidue(){
			return structIndex;
		}			

				
	}
	
	public class AtomParameters{
		
		int residueIndex;
		int atomIndex;
		String atomSymbol;
		String residueSymbol;
		double x;
		double y;
		double z;
		
	}
	
	/**
	 * The expected count is one higher when the residue is the last of its chain. A name not in
	 * the list leaves a at 0, so the check holds only for a size of 0. Example: a LYS in mid-chain
	 * with 9 atoms gives true, and as the last residue it needs 10.
	 */
	private boolean checkExpectedResidueSize(ResidueParameters r , int modelSize) {
		String s=r.getResidueName();
		boolean t=false;
		//Check Cter
		if(isTermCOOH(r))t=true;
			
		int a=0;
		if(s.equals("ARG"))a=(t)?12:11;
			else if(s.equals("HIS"))a=(t)?11:10;
				else if(s.equals("LYS"))a=(t)?10:9;
					else if(s.equals("ASP"))a=(t)?9:8;
						else if(s.equals("GLU"))a=(t)?10:9;
							else if(s.equals("SER"))a=(t)?7:6;
								else if(s.equals("THR"))a=(t)?8:7;
									else if(s.equals("ASN"))a=(t)?9:8;
										else if(s.equals("GLN"))a=(t)?10:9;
											else if(s.equals("CYS"))a=(t)?7:6;
												else if(s.equals("SEC"))a=(t)?7:6;	
													else if(s.equals("GLY"))a=(t)?5:4;
														else if(s.equals("PRO"))a=(t)?8:7;
															else if(s.equals("ALA"))a=(t)?6:5;
																else if(s.equals("VAL"))a=(t)?8:7;
																	else if(s.equals("ILE"))a=(t)?9:8;
																		else if(s.equals("LEU"))a=(t)?9:8;
																			else if(s.equals("MET"))a=(t)?9:8;
																				else if(s.equals("PHE"))a=(t)?12:11;
																					else if(s.equals("TYR"))a=(t)?13:12;
																						else if(s.equals("TRP"))a=(t)?15:14;
				
		if(a==modelSize) return true;
		
		return false;
	}

	/**
	 * Terminal checks come first, so a residue at either end of the chain gets the terminal value
	 * whatever its name. Example: a last-residue ASP gives 3.2, not 3.8. Names with no entry give
	 * NaN.
	 */
	private double getModelpKaValue(ResidueParameters r) {
		String s=r.getResidueName();
		if(isTermCOOH(r))return 3.2;	
		if(isTermNH2(r))return 8;	
		if (s.equals("ASP"))return 3.8;
		if (s.equals("GLU"))return 4.5;
		if (s.equals("CYS"))return 9;
		if (s.equals("TYR"))return 10;
		if (s.equals("LYS"))return 10.5;
		if (s.equals("ARG"))return 12.5;
		if (isSurfaceHis())return 6.5;
		if (isBuriedHis())return 6.5;
		if (s.equals("GLN"))return Double.NaN;

		return Double.NaN;
	}
	
	/**
	 * Uses the residue count stored on the chain, which readPDBFile sets when the chain is first
	 * met.
	 */
	private boolean isTermCOOH(ResidueParameters r){
		int sIndex=r.getStructIndexOfResidue();
		if(r.residueIndex==getResidueCountOfStructure(sIndex)-1)return true;
		return false;
	}

	private boolean isTermNH2(ResidueParameters r){
		if(r.residueIndex==0)return true;
		return false;
	}
	private boolean isSurfaceHis(){
		return false;
	}
	private boolean isBuriedHis(){
		return false;
	}
	private int getResidueCountOfStructure(int sIndex){
		return prot.struc[sIndex].getResidueCountOfStructure();
	}
	
	/**
	 * Residues outside the listed names keep the zero-filled array, so their center is {0,0,0}. A
	 * helper that cannot find its atoms returns null, which becomes a NaN triple.
	 */
	private double[] setResidueCT(ResidueParameters r) {
	
		String s=r.residueName;
		double[] a={Double.NaN,Double.NaN,Double.NaN};
		double[] CT = new double[3];
		
		//Check Cter
		if(isTermCOOH(r)) CT=setCter(r);
		//Check Nter
		else if(isTermNH2(r)) CT=setNter(r);
		else if(s.equals("ASP")) CT=setCTASP(r);
			else if(s.equals("GLU")) CT=setCTGLU(r);
				else if(s.equals("CYS")) CT=setCTCYS(r);
					else if(s.equals("TYR")) CT=setCTTYR(r);
						else if(s.equals("LYS")) CT=setCTLYS(r);
							else if(s.equals("ARG")) CT=setCTARG(r);
								else if(isSurfaceHis()||isBuriedHis()) {}
		
		if(CT==null) return a;
		return CT;
	}
	/**
	 * Linear scan over the residue's first atomSize symbols; the first exact match wins.
	 */
	private int getAtomIndex(ResidueParameters r,String type) {
		int modelSize=r.getAtomSizeOfResidue();
		String s="";
		
		for(int i = 0; i < modelSize;i++){
			s=r.getAtomSymbol(i);
			if(s.equals(type))return i;
			
		}
		return UNKNOWN;
		
	}
	/**
	 * Midpoint of the two carboxyl oxygens; both must be present or the result is null.
	 */
	private double[] setCter(ResidueParameters r) {
		//Check Cter
		int i=getAtomIndex(r,"OXT");
		int j=getAtomIndex(r,"O");
		if(i!=UNKNOWN&&j!=UNKNOWN) return vectorScaling(getSumOfVectors(r.atom[i],r.atom[j]),0.5);
		
		return null;
		
	}	
	/**
	 * Summing an atom with itself and halving gives that atom's own coordinates. Example: N at
	 * (2,4,6) sums to (4,8,12) and scales back to (2,4,6).
	 */
	private double[] setNter(ResidueParameters r) {
		int i=getAtomIndex(r,"N");
		if(i==UNKNOWN) return null;
		
		return vectorScaling(getSumOfVectors(r.atom[i],r.atom[i]),0.5);
		
	}
	
	/**
	 * Midpoint of the two side-chain oxygens, e.g. (1,0,0) and (3,2,0) give (2,1,0).
	 */
	private double[] setCTASP(ResidueParameters r) {
		int i=getAtomIndex(r,"OD1");
		int j=getAtomIndex(r,"OD2");
		if(i!=UNKNOWN&&j!=UNKNOWN) return vectorScaling(getSumOfVectors(r.atom[i],r.atom[j]),0.5);
		
		return null;
		
	}
	
	private double[] setCTGLU(ResidueParameters r) {
		int i=getAtomIndex(r,"OE1");
		int j=getAtomIndex(r,"OE2");
		if(i!=UNKNOWN&&j!=UNKNOWN) return vectorScaling(getSumOfVectors(r.atom[i],r.atom[j]),0.5);
		
		return null;
		
	}	
	/**
	 * Single-atom center, computed the same way as setNter, so it equals the coordinates of the
	 * found atom.
	 */
	private double[] setCTCYS(ResidueParameters r) {
		int i=getAtomIndex(r,"SG");
		if(i==UNKNOWN) return null;
		
		return vectorScaling(getSumOfVectors(r.atom[i],r.atom[i]),0.5);
		
	}	
	private double[] setCTTYR(ResidueParameters r) {
		int i=getAtomIndex(r,"OH");
		if(i==UNKNOWN) return null;
		
		return vectorScaling(getSumOfVectors(r.atom[i],r.atom[i]),0.5);
		
	}	
	private double[] setCTLYS(ResidueParameters r) {
		int i=getAtomIndex(r,"NZ");
		if(i==UNKNOWN) return null;
		
		return vectorScaling(getSumOfVectors(r.atom[i],r.atom[i]),0.5);
		
	}
	private double[] setCTARG(ResidueParameters r) {
		int i=getAtomIndex(r,"CZ");
		if(i==UNKNOWN) return null;
		
		return vectorScaling(getSumOfVectors(r.atom[i],r.atom[i]),0.5);
		
	}	
	private double[] getSumOfVectors(AtomParameters a,AtomParameters b) {
		double[] v=new double[3];
		v[0]=a.x+b.x;
		v[1]=a.y+b.y;
		v[2]=a.z+b.z;
		return v;
	}	
	private double[] getDiffOfVectors(AtomParameters a,AtomParameters b) {
		double[] v=new double[3];
		v[0]=a.x-b.x;
		v[1]=a.y-b.y;
		v[2]=a.z-b.z;
		return v;
	}		
	/**
	 * Scales in place and returns the same array.
	 */
	private double[] vectorScaling(double[] v,double fact) {
		for(int i=0;i<v.length;i++){
			v[i]*=fact;
		}
		return v;
	}
	private double getVectorLength(AtomParameters a) {
		double x=a.x,y=a.y,z=a.z;
		double r=Math.sqrt((x*x+y*y+z*z));
		return r;
	}	
	/**
	 * Prints centerPoint of every counted residue, so each one must have been finalized by
	 * readPDBFile.
	 */
	private void printReport() {
		System.err.println("===============Protein statistic===============");
		System.err.println("MAX. STRUC. COUNT = "+MAX_STRUC_COUNT);
		System.err.println();
		for(int i=0;i<MAX_STRUC_COUNT;i++) {
			System.err.println("Structure Chain Name = "+prot.struc[i].getChainName());
			System.err.println("Max residue count= "+prot.struc[i].getResidueCountOfStructure());
			System.err.println("Max atom count= "+prot.struc[i].getMaxAtomCount());
			
			System.err.println("===============Type of Residues================ ");
			for(int j=0;j<prot.struc[i].getResidueCountOfStructure();j++) {
				System.err.print((j+1)+" "+prot.struc[i].residue[j].getResidueName()+" ");
				// The bracket marks a residue whose atom count differs from the expected count for
				// its name.
				if(!prot.struc[i].residue[j].isResidueModelSizeCorrect()) System.err.print("MISSING RESIDUE ATOM!");
				if((j+1)%10==0)	System.err.println();
				System.err.println("pKa= "+prot.struc[i].getResidueModelpKa(j)+" CT= "
				+prot.struc[i].residue[j].centerPoint[0]+" "+prot.struc[i].residue[j].centerPoint[1]+" "+prot.struc[i].residue[j].centerPoint[2]+" ");					
			}
			System.err.println();
			System.err.println("==================Atoms of residues============");

			for(int j=0;j<prot.struc[i].getResidueCountOfStructure();j++) {				
				String[] as=prot.struc[i].residue[j].getAtomSymbolsOfResidue();
				System.err.print((j+1)+" ");
				for(int k=0;k<prot.struc[i].residue[j].getAtomSizeOfResidue();k++) {
					System.err.print(as[k]+ " ");					
				}	
				System.err.println();
			}			
			System.err.println();
		}

	}	
	/**
	 * Order matters: counting fixes the array sizes, Protein allocates them, the second read fills
	 * them, and the report reads the result.
	 */
	public void runProteinpKa(){
		setInitPArameters();
		
		prot=new Protein();
		readPDBFile(pPath,prot);
		printReport();

	}
	
	/**
	 * First pass over the file. It uses the same line selection as readPDBFile so both passes
	 * agree on chains, residues and atom counts.
	 */
	private void setAtomCount(String fileName) throws IOException {
		int ac=0;
		int k=0;
		
		FileReader fr = new FileReader(fileName);
		BufferedReader br = new BufferedReader(fr);
		String line = br.readLine();
		
		// Chain identifiers seen so far, pre-filled with empty strings so isChainFindYet can
		// compare every slot.
		String[] chainType=new String[128];
		
		for(int i=0;i<128;i++)chainType[i]="";
		
		int actStruc=0;
		String actResIndex="";
		
		strucResidueSize=new int[128];
		strucAtomSize=new int[128];
		
		// Starting bounds of residueAtomSize; they grow as needed as described below.
		int maxStruc=4;
		int maxRes=256;
		residueAtomSize=new int[maxStruc][maxRes];
		
		String[] ll= new String[2];
		int x=0;
		while (line!=null) {
			altExist=false;
			String[] ss=getBestAltLocPos(line);
			// Alternate-location lines are held until a pair is complete. The first goes into
			// ll[0] and reading continues, and the second triggers the choice.
			if(altExist) {
				ll[x]=line;
				if(x++<1) {
					line=br.readLine();
					continue;
				}
				// The chosen line replaces ss, so the alternate with the higher occupancy is counted.
				ss=getBestLine(ll,2);
				x=0;
			}
			
			//Selecting of Atom line and counting them
			if(ss!=null) {
				ac++;
				// A chain identifier not seen before opens the next chain slot and restarts
				// residue change detection.
				if(!isChainFindYet(chainType,ss[4]))	{
					chainType[k]=ss[4];
					actStruc=k;
					actResIndex="";
					k++;
				}

				
				// A new residue begins whenever the residue sequence token differs from the
				// previous counted line.
				if(!(actResIndex.equals(ss[5]))) {
					strucResidueSize[actStruc]++;
					actResIndex=ss[5];
				}
				// Residue slot is the order in which the residue appears in this chain, counted
				// from 0, so gaps in the numbering leave no empty slots.
				int y =strucResidueSize[actStruc]-1;
				int[]w= getNewIndex(actStruc,y,maxStruc,maxRes);
				// The grid grows only when an index reaches the current bound, e.g. residue slot
				// 256 with maxRes 256 grows to 306 (steps of 50) and chain 4 with maxStruc 4 grows
				// to 6 (steps of 2); slots and chains grow by one at a time, so a single step is
				// enough.
				if(w[0]==maxStruc&&w[1]==maxRes)  residueAtomSize[actStruc][y]++;
												else {
													residueAtomSize=reSize(w[0],w[1],maxStruc,maxRes,residueAtomSize);
													residueAtomSize[actStruc][y]++;
													maxStruc=w[0];
													maxRes=w[1];
												}
				strucAtomSize[actStruc]++;
			}
			line = br.readLine();
		}
		fr.close();
		br.close();
		// The number of distinct chains becomes the structure count.
		seStructureCount(k);

	}
	
	/**
	 * Returns the current bounds unchanged when both indices fit. Otherwise it returns the grown
	 * bounds for the caller to pass to reSize.
	 */
	private int[] getNewIndex(int as,int ar, int ms, int mr) {
		int[] w=new int[2];
		w[0]=ms;
		w[1]=mr;
		if(as<ms&&ar<mr) return w;	
		if(as>=ms) ms+=2;
		if(ar>=mr) mr+=50;
		w[0]=ms;
		w[1]=mr;
		return w;
	}
	
	/**
	 * Copies the old oS by oR block into a new nS by nR array, whose extra cells start at zero.
	 */
	private int[][] reSize(int nS,int nR, int oS, int oR,int[][] aa) {
		int[][] a = new int[nS][nR];
		for(int i=0;i<oS;i++)
			for(int j=0;j<oR;j++)a[i][j]=aa[i][j];
		return a;	
	}
	
	/**
	 * Returns true only for an exact match with a stored identifier.
	 */
	private boolean isChainFindYet(String[] a, String s) {
		for(int i=0;i<a.length;i++) {
			if(a[i].equals(s))return true;
		}
		return false;
	}	
	

	/**
	 * @param args
	 * @throws MolFormatException 
	 * @throws IOException 
	 */
	public static void main(String[] args) throws MolFormatException, IOException {
		ProteinpKa ppKa =new ProteinpKa();
		if (args.length > 0) ppKa.pPath = args[0];
		ppKa.runProteinpKa();
	}
	
	/**
	 * Second pass, filling the pre-sized Protein. Atoms are written in order into the current
	 * residue. When the running atom index reaches that residue's counted size, the residue is
	 * finalized and the index restarts at 0. A missing file or read error ends the fill silently.
	 */
	private void readPDBFile(String fileName, Protein prot){
		
		String[] chainType=new String[128];
		String[] ll= new String[2];
		
		for(int i=0;i<128;i++)chainType[i]="";
		
		
		try{
			 
			FileReader fr = new FileReader(fileName);
			BufferedReader br = new BufferedReader(fr);
			String line = br.readLine();
	         int i=0;

	         
	         int x=0,sc=0,actStruc=0,actAtom=0,actResIndx=0;
	         String actResSeq="";
	         while (line!=null){
	        	 	altExist=false;
	        	 	
					String[] ss=getBestAltLocPos(line);
					if(altExist) {
						ll[x]=line;
						if(x++<1) {
							line=br.readLine();
							continue;
						}
						ss=getBestLine(ll,2);
						x=0;
					}

					if(ss!=null) {
						if(!isChainFindYet(chainType,ss[4]))	{
							chainType[sc]=ss[4];
							actStruc=sc;
							// Set to -1 so the first residue of the new chain becomes slot 0 after
							// the increment below.
							actResIndx=-1;
							actResSeq="";
							prot.struc[actStruc].setChainName(ss[4]);
							// Stores the counted residue total on the chain before any residue is
							// finalized, because isTermCOOH reads it.
							prot.struc[actStruc].setResidueCount(getMaxResidueCountOfStructure(actStruc));
							prot.struc[actStruc].setAtomCount(getMaxAtomCountOfStructure(actStruc));
							
							sc++;
						}
						if(!actResSeq.equals(ss[5])) {
							actResIndx++;
							actResSeq=ss[5];
						}
						if(actResIndx==12)System.err.println("TYYYYYYYYYYYYYYy");
						prot.struc[actStruc].residue[actResIndx].setAtomSymbol(actAtom,ss[2]);
						prot.struc[actStruc].residue[actResIndx].setAtomResidueName(actAtom,ss[3]);
						prot.struc[actStruc].residue[actResIndx].setAtomResidueIndex(actAtom,actResIndx);
						prot.struc[actStruc].residue[actResIndx].setAtomX(actAtom,Double.parseDouble(ss[6]));
						prot.struc[actStruc].residue[actResIndx].setAtomY(actAtom,Double.parseDouble(ss[7]));
						prot.struc[actStruc].residue[actResIndx].setAtomZ(actAtom,Double.parseDouble(ss[8]));		  

						// Example: a residue counted with 8 atoms is finalized on its eighth line,
						// when actAtom is 7.
						if(actAtom>=getAtomCountOfResidue(actStruc,actResIndx)-1) {
							// Index and chain slot are set first because the pKa and center
							// lookups test terminal position from them. The name is set before the
							// size so the expected-size check can read it.
							prot.struc[actStruc].residue[actResIndx].setResidueIndex(actResIndx);
							prot.struc[actStruc].residue[actResIndx].setStructIndexOfResidue(actStruc);
							prot.struc[actStruc].residue[actResIndx].setResidueName(ss[3]);
							prot.struc[actStruc].residue[actResIndx].setAtomSizeOfResidue(getAtomCountOfResidue(actStruc,actResIndx));
							
							prot.struc[actStruc].residue[actResIndx].setResiduepKaValue();						
							prot.struc[actStruc].residue[actResIndx].setResidueCenterPoint();
														
							actAtom=0;
						}else actAtom++;
						i++;
					}
					line=br.readLine();
	         }
	         fr.close();
	         br.close();
		}catch(FileNotFoundException e){}
		catch(IOException e){}
	}
	
	/**
	 * Fixed-column slice of the atom name area of a record.
	 */
	private String getKeyAtom(String line){
		String keyAtom=getSubString(line,13,16);
		return keyAtom;
	}
	/**
	 * Parses a fixed-column slice as the occupancy; a line whose slice is not a number throws
	 * NumberFormatException.
	 */
	private double getOccupancy(String line){
		String oc=getSubString(line,55,60);
		double occupancy=Double.parseDouble(oc);
		return occupancy;
	}
	/**
	 * The record name must be "ATOM" padded to six characters, so HETATM and other records are
	 * skipped.
	 */
	private boolean isAtomLine(String line) {
		if(line.length()<6) return false;
		String a=getSubString(line,0,6);
		if(!a.equals("ATOM  ")) return false;
		return true;
	}

	
	/**
	 * Returns null for lines that are not ATOM records. A non-blank alternate-location column sets
	 * altExist before splitting, which changes how getSplittedLine repairs the tokens.
	 */
	private String[] getBestAltLocPos(String line) throws IOException{
			
			if(!isAtomLine(line))return null;
			
			String altLoc=getSubString(line,16,17);
					
			if(altLoc.equals(" ")) return getSplittedLine(line);

			altExist=true;

			return getSplittedLine(line);
	}
	
	private String[] getBestLine(String[] lines,int count) {
		double occ=0.00;
		int bestLine=0;
		for(int j=0;j<count;j++) {
			double y=getOccupancy(lines[j]);
			if(occ<y)	{
				occ=y;
				bestLine=j;
			}					
		}
		String[] ss = getSplittedLine(lines[bestLine]);
		return ss;
	}
	
	
	/**
	 * Splits on whitespace. From the way callers use the tokens, index 2 is the atom name, 3 the
	 * residue name, 4 the chain, 5 the residue number and 6 to 8 the coordinates.
	 */
	private String[] getSplittedLine(String line) {
	StringTokenizer st=new StringTokenizer(line);
	int i=0;
	String s=(String)st.nextElement();
	String[] ss=null;
	//Selecting of Atom line and counting them

		if(s.equals("ATOM")) {
		ss=new String[12];
		
		ss[i]= s;
		while (st.hasMoreElements()) {				
			i++;
			s = (String)st.nextElement();
			ss[i]= s;
			} 

		}
		// The alternate-location character has no column gap around it, so it fuses with a
		// neighbouring token. Example: "OD1AASP" has length 7, so later tokens shift right, the
		// residue becomes "ASP" and the atom becomes "OD1". In "CA" "ALYS", the four-character
		// residue token is trimmed to "LYS".
		if(altExist) {
			
			int L=ss[3].length();
			int L2=ss[2].length();
			if(L2>3) {
				for(int k=11;k>3;k--) {
					ss[k]=ss[k-1];
				}		
				ss[3]=ss[2].substring(((L2-3)), (L2));
				ss[2]=ss[2].substring(0,(L2-4));
			}
			else  if(L==4) ss[3]= ss[3].substring(L-3,L);
		}
		
		return ss;
	}
	
	//Functions
	private static int findWord(String word, String s) {

		int  l= word.length();
		for(int i=0;i<(s.length()-(l));i++) {
			String ss=ProteinpKa.getSubString(s,i,i+l);
			if(ss.equals(word)) return i;
		}
		
		return -1;

	}
	/**
	 * Returns the first index of a within b, or -1.
	 */
	private static int Pos(String a,String b){
		int y=b.indexOf(a);
		return y;

		}
	private static String getSubString(String s, int pos1, int pos2){
		s=s.substring(pos1,pos2);
		return s;		
	}
	/**
	 * Replaces every occurrence of old with nnew.
	 */
	private static String replaceCharcter(String a,String nnew, String old){
		String s=a.replace(old,nnew);
		return s;
	}

}

/*
 * Turns a molecule graph's type-4 (aromatic) bonds into an explicit pattern of single and double
 * bonds. For each aromatic atom it works out, from element, charge, table length and aromatic
 * neighbour count, how many single and double aromatic bonds the atom must end with and how many
 * pi electrons it adds. It then fills a per-atom table of bond types. Forced deductions come
 * first, then an ordered list of seeding rules, until every aromatic atom is complete or a pass
 * limit is reached. The result is checked against the expected counts, bonds in failed islands are
 * left unchanged, and the rest are written into the bond flags. All working state sits in instance
 * fields that initDearoma rebuilds for the current graph, and createAll repeats the run on clones
 * with one key bond forced to each allowed type.
 */
package beldetia.core.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.util.moleculeutil.MoleculeGraphUtil;

public class DearomatizePlus {
	
	/**
	 * Union graph that every step works on; setMolecule replaces it, and setAgain points it at a
	 * clone in oMol.
	 */
	MoleculeGraph mol;
	/**
	 * Clones of the input used by createAll: one per key bond slot, plus one more for each type-3
	 * key bond, whose second alternative needs its own copy.
	 */
	Molecule [] oMol;
	
	MolAtom[] atomArray;
	/**
	 * Per-atom neighbour table from MoleculeGraphUtil; entries at or above atomCount are not atom
	 * indices, so most loops range-check them before indexing per-atom arrays.
	 */
	int[][] cHtab;
	/**
	 * bctab[i][j] is the bond joining atom i and cHtab[i][j], so both tables share slot positions.
	 */
	MolBond[][] bctab;
	/**
	 * Working bond type per cHtab slot, always written from both ends: EMPTY for an undecided
	 * type-4 bond, 1 or 2 once decided, the original type for other bonds, and KNOWN (1) for
	 * entries that are not atom indices.
	 */
	int[][] newbHtab;
	/**
	 * True once no slot of the atom is EMPTY; atoms without an aromatic bond start as true.
	 */
	boolean[] fixed;
	
	/**
	 * Scratch outputs of getCrossArANbCount; setFixableCrossBenzeneBond reads actAtom1 between two
	 * such calls, so their order matters.
	 */
	int actAtom1;
	int actAtom2;
	
	int [][] expectedBC; //[i][0] := single bond   [i][1] := double bond
	/**
	 * 1 for each aromatic atom whose decided single and double counts differ from expectedBC,
	 * filled by isBondSettingCorrect.
	 */
	int[] DearaFailed;
	/**
	 * Island index per atom: UNKNOWN (-1) means setBonds may write the atom's bonds, while any
	 * index of 0 or more marks a failed island that setBonds skips. checkHuckelRule first numbers
	 * every island, then resets the good ones to UNKNOWN.
	 */
	int[]fAraIsland;
	
	/**
	 * Pi electrons each aromatic atom is expected to add; summed per island and per ring for the
	 * 4n+2 test.
	 */
	int[] expectedPieC;
	boolean[] spiroArA;
	boolean[] tArA;
	int [] islandPieC;
	/**
	 * 1 for fusion atoms, meaning three or more aromatic neighbours through type-4 bonds; set by
	 * setCrossAraAtom.
	 */
	int[] crossArA;
		
	int atomCount;
	/**
	 * Atoms with an aromatic bond; when zero, every entry point returns at once with success.
	 */
	int aCount;
	/**
	 * Raised each time a helper marks an atom fixed; setAraBonds stops once it reaches aCount.
	 */
	int fixingCount;
	/**
	 * Set when a step completes an atom; a pass that leaves it false makes setAraBonds reseed
	 * through setStartAtom.
	 */
	boolean fixingFlag;
	
	/**
	 * Far-end neighbour of the double bond found by the latest isArAOxideLike call; it is only
	 * meaningful right after that call returns true.
	 */
	int AraOxNb;
	int[] araAtom;
	/**
	 * SSSR rings as atom-index arrays; loaded by huckelCheck, createAll and setAgain, and not read
	 * on the plain dearomatize path.
	 */
	int[][] rings;
	/**
	 * While true, initDearoma runs checkHuckelRule, so islands failing the pi test keep their
	 * index and setBonds leaves them unchanged.
	 */
	boolean huckelCheck = false;
	int islandCount;
	/**
	 * Running pi total of the island being flooded by setFogyIsland; checkHuckelRule resets it
	 * before each island.
	 */
	int actPieCount;
	
	/**
	 * Set by isEnvCorrect when a decided slot leads to an atom flagged in spiroArA; setAraBonds
	 * then skips that atom for the current pass.
	 */
	boolean missedAra;

	/**
	 * Marks an undecided type-4 slot in newbHtab; it differs from every bond type written there,
	 * so isFixedAtom can test for it.
	 */
	final int EMPTY = -100;
	final int FAILED = 1;
	
	final int UNKNOWN = -1;
	final int KNOWN = 1;
	
	/**
	 * Set when an atom that still expects no single bond has an element the second table of
	 * setExpectedAraBondCount does not cover.
	 */
	boolean UNKNOWN_ATOM;
	/**
	 * Reset to true by initDearoma and cleared by setBonds when a bond between aromatic atoms lies
	 * in a failed island.
	 */
	boolean isDearomatizationSuccessful;
	
	int[] dist;
	int [] sphere;
	int sphereSize;
	
	boolean repeat;
	int repeatCount = 0;
	
	/**
	 * Key bonds from setKeyBonds, one per disjoint atom pair, with trailing null slots; keyBtype
	 * holds 2 or 3 for each, where 3 means both single and double are tried.
	 */
	MolBond[] keyb;
	int[] keyBtype;
	
	/**
	 * Dearomatizes the union graph of m in place; returns false when setBonds met a bond in a
	 * failed island.
	 */
	public  boolean dearomatize(MoleculeGraph m){
		setMolecule(m);
		return dearomatizePlus();	
	}
	
		
	/**
	 * Same run as dearomatize, but with rings loaded and the 4n+2 filter on, so bonds of failing
	 * islands stay unchanged and the result is false. The flag is cleared afterwards so later
	 * calls on this instance are unaffected.
	 */
	public  boolean huckelCheck(MoleculeGraph m){
		setMolecule(m);
		setRings();
		huckelCheck=true;
		dearomatizePlus();
		huckelCheck=false;
		return isDearomatizationSuccessful;
	}
	
	
	/**
	 * Lists alternative assignments by forcing each key bond to a type before the general solver
	 * runs, printing each result's SMILES to standard error.
	 */
	public  boolean createAll(MoleculeGraph m){		
		setMolecule(m);
		setRings();
		
		initDearoma();
		if (aCount==0)return isDearomatizationSuccessful;			
		
		setKeyBonds();
		
		// The clones are made before any run writes bond types, so every later run starts from the
		// input's bonds.
		Molecule molecule = (Molecule) m;
		// Counts the type-3 key bonds, each of which needs one extra clone for its second
		// alternative.
		int c = 0;
		for (int i = 0; i < keyb.length; i++) {
			if (keyBtype[i] == 3) {
				c++;
			}
		}
		oMol = new Molecule[keyb.length + c];
		for (int i = 0; i < keyb.length + c; i++) {
			oMol[i] = molecule.cloneMoleculeWithDocument();
		}

		// k walks keyb, and step indexes oMol, advancing once per run. Example with key types
		// [2,3]: the first run works on m, the second on oMol[1] with bond 1 double, the third on
		// oMol[2] with bond 1 single.
		int k = 0;
		int step = 0;
		
		while (k <keyb.length) {			
			// Null slots lie past the last key bond found; the loop still visits them, and
			// setAgain ignores them.
			if(keyb[k]!=null) {
				if(keyBtype[k]<3) {
					dearomatizePlus(k,keyBtype[k]);				
					printo();
				}
				else {
					// A type-3 key bond runs twice: double first on the current graph, then single
					// after setAgain loads the next clone.
					dearomatizePlus(k,2);
					printo();					
					step++;
					setAgain(k,step);
					dearomatizePlus(k,1);			
					printo();					
				}				
			}
			k++;
			step++;
			// Loads the clone for the next key bond. setAgain rebuilds all working state,
			// including keyb from that clone, so index k is read from a freshly computed list.
			setAgain(k,step);
		}
		
		return isDearomatizationSuccessful;
	}
	
	
	private void printo() {
		Molecule molecule = (Molecule) mol;
		System.err.println("acount= " +aCount + "  " +   molecule.toFormat("smiles"));		
	}
	
	
	/**
	 * Only acts when bondCount names a real key bond; otherwise the current state is kept.
	 */
	private void setAgain(int bondCount,int step){
		if(bondCount<keyb.length&&keyb[bondCount]!=null){
			setMolecule(oMol[step]);			
			setRings();		
				
			initDearoma();				
			setKeyBonds();
			
		}		
	}
	
	
	private void setMolecule(MoleculeGraph m){		
		mol = m.getGraphUnion();
	}
	
	
	/**
	 * Full run with no bond forced: initialise, then solve unless nothing is aromatic.
	 */
	private boolean dearomatizePlus(){
		initDearoma();		
		if (aCount==0)return isDearomatizationSuccessful;				
		setAraBonds();		
		return isDearomatizationSuccessful;
	}
	
	
	/**
	 * Expects initDearoma and setKeyBonds to have prepared the current graph, as createAll and
	 * setAgain do.
	 */
	private boolean dearomatizePlus(int indx,int bt){
		if (aCount==0)return isDearomatizationSuccessful;	

		setPredefinedBond(indx,bt);
	
		setAraBonds();		
		return isDearomatizationSuccessful;
	}
	
	
	private void setRings(){
		rings = mol.getSSSR();
	}
	

	private void initDearoma(){

		atomCount = mol.getAtomCount();
		fixed = new boolean[atomCount];
		atomArray = mol.getAtomArray();
		spiroArA = new boolean[atomCount];
		tArA = new boolean[atomCount];
		araAtom = new int[atomCount];
		fAraIsland = new int[atomCount];
		// No atom belongs to a failed island yet.
		for(int w=0; w<atomCount; w++){
			fAraIsland[w]=-1;
		}
		
		fixingCount = 0;
		isDearomatizationSuccessful=true;
		aCount = 0;
		for (int i = 0; i < atomCount; i++) {
			// Atoms without an aromatic bond are fixed from the start, so loops looking for
			// unfinished atoms skip them.
			if (atomArray[i].hasAromaticBond()) {
				aCount++;
				fixed[i] = false;
				spiroArA[i] = false;
				tArA[i]=false;				
				araAtom[i] = KNOWN;
			} else {
				fixed[i] = true;
			}
		}
		
		// Allocated fresh on each call, so counts from an earlier molecule never carry over.
		expectedBC = new int[atomCount][2];
		expectedPieC = new int[atomCount];
		
		if (aCount==0)return ;
		
		cHtab = MoleculeGraphUtil.createCHTable(mol);
		bctab = MoleculeGraphUtil.createBondConnectionTable(mol);
		newbHtab = new int[atomCount][];
		
		crossArA=new int[atomCount];
		// Fusion atoms are marked once here; many later seeding and deduction rules branch on
		// crossArA.
		for(int i = 0; i < atomCount; i++){
			if(araAtom[i] == 1) {
				setCrossAraAtom(i);
			}
		}		

		// fog records whether any type-4 bond exists; without one there is nothing to assign, and
		// expected counts are not computed.
		boolean fog = false;
		for (int i = 0; i < atomCount; i++) {
			newbHtab[i] = new int[cHtab[i].length];

			for (int j = 0; j < cHtab[i].length; j++) {
				int nb = cHtab[i][j];
				// Entries that are not atom indices get KNOWN, so isFixedAtom treats them as
				// decided and isEnvCorrect counts them as set.
				if (nb < atomCount && nb >= 0) {
					int bt = bctab[i][j].getType();
					// Only type-4 bonds become EMPTY; other bonds keep their type, which
					// isEnvCorrect reads when looking for an existing double bond.
					if (bt == 4) {
						newbHtab[i][j] = EMPTY;
						fog = true;
					}
					else{
						newbHtab[i][j]=bt;
					}
				}
				else{
					newbHtab[i][j]=KNOWN;
				}
			}
		}

		if (!fog)
			return;
		else{
			setExpectedAraBondCount();
			if(huckelCheck&&!checkHuckelRule())return;
		}		
	}
	
	
	/**
	 * Splits aromatic atoms into islands. An island is kept only if it is a ring system and either
	 * its pi total satisfies 4n+2 or every SSSR ring wholly inside it does. Example: benzene gives
	 * 6 carbons at 1 each, and 6 % 4 == 2, so it is kept. Returns true on every path.
	 */
	private boolean checkHuckelRule(){
		islandCount =0;

		int[] goodIslandIdx = new int[aCount / 3];

		for (int i = 0; i < atomCount; i++) {
			if (isArA(i) && fAraIsland[i]==UNKNOWN) {

				actPieCount = 0;
				// Floods the island from atom i, labelling its atoms islandCount and adding their
				// expectedPieC to actPieCount.
				setFogyIsland(i, islandCount);

				boolean failed = false;

				if (!isAraSystem(islandCount)) {
					failed = true;
				} else if (actPieCount % 4 != 2){
					if(!isHuckelRuleSatisFied(islandCount)) {
						failed = true;
					}
				}

				if (!failed) {
					goodIslandIdx[islandCount] = KNOWN;
				}
				
				islandCount++;
			}
		}

		// Good islands go back to UNKNOWN so setBonds writes their bonds; failed ones keep their
		// index.
		for(int i=0; i<islandCount; i++){
			if(goodIslandIdx[i] == KNOWN){
				for(int j=0; j<atomCount; j++){
					if(fAraIsland[j] == i){
						fAraIsland[j]=UNKNOWN;
					}
				}
			}
		}

		return true;
	}

	
	/**
	 * Pairs adjacent non-fusion aromatic atoms that both expect a double, greedily and without
	 * reuse. Both atoms are marked used even when isRightRing rejects the pair, so each atom is in
	 * at most one candidate. Only the first atom's ring membership is tested.
	 */
	private void setKeyBonds() {
		int k = 0;
		// aCount is an upper bound, since each key bond uses two distinct atoms.
		keyb = new MolBond[aCount];
		keyBtype=new int[aCount];

		boolean[] used = new boolean[atomCount];
		for (int i = 0; i < atomCount; i++) {
			used[i] = false;
		}

		for (int j = 0; j < atomCount; j++) {

			if (isArA(j) && !used[j] && crossArA[j] != 1 && expectedBC[j][1]!=0) {
				for (int i = 0; i < cHtab[j].length; i++) {
					int nb = cHtab[j][i];

					if (isArA(nb) && !used[nb]) {
						MolBond b = bctab[j][i];
						
						if (b.getType() == 4 && crossArA[nb] != 1&&expectedBC[nb][1]!=0) {							
							used[j] = true;
							used[nb] = true;

							if(isRightRing(j)) {							
								keyb[k]=b;
								// Both atoms already expect a double here, so the type is 3 when
								// both also expect a single, and 2 otherwise.
								keyBtype[k]=getKeyBtype(j,nb);								
								k++;
								
							}
						}

					}
				}
			}
		}		
	}
	
	
	/**
	 * True when both atoms or neither are fusion atoms.
	 */
	private boolean isCrossRight(int a1,int a2) {
		if (crossArA[a1] == 1 && crossArA[a2] == 1) {
			return true;
		}
		else if (crossArA[a1] == 1) {
			return false;
		} else if (crossArA[a2] == 1) {
			return false;
		}		
		return true;
	}
	
	
	/**
	 * Returns 3 when single and double both fit both atoms, 2 for double only, and 1 otherwise.
	 * Example: two ring carbons each expecting {1,1} give 3.
	 */
	private int getKeyBtype(int a1,int a2) {
		boolean c1=false;
		boolean c2=false;
		if(expectedBC[a1][1]!=0&&expectedBC[a2][1]!=0) {
			c2=true;
		}
		if(expectedBC[a1][0]!=0&&expectedBC[a2][0]!=0) {
			c1=true;
		}
		if(c2&&c1) {
			return 3;
		}
		else if(c2) {
			return 2;
		}
		else if(c1) {
			return 1;
		}
		else {
			return 1;
		}
		
	}
	
	
	/**
	 * True when the atom lies in at least one SSSR ring whose size is not 5; an atom found only in
	 * five-membered rings gives false.
	 */
	private boolean isRightRing(int ai) {
		for (int i = 0; i < rings.length; i++) {
			for (int j = 0; j < rings[i].length; j++) {				
				if(rings[i][j] == ai){
					if(rings[i].length!=5){
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	
	/**
	 * One atom outside every SSSR ring, or with fewer than two aromatic neighbours (counted
	 * regardless of bond type), fails the whole island.
	 */
	private boolean isAraSystem(int indx) {		
		for (int i = 0; i < atomCount; i++) {
			if (fAraIsland[i] == indx) {
				
				if (!isInRing(i)) {
					return false;
				}			
				
				int c = 0;
				for (int j = 0; j < cHtab[i].length; j++) {
					int nb = cHtab[i][j];

					if (nb < atomCount &&isArA(nb)) {
						c++;
					}
				}
				
				if (c < 2) {
					return false;
				}
							
			}
		}

		return true;
	}
	
	
	private boolean isInRing(int ai) {		
		for (int i = 0; i < rings.length; i++) {
			for (int j = 0; j < rings[i].length; j++) {				
				if (rings[i][j] == ai) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	
	/**
	 * Only rings lying wholly inside island indx are summed; rings with any atom outside are
	 * ignored, so an island with no such ring passes. Example: pyrrole gives 2 for N plus 1 for
	 * each of four carbons, 6, and 6 % 4 == 2.
	 */
	private boolean isHuckelRuleSatisFied(int indx) {

		for (int i = 0; i < rings.length; i++) {

			int ec = 0;
			int L = 0;

			for (int j = 0; j < rings[i].length; j++) {

				int ai = rings[i][j];

				if (fAraIsland[ai] == indx) {
					L++;
					ec += expectedPieC[ai];
				}
			}

			if (L == rings[i].length) {

				if (ec % 4 != 2) {
					return false;
				}
			}
		}

		return true;
	}
	
	
	/**
	 * Fills expectedBC and expectedPieC for each aromatic atom from atomic number, charge, table
	 * length L (which includes non-atom entries) and aromatic neighbour count. The first table
	 * gives single-only cases; atoms still showing zero singles go through a second table that
	 * adds a double. Example: neutral pyridine N with L 2 matches nothing in the first table, then
	 * two aromatic neighbours give {1,1} and one pi electron.
	 */
	private void setExpectedAraBondCount(){
		
		
		int L;
		UNKNOWN_ATOM = false;
		for(int i = 0; i < atomCount; i++){
			if(isArA(i)){								
				int pc = atomArray[i].getAtno();				
				int chg = atomArray[i].getCharge();			
				L = cHtab[i].length;

				// Example: a ring carbonyl carbon with two aromatic neighbours gets two singles
				// and, because its double-bond partner is not carbon, zero pi electrons.
				if(pc==6||pc==14){

					if(chg==-1) {
						if(L==3){
							int ac = getAraNbCount(i);
							if(ac==3){
								expectedBC[i][0]=3;
								expectedPieC[i]=2;
							}
							else{
								expectedBC[i][0]=2;
								expectedPieC[i]=2;
							}
						}
					}					
					else if(chg==+1){
						if(L==3){							
							int ac = getAraNbCount(i);
							if(ac==3){
								expectedBC[i][0]=3;
								expectedPieC[i]=0;
							}
							else{
								expectedBC[i][0]=2;
								expectedPieC[i]=0;
							}
						}
					}
					else if(chg==0&&L==3&&isArAOxideLike(i)){
						int ac = getAraNbCount(i);
						if(ac==2){
							expectedBC[i][0]=2;
						}
						else{
							expectedBC[i][0]=1;
						}
						// pi contribution depends on the atom at the other end of the exocyclic double bond
						MolAtom a = mol.getAtom(AraOxNb);
						if(a.getAtno()==6){
							expectedPieC[i]=1;
						}
						else{
							expectedPieC[i]=0;
						}
					}
				}

				else if(pc==7){	

					if(chg==0){

						// Example: pyrrole N has three entries (two ring atoms and its hydrogen
						// entry), two aromatic neighbours and no exocyclic double, so it expects
						// two singles and two pi electrons.
						if(L==2){
							if(isRadical(i)){
								expectedBC[i][0]=2;
								expectedPieC[i]=2;
							}	
						}
						else if(L==3){
							if (getAraNbCount(i)==3){
								expectedBC[i][0]=3;
								expectedPieC[i]=2;
							}

							else if(!isArAOxideLike(i)){
								expectedBC[i][0]=2;
								expectedPieC[i]=2;
							}													
						}
						else if(L==4){
							int ac = getAraNbCount(i);
							if(ac==3){
								expectedBC[i][0]=3;
								expectedPieC[i]=2;
							}
							else if(ac==2&&isImpHGiven(i)){
								expectedBC[i][0]=2;
								expectedPieC[i]=2;
							}
						}
					}

					else if(chg==-1){
						if(L==2){

							if(!isRadical(i)){
								expectedBC[i][0]=2;
								expectedPieC[i]=2;
							}	
						}
					}

					else if(chg==+1){

						if(isArAOxideLike(i)){
							expectedBC[i][0]=2;
							expectedPieC[i]=0;
						}
					}
				}
				
				else if(pc==16){

					if(chg==0&&L==2){
						int ac = getAraNbCount(i);
						if(ac==2){
							if(!isRadical(i)){
								expectedBC[i][0]=2;
								expectedPieC[i]=2;
							}
						}
						else{
							expectedBC[i][0]=1;
							expectedPieC[i]=0;
						}
					}
				}

				else if(pc==8){

					if(chg==0){

						if(L==2){
							int ac = getAraNbCount(i);
							if(ac==2){
								expectedBC[i][0]=2;
								expectedPieC[i]=2;
							}
							else{
								expectedBC[i][0]=1;
								expectedPieC[i]=0;
							}
						}
						else if(L==1){
							expectedBC[i][0]=0;
							expectedBC[i][1]=1;
							expectedPieC[i]=1;
						}
					}
				}
				
				else if(pc==34||pc==52){

					if(chg==0){

						if(L==2){
							int ac = getAraNbCount(i);
							if(ac==2){
								expectedBC[i][0]=2;
								expectedPieC[i]=2;
							}
							else{
								expectedBC[i][0]=1;
								expectedPieC[i]=0;
							}

						}
						else if(L==4){
							int ac = getAraNbCount(i);
							if(ac==3){
								expectedBC[i][0]=3;
								expectedPieC[i]=2;
							}
							else if(ac==4){
								expectedBC[i][0]=4;
								expectedPieC[i]=2;
							}
						}
					}
				}

				else if(pc==5){					
					if(chg==0){
						if(L==3){
							int ac = getAraNbCount(i);
							if(ac==3){
								expectedBC[i][0]=3;
								expectedPieC[i]=0;
							}
							else{
								expectedBC[i][0]=2;
								expectedPieC[i]=0;
							}	
						}
					}
				}
				
				else if(pc==33){					
					if(chg==0){
						
						if(L==4){
							int ac = getAraNbCount(i);
							if(ac==3){
								expectedBC[i][0]=3;
								expectedPieC[i]=2;
							}							
						}
					}
				}

				else if(pc==15){

					// Phosphorus with five entries takes four singles and no pi, whatever its
					// charge.
					if(L==5){
						expectedBC[i][0]=4;
						expectedBC[i][1]=0;
						expectedPieC[i]=0;
					}	
					else if(L==3){

						if(getAraNbCount(i)==3){
							expectedBC[i][0]=3;
							expectedPieC[i]=2;
						}
						else{
							if(!isArAOxideLike(i)){
								expectedBC[i][0]=2;
								expectedPieC[i]=2;
							}
						}
					}
				}
				
			 // atoms still without a single bond count may need double bonds as well
			 if(expectedBC[i][0]==0){

					// Most cases here give one single, one double and one pi electron; three
					// aromatic neighbours add a second single, and one aromatic neighbour can
					// leave only the double. Example: a benzene carbon has two aromatic neighbours
					// and no exocyclic double, so it expects {1,1} and adds 1.
					if(pc==6||pc==14||pc==112){
						
						if(chg==-1){
							
							if(L==2){
								expectedBC[i][0]=1;
								expectedBC[i][1]=1;
								expectedPieC[i]=1;		
								
							}							
						}
						else if(chg==1){
							
							if(L==2){
								expectedBC[i][0]=1;
								expectedBC[i][1]=1;
								expectedPieC[i]=1;
							}
						}
						else if(chg==0){
							
							int ac = getAraNbCount(i);
							if(ac==3){
								expectedBC[i][0]=2;
								expectedBC[i][1]=1;
								expectedPieC[i]=1;
							}
							else if(ac==1){
								if(isArAOxideLike(i)){
									expectedBC[i][0]=1;
									expectedBC[i][1]=0;
									expectedPieC[i]=0;
								}
								else{
									if(L==4){
										expectedBC[i][0]=1;
										expectedBC[i][1]=0;
										expectedPieC[i]=0;
									}
									else{
										expectedBC[i][0]=0;
										expectedBC[i][1]=1;
										expectedPieC[i]=1;
									}
								}
							}
							else if(ac<3&&!isArAOxideLike(i)){
								expectedBC[i][0]=1;
								expectedBC[i][1]=1;
								expectedPieC[i]=1;
							}
						}												
					}
					else if(pc==16){

						if(chg==1){

							int ac = getAraNbCount(i);
							if(L==2){
								expectedBC[i][0]=1;
								expectedBC[i][1]=1;
								expectedPieC[i]=1;		
							}
							else if(L==3&&ac==2){
								expectedBC[i][0]=2;
								expectedPieC[i]=2;	
							}
							else if(L==3&&ac==3){
								expectedBC[i][0]=3;
								expectedPieC[i]=0;	
							}						
						}
						else if(chg==0){

							int ac = getAraNbCount(i);
							if(ac==3){
								expectedBC[i][0]=2;
								expectedBC[i][1]=1;
								expectedPieC[i]=1;
							}
							else if(L==3&&isArAOxideLike(i)){
								expectedBC[i][0]=2;
								expectedPieC[i]=2;
							}
							else if(L==4&&isArAOxideLike(i)){
								expectedBC[i][0]=2;
								expectedPieC[i]=0;
							}
							else if(ac==2&&L==3){
								expectedBC[i][0]=1;
								expectedBC[i][1]=1;
								expectedPieC[i]=1;
							}
							else if(isRadical(i)&&ac==2&&L==2){
								expectedBC[i][0]=1;
								expectedBC[i][1]=1;
								expectedPieC[i]=1;
							}
						}												
					}					

					else if(pc==8){
						if(chg==+1&&L==2){
							expectedBC[i][0]=1;
							expectedBC[i][1]=1;
							expectedPieC[i]=1;		
						}
					}
					else if(pc==7){

						if(chg==0){

							if(L==2){

								int ac = getAraNbCount(i);
								if(ac==1){
									expectedBC[i][0]=0;
									expectedBC[i][1]=1;
									expectedPieC[i]=1;
								}
								else{
									expectedBC[i][0]=1;
									expectedBC[i][1]=1;
									expectedPieC[i]=1;
								}
							}

							else if(L==3){

								if(isArAOxideLike(i)){
									expectedBC[i][0]=1;
									expectedBC[i][1]=1;
									expectedPieC[i]=1;
								}
							}
							else if(L==4){


								int ac = getAraNbCount(i);
								if(ac==3){
									expectedBC[i][0]=2;
									expectedBC[i][1]=1;
									expectedPieC[i]=1;
								}
								else if(ac<3){
									expectedBC[i][0]=1;
									expectedBC[i][1]=1;
									expectedPieC[i]=1;										
								}
							}
						}

						else if(chg==+1){
							if(L==3){

								int ac = getAraNbCount(i);
								if(ac==1){
									expectedBC[i][0]=0;
									expectedBC[i][1]=1;
									expectedPieC[i]=1;
								}
								else if(ac==3){
									expectedBC[i][0]=2;
									expectedBC[i][1]=1;
									expectedPieC[i]=1;
								}
								else{
									expectedBC[i][0]=1;
									expectedBC[i][1]=1;
									expectedPieC[i]=1;
								}									
							}
						}
						else if(chg==-1){
							if(L==2){								
								if(isRadical(i)){
									expectedBC[i][0]=1;
									expectedBC[i][1]=1;
									expectedPieC[i]=1;
								}								
							}
						}
					}
					
					else if(pc==5){

						if(chg==0){

							if(L==2){

								expectedBC[i][0]=1;
								expectedBC[i][1]=1;
								expectedPieC[i]=1;
							}
						}
						else if(chg==-1){
							if(L==3){
								
								// expectedPieC is not set in this branch, so it keeps its
								// allocated 0.
								if(getAraNbCount(i)==3){									
									expectedBC[i][0]=2;
									expectedBC[i][1]=1;
								}
								else{
									expectedBC[i][0]=1;
									expectedBC[i][1]=1;
									expectedPieC[i]=1;	
								}								
							}
						}												
					}
					
					else if(pc==33){						
						
						if(chg==0){
							
							if(L==2){								
								expectedBC[i][0]=1;
								expectedBC[i][1]=1;
								expectedPieC[i]=1;
							}	
							
							else if(L==3){
								
								if(isArAOxideLike(i)){
									expectedBC[i][0]=1;
									expectedBC[i][1]=1;
									expectedPieC[i]=1;
								}
							}
							
							else if(L==4){

								int ac = getAraNbCount(i);
								if(ac==2){
									expectedBC[i][0]=1;
									expectedBC[i][1]=1;
									expectedPieC[i]=1;
								}
							}
						}
						
						else if(chg==+1){	

							if(L==3){

								int ac = getAraNbCount(i);
								if(ac==3){
									expectedBC[i][0]=2;
									expectedBC[i][1]=1;
									expectedPieC[i]=1;
								}
								else{
									expectedBC[i][0]=1;
									expectedBC[i][1]=1;
									expectedPieC[i]=1;
								}									
							}							
						}
						
						else if(chg==-1){							
							
							if(L==3){								

								int ac = getAraNbCount(i);
								if(ac==2){
									expectedBC[i][0]=1;
									expectedBC[i][1]=1;
									expectedPieC[i]=1;
								}
							}
						}						
					}
					
					else if(pc==15){	

						if(chg==0){

							if(L==2){
								expectedBC[i][0]=1;
								expectedBC[i][1]=1;
								expectedPieC[i]=1;
							}

							else if(L==3){

								if(isArAOxideLike(i)){
									expectedBC[i][0]=1;
									expectedBC[i][1]=1;
									expectedPieC[i]=1;
								}
							}

							else if(L==4){
								
								expectedBC[i][0]=1;
								expectedBC[i][1]=1;
								expectedPieC[i]=1;								
							}
						}
						else if(chg==1){
							
							if(L==3){

								int ac = getAraNbCount(i);
								if(ac==3){
									expectedBC[i][0]=2;
									expectedBC[i][1]=1;
									expectedPieC[i]=1;
								}
								else{
									expectedBC[i][0]=1;
									expectedBC[i][1]=1;
									expectedPieC[i]=1;
								}									
							}
						}
						else if(chg==-1){
							
							if(L==3){								

								int ac = getAraNbCount(i);
								if(ac==2){
									expectedBC[i][0]=1;
									expectedBC[i][1]=1;
									expectedPieC[i]=1;
								}
							}
						}
					}
					
					else if(pc==34||pc==52){						
						
						if(chg==1){
							
							if(L==2){

								expectedBC[i][0]=1;
								expectedBC[i][1]=1;
								expectedPieC[i]=1;
							}	
						}
						
						else if(chg==0&&L==3){
							
							int ac = getAraNbCount(i);
							if(ac==3){
								expectedBC[i][0]=2;
								expectedBC[i][1]=1;
								expectedPieC[i]=1;
							}
							else{

								expectedBC[i][0]=1;
								expectedBC[i][1]=1;
								expectedPieC[i]=1;
							}
						}
					}

					else{
						// Unlisted elements keep zero expected counts, so isBondSettingCorrect
						// accepts them only if none of their aromatic bonds was decided.
						UNKNOWN_ATOM = true;
					}
				}
			}
		}		
	}	

				
	/**
	 * Fills the EMPTY slots of unfixed atoms whose expectations are all of one kind, and stops at
	 * the first atom that becomes complete. Atoms visited before that one may already be partly
	 * filled. Resets fixingFlag first and returns whether an atom was fixed.
	 */
	private boolean setFixableSingleAraBond(){
		fixingFlag= false;
		for(int i = 0; i < atomCount; i++) {
			if(isArA(i) && !fixed[i]) {
				if(expectedBC[i][0]!=0&&expectedBC[i][1]==0) {
					setSingleOrDoubleBond(i, expectedBC[i][0], 1);
				}
				else if(expectedBC[i][0]==0&&expectedBC[i][1]!=0) {
					setSingleOrDoubleBond(i, expectedBC[i][1], 2);
				}

				
				if(isFixedAtom(i)) {
					fixed[i] = true;
					fixingFlag = true;
					fixingCount++;
					
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Presets each still type-4 bond carrying flag bits 0x30 to single, so none of these can
	 * become double; the result lets setAraBonds skip its first seeding.
	 */
	private boolean setWedgeBondsToSingle() {
		boolean hasWedgeBond = false;
		
		for (int i = 0; i < mol.getBondCount(); i++) {
			MolBond bond = mol.getBond(i);
		
			if(isWedged(bond) && bond.getType()==4){
				setPreBond(mol.indexOf(bond.getAtom1()), mol.indexOf(bond.getAtom2()), 1);
				hasWedgeBond = true;
			}
		}
		
		return hasWedgeBond;
	}
	
	private boolean isWedged(MolBond bond) {
		return (bond.getFlags() & 0x30) != 0;
	}
	
	
	/**
	 * bt 2 forces the key bond double and bt 1 single; any other value leaves it undecided. The
	 * atom indices are printed to standard error.
	 */
	private void setPredefinedBond(int indx,int bt) {
		fixingFlag= false;

		MolAtom a= keyb[indx].getAtom1();
		MolAtom aa= keyb[indx].getAtom2();
		int ai=mol.indexOf(a);
		int aai=mol.indexOf(aa);

		System.err.println(indx + "  a1=" +ai + " a2="+aai );
		
		if (bt == 2) {
			setPreBond(ai, aai, 2);
		} else if (bt ==1) {
			setPreBond(ai, aai, 1);
		}
	}

	
	/**
	 * A three-entry fusion atom that expects both kinds, and whose two type-4 neighbours take
	 * singles only, must be double to its remaining neighbour. Non-fusion atoms are handled by
	 * setFixableNotCrossedDoubleAraBonds.
	 */
	private void setFixableDoubleAraBonds(){

		for(int i = 0; i < atomCount; i++) {

			if(crossArA[i]==1) {
				if(expectedBC[i][0]!=0&&expectedBC[i][1]!=0&&cHtab[i].length == 3) {

					int a = -1;
					int c = 0;
					for(int j = 0; j < cHtab[i].length; j++) {
						int nb = cHtab[i][j];
						if(nb < atomCount && nb >= 0&&isArA(nb)) {
							if(expectedBC[nb][0]!=0&&expectedBC[nb][1] == 0){
								if(bctab[i][j].getType() == 4) {
									c++;
								}
							}
							else{
								if(bctab[i][j].getType() == 4) {
									a = nb;
								}
							}

						}
					}
					// Only newbHtab changes here; fixed is updated later, when another step checks
					// isFixedAtom.
					if(c == 2&&a!=-1) {
						newbHtab[i][getIndex(i, a)]=2;
						newbHtab[a][getIndex(a, i)]=2;
					}

				}
			}
			
			else{ //not crossAraA					
				
				setFixableNotCrossedDoubleAraBonds(i);			
			}
		}

	}
	
	
	/**
	 * Example: furan C2 expects {1,1} and has three entries; its oxygen takes singles only (cond1)
	 * and C3 does not (cond2), so C2=C3 becomes double. Exactly two aromatic neighbours are
	 * required.
	 */
	private void setFixableNotCrossedDoubleAraBonds(int i) {
		
		int x = 0;
		int ac = 0;
		boolean cond1 = false;
		boolean cond2 = false;
		
		if(expectedBC[i][0] == 1 && expectedBC[i][1] == 1 && cHtab[i].length == 3) {
			for(int j = 0; j < cHtab[i].length; j++) {
				int nb = cHtab[i][j];
				if(nb < atomCount && nb >= 0&&isArA(nb)) {
					ac++;
					if(expectedBC[nb][0] != 0 && expectedBC[nb][1] == 0) {
						if(bctab[i][j].getType() == 4) {
							cond1 = true;
						}
					}
					else {
						if(expectedBC[i][1] != 0 && bctab[i][j].getType() == 4) {
							cond2 = true;
							x = nb;
						}
					}
				}
			}
		}
		if(ac == 2&&cond1&&cond2) {
			newbHtab[i][getIndex(i, x)] = 2;
			newbHtab[x][getIndex(x, i)] = 2;
			if(isFixedAtom(i)) {
				fixed[i] = true;
				fixingFlag = true;
				fixingCount++;
			}
		}
	}
	
	
	/**
	 * Two fusion atoms that are each other's only qualifying fusion neighbour get their shared
	 * bond set single if it is still undecided; the method returns after the first such pair.
	 */
	private boolean setFixableCrossBenzeneBond() {
		
		for(int i = 0; i < atomCount; i++){		
			if(fixed[i]) {
				continue;
			}			
			if(crossArA[i]==1){				
				int y1 = getCrossArANbCount(i);	
				if(y1==1){					
					int ii=actAtom1;
					int y2 = getCrossArANbCount(ii);
					// The second getCrossArANbCount call overwrote actAtom1 with ii's only fusion
					// neighbour, so actAtom1 == i confirms the pair is mutual.
					if(y2==1&&actAtom1==i){
						int ind = getIndex(i,ii);
						if(newbHtab[i][ind] == EMPTY) {
							newbHtab[i][ind] = 1;
							ind = getIndex(ii,i);
							newbHtab[ii][ind] = 1;
							if(isFixedAtom(i)){								
								fixed[i] = true;
								fixingFlag = true;
								fixingCount++;								
							}
							if(isFixedAtom(ii)){								
								fixed[ii] = true;
								fixingFlag = true;
								fixingCount++;
							}
							return true;
						}
					}
				}
			}
		}
		
		return false;
	}

 
	/**
	 * Counts fusion neighbours reached over type-4 bonds that have three entries and expect both
	 * kinds. The first two found go to actAtom1 and actAtom2, which keep earlier values when fewer
	 * are found.
	 */
	private int getCrossArANbCount(int ai){
		int c = 0;		
		int [] z = new int[cHtab[ai].length];
		
		for(int i = 0; i < cHtab[ai].length; i++){			
			int nb = cHtab[ai][i];
			if(nb < atomCount && nb >= 0 && crossArA[nb] == 1) {
				if(expectedBC[nb][0]!=0&&expectedBC[nb][1] != 0&&cHtab[nb].length == 3) {
					if(bctab[ai][i].getType() == 4) {
						z[c]=nb;
						c++;
					}
				}
			}			
		}
		
		if(c==2){
			actAtom1=z[0];
			actAtom2=z[1];
		}
		else if(c==1){
			actAtom1=z[0];
		}
		
		return c;
	}
	
	
	/**
	 * True if any entry of ai's table is not an atom index.
	 */
	private boolean  isImpHGiven(int ai){
		for(int i=0; i< cHtab[ai].length; i++){
			if(cHtab[ai][i] >= atomCount){
				return true;
			}
		}		
		return false;
	}
	

	private boolean isRadical(int ai){		
		if(atomArray[ai].getRadical()!=0){
			return true;
		}
		return false;
	}


	/**
	 * Atoms that expect one double and no single join the ring through a type-4 bond. That bond
	 * becomes double if the atom has no double yet and single otherwise; the atom is fixed and its
	 * expectations rewritten to match. Atoms whose neighbour isCrossAraEnding flags are skipped.
	 */
	private void setFixableTerminalBond() {

		for(int i = 0; i < atomCount; i++) {
			if(!fixed[i] && isArA(i) && expectedBC[i][0] == 0 && expectedBC[i][1] == 1) {
							
				int ind = getAraNbInd(i);
				if(ind != -1 && !isCrossAraEnding(i)){
					int nb = cHtab[i][ind];
					
					// isNbCorrect is given i itself; it is true while i's decided double count
					// differs from its expected one.
					if(isNbCorrect(i)){
						newbHtab[i][ind] = 2;
						newbHtab[nb][getIndex(nb,i)] = 2;
						fixingFlag = true;
						fixed[i] = true;						
						expectedBC[i][0] = 0;							
						expectedBC[i][1] = 1;
						expectedPieC[i] = 1;
						if(isFixedAtom(nb)){
							fixed[nb] = true;
							expectedPieC[nb] = 1;
						}
					}
					else{
						newbHtab[i][ind] = 1;
						newbHtab[nb][getIndex(nb, i)] = 1;
						fixingFlag = true;
						fixed[i] = true;						
						expectedBC[i][0] = 1;							
						expectedBC[i][1] = 0;
						expectedPieC[i] = 1;
						if(isFixedAtom(nb)){
							fixed[nb] = true;
							expectedPieC[nb] = 1;
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Returns the slot of the last aromatic neighbour joined by a type-4 bond, or -1 if there is
	 * none.
	 */
	private int getAraNbInd(int tara){
		int c = 0;
		int ind = -1;
		int nb;
		
		for(int i=0; i < cHtab[tara].length; i++){
			nb=cHtab[tara][i];
			if(isArA(nb) && bctab[tara][i].getType()==4){
				c++;
				ind = i;
			}
		}

		if(c == 1){
			return ind;
		}

		return ind;
	}
	
	
	/**
	 * Main solver: run the presets and deductions, seed if none fired, then repeat passes that
	 * complete constrained atoms, reseeding when a pass makes no progress. At most aCount + 1
	 * passes run, which ends the loop even when progress stalls.
	 */
	private void setAraBonds(){
		boolean hasWedgeBond = setWedgeBondsToSingle();
		setFixableSingleAraBond();	
		setFixableTerminalBond();
		setFixableDoubleAraBonds();
		
	    int cycle=0;
	    boolean doAgain = true;	  
	    
	    // Seeding is skipped when a deduction or a wedge preset has already decided something.
	    if(!fixingFlag && !hasWedgeBond) {
	    	setStartAtom();
	    }
	    
	    while(doAgain){
	    	fixingFlag = false;	    	
	    	
	    	for(int i=0; i<atomCount; i++){
	    		boolean fixable= false;
	    		if(!fixed[i] && isArA(i)){
	    			// isEnvCorrect also sets missedAra, which vetoes the atom for this pass.
	    			fixable=isEnvCorrect(i);
	    			if(missedAra){
	    				fixable=false;
	    			}
	    		}
	    		if(fixable){
	    			setNotFixedAraBonds(i);
	    		}
	    	}
	    	
	    	doAgain = false;
	    	for(int k=0; k<atomCount && !doAgain; k++){	    		
	    		if(isArA(k) && !fixed[k]){
	    			doAgain = true;	    
	    			
	    		}
	    	}
	    	
	    	if(doAgain&&!fixingFlag){
	    	   setStartAtom(); 
	    	}	  
	    	
	    	if(aCount==fixingCount){	    		
	    		doAgain=false;
	    	}
	    	cycle++;
	    	if(cycle>aCount){
	    		doAgain=false;
	    	}
	    }
	    
	    DearaFailed = new int[atomCount];
	    
	    int aInd=0;	    
	    // Failed atoms start flood fills that mark islands setBonds will skip. aInd rises once per
	    // failed atom, even when the atom is already in an island, so island numbers can skip
	    // values.
	    if(!isBondSettingCorrect()){
	    	
	    	aInd=0;
	    	for(int y=0; y<atomCount; y++){	    			    	
	    		if(isArA(y)){
	    			if(DearaFailed[y]==1){
		    			if(fAraIsland[y]==UNKNOWN){		    				
		    				setFogyIsland(y,aInd);		    			
		    			}
	    				aInd++;
		    		}	    	
	    		}	
	    	}
	    }	    	    
	    
	    // Writes the accepted types, then lets the graph recheck valences.
	    setBonds();
		mol.valenceCheck();
	}

	/**
	 * Example: a benzene carbon expecting {1,1} that ended with two doubles gives s 0, d 2 and is
	 * marked failed. Undecided slots count as neither kind.
	 */
	private boolean isBondSettingCorrect() {
		
		DearaFailed = new int[atomCount];
		boolean f= true;
		
		for(int i=0; i<atomCount; i++){		
			if(isArA(i)){
				int s=0;
				int d=0;
				for(int j=0; j<cHtab[i].length; j++){
					int nb=cHtab[i][j];
					if(isArA(nb)){
						int bto=bctab[i][j].getType();
						if(bto==4){
							int bt=newbHtab[i][j];
							if(bt==1){
								s++;
							}
							else if(bt==2){
								d++;
							}
						}
					}
				}

				if(expectedBC[i][0] != s || expectedBC[i][1] != d){
					DearaFailed[i]=1;	
					f= false;				
				}
			}
	    }
		
		return f;
	}
	

	// breadth-first walk over aromatic bonds marking the connected aromatic island
	private void setFogyIsland(int atom,int aInd){		

		// These local dist and sphere hide the fields of the same names; sphere is the queue of
		// reached atoms in visiting order.
		int actAtom = atom;		
		int sphereSize= 0;
		int[] dist = new int[atomCount];
		int[] sphere = new int[atomCount];
		for(int i=0; i<atomCount;i ++){
			sphere[i]=-1;
		}		
		
		// The start atom is labelled and counted here because the test below excludes it.
		fAraIsland[atom]=aInd;		
		actPieCount +=expectedPieC[atom];
		
		int distance=1;
		
		
		boolean sChange=true;
		int i=0;
		
		// Each iteration expands one atom and then moves to the next queued one; the walk ends
		// when the queue has no next entry.
		for(; distance<atomCount+1 & sChange; i++){			
		
			sChange=false;	
			if(actAtom != -1) {
				int length = cHtab[actAtom].length;

				for(int j = 0; j < length; j++){				

					int sphereAtom = cHtab[actAtom][j];
					// dist 0 means not yet reached; neighbours joined by non-type-4 bonds or
					// flagged in spiroArA are not added.
					if(sphereAtom < atomCount && sphereAtom >= 0 && (dist[sphereAtom] == 0) & (sphereAtom != atom)) {
						if(isArA(sphereAtom)) {
							if(!spiroArA[sphereAtom] && bctab[actAtom][j].getType() == 4) {

								
								dist[sphereAtom] = distance;							
								sphere[sphereSize] = sphereAtom; 
								fAraIsland[sphereAtom] = aInd;
								actPieCount +=expectedPieC[sphereAtom];
								sphereSize++;							
							}
						}
					}
				}
			}

			if(sphere[i]!=-1){				
				actAtom = sphere[i];			
				distance = dist[actAtom]+1;
				sChange=true;
			}
			else{			
				sChange=false;
			}
		}	
	}	

	
	/**
	 * Sets the single bonds of charged atoms and of carbon with an exocyclic double, using their
	 * expected single counts. It returns false on every path, so setStartAtom always goes on to
	 * the next rule.
	 */
	private boolean setMinusChgAraAtoms(){
		boolean find = false;
		for(int i = 0; i < atomCount; i++){
			if(isArA(i)){
				int pc = atomArray[i].getAtno();
				int chg = atomArray[i].getCharge();
				
				if(chg == -1) {
					if(pc == 7) {
						if(expectedBC[i][0] == 2) {
							setSingleOrDoubleBond(i, 2, 1);
							if(isFixedAtom(i)){
								find=true;
							}	
						}
					}
					else if(pc==6){
						int L=expectedBC[i][0];
						if(L==2||L==3){
							setSingleOrDoubleBond(i, L, 1);
							if(isFixedAtom(i)){
								find=true;
							}
						}						
					}
				}
				else if(chg == 1) {
					if(pc == 6) {

						if(expectedBC[i][0]==3){
							setSingleOrDoubleBond(i, 3, 1);
							if(isFixedAtom(i)){
								find=true;
							}	
						}
					}
				}
				else if(chg==0){
					if(pc == 6){
						if(isArAOxideLike(i)){
							if(expectedBC[i][0] == 2) {
								setSingleOrDoubleBond(i, 2, 1);
								if(isFixedAtom(i)) {
									find = true;
								}	
							}
						}
					}				
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Seeding rules tried in a fixed order; the first that reports a change ends the call.
	 * Reordering changes which bond is seeded first and so the final pattern.
	 */
	private void setStartAtom(){
		if(setMinusChgAraAtoms()){
			return;
		}
		if(setFixableCrossBenzeneBond()){
			return;
		}
		if(setSimpleDBond111()){
			return;
		}		
		if(setXDBBond(false)){
			return;
		}	
		if(setFixableSingleAraBond()){
			return;
		}
		if(setSimpleDBond0(false)){
			return;
		}
		if(setSimpleDBond0(true)){
			return;
		}
		if(setSimpleDBond00(false)){
			return;
		}
		if(setSimpleDBond00(true)){
			return;
		}	
		if(setSimpleDBond1()){
			return;
		}				
		if(setSimpleDBond11()){			
			return;
		}
		if(setSimpleDBond2()){
			return;
		}	
		if(setEmptyDBCrossBond()){
			return;
		}		
	}
	
	
	/**
	 * True if any type-4 bond of ai already has a decided type.
	 */
	private boolean isBondedYet(int ai){
		int a;
		
		for(int i = 0; i < cHtab[ai].length; i++){			
			a = cHtab[ai][i];
			if(a < atomCount && a >= 0 && newbHtab[ai][getIndex(ai,a)] != EMPTY&&bctab[ai][i].getType()==4){
				return true;
			}
		}
		
		return false;
	}
	
	
	/**
	 * True when a type-4 aromatic neighbour has three or more aromatic type-4 neighbours itself,
	 * or when ai has more than three such neighbours.
	 */
	private boolean isCrossAraEnding(int ai){
		int nb;
		int ac = 0;
	
		for(int i = 0; i < cHtab[ai].length; i++){
		
			nb=cHtab[ai][i];
			if(isArA(nb)){
				int bt = bctab[ai][i].getType();
				if(bt == 4){
					if (getAraNbCount(nb) >= 3){
						return true;
					}
					else{
						ac++;
					}
				}
			}

		}
		if(ac > 3){
			return true;
		}

		return false;
	}
	
	
	/**
	 * Singles are filled before doubles, each into the earliest EMPTY slots in table order.
	 * Example: an atom expecting {1,1} with one double already set gets its other slot single, and
	 * its double count is already met.
	 */
	private void setNotFixedAraBonds(int i){

		setSingleOrDoubleBond(i, expectedBC[i][0], 1);
		setSingleOrDoubleBond(i, expectedBC[i][1], 2);		
			
		if(isFixedAtom(i)){
			fixed[i] = true;
			fixingFlag = true;
			fixingCount++;
		}

	}	

	
	/**
	 * Singles-only atoms always pass. Otherwise the atom passes with one decided double (to an
	 * aromatic atom, or any double on carbon), with two decided slots, or with one decided slot on
	 * a two-entry atom. Decided slots include non-atom entries and non-aromatic bonds.
	 */
	private boolean isEnvCorrect(int ai) {

		if (isPyrrolelike(ai)) {
			return true;
		}

		int nb;
		int b;
		int c = 0;
		missedAra = false;
		
		for(int i = 0; i < cHtab[ai].length; i++) {			
			nb = cHtab[ai][i];
			b=newbHtab[ai][i];
			
			if(b != EMPTY) {		
				
				if(b==2){
					
					missedAra = false;
					if(isArA(nb)){					
						return true;
					}
					else{
						int pc = atomArray[ai].getAtno();
						if(pc==6){								
							return true;
						}
					}
				}
				if(nb < atomCount && nb >= 0 && spiroArA[nb]) {			
					missedAra = true;
				}
				c++;
			}
		}

		if(c >= 2){
			return true;
		}

		if(c==1 && cHtab[ai].length==2){
			return true;
		}
		return false;
	}	
	

	/**
	 * True when the atom expects singles only.
	 */
	private boolean isPyrrolelike(int i){		
		if(expectedBC[i][0]!=0&&expectedBC[i][1]==0){			
			return true;
		}
		return false;
	}
	

	/**
	 * True for a fusion atom with an undecided type-4 bond to another fusion atom.
	 */
	private boolean isCrossBondExist(int ai){
		if(crossArA[ai] == 1){
			for(int i = 0; i < cHtab[ai].length; i++){
				int nb = cHtab[ai][i];			
				if(isArA(nb) && bctab[ai][i].getType() == 4){
					if(crossArA[nb] == 1 && newbHtab[ai][i] == EMPTY){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Ordinary ring atoms have two aromatic neighbours, so three or more through type-4 bonds
	 * marks a fusion atom.
	 */
	private void setCrossAraAtom(int ai){
		int nb;
		int bt;
		int c = 0;
		
		for(int i=0; i< cHtab[ai].length; i++){
			nb=cHtab[ai][i];
			
			if(isArA(nb)){
				bt = bctab[ai][i].getType();
				if(bt == 4){
					c ++;
				}
			}		
		}
		
		if(c >= 3){
			crossArA[ai] =  1;
		}
	}

	
	/**
	 * Last-resort seed: the first undecided type-4 bond between two fusion atoms becomes double.
	 */
	private boolean setEmptyDBCrossBond(){
		int nb;
		int ind;
		
		for(int j = 0; j < atomCount; j++){
			if(crossArA[j] == 1){
				for(int i = 0; i < cHtab[j].length; i++){
					nb = cHtab[j][i];				
					if(isArA(nb) && bctab[j][i].getType() == 4){
						if(crossArA[nb] == 1 && newbHtab[j][i] == EMPTY){
							newbHtab[j][i] = 2;
							ind = getIndex(nb, j);
							newbHtab[nb][ind] = 2;
							return true;
						}
					}
				}
			}
		}

		return false;
	}
	
	
	/**
	 * Seeds a double from an undecided non-fusion atom that expects one and has no fusion
	 * neighbour (carbon only unless hara), to an undecided neighbour that does border a fusion
	 * atom. isNoCrossNbExist performs the same test as isCrossNbExist, so its negation means no
	 * fusion neighbour.
	 */
	private boolean setSimpleDBond0(boolean hara){
		int k;
	
		for(int j = 0; j < atomCount; j++){
			if(isArA(j)){
				int pc=atomArray[j].getAtno();
				if((pc==6||hara)&&crossArA[j] != 1 && expectedBC[j][1]!=0&&!isNoCrossNbExist(j) && !isBondedYet(j)){

					for(int i = 0; i < cHtab[j].length; i++) {
						k = cHtab[j][i];

						if(isArA(k) && bctab[j][i].getType() == 4 && !isBondedYet(k) &&isCrossNbExist(k)){
							newbHtab[j][i]=2;
							int ind = getIndex(k, j);
							newbHtab[k][ind]=2;
							return true;	
						}
					}
				}
			}
		}

		return false;
	}

	
	/**
	 * Like setSimpleDBond0, but j itself must border a fusion atom, and the partner can be any
	 * undecided aromatic neighbour.
	 */
	private boolean setSimpleDBond00(boolean hara){
		int k;
	
		for(int j = 0; j < atomCount; j++) {
			if(isArA(j)) {
				
				int pc = atomArray[j].getAtno();
				if((pc == 6 || hara) && crossArA[j] != 1 && expectedBC[j][1] != 0 && isCrossNbExist(j) && !isBondedYet(j)){

					for(int i = 0; i < cHtab[j].length; i++) {
						k = cHtab[j][i];

						if(isArA(k) && bctab[j][i].getType() == 4 && !isBondedYet(k)) {
							newbHtab[j][i] = 2;
							int ind = getIndex(k, j);
							newbHtab[k][ind] = 2;

							return true;	
						}
					}
				}
			}
		}

		return false;
	}
	
	
	/**
	 * Seeds a double between two undecided non-fusion atoms that both expect one and neither of
	 * which borders a fusion atom.
	 */
	private boolean setSimpleDBond1(){
		int k;
	
		for(int j = 0; j < atomCount; j++){
			if(isArA(j) && crossArA[j] != 1 && expectedBC[j][1]!=0&&!isNoCrossNbExist(j) && !isBondedYet(j)){

				for(int i = 0; i < cHtab[j].length; i++) {
					k = cHtab[j][i];				
	
					if(isArA(k) && bctab[j][i].getType() == 4 && crossArA[k]!=1&&expectedBC[k][1]!=0&&!isNoCrossNbExist(k)&&!isBondedYet(k)){
						newbHtab[j][i]=2;
						int ind = getIndex(k, j);
						newbHtab[k][ind]=2;
						return true;	
					}	
				}

			}
		}
		
		return false;
	}
	
	
	/**
	 * Seeds both doubles of a five-membered ring around a complete singles-only atom. Example: in
	 * pyrrole with N complete, i C3 and nb C4 give y0 C2 and y1 C5, so C2=C3 and C4=C5 are set.
	 */
	private boolean setSimpleDBond111(){
		int nb;
	
		int ind;
		int[] y = new int[2];
		for(int i = 0; i < atomCount; i++){
			if(isArA(i) && !fixed[i]){

				for(int j = 0; j < cHtab[i].length; j++){
					nb = cHtab[i][j];

					if(isArA(nb) && nb<atomCount && !fixed[nb])	{
						y = getCommonX(i, nb);
						if(y != null)	{							
							ind = getIndex(i, y[0]);
							newbHtab[i][ind] = 2;
							ind = getIndex(y[0], i);
							newbHtab[y[0]][ind] = 2;
							ind = getIndex(nb, y[1]);
							newbHtab[nb][ind] = 2;
							ind = getIndex(y[1], nb);
							newbHtab[y[1]][ind] = 2;
							setFixingFlag(i);
							setFixingFlag(nb);
							setFixingFlag(y[0]);
							setFixingFlag(y[1]);
							return true;
						}						
					}
				}
			}	
		}
		return false;
				
	}

	
	private void setFixingFlag(int ai){
		if(isFixedAtom(ai)){
			fixed[ai] = true;
			fixingFlag = true;
			fixingCount++;
		}
	}
	
	
	/**
	 * Returns {y0, y1} when an unfixed neighbour y0 of a1 (other than a2) and an unfixed neighbour
	 * y1 of a2 (other than a1) touch the same atom found by findFixedSingleNb; otherwise null. On
	 * each side the last qualifying neighbour wins.
	 */
	private int [] getCommonX(int a1, int a2){
		int c1 = -1;
		int nb;
		int[] y = new int[2];
		int v = -1;
		int vv = -1;
		
		for(int i = 0; i<cHtab[a1].length; i++){
			nb = cHtab[a1][i];	
			if(nb < atomCount && nb>=0 && !fixed[nb] && nb!=a2){				
				c1 = findFixedSingleNb(nb);					
				if(c1 != -1){
					y[0] = nb;
					v = c1;
				}
			}
		}
		
		if(v == -1){
			return null;
		}
		
		
		int c2 = -1;
		
		for(int i = 0; i<cHtab[a2].length; i++){
			nb = cHtab[a2][i];	
			if(nb < atomCount && nb>0 && !fixed[nb] && nb!=a1){				
				c2 = findFixedSingleNb(nb);				
				if(c2 != -1){
					y[1] = nb;
					vv = c2;	
				}
			}
		}
		
		if(v == vv){
			return y;
		}
				
		return null;
	}
	
	
	/**
	 * Returns the first neighbour that expects more than one single and no double and has no EMPTY
	 * slot, or -1.
	 */
	private int findFixedSingleNb(int ai){
		int a;

		for(int i = 0; i < cHtab[ai].length; i++){	
			a = cHtab[ai][i];
			if(a < atomCount && a >= 0){
				if(expectedBC[a][0] > 1 && expectedBC[a][1] == 0 && isFixedAtom(a)){
					return a;
				}
			}
		}

		return -1;
	}
	
	
	/**
	 * For a three-entry fusion atom expecting a double: if its neighbours outside the unfixed
	 * fusion set include a fixed one and an unfixed one, its bond to the last unfixed one becomes
	 * double.
	 */
	private boolean setSimpleDBond11(){
		int nb;
		int ind;
		int k;

		for(int i = 0; i < atomCount; i++){
			if(isArA(i) && crossArA[i] == 1&&expectedBC[i][1]!=0&&cHtab[i].length == 3){
				boolean cond1=false;
				boolean cond2=false;
				k=0;
				for(int j = 0; j < cHtab[i].length; j++){
					nb=cHtab[i][j];
					if(crossArA[nb]!=1||(crossArA[nb]==1&&fixed[nb])){	
					
						if(fixed[nb]){
							cond1=true;
						}
						else{
							cond2=true;
							k=nb;
						}					
					}
				}				
				if(cond1&&cond2){
					
					ind = getIndex(i,k);
					newbHtab[i][ind] = 2;
					ind = getIndex(k, i);
					newbHtab[k][ind] = 2;
					return true;
				}
			}			
		}

		return false;
	}

	
	/**
	 * Most general seed: the first type-4 bond between two undecided non-fusion atoms that both
	 * expect a double.
	 */
	private boolean setSimpleDBond2(){
		int k;

		for(int j = 0; j < atomCount; j++){
			if(isArA(j) && crossArA[j] != 1&&expectedBC[j][1]!=0 && !isBondedYet(j)){
				for(int i = 0; i < cHtab[j].length; i++) {
					k = cHtab[j][i];
					if(isArA(k) && bctab[j][i].getType() == 4 && crossArA[k]!=1&&expectedBC[k][1]!=0 && !isBondedYet(k)){
						newbHtab[j][i]=2;
						int ind = getIndex(k, j);
						newbHtab[k][ind]=2;
						return true;	
					}
				}
			}
		}		

		return false;
	}

	
	private boolean isNoCrossNbExist(int ai){
		int nb;
	
		for(int i = 0; i < cHtab[ai].length; i++)	{
			nb = cHtab[ai][i];
			if(isArA(nb) && bctab[ai][i].getType() == 4){
				
				if(crossArA[nb]==1){
					return true;
				}

			}
		}

		return false;
	}
	
	
	private boolean isCrossNbExist(int ai){
		int nb;

		for(int i = 0; i < cHtab[ai].length; i++) {
			nb = cHtab[ai][i];
			if(isArA(nb) && bctab[ai][i].getType() == 4){
				
				if(crossArA[nb] == 1){
					return true;
				}
			}
		}
		
		return false;
	}


	/**
	 * Scans non-carbon atoms with no decided bond for at least two unfixed fusion neighbours of
	 * which one is already bonded, takes the last bonded one, and stops at the first match. With
	 * allowed false this match is the only case that sets a bond; with allowed true, two
	 * candidates on the last atom examined are enough.
	 */
	private boolean setXDBBond(boolean allowed){
		int c = 0;
		int nb;
		int k = 0;
		int ai = 0;
		int a = 0;
		int id = 0;
		int b_a = - 1;
		int b_id = -1;
		int b_ai = -1;
		boolean exit = false;
		
		for(int w = 0; w < atomCount && !exit; w++){
			if(isArA(w) && !(atomArray[w].getAtno() == 6) && expectedBC[w][1]!=0 && !isBondedYet(w) && !fixed[w]){
				c = 0;
				k = 0;
				for(int i = 0; i < cHtab[w].length; i++) {
					nb = cHtab[w][i];		
					if(isArA(nb) &&  bctab[w][i].getType() == 4 && crossArA[nb] == 1 && expectedBC[nb][1]!=0 && !fixed[nb]){				
						if(isBondedYet(nb)){
							a = nb;
							id = i;
							ai = w;
							k++;
						}
						if(c == 0){
							a = nb;
							id = i;
							ai = w;
						}
						c++;
					}
				}
	
				if(c >= 2 && k != 0){
					b_a = a;
					b_ai = ai;
					b_id = id;
					exit = true;
				}
			}
		}
		
		if(b_id != -1){
			a = b_a;
			ai = b_ai;
			id = b_id;
		}
		
		
		if(!allowed && c >= 2 && k != 0){
			newbHtab[ai][id] = 2;
			int indx = getIndex(a, ai);
			newbHtab[a][indx] = 2;
			
			return true;
		}	
	
		if(allowed && c >= 2){
			newbHtab[ai][id] = 2;
			int indx = getIndex(a, ai);
			newbHtab[a][indx] = 2;
			
			return true;
		}
				
		return false;
	}
	
	
	/**
	 * Entries that are not atom indices fail isArA and are not counted.
	 */
	private int getAraNbCount(int ai) {
		int c = 0;

		for(int i = 0; i < cHtab[ai].length; i++) {
			if(isArA(cHtab[ai][i]) && bctab[ai][i].getType()==4){
				c++;
			}
		}
		
		return c;
	}
	

	/**
	 * Lowers c by the slots of this type already decided, then decides up to c EMPTY aromatic
	 * slots in table order, mirroring each into the neighbour and fixing the neighbour if it is
	 * complete. ai itself is never marked fixed here; callers do that. Example: c 1 with one slot
	 * already 2 and type 2 sets nothing.
	 */
	private void setSingleOrDoubleBond(int ai, int c, int type){	
		int cc = 0;
		int ind;
		
		for(int k=0; k<cHtab[ai].length; k++) {			
			if(isArA(cHtab[ai][k])&&bctab[ai][k].getType()==4) {
				if(newbHtab[ai][k]==type){
					c--;
				}
			}
		}
		
		int nb;
		int i=0;
		int oldType = type;
		
		for(; i < cHtab[ai].length && cc < c; i++){	
			nb = cHtab[ai][i];
			if(isArA(nb) && newbHtab[ai][i] == EMPTY){
				newbHtab[ai][i] = type;
				ind = getIndex(nb, ai);
				newbHtab[nb][ind] = type;
				setFixingFlag(nb);
				type = oldType;
				cc++;
			}
		}
	}
	
	
	/**
	 * a1 and a2 must be adjacent, because getIndex falls back to slot 0 for an absent neighbour.
	 */
	private void setPreBond(int a1, int a2, int type){	
	
		int ind = getIndex(a1, a2);
		newbHtab[a1][ind] = type;
		ind = getIndex(a2, a1);
		newbHtab[a2][ind]=type;
		
		if(isFixedAtom(a1)){
			fixed[a1] = true;
			fixingFlag = true;
			fixingCount++;
		}	
		if(isFixedAtom(a2)){
			fixed[a2] = true;
			fixingFlag = true;
			fixingCount++;
		}	
	}
		
	
	/**
	 * True while the doubles already decided on nb's aromatic type-4 bonds differ in number from
	 * expectedBC[nb][1].
	 */
	private boolean isNbCorrect(int nb) {

		int eDc = expectedBC[nb][1];
		int aDc = 0;
		
		for(int i = 0; i < cHtab[nb].length; i++) {
			if(isArA(cHtab[nb][i]) && bctab[nb][i].getType() == 4){
						
				int bt = newbHtab[nb][i];
				if(bt == 2) {
					aDc++;
				}
			}
		}
		
		if(aDc == eDc) {
			return false;
		} else {
			return true;
		}
	}
	

	/**
	 * Slots for non-atom entries and non-type-4 bonds are never EMPTY, so only type-4 bonds decide
	 * completeness.
	 */
	private boolean isFixedAtom(int ai) {
	
		for(int i = 0; i < cHtab[ai].length; i++) {
			if(newbHtab[ai][i] == EMPTY){
				return false;
			}
		}
	
		return true;
	}
	
	
	/**
	 * Returns 0 when ai is not in nb's table, which cannot be told apart from a real first slot.
	 */
	private int getIndex(int nb, int ai) {
		
		for(int i = 0; i < cHtab[nb].length; i++) {
			if(cHtab[nb][i] == ai) {
				return i;
			}
		}
		
		return 0;
	}
	
	
	/**
	 * Records the first neighbour joined by a type-2 bond in AraOxNb, a side effect that
	 * setExpectedAraBondCount reads.
	 */
	private boolean isArAOxideLike(int ai) {		
		for(int i = 0; i < cHtab[ai].length; i++) {			
			int nb=cHtab[ai][i];	
			if(nb<atomCount&&nb>=0&&bctab[ai][i].getType() == 2) {
				AraOxNb=nb;				
				return true;
			}
		}
		
		return false;
	}
	
	
	/**
	 * The range check lets callers pass raw table entries, including ones that are not atom
	 * indices.
	 */
	private boolean isArA(int ai) {
		return (ai >= 0 && ai < atomCount && araAtom[ai] == KNOWN);
	}
	
	
	/**
	 * Clears the low four flag bits of each decided bond between two aromatic atoms outside failed
	 * islands and stores the decided value there; each bond is reached from both ends with the
	 * same value. A pair touching a failed island clears isDearomatizationSuccessful instead, and
	 * undecided slots are left as they are.
	 */
	private void setBonds() {
		boolean change = false;

		for(int i = 0; i < atomCount; i++) {
			for(int j = 0; j < cHtab[i].length; j++) {
				int nb = cHtab[i][j];

				if(isArA(nb) && isArA(i)) {					
					if(fAraIsland[nb] == UNKNOWN && fAraIsland[i] == UNKNOWN){
											
						int bt = newbHtab[i][j];
						
						if(bt != EMPTY){				
							
							MolBond actBond = bctab[i][j];
							int actBFlag = actBond.getFlags() & ~0xf;
							actBond.setFlags(actBFlag | bt);
							change = true;
						}

					}
					else{
						isDearomatizationSuccessful=false;						
					}
				}
			}
		}
		if(change) {
			mol.incGrinvCCOnly();
		}
	}
}

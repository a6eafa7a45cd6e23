/*
 * Works out, for each atom of a MoleculeGraph, how many non-bonding electrons it holds, splits
 * them into lone pairs and unpaired electrons, and sorts charged atoms into ionic types.
 * calcLonePairCount runs three stages in a fixed order. initLonePairCount sizes the per-atom
 * arrays and reads neighbour tables, lone-pair pseudo-atoms and radical codes.
 * calcLoneElectronCount subtracts charge, bonding electrons and explicit electrons from each
 * atom's group number. setLonePairCount turns the result into pairs, remainders and totals.
 * Package-level flags can add an electron-shuffling pass, or write formal charges or radical codes
 * back onto the atoms; the breadth-first walks all share the sAtom, di and sphereSize fields, so
 * each walk overwrites the last one's result.
 */
package beldetia.core.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.util.moleculeutil.MoleculeGraphUtil;

public class LonePairCounter {
	
	/**
	 * Once this is set, the getters that take a MoleculeGraph stop computing.
	 */
	private MoleculeGraph  mol; 
	private MolAtom[] atomArray;
	private int atomCount;
	/**
	 * Neighbour table per atom. An entry at or beyond atomCount counts as one single bond (two
	 * electrons) and makes isProtonated true; entries with atomic number 130 are lone-pair
	 * pseudo-atoms.
	 */
	int[][] cHtab;
	/**
	 * Read at the same positions as cHtab, giving the bond to the neighbour at that position.
	 */
	MolBond[][] bctab;
	/**
	 * Group number minus charge, half the bonding electrons and explicit pair and radical
	 * electrons. It can be negative, and the shuffling pass moves single electrons between these
	 * entries.
	 */
	private int[] implicitNonBondingElectronCount;
	private int[] implicitNonBondingElectronPairCount;
	private int[] implicitRadicalCount;
	private int[] explicitNonBondingElectronCount;
	private int[] explicitNonBondingElectronPairCount;
	private int[] explicitRadicalCount;	
	private int[] explicitBondingElectronCount;
	private int[] allNonBondingElectronCount;
	
	private int[] allElectronCount;
	private int[] allElectronPaircount;
	
	
	/**
	 * Package-level switches, false unless set from inside the package: write formal charges to
	 * atoms, run reduceRadicalAtoms, and write radical codes to atoms.
	 */
	boolean showFormaCharge=false;
	boolean mostFeasibleLP=false;
	boolean showRadical=false;
	/**
	 * Filled from a clone in setAromState. It is true for aromatic atoms other than carbon and
	 * boron, and for negatively charged aromatic carbons.
	 */
	private boolean[] aromaticAtom;
	/**
	 * Is -2 where calcLoneElectronCount applied the aromatic adjustment, otherwise 0. It is added
	 * back in getActualCharge and setFormalCharge.
	 */
	private int[] corr;
	/**
	 * Written by getBondingElectrons for the atom in hand and read straight afterwards in
	 * calcLoneElectronCount, so it holds only for the last atom processed.
	 */
	boolean changeAble=false;
	
	private int[] formalCharge;
	/**
	 * Bonding electrons per atom from getBondingElectrons; atoms that were skipped keep 0.
	 */
	int[] initBEC;
	/**
	 * Sum of bond orders plus the aromatic additions; twice this value is the shared-electron part
	 * of the valence count.
	 */
	int[] bondCount;
	
	final int ZERO=0;
	/**
	 * Walk state: di[x][0] is 1 once x is reached and di[x][1] holds its distance; sAtom lists the
	 * reached atoms in visit order, padded with -1.
	 */
	int[][] di;
	/**
	 * Holds 1 for atoms a delocalization walk may enter and -1 for all others.
	 */
	int[] delocAble;
	int sphereSize;
	int[] sAtom;
	
	// ionic types returned by getIonicType
	public static final int IDE=-2;
	public static final int UIDE=-1;
	public static final int NEUTRAL=0;
	public static final int YLIUM=1;
	public static final int IUM=2;
	public static final int IUM_YLIUM=3;
	
	
	
	/**
	 * Computes only while no molecule is held; after that the held results come back whatever mg
	 * is. Returns implicit pairs only.
	 */
	public int[] getLonePairCount(MoleculeGraph mg)	{
		if (mol==null)  {
			mol=mg;
			calcLonePairCount();
		}
		return implicitNonBondingElectronPairCount;
	}
	
	/**
	 * Follows the same caching rule; returns the pairs counted from lone-pair pseudo-atoms.
	 */
	public int[] getExplicitLonePairCount(MoleculeGraph mg)	{
		if (mol==null)  {
			mol=mg;
			calcLonePairCount();
		}
		return explicitNonBondingElectronPairCount;
	}
	
	public int[] getImplicitRadicalCount(MoleculeGraph mg)  {
		if (mol==null)  {
			mol=mg;
			calcLonePairCount();
		}
		return implicitRadicalCount;
		
	}
	
	/**
	 * Only stores the molecule; nothing is computed until calcLonePairCount is called.
	 */
	public void setMolecule(MoleculeGraph m){
		mol=m;
	}
	
	
	/**
	 * Each call allocates fresh arrays, so arrays returned by earlier getter calls keep their old
	 * values.
	 */
	public void calcLonePairCount(){
		initLonePairCount();
		calcLoneElectronCount();
		setLonePairCount();
	}
	
	/**
	 * The getters without arguments return the internal arrays themselves, and these are null
	 * before the first calculation.
	 */
	public int[] getImplicitLonePairCount(){
		return implicitNonBondingElectronPairCount;
	}
	
	public int[] getExplicitLonePairCount(){
		return explicitNonBondingElectronPairCount;
	}

	public int[] getImplicitRadicalCount(){
		return implicitRadicalCount;
	}
	
	public int[] getExplicitRadicalCount(){
		return explicitRadicalCount;
	}
	
	public int[] getImplictNBECounts(){
		return implicitNonBondingElectronCount;
	}
	
	public int[] getExplicitNBECounts(){
		return explicitNonBondingElectronCount;
	}
	
	public int[] getNBECounts(){
		return allNonBondingElectronCount;
	}
	
	public int[] getAllEC(){
		return allElectronCount;
	}
	
	/**
	 * Returns total pairs, implicit plus explicit, unlike getLonePairCount(MoleculeGraph).
	 */
	public int[] getLonePairCount(){
		return allElectronPaircount;
	}
	
	public int[] getExplicitBECounts(){
		return  explicitBondingElectronCount;
	}
	
	/**
	 * atomCount must be set before setAromState, which sizes aromaticAtom and corr from it. The
	 * explicit pair and radical counts must be read before calcLoneElectronCount, which subtracts
	 * them.
	 */
	private void initLonePairCount(){
		atomCount=mol.getAtomCount();
		setAromState();
		// Points atomArray back at the molecule's own atoms after setAromState pointed it at a
		// clone.
		atomArray=mol.getAtomArray();
		
		
		cHtab = MoleculeGraphUtil.createCHTable(mol);
		bctab=MoleculeGraphUtil.createBondConnectionTable(mol);

		implicitNonBondingElectronCount=new int[atomCount];
		implicitNonBondingElectronPairCount=new int[atomCount];
		implicitRadicalCount=new int[atomCount];
		
		explicitNonBondingElectronPairCount=new int[atomCount];
		explicitRadicalCount=new int[atomCount];
		explicitNonBondingElectronCount = new int[atomCount];
		explicitBondingElectronCount=new int[atomCount];
		
		allNonBondingElectronCount=new int[atomCount];
		allElectronCount=new int[atomCount];
		allElectronPaircount=new int[atomCount];
		
		formalCharge=new int[atomCount];
		initBEC=new int[atomCount];
		bondCount=new int[atomCount];
		sAtom=new int[atomCount];
		
		setExistingLPCount();
		setExisitngRadicalCount();
		
		setDelocAbleAtoms();
	}
	
	
	
	private void setLonePairCount(){
		for (int i=0; i<atomCount; i++)	{
			// Integer division truncates toward zero: 5 electrons give 2 pairs, and -3 gives -1,
			// which is clamped to 0.
			int loneElectronPair=implicitNonBondingElectronCount[i]/2;
			implicitNonBondingElectronPairCount[i] = (loneElectronPair>=0)? loneElectronPair:0;
		}
		
		for (int i=0; i<atomCount; i++)	{
			// The remainder is the implicit radical count: 5 electrons leave 1. A count of -1
			// gives -1, which is not stored, so the radical stays 0.
			int d=implicitNonBondingElectronCount[i]-(2*implicitNonBondingElectronPairCount[i]);
			if (d>=0) {
				implicitRadicalCount[i]=
					implicitNonBondingElectronCount[i]-
					(2*implicitNonBondingElectronPairCount[i]);
			}
		}
		
		for (int i=0; i<atomCount; i++) {
			explicitNonBondingElectronCount[i]=(2*explicitNonBondingElectronPairCount[i])+ explicitRadicalCount[i];
			allNonBondingElectronCount[i]=implicitNonBondingElectronCount[i]+explicitNonBondingElectronCount[i];
			allElectronCount[i]=allNonBondingElectronCount[i]+ initBEC[i];
			allElectronPaircount[i]=explicitNonBondingElectronPairCount[i]+implicitNonBondingElectronPairCount[i];
			// The explicit and implicit terms cancel, so this equals initBEC.
			explicitBondingElectronCount[i] = allElectronCount[i]-explicitNonBondingElectronCount[i]-
									implicitNonBondingElectronCount[i];
		}

		if (showRadical)	{
			//here the real radical formation coming after reducing the radial atoms		
			addRadical();		
		}
	}
	
	
	/**
	 * Four passes run in order over all atoms. Atoms short of electrons take one, atoms with a
	 * surplus give one, positive atoms without a hydrogen neighbour pull one from a less
	 * electronegative atom, and over-full atoms pass one on. Each pass moves at most one electron
	 * per atom, and later passes see the counts left by earlier ones.
	 */
	private void reduceRadicalAtoms(){
		for (int i=0; i<atomCount; i++)	{
			if (!isLP(i))	{
				if (getRequiredElectrons(i)>0)	{
				    addElectronToAcceptor(i);
				}
			}
		}
		
		for (int i=0; i<atomCount; i++)	{
			if (!isLP(i))	{
				if (getRequiredElectrons(i)<0)	{
					getElectronFromDonor(i);
				}
			}
		}
		
		
		for (int i=0; i<atomCount; i++)	{
			if (!isLP(i) && getActualCharge(i)>0 && !isProtonated(i))	{
				neutralize(i);
			}
		}
		
		for (int i=0; i<atomCount; i++) {
			if (!isLP(i) &&  isBadValenceState(i))	{
				repairBadValenceState(i);
			}
		}
	}
	
	// atoms up to neon may hold at most 8 valence electrons, heavier ones 12
		private boolean isBadValenceState(int ai) {
		int sumEc=getActualValenceElectronCount(ai);
		int protonCount=atomArray[ai].getAtno();
		
		
		if (protonCount<=10){
			if (sumEc>8){
				return true;
			}
		}else{
			if (sumEc>12){
				return true;
			}
		}
		return false;
	}
		
		/**
		 * Non-bonding electrons plus two per unit of bond order. For a methyl radical carbon this
		 * is 1 + 2*3 = 7.
		 */
		private int getActualValenceElectronCount(int ai){
			return implicitNonBondingElectronCount[ai]+2*explicitNonBondingElectronPairCount[ai]+2*bondCount[ai]+
					explicitRadicalCount[ai];
		}
		
		private int getActualFreeElectronCount(int ai){
			return implicitNonBondingElectronCount[ai]+2*explicitNonBondingElectronPairCount[ai]+explicitRadicalCount[ai];
		}
		
		/**
		 * Gives one electron to the first atom in the sphere that can take it without passing its
		 * limit or taking a charge sign one of its neighbours already has.
		 */
		private void repairBadValenceState(int donor){
			calcDelocPath(donor,atomCount);
			boolean  find=false;
			for (int j=  0; j<sphereSize  && !find ; j++ )	{
				int acceptor=sAtom[j];
				if  (isAcceptorChargeAble(acceptor))	{
					if (setnvLECChange(acceptor,donor)) {
						find=true;
					}
				}
			}
		}
		
		
		/**
		 * Moves one electron from d to a. If d has no positive implicit count, the electron comes
		 * from an explicit radical; failing that, an explicit pair is split into a radical and a
		 * moved electron. With neither, nothing changes and false is returned.
		 */
		private boolean setnvLECChange(int a, int d){
			int actualCount=implicitNonBondingElectronCount[d]-1;
			  	if (actualCount<0)	{
			  		if (explicitRadicalCount[d]>0){
			  			explicitRadicalCount[d]--;
			  			implicitNonBondingElectronCount[a]++;
			  		}else{
			  			if (explicitNonBondingElectronPairCount[d]>0){
			  				explicitNonBondingElectronPairCount[d]--;
				  			explicitRadicalCount[d]++;
				  			implicitNonBondingElectronCount[a]++;
			  			}else{
			  				return false;
			  			}
			  		}
			  	}else{
			  		implicitNonBondingElectronCount[d]--;
		  			implicitNonBondingElectronCount[a]++;
			  	}
			  	return true;
		}
		
		/**
		 * Gaining one electron lowers the charge by one: a neutral acceptor becomes -1, which is
		 * allowed only when no neighbour is already negative.
		 */
		private boolean isAcceptorChargeAble(int acceptor){
			if (isHybridForbidden(acceptor)){
				return false;
			}
			int ac  		= getActualCharge(acceptor)-1;
			int aSign		= getSign(ac);
			if (aSign!=0 && !isChargeAble(acceptor,aSign)){
				return false;
			}
			return true;
		}
		
		/**
		 * An entry at or beyond atomCount returns before isLP is reached, so isLP only sees real
		 * atom indices.
		 */
		private boolean isProtonated(int ai){
			for (int i=0; i<cHtab[ai].length; i++)	{
				int nb = cHtab[ai][i];
				if (nb>=atomCount) {
					return true;
				}
				if (!isLP(nb))	{
					int protonCount=atomArray[nb].getAtno();
					if (protonCount==1){
						return true;
					}
				}
			}
			return false;
		}
		
	/**
	 * Searches the sphere in visit order and stops after the first successful transfer.
	 */
	private void neutralize(int acceptor){
		calcDelocPath(acceptor,atomCount);
		boolean  Find=false;
		int ap=atomArray[acceptor].getAtno();
		for (int j=  0; j<sphereSize  && !Find ; j++ )	{
			int donor=sAtom[j];
			int dp=atomArray[donor].getAtno();
			// The acceptor must be at least 0.5 more electronegative than the donor, and the donor
			// must have charge 0 by getActualCharge.
			if ((MolAtom.electronegOf(ap)-MolAtom.electronegOf(dp)>=0.5) && getActualCharge(donor)==0)	{
				if (isAtomHasLoneElectron(donor)){
					if (!isForbiddenCharge(acceptor,donor)){
						if (setnvLECChange(acceptor,donor)) {
							Find=true;
						}
					}
				}
			}
		}	
	}
	
	private boolean isAtomHasLoneElectron(int ai){
		int sumEc=getActualFreeElectronCount(ai);
		if (sumEc>0){
			return true;
		}
		return false;
	}
	
	/**
	 * First looks for a donor with a surplus. Only if none gives, it looks for any atom with two
	 * or more free electrons that is less electronegative than the acceptor. Both searches go in
	 * breadth-first order, so nearer atoms are tried first.
	 */
	private void addElectronToAcceptor(int acceptor){
		calcDelocPath(acceptor,atomCount);
		
		
		int j=0;
		boolean Find=false;
		while (j<sphereSize  && !Find )	{
			int donor=sAtom[j];
			if (getRequiredElectrons(donor)<0)	{
				if (!isForbiddenCharge(acceptor,donor)){
					if (setnvLECChange(acceptor,donor)) {
						Find=true;
					}
				}
			}
			j++;
		}
	
		
		
		j=0;
		int ap=atomArray[acceptor].getAtno();
		while (j<sphereSize && !Find)	{
			int donor=sAtom[j];
			if (isAtomHasLP(donor)){
				int dp=atomArray[donor].getAtno();
				if ((MolAtom.electronegOf(dp)<MolAtom.electronegOf(ap)))	{
					if (!isForbiddenCharge(acceptor,donor)){
						if (setnvLECChange(acceptor,donor)) {
							Find=true;
						}
					}
				}
			}
			j++;
		}
	}
	
	
	private boolean isAtomHasLP(int ai){
		int sumEc=getActualFreeElectronCount(ai);
		if (sumEc>=2){
			return true;
		}
		return false;
	}
	
	
	/**
	 * First offers the electron to atoms that need one, then to other surplus atoms.
	 */
	private void getElectronFromDonor(int donor){
		calcDelocPath(donor,atomCount);
		
		int j=0;
		boolean Find=false;
		while (j<sphereSize  && !Find )	{
			int acceptor=sAtom[j];
			if (getRequiredElectrons(acceptor)>0)	{
				if (!isForbiddenCharge(acceptor,donor)){
					if (setnvLECChange(acceptor,donor)) {
						Find=true;
					}
				}
			}
			j++;
		}
	
		
		
		j=0;
		int dp=atomArray[donor].getAtno();
		// All three electronegativity branches end in the same check and transfer, so any surplus
		// atom that passes isForbiddenCharge can receive.
		while (j<sphereSize && !Find)	{
			int surplusAtom=sAtom[j];
			if (getRequiredElectrons(surplusAtom)<0)	{
				int pc=atomArray[surplusAtom].getAtno();
				if ((MolAtom.electronegOf(dp)<MolAtom.electronegOf(pc)))	{
					if (!isForbiddenCharge(surplusAtom,donor)){
						if (setnvLECChange(surplusAtom,donor)) {
							Find=true;
						}
					}
				}else if (MolAtom.electronegOf(dp)==MolAtom.electronegOf(pc))	{
						if (implicitNonBondingElectronCount[donor]<implicitNonBondingElectronCount[surplusAtom])	{
							if (!isForbiddenCharge(surplusAtom,donor)){
								if (setnvLECChange(surplusAtom,donor)) {
									Find=true;
								}
							}
						}else{
							if (!isForbiddenCharge(surplusAtom,donor)){
								if (setnvLECChange(surplusAtom,donor)) {
									Find=true;
								}
							}
						}
					}else if (MolAtom.electronegOf(dp)>MolAtom.electronegOf(pc))	{
							if (!isForbiddenCharge(surplusAtom,donor)){
								if (setnvLECChange(surplusAtom,donor)) {
									Find=true;
								}
							}
						}
					}
			j++;
		}
	}
	
	
	/**
	 * The acceptor's charge drops by one and the donor's rises by one. Two neutral atoms become -1
	 * and +1, which is allowed if no neighbour of either already has that sign. Equal resulting
	 * signs are refused, including both zero, as when a +1 acceptor takes from a -1 donor.
	 */
	private boolean isForbiddenCharge(int acceptor, int donor){
		if (isHybridForbidden(acceptor)){
			return true;
		}
		
		
		int ac  		= getActualCharge(acceptor)-1;
		int aSign		= getSign(ac);
		int dc			= getActualCharge(donor)+1;
		int dSign		= getSign(dc);
		
		
		
		if (aSign!=0 && !isChargeAble(acceptor,aSign)){
			return true;
		}
		if (dSign!=0 && !isChargeAble(donor,dSign)){
			return true;
		}
		return (aSign==dSign);	
	}
	
	
	private int getSign(int n){
		return (int)Math.signum(n);
	}
	
	/**
	 * Returns false as soon as a real neighbour already has a charge of sign refSign.
	 */
	private boolean isChargeAble(int ai,int refSign){
		for (int i=  0; i<cHtab[ai].length; i++ )	{
			int nb = cHtab[ai][i];
			if ((nb<atomCount))	{
			 if ((refSign==getSign(getActualCharge(nb)))){
				 return false;
			 }
			}
		}
		return true;
	}
	
	
	/**
	 * True when one more electron would pass 8 (atomic number up to 10) or 12; a carbon already at
	 * 8 is refused.
	 */
	private boolean isHybridForbidden(int acceptor) {
		int sumEc=getActualValenceElectronCount(acceptor);
		int protonCount=atomArray[acceptor].getAtno();
		
		if (protonCount<=10){
			if (sumEc+1>8){
				return true;
			}
		}else{
			if (sumEc+1>12){
				return true;
			}
		}
		return false;
	}
	

	/**
	 * A positive result is the number of electrons needed to reach 8, a negative one a surplus.
	 * With no implicit electrons and initBEC plus the explicit pair and radical counts within the
	 * limit, 0 is returned. Otherwise a valence count under 8 gives 8 minus it (7 gives 1). A
	 * count of 9 or 11 gives a surplus measured to 8, or to 2*bondCount when bonds alone reach 8;
	 * every other count gives 0.
	 */
	private int getRequiredElectrons(int ai){
		int protonCount=atomArray[ai].getAtno();
		if (implicitNonBondingElectronCount[ai]==0)	{
			int se= implicitNonBondingElectronCount[ai]+initBEC[ai]+explicitNonBondingElectronPairCount[ai]
				        +explicitRadicalCount[ai];
			if (isTrueClosedShell(se, protonCount))	{
					return 0;
			}
		}
			
			int minEc=2*bondCount[ai];
			
			int sumEc=getActualValenceElectronCount(ai);
			int requredEc=0;
			
		
			if	(sumEc<8)	{
				requredEc=8-sumEc;
			}else if ((sumEc==9) || (sumEc==11))	{
					if (minEc<8){
						requredEc=8-sumEc;	
					}else{
						requredEc=minEc-sumEc;
					}
						
			}
		
			return requredEc;
		
		
	}
	
	
	private boolean isTrueClosedShell(int se, int protonCount){
	   	if (protonCount<=10){
			if (se>8){
				return false;
			}
		}else{
			if (se>12){
				return false;
			}
		}
		return true;
		
	}
	
	
	
	
	/**
	 * Atoms with a type-0 bond, pseudo-atoms and metals keep 0 implicit electrons and initBEC.
	 */
	private void calcLoneElectronCount(){
		for (int i=  0; i<atomCount; i++ )	{
			if (!isAnyBonded(i)){
				if (!isLP(i))	{
					MolAtom a=atomArray[i];
										
					if (a.getAtno()<=118)	{
						int fc=a.getCharge();
						if (fc!=0)	{
							formalCharge[i]=fc;
						}
						
						int gn=getMainGroupNumber(i);
						// Helium is forced to 2 in place of its column-derived value.
						if (a.getAtno()==2){
							gn=2;
						}
						if (!PeriodicSystem.isMetal(a.getAtno())) {
							// formalCharge[i] must be set first, because the aromatic rules in
							// getBondingElectrons branch on it.
							int be=getBondingElectrons(i, formalCharge[i]);
							initBEC[i]=be;
							
								int requiredElectronCount;
								// Water oxygen: 6 - 0 - 4/2 = 4, so 2 pairs. Ammonium nitrogen: 5
								// - 1 - 8/2 = 0.
								requiredElectronCount=(int)(gn-formalCharge[i]-0.5*be-(2*explicitNonBondingElectronPairCount[i])-explicitRadicalCount[i]);
								
								// The adjustment applies to an atom flagged aromatic in the clone
								// that has no double bond and no aromatic bond in the molecule. It
								// removes two electrons, adds one bond order and records -2 in
								// corr.
								if (aromaticAtom[i] && changeAble && !isAromaticAtom(i)) {
									requiredElectronCount-=2;
									bondCount[i]++;
									corr[i]=-2;
								}
														
								implicitNonBondingElectronCount[i]=	requiredElectronCount;
						}
					}
				}
			}
		}
		
		
		
		if (mostFeasibleLP){
			reduceRadicalAtoms();
		}
		
		
			if	(showFormaCharge)	{
				
				for (int i=  0; i<atomCount; i++ )	{
					int gn=getMainGroupNumber(i);
					if ((!PeriodicSystem.isMetal(mol.getAtom(i).getAtno()))) 	{
																																				
					if (!isLP(i))	{
						int be=initBEC[i];
						setFormalCharge(i,gn,be, corr[i]);
					}
					}
				}
				addFormalCharge();
			}
	}
	
	
	
	/**
	 * Returns true at the first bond whose type is 0.
	 */
	private boolean isAnyBonded(int ai){
		MolAtom a=mol.getAtom(ai);
		for (int j=0; j<a.getBondCount(); j++ )	{
			MolBond b=a.getBond(j);
			if (b.getType()==0)	{
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Column modulo 10, so a column of 16 gives 6 and 13 gives 3.
	 */
	private int getMainGroupNumber(int atomInd){//Roman numbers
			return PeriodicSystem.getColumn(atomArray[atomInd].getAtno())%10;
	}
	
	
/**
 * True when a neighbour oxygen is joined by a bond of type 2.
 */
private boolean isPyridineOxideType(int atomInd){
	for (int i=0; i<cHtab[atomInd].length; i++ )	{
		int nb = cHtab[atomInd][i];
		if (nb<atomCount){
			int protonCount=atomArray[nb].getAtno();
			if  (protonCount==8){
				int bondOrder=bctab[atomInd][i].getType();
				if (bondOrder==2)	{
					return true;
				}
			}
		}
	}
	return false;
}

	/**
	 * Adds two electrons per unit of bond order for ordinary bonds; aromatic bonds are only
	 * counted, and fixed amounts are added afterwards by element, neighbour count and charge.
	 */
	private int getBondingElectrons(int atomInd,int fc){
			int be=0;
			int abc=0;
		boolean aromaticAtom=false;
		changeAble=true;//csak single bond lehet kint
		
		for (int i=  0; i<cHtab[atomInd].length; i++ )	{
			int nb=cHtab[atomInd][i];
			if (nb<atomCount){
			int t=bctab[atomInd][i].getType();
					if (!isLP(nb))	{
						if (t!=MolBond.AROMATIC)	{
							// Bond type 9 is counted as a double bond.
							if (t==9) { t=MolBond.DOUBLE;}
							be+=2*t;
							bondCount[atomInd]+=t;
						}else{
							aromaticAtom=true;
							abc++;
						}
					
						if (t==MolBond.DOUBLE)	{
							changeAble=false;
						}
					}
				}else{
					// An entry beyond atomCount counts as one single bond.
					be+=2;
					bondCount[atomInd]++;

			 }
			}
		
		
		// For example, pyridine nitrogen has two aromatic neighbours and charge 0: be = 6, so 5 -
		// 3 = 2 electrons, one pair. A ring carbon with a third, non-aromatic entry gets 2 + 6 =
		// 8, leaving 0.
		if (aromaticAtom){
			
			int protonCount=atomArray[atomInd].getAtno();
			
			switch (protonCount){
			case 5:{ 
				be+=4;
				bondCount[atomInd]+=2;
				break;
			}
			default: if (abc==3)	{
				be+=(2*4);
				bondCount[atomInd]+=MolBond.DOUBLE*2;
				}else if (isPyridineOxideType(atomInd)){
					be+=6;
					bondCount[atomInd]+=3;
				}else if (cHtab[atomInd].length==3){ 
					
					if (fc==0){
						bondCount[atomInd]+=3;
						switch (protonCount){
						case 6:  be +=6;
								break;
						// Electrons already held as explicit pairs are taken off the aromatic
						// share.
						default: be+=(8-explicitNonBondingElectronPairCount[atomInd]);
					}
					}else if (fc==1){
						bondCount[atomInd]+=3;
						switch (protonCount){
						case 7: 
							be +=6;
							break;
					   default: be+=8;
						}
					}else if (fc==-1){
						bondCount[atomInd]+=3;
						switch (protonCount){
						case 6: be+=6;
								break;
						case 7: be+=6;
						    	break;
						default: be+=8;
						}
					}
						
				}else if (cHtab[atomInd].length==2){
						if (fc==0){
							bondCount[atomInd]+=3;
							switch (protonCount){
							case 7: 
									be +=6;
									break;
							default: be+=8;
							}
						}else if (fc==1){
							bondCount[atomInd]+=3;
							switch (protonCount){
							case 7: 
									be +=6;
										break;
							default: be+=8;
							}
						}else if (fc<0){
								if (fc==-1){
									bondCount[atomInd]+=3;
									switch (protonCount){
									case 6: 
											be +=6;
											break;
											
									default: be +=8;
									}
								}else if (fc==-2){
									bondCount[atomInd]+=2;
									switch (protonCount){
														
									case 6: 
											be +=4;
											break;
											
									default: be +=6;
									}
			
								}
						}
				}
				
			
			}	
		}
		return be;
	}//----------------------end ofgetBondingELectronCount() -------------
	
	
	
	
	
	
	
	/**
	 * Each neighbour with atomic number 130 adds one explicit pair.
	 */
	private void setExistingLPCount(){
		for (int i=  0; i<atomCount; i++ )	{
			
			for (int j=  0; j<cHtab[i].length; j++ )	{
				
				int nb=cHtab[i][j];
				if (nb<atomCount){
					int protonCount=atomArray[nb].getAtno();
					if (protonCount==130){
						explicitNonBondingElectronPairCount[i]++;
					}
				}
			}
		}
	}
	
	private boolean  isLP(int ai){
		return (atomArray[ai].getAtno()==130);
	}
	
	
	
	/**
	 * Same formula as getActualCharge. Water oxygen: 6 - 2 - 4 + 0 = 0.
	 */
	private void setFormalCharge(int atomIndex,int gn,int be, int corr){
		
		formalCharge[atomIndex]=(int)(gn-0.5*be-(getActualFreeElectronCount(atomIndex))+corr);
	}
	

	private int getActualCharge(int ai){
		int gn=getMainGroupNumber(ai);
		return (int)(gn-0.5*initBEC[ai]-getActualFreeElectronCount(ai)+corr[ai]);

	}
	
	
/**
 * Reads whichever atomArray is current: the clone's during setAromState and the molecule's
 * afterwards.
 */
private boolean isAromaticAtom(int atomIndex){
		
		if (atomIndex>=atomCount){
			return false;
		}
		
		return atomArray[atomIndex].hasAromaticBond();

		
	}
	
	/**
	 * Every atom, pseudo-atoms included, receives its formalCharge entry.
	 */
	private void addFormalCharge(){
		for (int i=  0; i<atomCount; i++ )	{
			atomArray[i].setCharge(formalCharge[i]);
		}
	}
	
	
	
	
	/**
	 * Clears each atom's radical code and writes a new one from the total: the old code if it
	 * equals the total, else 1 for one electron, 6 for two and 7 for three. Other totals leave the
	 * code at 0.
	 */
	private void addRadical(){
		int sum=0;
		int rc;
		for (int i=  0; i<atomCount; i++ )	{
			if (!isLP(i))	{
				rc=atomArray[i].getRadical();
				sum=implicitRadicalCount[i]+explicitRadicalCount[i];
				atomArray[i].setRadical(0);
				if (sum==rc){
					setFinalRadicalType(rc,i);
				}else if (sum==1){
					setFinalRadicalType(1, i);
				}else if (sum==2){
					setFinalRadicalType(6, i);
				}else if (sum==3){
					setFinalRadicalType(3, i);
				}
			}
		}
	}
	

	/**
	 * Turns the atom's radical code into an electron count: 1 to 1; 2, 6 and 10 to 2; 3, 7 and 11
	 * to 3; any other code to 0.
	 */
	private void setExisitngRadicalCount(){
		
		
		int rc;
		
		for (int i=  0; i<atomCount; i++ )	{
			if (!isLP(i))	{
				rc=atomArray[i].getRadical();
				switch (rc){
				case  1: 	rc=1 ; break;
				case  2: 	rc=2 ; break;
				case  3: 	rc=3 ; break;
				case  6: 	rc=2 ; break;
				case  7: 	rc=3 ; break;
				case  10: 	rc=2 ; break;
				case  11: 	rc=3 ; break;
				default: rc=0;
				}
				explicitRadicalCount[i]=rc;
			}
		}
		
	}
	
	
	private void setFinalRadicalType(int type,int a){
		if (type==1){
			atomArray[a].setRadical(1);
		}else if (type==2){
			atomArray[a].setRadical(2);
		}else if (type==6){
			atomArray[a].setRadical(6);
		}else if (type==10){
			atomArray[a].setRadical(10);
		}else if (type==3){ 
			atomArray[a].setRadical(7);
		}
	}
	
	
	
	/**
	 * Aromaticity is read from a clone's atoms; the caller must restore atomArray afterwards.
	 */
	private void setAromState(){
		MoleculeGraph oMol=mol.clone();
		atomArray=oMol.getAtomArray();
		aromaticAtom=new boolean[atomCount];
		corr=new int[atomCount];
		for (int i=  0; i<atomCount; i++ ) 	{
			if (isAromaticAtom(i))	{
				int protonCount=atomArray[i].getAtno();
				if (!(protonCount==6 || protonCount==5) ){//carbon and boron
					aromaticAtom[i]=true;
				}else if (protonCount==6) {
					if (atomArray[i].getCharge()<0){
						aromaticAtom[i]=true;
					}
				}
			}
		}
	}
	
	
	private void setDelocAbleAtoms(){
		delocAble=new int[atomCount];
		for (int i=  0; i<atomCount; i++ ) 	{
			delocAble[i]=-1;
			if (isRightAtom(i))	{
			    delocAble[i]=1;	
				}
		}
	}
	
	
	
	/**
	 * Hydrogen is never entered; carbon and nitrogen are entered unless they have four table
	 * entries.
	 */
	private boolean isRightAtom(int atom){
		int protonCount=atomArray[atom].getAtno();
		//skip carbon, hydrogen, nitrogen 4 coordinated 
		if  (protonCount==1) {
			return false;
		}else{
			if (protonCount==7)	{						
					return (cHtab[atom].length!=4);
			}else{
				if (protonCount==6) {
					return (cHtab[atom].length!=4);
				}else {
					return true;
				}
			}
		}
	}	
	

	/**
	 * Breadth-first walk from atom over real, non-pseudo, delocalizable atoms. The start atom
	 * itself is never listed, and atoms that cannot be entered are not walked through.
	 */
	public void calcDelocPath(int atom,int maxDistance){
		int actAtom=atom;
		sphereSize=0;
		di=new int[atomCount][2];
		for (int i = 0 ; i < atomCount ; i++)
			sAtom[i] = -1;
		int distance = 1;
		boolean sChange = true;
		int i = 0;
		while (((distance)<(maxDistance+1)) & (sChange)) {
			sChange = false;
			if (actAtom!=-1)	{
				int length=cHtab[actAtom].length;
				for (int j=  0; j<length; j++ )	{
					int sphereAtom=cHtab[actAtom][j];
					if (sphereAtom<atomCount){
						if (!isLP(sphereAtom))	{
							if ((di[sphereAtom][0]!=1) & (sphereAtom!=atom))	{
								if (delocAble[sphereAtom]==1){
									di[sphereAtom][0] = 1;
									di[sphereAtom][1] = distance;
									sAtom[sphereSize] = sphereAtom;
									sphereSize++;
								}
							}
						}
					}
				}
			}
			// Because sAtom was filled with -1, the first unfilled slot ends the walk.
			if (sAtom[i]!=-1) {
				actAtom = sAtom[i];
				distance = di[actAtom][1]+1;
				sChange  = true;
			} else {sChange = false;}
			i++;
		}
			

		// The start atom gets distance 0 only when some atom was reached.
		if (sphereSize!=0)	{
			di[atom][0]=1;
			di[atom][1]=0;
		}
	}
	
	
	
	
	private boolean isRingAtom( int ai) {
		for (int i=  0; i<cHtab[ai].length; i++ )	{
			int nb = cHtab[ai][i];
			if (nb<atomCount)	{
				boolean inr=isRingBond(ai,nb);
				if (inr) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * True when every table entry is a real ring atom; an entry beyond atomCount gives false.
	 */
	private boolean isCrossRing(int ai){
		for (int i=  0; i<cHtab[ai].length; i++ )	{
			int nb = cHtab[ai][i];
			if (nb<atomCount)	{
				if (!isRingAtom(nb)){
					return false;
				}
			}else{
				return false;
			}
		}
		return true;
	}

	
	
/**
 * Breadth-first walk from ai that ignores the direct edge to aj. Reaching aj at distance above 1
 * means a second path exists, so the bond lies in a ring. This overwrites the delocalization walk
 * state.
 */
private boolean isRingBond(int ai, int aj){
		
		int actAtom=ai;
		sphereSize=0;
		di=new int[atomCount][2];
		for (int i = 0 ; i < atomCount ; i++)
			sAtom[i] = -1;
		int distance = 1;
		boolean sChange = true;
		boolean jump=false;
		int i = 0;
		while (((distance)<(atomCount+1)) & (sChange)) {
			sChange = false;
			
				int length=cHtab[actAtom].length;
				for (int j=  0; j<length; j++ )	{
					int pa=cHtab[actAtom][j];
					jump = actAtom==ai && pa==aj;
					if (pa<atomCount){
						if (!jump  && di[pa][0]!=1 ){
							if (pa!=ai){
								di[pa][0] = 1;
								di[pa][1] = distance;
									if (pa==aj && distance>1){
										return true;
									}
									sAtom[sphereSize] = pa;
									sphereSize++;
							}
						}
					}
				}
			
			if (sAtom[i]!=-1) {
				actAtom = sAtom[i];
				distance = di[actAtom][1]+1;
				sChange  = true;
			}else {
				sChange = false;
			}
			i++;
			if (i==atomCount){
				sChange=false;
			}
		}
		return false;  
	}
	
	
	

	/**
	 * Charge 0 returns NEUTRAL without computing; otherwise a fresh counter is built so that any
	 * held state is left untouched.
	 */
	public  static int getIonicType(MoleculeGraph m,MolAtom a){	
		if (a.getCharge()==0)	{
			return NEUTRAL;
		}
		LonePairCounter lpc = new LonePairCounter();
		lpc.setMolecule(m);
		lpc.calcLonePairCount();
		return lpc.getIonicType(a);
	}
	
	


	/**
	 * Needs a finished calculation on mol. Ammonium nitrogen has 0 pairs and 8 bonding electrons,
	 * so sumVe is 8, and it is protonated, giving IUM. A methyl cation carbon has sumVe 6 and
	 * charge 1, giving YLIUM unless it has a single-bonded non-ring neighbour and an explicit
	 * radical.
	 */
	public  int getIonicType(MolAtom a){	
	int i=mol.indexOf(a);
	int chg=atomArray[i].getCharge();
	
	if (chg>0)	{
		int sumVe=(2*(implicitNonBondingElectronPairCount[i]+explicitNonBondingElectronPairCount[i]))+explicitBondingElectronCount[i];
		if (sumVe>=8){
			if (isProtonated(i)){
				return IUM;
			}
				if (!isRingAtom(i)){
					if (isRaidcalParentExist(i,sumVe)){
						if (isOnlySingleBonded(i)){
							return IUM;
						}
						return YLIUM;
					}
					return IUM;
				}else{
					if (isCrossRing(i)){
						return YLIUM;
					}
					if (isSingleBondedNbExist(i)){
						return IUM;
					}
					return YLIUM;
				}
		}else {
			if (chg>1)	{
				if (isSingleBondedNbExist(i)){
					if ( isProtonated(i)){
						return IUM_YLIUM;
					}
					return YLIUM;
				}
				return YLIUM;
			}
			
			if (isSingleBondedNbExist(i)){
				if (explicitRadicalCount[i]!=0){
					return IUM;
				}
				return YLIUM;
			}
			return YLIUM;
		}
	}else if (chg<0)	{
		// Hydroxide oxygen: 6 + 1 - 1 = 6 electrons, 3 pairs, so sumVe 8 with pairs gives IDE.
		// Borohydride boron: 3 + 1 - 4 = 0, so sumVe 8 with no pairs gives UIDE.
		int sumVe=(2*(implicitNonBondingElectronPairCount[i]+explicitNonBondingElectronPairCount[i]))+explicitBondingElectronCount[i];
		int lpc=implicitNonBondingElectronPairCount[i]+explicitNonBondingElectronPairCount[i];
		if (sumVe==8){
			if (explicitRadicalCount[i]!=0){
		
				if (isNegativeHole(i))	{
					return UIDE;
				}else {
					return IDE;
				}
				 
			}else{
				if (lpc==0){
					return UIDE;
				}else {
					return IDE;
				}
			}
		}else{
			if (explicitRadicalCount[i]!=0){
				if (isNegativeHole(i))	{
					return UIDE;
				}else {
					return  IDE;
				}
				 
			}else{
				return  UIDE;
			}
		}
	}
	return NEUTRAL;
}


private boolean isNegativeHole(int ai){
	int protonCount=atomArray[ai].getAtno();
	return PeriodicSystem.getColumn(protonCount)%10<=3;//All elements left  carbon
}

	

	/**
	 * False when one more electron would pass 8 for atomic numbers up to 10, 12 for heavier atoms
	 * with group number above 5, and 10 for the rest.
	 */
	private boolean isRaidcalParentExist(int ai, int vec){
		int protonCount=mol.getAtom(ai).getAtno();
		if (protonCount<=10){
			if (vec+1>8){
				return false;
			}
		}else{
			int gn=getMainGroupNumber(ai);
			if (gn>5){
				if (vec+1>12){
					return false;
				}
			}else if (gn<=5) {
				if (vec+1>10){
					return false;
				}
			}
		}
		return true;
		
	}
	
	/**
	 * False if any bond has a type above 1.
	 */
	private boolean isOnlySingleBonded(int ai){
		for (MolBond mb:mol.getAtom(ai).bonds()){
			if (mb.getType()>1){
				return false;
			}
		}
		return true;
	}
		
		
	/**
	 * True when some bond of type 1 leads to a neighbour that is not in a ring.
	 */
	private boolean isSingleBondedNbExist(int ai){
		MolAtom atom=mol.getAtom(ai);
		for (MolBond mb:atom.bonds()){
			if (mb.getType()==1){
				MolAtom neighbor=mb.getOtherAtom(atom);
				if (!isRingAtom(mol.indexOf(neighbor))){
					return true;
				}
				
			}
		}
		return false;
		
	}
		
	
	private boolean isOddNumber(int num){
		return num%2==1;
	}
	
	
	
	
}

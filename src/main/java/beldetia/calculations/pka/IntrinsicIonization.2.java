package beldetia.calculations.pka;
import beldetia.calculations.Charge;
import beldetia.calculations.PolarGroups;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

class IntrinsicIonization {

	/**
	 * Referencia az AcidicPKa osztály példányára
     */
	private AcidicPKa acidicPKa;
	/**
	 * Referencia a BasicPKa osztály példányára
     */
	private BasicPKa basicPKa;


	public boolean protonation = false;
	protected int[] sphere;

	protected int[][] pkaAcidType = (int[][])null;

	protected int[][] pkaBasicType = (int[][])null;
	
	protected int[] pkaActiveAtoms = null;   // atom indices of the pKa active atoms

	protected int[] pkaAtomIndex = null;

	protected int[] aMultiplicity = null;

	protected int[] pKaType = null;

	private int macropKaCount;
	protected int pkaAtomCount; 
	
	protected int[] dist = null;
	protected int sphereSize;
	
	protected int[] acidAtomType = null;

	private boolean baseTypesAvailable = false;
	
	boolean tautomerCalc = false;
	Charge charge;
	Molecule mol;
	int[][] cHtab;
	private MolAtom[] atomArray;
	private PolarGroups pg;
	int[] sAra;
	int[] delocAble;
	boolean[] isInRing;
	int actAtom;

	protected double getTautomerIncrement(int atom, int alpha){
		double tInc = 0.0f;
		// Only an alpha atom with exactly three neighbour entries, hydrogen entries included,
		// contributes.
		if (cHtab[alpha].length != 3) return 0.0f;

		for (int i = 0; i < 3; i++) {
			int nnb = cHtab[alpha][i];
			if (isNitrogen(nnb)){
				if (pkaAcidType[nnb][0] != 0 && pg.getCarboxy()[nnb] != 1200) {
					if(cHtab[nnb].length == 2 || atomArray[nnb].getCharge() == 1){
						// Each qualifying nitrogen adds 4, so two of them give +8, while each N
						// with charge -1 takes off 2.
						tInc += 4.0f;
					}
				}
				else if (atomArray[nnb].getCharge() == -1){
					tInc += -2.0f;
				}
			}
		}
		
		// in tautomer calculation a non-negative increment is replaced by the X count based correction
		if (tautomerCalc && tInc >= 0.0)
		{
			int xCount = pkaAcidType[atom][9];
			return -xCount * 0.65;
		}
		return tInc;
	}

	public void setTautomerCalcFlag(boolean tauCalc) {
		tautomerCalc = tauCalc;
	}
	
	public void setAcidTypes(){
		this.acidAtomType = new int[mol.getAtomCount()];
        
		// Only the first atom of acid type 4 that still has type -1 gets the CH delocalisation
		// state; the loop stops there.
		for (int i = 0; i < mol.getAtomCount(); i++) {
			if (getAcidAtom(i) == 4 && pkaAcidType[i][0] == -1) {
				setCHAcidDelocState(i);
				break;
			}
		}
		for (int i = 0; i < mol.getAtomCount(); i++) {
			this.acidAtomType[i] = getAcidAtom(i);
			switch (this.acidAtomType[i]) {
                case 1: 
                case 3: 
                case 6:
                    getOHAcidDelocState(i, this.acidAtomType[i]); break; 
            	case 2: 
                    // Type 1000 with subtype 100, 200 or 300 is always handled as aromatic NH;
                    // otherwise sAra decides between aromatic and aliphatic NH.
                    if (pkaBasicType[i][0] == 1000) {
                        if (pkaBasicType[i][7] == 100 
                                || pkaBasicType[i][7] == 200 
                                || pkaBasicType[i][7] == 300) {
                            getNHAcidDelocState(i, 2);
                        } else {
                            if (pkaBasicType[i][0] == 1000) {
                                if (sAra[i] == 1) {
                                    getNHAcidDelocState(i, 2);
                                } else {
                                    getAliNHAcidDelocState(i, 2);
                                }
                            }
                        }
                    } else {
                        if (pkaBasicType[i][0] == 5 
                                || pkaBasicType[i][0] == 3) {
                            getAliNHAcidDelocState(i, 2);
                        } else {
                            getNHAcidDelocState(i, 2);
                        }
                    }
                    break;
	            case 5: 
	                getHaloAcidDelocState(i, 5);
	                break;
	            case 8: 
	                getHexAquaAcidDelocState(i, 8);
	                break;
	            default: 
	                break;
			}
		}
	}
    
    /**
     * Aciditic constant of the atom
     * @param atom
     * @return 
     */ 
    private double getApKa(int atom) {
        // Basic types are set first because setAcidTypes reads pkaBasicType, and setAcidBaseCount
        // needs the acidAtomType array that setAcidTypes fills.
        if (!baseTypesAvailable) {
            setBasicAtoms();
            baseTypesAvailable = true;
        }
        if (acidAtomType == null) {
            setAcidTypes();
            setAcidBaseCount();
        }
        if (acidAtomType[atom] == 0) return Double.NaN;

        // The calculator is rebuilt whenever this object now holds a different molecule than the
        // one it was built for.
        if (acidicPKa == null || acidicPKa.mol != mol) {
            acidicPKa = new AcidicPKa(this);
        } 
        return acidicPKa.calculate(atom);
    }
    

    /**
     * Query the number of the basic and acidic constants 
     */
	private void setAcidBaseCount(){
		macropKaCount = 0;
		pkaAtomCount = 0; 
		for (int atom = 0; atom < mol.getAtomCount(); atom++) {
			int acidicHCount = 0;
			int charge = atomArray[atom].getCharge();
			if (pkaAcidType[atom][0] != -1) {
				if (pkaAcidType[atom][0] == -2) {
					switch (acidAtomType[atom]) {
                    case 1: 
                         acidicHCount = 1; macropKaCount += acidicHCount; break; 
                    case 3: 
                        acidicHCount = getHCount(atom); macropKaCount += acidicHCount; break; 
                    default:
                        break; 
					}
				}
				else {
					switch (acidAtomType[atom]) {
                        case 3: 
                            acidicHCount = getHCount(atom); macropKaCount += acidicHCount; break; 
                        case 6:
                            // The charge is negated, so charge -1 adds 2 and charge 0 adds 1.
                            acidicHCount = 1; macropKaCount += acidicHCount + (-1) * charge; break;
                        case 8:
                            // Example: charge +2 gives 3 sites, charge 0 gives 1.
                            acidicHCount = charge + 1; macropKaCount += acidicHCount; break;
	                    default:
	                    	acidicHCount = 1;
	                        macropKaCount += acidicHCount; 
	                        break; 
					}
				}
			}
			else {
				if (charge < 0) {
					// For a charged atom with no acid type, the magnitude of the charge is added
					// on top of the one site, e.g. charge -1 counts 2.
					acidicHCount = 1; macropKaCount += acidicHCount + (-1) * charge;
				}
				else if (charge > 0 && atomArray[atom].getImplicitHcount() != 0) {
					acidicHCount = 1; macropKaCount += acidicHCount + charge;
				}
			}
			
			// A basic atom that got no acidic slot above still gets one, so it takes part in the
			// macro pKa count.
			if (pkaBasicType[atom][0] != -1 && pkaBasicType[atom][0] != - 2){
				if (acidicHCount == 0){
					acidicHCount = 1;
					macropKaCount += acidicHCount;
				}
			}
			
			if (acidicHCount != 0) pkaAtomIndex[atom] = acidicHCount;
			pkaAtomCount += acidicHCount;
		}
		
		// each active atom is listed as many times as its multiplicity
		pkaActiveAtoms = new int[pkaAtomCount];
		aMultiplicity = new int[pkaAtomCount];
		pKaType = new int[pkaAtomCount];
		int ind = 0;
		int ac = mol.getAtomCount();
		for (int i=0; i < ac; i++){
			int c = pkaAtomIndex[i];
			// pkaAtomIndex must hold -1 for atoms without sites before this method runs, because
			// only non-zero counts are written into it; any other leftover value would be
			// overwritten with a slot index.
			if (c != -1)
			{
				pkaAtomIndex[i] = ind;
				for (int j=0; j < c; j++){
					pkaActiveAtoms[ind] = i;
					aMultiplicity[ind] = c;
					ind++;
				}
			}
		}
	}
	
	/**
	 * Neighbour entries indexed at or beyond the atom count are skipped as non-atoms by every
	 * other loop; here they are counted as hydrogens.
	 */
	private int getHCount(int atom){
		int c = 0;
		for (int i=0; i < cHtab[atom].length; i++){
			if (cHtab[atom][i] >= mol.getAtomCount()) c++;
		}
		return c;
	}
	
	protected int getMaxpKaCount(){
		return macropKaCount;
	}
	
	
	/**
	 * True if any atom of the sphere lies at distance 2, 4 or 6.
	 */
	protected boolean isEvenDist() {
		for (int i = 0; i < sphereSize; i++) {
			int a = sphere[i];
			if (dist[a] == 2 || dist[a] == 4 || dist[a] == 6) return true;
		}
		return false;
	}
	
	protected boolean isDBViniliLike(int atom) {
		int c = 0;
		for (int i = 0; i < cHtab[atom].length; i++) {
			int nb = cHtab[atom][i];
			if (nb < mol.getAtomCount() && this.delocAble[nb] == 1 && isDBonded(nb)) c++;
		}
		if (c >= 2) return true;
		return false;
	}
	
	private int isCCDBonded(int atom) {
		// Returns -1 for a non-carbon atom or as soon as any multiple bond leads to a non-carbon.
		// Otherwise actAtom is left on the last multiple-bonded carbon neighbour.
		if (getAtno(atom) != 6) return -1;
		int exist = -1;
		int ac = mol.getAtomCount();
		for (int i = 0; i < cHtab[atom].length; i++) {
			int nb = cHtab[atom][i];
			if (nb < ac && getBondType(atom, nb) >= 2) {
				if (getAtno(nb) != 6) return -1; // multiple bond to a non-carbon atom
				exist = 1;
				this.actAtom = nb;
			}
		}
		return exist;
	}	
	
	private boolean isCarbonIsoster(int cb, int ca){
		for(int i = 0 ; i < cHtab[cb].length; i++){
			int nb = cHtab[cb][i];
			if(nb < mol.getAtomCount() && nb != ca){
				int y = pg.getCarboxy()[nb];
				if(y != -1 && isDBonded(nb)){
					if(y == 2 || y == 1 || y == 200 || y == 800){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	private boolean isNHIsoster(int ca){
		for(int i = 0; i < cHtab[ca].length; i++){
			int cb = cHtab[ca][i];
			if(cb < mol.getAtomCount() && isArA(cb)) {
				isCarbonIsoster(cb, ca);
				return true;
			}
		}
		return false;
	}
	
	private boolean isDBExistBetweenAtoms(int a1, int a2){
		// -1 stands for no atom, so it never counts as a multiple bond.
		if(a1 == -1 || a2 == -1)
			return false;
		int b = getBondType(a1, a2);
		if(b != 2 && b != 3)
			return false;
		else
			return true;
	}
	
	/**
	 * Unlike isDBonded, triple bonds do not count here.
	 */
	private boolean isDBondedExactly(int atom){
		int ac = mol.getAtomCount();
		for (int i = 0; i < cHtab[atom].length; i++) {
			int nb = cHtab[atom][i];
			if (nb < ac && getBondType(atom, nb) == 2) {
				this.actAtom = nb;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Has a side effect: actAtom is set to the first neighbour joined by a double or triple bond,
	 * and callers may read it afterwards.
	 */
	public boolean isDBonded(int atom){
		for (int i = 0; i < cHtab[atom].length; i++) {
			int nb = cHtab[atom][i];
			if (nb < mol.getAtomCount() && getBondType(atom, nb) >= 2) {
				this.actAtom = nb;
				return true;
			}
		}
		return false;
	}
	
	/** Sums the increments of the polar groups in the sphere of the acidic atom. */
	protected double getDL(int atom){
		double dl = 0.0f;
		int type = this.pkaAcidType[atom][0];
		int sType = this.pkaAcidType[atom][7];
		for (int i = 0; i < sphereSize; i++) {
			int a = sphere[i];
			switch(pg.getCarboxy()[a]){
				case 1:
					if (type == 100){
						if(isNbNegative(a))
							dl += -0.5f;
						else
							dl += 1.0f;
					}
					else dl += 1.0f;
					// A positive charge on the group adds 2 on top of the value chosen above.
					if (atomArray[a].getCharge() == 1) dl += 2.0f;
                break;
				case 2:
					if (type == 11){
						if(isOxigenConnected(atom))
							dl += -1.5f;
						else
						dl += -0.5f;
					}
					else if (type == 100) {
						if (sType == 50){
							dl -= 1.0f;
                        }
						else if (sType == 30){
							dl += 0.4;
						}
						else if (sType == 55){
							dl += 0.4;
						}
						else if (sType == 36){
							dl += 0.5f;
						}
					}
					else if (type == 3 && sType == 111){
						dl += 0.5f;
					}
					else dl += 0.0f;
                break;
					case 3:
						dl += 0.0f;
                break;
					case 100:
						dl += 1.0f;
                break;
					case 200:
						if (pg.getGroupType()[a] == 10 || pg.getGroupType()[a] == 12)
							dl -= 0.7;
						else{
							if(isNHCOConnect(atom, a))
								dl += -0.5f;
							else
								dl += 1.0f;
						}
                break;
					case 300:
						dl += 0.0f;
                break;
					case 400:
						dl += 1.0f;
						if (atomArray[a].getCharge() == 1) dl += 8.0f;
                break;
					case 500:
						if (type == 100) dl += 1.0f;
                break;
					case 600:
					case 700:
						if (getAtno(a) == 15 || getAtno(a) == 6 || getAtno(a) == 16)
							dl += 2.6;
                break;
					case 800:
						dl += 0.4;
                break;
					case 1000:
						if (getAtno(a) == 16 || getAtno(a) == 34 || getAtno(a) == 52)
							dl += 2.0f;
						else if (getAtno(a) == 8)
							dl += -1.2;
                break;
					case 1300:
						dl += 1.0f;
                break;
					default:
                    // For type 120 the case ends at the break below, so the type 2 aromatic
                    // hetero-atom term is never reached for it.
                    if(type == 120){
                        if (atomArray[a].getCharge() == 1){
							if(sType == 2)
                        dl += 1.2;
							else
                        dl += 6.0f;
                    }
						else if (getAtno(a) != 6 && isInRing[a])
						{
							if (!isSingleBonded(a))
							{
								if (sType == 2)
								{
									dl += 0.7;
								}
								else
								{
									dl += 6.0f;
								}
							}
							else if(getAtno(a) != 7)
							{
								if (sType == 2)
								{
									dl += 1.5f;
								}
								else
								{
									dl += 3.0f;
								}
							}
						}
						break;
                    }
                    
                    if (type == 2 && this.isArA(a) && getAtno(a) != 6) {
                        if (atomArray[a].getCharge() == 1) {
                            dl += -6.0f;
                        } else {
                            dl += -3.0f;
                        }
                    }
                break;
            }
		}
		return dl;
	}
	
	/** Checks whether a neighbour of the atom has a negative charge. */
	private boolean isNbNegative(int ketoAtom){
		for(int i = 0; i < cHtab[ketoAtom].length; i++){
			int nb = cHtab[ketoAtom][i];
			if(nb < mol.getAtomCount() && atomArray[nb].getCharge() == -1) return true;
		}
		return false;
	}
	
	/**Megnezi, hogy csatlakozik-e az amidhoz az oxigen
	 */
	private boolean isOxigenConnected(int carbon){
		for(int i = 0; i < cHtab[carbon].length; i ++){
			int nb = cHtab[carbon][i];
			if(nb < mol.getAtomCount() && getAtno(nb) == 8) return true;
		}
		return false;
	}
	
	/** Checks whether a neighbour in the same polar group as atom a is a nitrogen; true also if no neighbour belongs to that group. */
	private boolean isNHCOConnect(int carbon, int a){
		int gi = pg.getGroupIndex()[a];
		boolean cond = false;
			for(int i = 0; i < cHtab[carbon].length; i ++){
				int nb =  cHtab[carbon][i];
				if(nb < mol.getAtomCount() && pg.getGroupIndex()[nb] == gi){
					cond = true;
					if(isNitrogen(nb)) return true;
			}
		}
		if(!cond) return true;
		else return false;
	}
	
	protected boolean isAraNB(int ai){
//megnezi adott atomra csatlakozo atomok kozott volt-e aromas
		for(int i = 0; i < cHtab[ai].length; i++){
			if(isArA(cHtab[ai][i])) return true;
		}
		return false;
	}
	
	protected double addBetaCorr(int atom) {
		int ac = mol.getAtomCount();
		int alpha = pkaAcidType[atom][8];
		int beta = pkaAcidType[atom][4];

		// triple bond between alpha and beta
		if (getBondType(alpha, beta) == 3) return -6.0f;

		double sum = 0.0f;
		
		if (beta != -1) {
			for (int i = 0; i < cHtab[beta].length; i++) {
				int nb = cHtab[beta][i];
				if (nb < ac && nb != alpha && pkaAcidType[nb][0] == 13 && atomArray[nb].getCharge() == -1) {
					sum += 1.0f;
            }
        }
    }

		for (int i = 0; i < cHtab[alpha].length; i++) {
			int nb = cHtab[alpha][i];
			if (nb < ac && nb != atom) {
				if (pkaBasicType[nb][0] == 1000) {
					if(atomArray[nb].getCharge() == 0) sum += 0.0f;
					else sum += 1.5f;
				} else if (pkaAcidType[nb][0] == 13) {
					if(atomArray[nb].getCharge() == 0) sum += -4.5f;
					else  sum += -1.0f;
				}
			}
		}
		if (getAtno(beta) != 6)		sum += -1.2;

		return sum;
	}
	
	double temp = 298.0f;

	/**
	 * Set temperature.
	 */
	public void setTemperature(double t) {
		this.temp = t;
	}

	public double getTemperature() {
		return this.temp;
	}

	protected void setProtonationState() {
		protonation = false;
		// Scans only the active atoms, so setAcidBaseCount must have filled pkaActiveAtoms first;
		// it stops at the first basic atom with charge +1.
		for (int i = 0; !protonation && i < pkaAtomCount; i++) {
			int atom = pkaActiveAtoms[i];
			if (atomArray[atom].getCharge() == 1 && pkaBasicType[atom][0] != -1 ) protonation = true;
		}
	}

    private double getBpKa(int atom) {
        // Basic types are recomputed when the existing BasicPKa reports itself invalid, not only
        // on first use.
        if (!baseTypesAvailable || (basicPKa != null && !basicPKa.isValid())) {
            setBasicAtoms();
            baseTypesAvailable = true;
        }
        if (acidAtomType == null) {
            setAcidTypes();
            setAcidBaseCount();
        }
       
        if (basicPKa == null || !basicPKa.isValid()) {            
            basicPKa = new BasicPKa(this);
        } 
        double pka = basicPKa.calculate(atom);
        return pka;
    }
    
    private int getBondType(int bondIndex){
    	// A negative bond index yields -1 instead of a bond lookup.
    	if (bondIndex < 0) return -1;
		return mol.getBond(bondIndex).getType();
    }

    private void getHaloAcidDelocState(int atom, int aType){
        this.pkaAcidType[atom][5] = aType;
        int atno = this.getAtno(atom);
        // Fluorine to iodine map to 1 to 4; any other element keeps its previous type.
        if(atno == 9)
            this.pkaAcidType[atom][0] = 1;
        else if(atno == 17)
            this.pkaAcidType[atom][0] = 2;
        else if(atno == 35)
            this.pkaAcidType[atom][0] = 3;
        else if(atno == 53)
            this.pkaAcidType[atom][0] = 4;
    }
    
    private void getHexAquaAcidDelocState(int atom, int aType){
        this.pkaAcidType[atom][5] = aType;
        // Only a positively charged atom with no neighbour entries at all gets type 0.
        if(atomArray[atom].getCharge() > 0 && cHtab[atom].length == 0)
            this.pkaAcidType[atom][0] = 0;
    }
    
    /**
     * Counts non-carbon atoms up to distance 4 that are aromatic or flagged in sAra.
     */
    private int getHeteroAtomCount(){
        int c = 0;
		for (int i = 0; i < sphereSize; i++) {
			int a = sphere[i];
			int d = dist[a];
			if (d <= 4) {
				if (isArA(a)){
					if (getAtno(a) != 6)
						c++;
				} else {
					if (sAra[a] == 1 && getAtno(a) != 6) c++;
				}
			}
		}
		return c;
    }
    
    private boolean isHBondedArOH(int atom){
        for (int i = 0; i < sphereSize; i++) {
            int a = sphere[i];
            int d = dist[a];
            if(d == 4 && pg.getCarboxy()[a] == 1 && getAtno(a) != 6){
                return true;
            }
        }
        return false;
    }

}

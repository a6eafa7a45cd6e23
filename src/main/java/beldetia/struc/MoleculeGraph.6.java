package beldetia.struc;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.common.util.MProgressMonitor;
import beldetia.core.calculations.Aromata;
import beldetia.core.calculations.valencecheck.MoleculeWithValence;
import beldetia.core.structure.MoleculeForBuilder;
import beldetia.core.util.BondTable;
import beldetia.core.util.GeomUtil;
import beldetia.struc.gearch.MoleculeGraphGearch;
import beldetia.struc.util.moleculeutil.MoleculeGraphUtil;

import com.beldetia.common.annotations.PublicAPI;
import com.beldetia.common.annotations.RemovalDate;
import com.beldetia.common.annotations.SubjectToRemoval;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.List;

@PublicAPI
@SuppressWarnings("checkstyle:InterfaceIsType")
public class MoleculeGraph implements MoleculeForBuilder,Incomplecule,MTransformable,StereoConstants,Serializable,MoleculeWithValence<MolAtom> {
	// set of Atoms
	protected transient MolAtom[] theAtoms;
	protected transient int atomCount;

	// set of Bonds
	protected transient MolBond[] theBonds;
	protected transient int bondCount;

	// change counter of the graph
	protected transient long grinvCC;

	// temporary cache memory
	protected transient List<Object[]> cacheMemory;

	// Connecion table and bond table created with newest change counter 
	protected transient int[][] ctab;
	protected transient BondTable btab;

	// gearch package
	public transient MoleculeGraphGearch gearch;

	// parity module
	private transient beldetia.core.calculations.Parity parityModule;

	private transient Aromata aromataModule;

	// lonepair cache
	private transient int[] lonePairCounts;
	private transient long lonePairCountsGrinvCC;
	private transient int[] explicitLonePairCounts;

	// whether only the first atom is used in stereo calculations
	protected transient boolean useOnlyFirstAtomInStereoCalculation = true;

	// a smallmol counterpart (cache)
	private transient Smolecule theSmolecule;

/*************************************************************
* Returns the index(position, order) of the atom. (-1 if absent)
*/

public int indexOf(MolAtom a) {
	// Fast path: an atom owned by this graph knows its own index; atoms owned elsewhere are
	// searched for in the atom array.
	if (a.getParent() == this)
		return a.index;
	return findAtom(a);
}

/*************************************************************
* Returns the index(position, order) of the bond. (-1 if absent)
*/

public int indexOf(MolBond bond) {
	if (bond.getParent() == this)
		return bond.getIndex();
	return findBond(bond);
}

/*************************************************************
* Returns the index(position, order) of the atom. (-1 if absent)
* This method should NOT be used directly!
*/

protected final int findAtom(MolAtom a) {
	return findInArray(theAtoms, null, atomCount, a);
}

/*************************************************************
* Returns the index(position, order) of the bond. (-1 if absent)
* This method should NOT be used directly!
*/

protected final int findBond(MolBond b) {
	for (int i = 0; i < bondCount; i++)
		if (theBonds[i].equals(b)) return i;
	return -1;
}

/*************************************************************
* Returns true if the molecule contains the atom.
*/

public boolean contains(MolAtom a) { return indexOf(a) != -1; }

/*************************************************************
* Returns true if the molecule contains the bond.
*/

public boolean contains(MolBond b) { return indexOf(b) != -1; }

/*************************************************************
* Returns true if the molecule contains the molecule
*/

public boolean contains(MoleculeGraph m) {
	// Compares against the union of the other graph's subgraphs; an empty graph is never
	// considered contained, even though no atom failed the check.
	m = m.getGraphUnion();
	for (int i = 0, n = m.getAtomCount(); i < n; i++)
		if (indexOf(m.getAtom(i)) < 0) return false;
	return m.getAtomCount() != 0;
}

/*************************************************************
 * Checks if the molecule is empty. That is, if the molecule
 * does not contain any atoms or bonds.
 */

public boolean isEmpty() {
	return getAtomCount() == 0 && getBondCount() == 0;
}

/*************************************************************
* Returns the substructures in the molecule.
*/

public final MoleculeGraph[] getSubGraphs() {
	MoleculeGraph[] m = new MoleculeGraph[getSubGraphCount()];
	getSubGraphs(m,0);
	return m;
}

/*************************************************************
* Returns the number of immediate subgraphs.
*/

protected int getSubGraphCount() { return 1; }

protected void getSubGraphs(MoleculeGraph[] m,int off) { m[off] = this; }

protected void addAtomsAndBondsTo(MoleculeGraph s) {
	// Uses this graph's own arrays directly, so subclasses with other storage must override it.
	for (int i = 0; i < getAtomCount(); i++) s.add(theAtoms[i]);
	for (int i = 0; i < getBondCount(); i++) s.add(theBonds[i]);
}

/*************************************************************
* Returns true if the whole molecule has explicit lonepairs
*
* @deprecated
*/
@Deprecated
public boolean hasExplicitLonePairs() {
	// 130 is the atomic number used here for lone pair pseudo-atoms; sumConservedQuantities skips
	// the same value.
	MoleculeGraph m = getGraphUnion();
	for (int i = 0; i < m.getAtomCount(); i++)
		if(m.getAtom(i).getAtno() == 130) return true;
	return false;
}

/*************************************************************
* Returns true if at least one atom implies at least one hydrogen
*/
public boolean hasImplicitH() {
	for (int x = 0; x < getAtomCount(); x++) if (getAtom(x).getImplicitHcount() > 0) return true;
	return false;
}


/*************************************************************
* Returns true if at least one atom has an atom set property
*/
public boolean hasAtomSet() {
	for (int i = 0; i < getAtomCount(); i++) if (getAtom(i).getSetSeq() != 0) return true;
	return false;
}


/*************************************************************
* Returns true if at least one bond has a set property
*/
public boolean hasBondSet() {
	for (int i = 0; i < getBondCount(); i++) if (getBond(i).getSetSeq() != 0) return true;
	return false;
}


/*************************************************************
* Returns true if at least one atom has an extra label
*/
public boolean hasExtraLabelSet() {
	boolean hasSet = false;
	// The loop stops at the first atom with a non-null extra label.
	for (int i = 0; i < getAtomCount() && !hasSet; i++) {
		hasSet = getAtom(i).getExtraLabel() != null;
	}
	return hasSet;
}


/**
 * @deprecated
 */
@Deprecated
public boolean clean(int dim,String ao) { return clean(dim,ao,null); }

/****************************************************************
 * @deprecated
 */
@Deprecated
public boolean partialClean(Molecule[] tmp,String ao) {
	return clean(2, ao);
}

/*************************************************************
* Performs a partial clean of the molecule
*
* @param tmp Template
* @param amap Hash between the atoms of this molecule and the atoms of the template
* @param ao Atom options (clean2d)
*
* @return true on success
*
* @see beldetia.calculations.clean.CleanerUtil
* @deprecated
*/

@Deprecated
public boolean partialClean(MoleculeGraph tmp,int[] amap,String ao) {
	beldetia.core.spi.CleanerIface cleaner = null;
	try {
		// The finally block returns whenever a cleaner was loaded, so any exception other than
		// SecurityException thrown after loading is swallowed by that return; if loading fails
		// with no exception, false is returned.
		cleaner = (beldetia.core.spi.CleanerIface) beldetia.marvin.util.MarvinModule.load("beldetia.calculations.clean.CleanerUtil");
	} catch (SecurityException sex) {
		throw sex;
	} finally {
		if (cleaner != null)
			return cleaner.partialClean(this,tmp,amap,ao);
	}

	return false;
}

/*************************************************************
* @deprecated
*/
@Deprecated
public boolean partialClean(int dim,int[] list,String ao) {
	beldetia.core.spi.CleanerIface cleaner = null;
	try {
		cleaner = (beldetia.core.spi.CleanerIface) beldetia.marvin.util.MarvinModule.load("beldetia.calculations.clean.CleanerUtil");
	} catch (SecurityException sex) {
		throw sex;
	} finally {
		if (cleaner != null)
			return cleaner.partialClean(this,dim,list,ao);
	}

	return false;
}

/*****************************************************************
 * @deprecated
 */
@Deprecated
public boolean clean(int dim,String ao,MProgressMonitor pmon) {
	beldetia.core.spi.CleanerIface cleaner = null;
	try {
		cleaner = (beldetia.core.spi.CleanerIface) beldetia.marvin.util.MarvinModule.load("beldetia.calculations.clean.CleanerUtil");
	} catch (SecurityException sex) {
		throw sex;
	} finally {
		if (cleaner != null)
			return cleaner.clean(this,dim,ao,pmon);
	}

	return false;
}

public boolean stereoClean() {
	// In 2D the parity module is created lazily and rebound to this molecule whenever its change
	// counter no longer matches, so resetParity works on current data.
	if (getDim() == 2) {
        if (parityModule == null) {
            parityModule = new beldetia.core.calculations.Parity();
            parityModule.setMolecule(this);
        }
        if (isParityRecalculationNeeded())
        {
        	parityModule.setMolecule(this);
		}
		return parityModule.resetParity();
	} else if (getDim() == 3) {
		// reset bond flags 0x30 on every bond that does not have both of them
		for (int i = getBondCount() - 1; i >= 0; i--) {
			MolBond b = getBond(i);
			// 48 equals 0x30; a bond keeps its flags only when both bits are set, otherwise both
			// bits are cleared.
			if ((b.getFlags() & 0x30) != 48)
				b.setFlags(0, 48);
		}
		return true;
	}
	return false;
}

protected boolean isGrinvCCValid() { return true; }

/**** from SSSR ****/

public int[][][] getAromaticAndAliphaticRings(int atype, boolean sssrOnly, boolean allowlsb_reset, int bigRingSizeLimit, int timeLimit) {
    if (aromataModule == null) {
        aromataModule = new Aromata();
    }

    aromataModule.setMol(this);
    aromataModule.aromatize(allowlsb_reset, sssrOnly, bigRingSizeLimit, timeLimit, atype, true);
    return aromataModule.getRings();
}

/*******************************************************
* Returns the set of substructures in the molecule.
*/

private MoleculeGraph[] getSubstructures() {
	// Groups this graph's atoms by parent graph and counts how many atoms of each parent appear
	// here.
	ArrayList<MoleculeGraph> v = new ArrayList<MoleculeGraph>();
	IntVector c = new IntVector();
	for (int i = 0, n = getAtomCount(); i < n; i++) {
		MolAtom a = getAtom(i);
		MoleculeGraph s = a.getParent();
		int j = v.indexOf(s);
		if (j == -1) {
			v.add(s);
			c.add(1);
		} else c.set(j,c.get(j) + 1);
	}

	Hashtable<MoleculeGraph,SelectionMolecule> m = null;
	for (int i = v.size() - 1; i >= 0; i--) {
		// A parent that has more atoms than appear here is only partly included, so it is replaced
		// by a SelectionMolecule holding just the included atoms.
		if (v.get(i).getAtomCount() > c.get(i)) {
			if (m == null) m = new Hashtable<MoleculeGraph,SelectionMolecule>();
			SelectionMolecule mm = new SelectionMolecule();
			m.put(v.get(i),mm);
			v.set(i,mm);
		}
	}

	if (m != null) {
		for (int i = 0, n = getAtomCount(); i < n; i++) {
			MolAtom a = getAtom(i);
			SelectionMolecule mm = m.get(a.getParent());
			if (mm != null) {
				mm.add(a);
				for (int j = a.getBondCount() - 1; j >= 0; j--) {
					MolBond b = a.getBond(j);
					// A bond is added only after both end atoms are in the selection; because
					// atoms are added in order, each such bond is reached from its later atom.
					if (mm.indexOf(b.getOtherAtom(a)) != -1) mm.add(b);
				}
			}
		}
	}

	return v.toArray(new MoleculeGraph[v.size()]);
}

/********************************************************************
* Returns the SSSR in [ringcount ][ringindices]
*
*/
public final int[][] getSSSR() {
	// Ring data is computed lazily; gearch is created on the first ring query and reused until
	// cleared.
	if (gearch == null) regenGearch();
	return gearch.getSSSR();
}

/********************************************************************
* Returns the CSSR in [ringcount ][ringindices]
*/
public final int[][] getCSSR() {
	if (gearch == null) regenGearch();
	return gearch.getCSSR();
}

/********************************************************************
* Returns the SSSR in [ringcount ][bondsindices]
*/
public final int[][] getSSSRBonds() {
	if (gearch == null) regenGearch();
	return gearch.getSSSRBonds();
}

/********************************************************************
* Returns the SSSR indexes for the atoms
*/
public int[][] getSSSRIdxesForAtoms() {
	if (gearch == null) regenGearch();
	return gearch.getSSSRIdxesForAtoms();
}


/********************************************************************
* Returns the CSSR indexes for the atoms
*/
public int[][] getCSSRIdxesForAtoms() {
	if (gearch == null) regenGearch();
	return gearch.getCSSRIdxesForAtoms();
}


/********************************************************************
* Returns a set of bonds, that are included in SSSR
*/
public BitSet getSSSRBondSet() {
	if (gearch == null) regenGearch();
	return gearch.getSSSRBondSet();
}

/********************************************************************
* Returns the SSSR bonds as bit sets, one for each ring
*/
public final BitSet[] getSSSRBondsAsBitSet() {
	if (gearch == null) regenGearch();
	return gearch.getSSSRBondsAsBitSet();
}


/********************************************************************
* Return SSSR bond set as a long array.
*/

@Deprecated
public long[] getSSSRBondSetInLong() {
	if (gearch == null) regenGearch();
	return gearch.getSSSRBondSetInLong();
}

/********************************************************************
* Returns the smallest ring size for the indexes
*/
public int[] getSmallestRingSizeForIdx() {
	if (gearch == null) regenGearch();
	return gearch.getSmallestRingSizeForIdx();
}

/********************************************************************
* Tells if a bond is ring bond, or not.
*/
public boolean isRingBond(int idx) {
	if (gearch == null) regenGearch();
	return gearch.isRingBond(idx);
}


/**
 * Gets the connection table of the molecule with the hydrogens as counters for
 * every atom. The connection table contains the bond orders of the bonds.
 *
 * @see beldetia.struc.util.moleculeutil.MoleculeGraphUtil#createCHTable
 * @deprecated use {@link beldetia.struc.util.moleculeutil.MoleculeGraphUtil#createCHTable(MoleculeGraph)} instead
 */
@Deprecated
@SubjectToRemoval(date = RemovalDate.JAN_01_2022)
public int[][] createCHtab() {
	return MoleculeGraphUtil.createCHTable(this);
}


/********************************************************************
* Returns the number of implicit hydrogens for the molecule
*/
public int getImplicitHcount() {
	int hcount = 0;
	for (int i = getAtomCount() - 1; i >= 0; i--) hcount += getAtom(i).getImplicitHcount();
	return hcount;
}

/********************************************************************
* Returns the number of explicit hydrogens for the molecule
*/
public int getExplicitHcount() {
	int hcount = 0;
	for (int i = getAtomCount() - 1; i >= 0; i--)
		if (getAtom(i).getAtno() == 1)
			hcount++;
	return hcount;
}


//*************************************************************************

public MolAtom findAtomClone(MolAtom a) {
	if (a == null) return null;
	
	DPoint3	pa = a.getLocation();
	DPoint3	paa = new DPoint3(0, 0, 0);

	List<MolAtom> v = new ArrayList<MolAtom>();
	MoleculeGraph	umol = getGraphUnion();

	/* searching */

	for (int i = 0; i < umol.getAtomCount(); i++) {
		MolAtom aa = umol.getAtom(i);

		// Identity wins immediately; otherwise a clone must match on properties and exact
		// location.
		if (aa == a) return a;
		if (aa.haveEqualProperties(a)) {
			aa.getLocation(paa);

			if (paa.equals(pa)) v.add(aa);
		}
	}

	// Bond similarity is used only to break ties; if zero or several candidates remain, null is
	// returned because the clone is ambiguous.
	if (v.size() == 1) return v.get(0);

	for (int i = v.size() -1; i >= 0; i--) {
		MolAtom aa = v.get(i);

		if (!aa.haveSimilarBonds(a)) {
			v.remove(i);
		}
	}

	if (v.size() == 1) return v.get(0);

	return null;
}

public boolean isValidLinkNode(int linkAtomIdx, int outer1, int outer2) {
	// Outer indexes are ligand positions on the link atom, not atom indexes; -1 means no outer was
	// chosen.
	if (outer1==-1 || outer2==-1) return false;
	MolAtom linkAtom = getAtom(linkAtomIdx);
	int[] outAtomIdx = new	int[2];
	outAtomIdx[0]=indexOf(linkAtom.getLigand(outer1));
	outAtomIdx[1]=indexOf(linkAtom.getLigand(outer2));
	// With exactly two bonds both neighbours are outers, so there is nothing inside to check.
	if (linkAtom.getBondCount() == outAtomIdx.length) return true;
	int[] inAtomIdx = new int[linkAtom.getBondCount()-outAtomIdx.length];
    {
        int i=0;
        for (int j=0;j<linkAtom.getBondCount();j++) 
            {
                int ligand = indexOf(linkAtom.getLigand(j));
		if (!ArrayTools.contains(outAtomIdx, ligand)) 
                    {
			inAtomIdx[i]=ligand;i++;
                    }
            }
    }
    int[][] sssr = getSSSR();
    if(sssr==null) {
        return true;
	}
    // The node is rejected if any inner neighbour shares an SSSR ring with an outer neighbour.
    for(int i=0;i<inAtomIdx.length;i++) 
        {
            int inAtom = inAtomIdx[i];
            for(int j=0;j<outAtomIdx.length;j++) 
                { 
                    int outAtom = outAtomIdx[j];
                    for(int k=0;k<sssr.length;k++) 
                        {
                            int[] ring = sssr[k];
                            if (ArrayTools.contains(ring, inAtom) && ArrayTools.contains(ring, outAtom)) 
                                return false;
                        }
                }	
        }
    return true;
}

public void setLinkNodeDefaultOuters(MolAtom atom) {
	int bc = atom.getBondCount();
	// A two-bond atom uses the atom's own defaults; otherwise the first valid pair in
	// lexicographic order is chosen, for example (0,1) before (0,2).
	if (bc==2) {
		atom.setLinkNodeDefaultOuters();
		return;
	}
	boolean found = false;
	int[] outers = new	int[2];
	int linkAtomIdx = indexOf(atom);
// The loop counters live in the outers array, so after the labelled break it holds the pair found.
loop:	for (outers[0] = 0; outers[0] < bc; outers[0]++) {
		for (outers[1] = outers[0]+1; outers[1] < bc; outers[1]++) {
			if (isValidLinkNode(linkAtomIdx, outers[0], outers[1])) {
				found = true;
				break loop;
			}
		}
	}
	if (found) {
		atom.setLinkNodeOuterAtom(0,outers[0]);
		atom.setLinkNodeOuterAtom(1,outers[1]);
	} else {
		throw new IllegalArgumentException("Link node cannot be created from the specified configuration!");
	}
}

public double[] getVisibleCoords(MolAtom ma) {
	return new double[] {ma.getX(),ma.getY(),ma.getZ()};
}

protected Object[] saveCache(int n) {
	// Slots 0 to 6 hold this class's cache fields and slots 7 to 9 are unused here; subclasses
	// pass n to get room for their own entries after index 9.
	Object[]	x = new Object[10+n];

	x[0] = Long.valueOf(getGrinvCC());
	x[1] = ctab;
	x[2] = btab;

	x[3] = (gearch != null)?gearch.saveCache():null;
	
	x[4] = lonePairCounts;
	// Autoboxed to Long, which is why restoreCache compares it with 0L and casts it back to Long.
	x[5] = lonePairCountsGrinvCC;
	x[6] = explicitLonePairCounts;
	
	if (cacheMemory == null) cacheMemory = new ArrayList<Object[]>();

	cacheMemory.add(x);

	return x;
}

protected Object[] restoreCache(int n) {
	if (cacheMemory == null) {
		return null;
	}

	int	k = cacheMemory.size();

	if (k == 0) {
		return null;
	}

	// Pops the most recent snapshot, so saveCache and restoreCache calls must nest like a stack; a
	// snapshot is discarded even when it no longer matches.
	Object[]	x = cacheMemory.remove(k - 1);
	long	g_stored = ((Long) x[0]).longValue();
	long	g_now = getGrinvCC();

	// Restores only when no graph change happened since the save; otherwise the current caches are
	// kept and null is returned so the caller knows nothing was restored.
	if (g_stored == g_now) {
		ctab = (int[][]) x[1];
		btab = (BondTable) x[2];

		// Slot 5 holds the lone pair change counter, not the gearch snapshot; when it is zero the
		// gearch cache is dropped instead of restored, and a nonzero value with a null gearch here
		// would throw.
		if (!x[5].equals(0L)) {
			gearch.restoreCache(x[3]);
		}
	else gearch = null;
		
		lonePairCounts = (int[]) x[4];
		lonePairCountsGrinvCC = ((Long) x[5]).longValue();
		explicitLonePairCounts = (int[]) x[6];

		return x;
	}

	return null;
}

/***************************************************************
 * Returns true if the multichiral flag of the molecule is set.
 */
public boolean isMultiChiral() {
    // Bit 8 of the molecule flags is the multichiral flag.
    return 0 < (getFlags() & 8);
}

public void adjustMultiChiralFlag() {
    int	atomCnt = this.getAtomCount();
	int	chiralCount = 0;
    
    // stops as soon as more than one chiral atom is found
    for (int atomIdx = 0; atomIdx < atomCnt && chiralCount<=1; atomIdx++)
        {
            if (this.getParity(atomIdx) != 0) ++chiralCount;
        }
    if (chiralCount>1) 
        {
            this.setFlags(this.getFlags() | 8);
        }
    return;
}

/**
 * Check if re-calculation of {@link MoleculeGraph} 
 * parity is required.
 */
private final boolean isParityRecalculationNeeded() {
    if (parityModule == null)
        return true;
    
    long parityGrinvCC = this.parityModule.getGrinvCC();
    // A stored counter of zero means parity was never computed, so it always forces a
    // recalculation.
    if (parityGrinvCC == 0 || parityGrinvCC != this.grinvCC)
        return true;
    
    return false;
}

/**
 * @deprecated use {@code "instanceof Molecule"} instead.
 * @return {@code true} if the represented molecule is instance of {@code "beldetia.struc.Molecule"},
 * {@code false} otherwise.
 */
@Deprecated
public boolean isMolecule() {
	return (this instanceof Molecule);
}

/*************************************************************
* Returns true if the molecule contains any query atom or query bond
* @return {@code true} if query, {@code false} otherwise
*/
public boolean isQuery() {
	MolAtom atom;
	for (int x = 0; x < atomCount; x++) {
		atom = theAtoms[x];
		if (atom.isQuery()) {
			return true;
		}
	}
	
	MolBond bond;
	for (int i = 0; i < bondCount; i++) {
		bond = theBonds[i];
		if (bond.isQuery()) {
			return true;
		}
	}
	return false;
}


public void clearCachedInfo(int options) {
	MoleculeGraph p = getParent();

	// Invalidation goes up to the parent first, so cached data derived from this graph is dropped
	// there too.
	if (p != null) p.clearCachedInfo(options);
	if (gearch != null)	gearch.clear(options);

	// Options of zero clear everything; otherwise bits 4, 8 and 0x20 select parity, aromaticity
	// and the connection and bond tables.
	if (options == 0 || (options & 4) != 0) parityModule = null;
	if (options == 0 || (options & 8) != 0) aromataModule = null;
	if (options == 0 || (options & 0x20) != 0) { ctab = null; btab = null; }
	if (options == 0) {
		theSmolecule = null;
		gearch = null;
		cacheMemory = null;
		lonePairCounts = null;
		explicitLonePairCounts = null;
	}
}


/**
 * @deprecated
 */
@Deprecated
public boolean arrangeComponents() {
	return GeomUtil.arrangeComponents(this,true,true);
}


/**
 * Sets the options of the rings and invariant calculations.
 *
 * @param i bitset of the options
 */
public void setGrinvOptions(int i) {
	if (gearch == null) regenGearch();
	gearch.setGrinvOptions(i);
}


/**
 * Returns the actual options of the rings and invariant calculations.
 */
public int getGrinvOptions() {
	// Returns zero without creating gearch when no ring calculation has happened yet.
	return (gearch != null)?gearch.getGrinvOptions():0;
}


public void useOnlyFirstAtomInStereoCalculation(boolean f)
{
	useOnlyFirstAtomInStereoCalculation = f;
	
	// Changing the stereo mode bumps the change counter, so parity computed under the old setting
	// is seen as stale.
	incGrinvCC();
}

public boolean isOnlyFirstAtomInStereoCalculation()
{
	return useOnlyFirstAtomInStereoCalculation;
}

	protected void sumConservedQuantities(MolAtom a,int[] buffer,int sign) {
		int atno = a.getAtno();
		// For atomic number 134 only the atom count and slot 136 change; charge and hydrogen
		// counts are not recorded.
		if (atno == 134) {
			buffer[0] += sign;
			buffer[136] += sign;
		}
		else if (atno != 130 && atno > 0 && atno < buffer.length - 1) {
			buffer[0] += sign;
			buffer[1] += a.getCharge() * sign;
			buffer[2] += a.getImplicitHcount() * sign;
			buffer[atno + 2] += sign;
		}
	}

public int[][] getCtab() {
	if (ctab == null) {
		regenCtab();
	}
	return ctab;
}

public BondTable getBondTable() {
	if (btab == null) {
		regenBtab();
	}
	return btab;
}


/**
 * @deprecated use {@link #findFrags(Class, int)} instead
 */
@Deprecated
public <C extends MoleculeGraph> C[] findFrags(Class<C> clazz) {
	return findFrags(clazz, 1);
}

public <C extends MoleculeGraph> C[] findFrags(Class<C> clazz, int fragType) {
	// The connection and bond tables are fetched before the fragments are built, so both reflect
	// the current graph.
	final int[][] tmpCtab = this.getCtab();
	final BondTable tmpBtab = this.getBondTable();
    final int[] fragIds = getFragIds(fragType);
    
    final C[] frags = createFrags(fragType, tmpCtab, tmpBtab, fragIds, clazz);
    this.trackFragments(frags);

    // Fragment bond order is restored after tracking, once all fragments exist.
    this.restoreBondOrdering(frags);
    
	return frags;
}

private void restoreBondOrdering(MoleculeGraph[] fragments) {
    for (MoleculeGraph fragment : fragments) {
        this.restoreBondOrdering(fragment);
    }
}

}

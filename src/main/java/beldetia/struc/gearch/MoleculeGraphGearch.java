package beldetia.struc.gearch;

import beldetia.core.calculations.GraphInvariants;
import beldetia.core.calculations.SSSR;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

/**
 * A class for caching results of commonly needed calculations such as
 * the SSSR set, graph invariants, and connected components.
 */
public class MoleculeGraphGearch extends SmoleculeGearch {
	
    MoleculeGraph molecule;

    /**
     * Created lazily by getGrinvModule and dropped by clear.
     */
    private transient GraphInvariants grinvModule = null;
    protected transient int[] grinv;
    protected int       grinvOptions = 0;
    protected transient int   nGrinv = 0;
        

    public MoleculeGraphGearch(MoleculeGraph m) {
	super(m.smol());
	molecule = m;
	grinv = null;
	this.grinvOptions = m.getGrinvOptions();
    }

    /**
     * Copy constructor.
     *
     * @param other the MoleculeGraphGearch object to copy.
     * @param m the MoleculeGraph object, to which the cached
     *              properties belong.
     * @param hasxbond <code>true</code> for chemical graphs,
     *               <code>false</code> for geometric graphs.
     */
    public MoleculeGraphGearch(MoleculeGraphGearch other, MoleculeGraph m, boolean hasxbond) {
	super(other, m.smol(), hasxbond);
	molecule = m;
	// do a few selected copy of non-molecule related stuff
	if (other.grinv != null) {
	    grinv = new int[other.grinv.length];
	    System.arraycopy(other.grinv, 0, grinv, 0, other.grinv.length);
	} else {
	    grinv = null;
	}
	this.grinvOptions = other.grinvOptions;
	this.nGrinv = other.nGrinv;
    }
    
    /**
     * Returns the set of smallest rings (Smallest Set of Smallest Rings).
     * The returned list of integer arrays contain the atom indices of each ring. 
     */
    final public int[][] getSSSR(){ 
	return sssrModule.getSSSR();
    }
    
    /**
     * Returns a set of cycles (Canonical Set of Smallest Rings).
     * The returned list of integer arrays contain the atom indices of each cycle.
     */
    final public int[][] getCSSR(){ 
	return sssrModule.getCSSR();
    }
	
    /**
     * Returns the set of smallest rings (Smallest Set of Smallest Rings).
     * The returned list of integer arrays contain the bond indices of each ring. 
     */
    final public int[][] getSSSRBonds(){	
	return sssrModule.getSSSRBonds();
    }

    /**
     * Returns the set of smallest rings (Smallest Set of Smallest Rings).
     * The returned list of BitSets contain the bond indices of each ring. 
     */
    final public BitSet[] getSSSRBondsAsBitSet(){	
	return sssrModule.getSSSRBondsAsBitSet();
    }
    
    /**
     * Returns the SSSR set in a vector mapped to the separate atom indexes.
     */
    public int[][] getSSSRIdxesForAtoms(){
        return sssrModule.getSSSRForAtoms();
    }
    
    /**
     * Returns the csssr set in a vector mapped to the separate atom indexes.
     */
    public int[][] getCSSRIdxesForAtoms(){
        return sssrModule.getCSSRForAtoms();
    }
    
    /**
     * Returns the bond indices in a single bitset
     */
    public BitSet getSSSRBondSet(){
        return sssrModule.getBondBitSet();
    }
    
    /**
     * Returns the ring bond indices packed into an array of 64 bit words.
     */
    @Deprecated
    public long[] getSSSRBondSetInLong(){
        return sssrModule.getBondSet();
    }

    /**
     * Return the smallest ring sizes for a set of atoms.
     * <code>int[x]</code> contains the smallest ring size close to atom x.
     * @return the smallest ring size for each atom
     */
    public int[] getSmallestRingSizeForIdx(){
        return sssrModule.getSmallestRingSizeForAtoms();
    }
        
    public boolean isRingBond(int idx){
	return getSSSRBondSet().get(idx);
    }
    
	protected MoleculeGraph getMoleculeGraphForGrinv() {
		return molecule;
	}

    
    /**
     * Returns graph invariants associated with vertices of the molecule.
     */
    @Override
    public final synchronized int getGrinv(int[] gi, int options){
		MoleculeGraph mol = getMoleculeGraphForGrinv();
		// Only option bits 0x27 decide whether the cache is reused; other bits are ignored for
		// this check.
		if (grinv != null && (grinvOptions & 0x27) ==  (options & 0x27)) {
		    if (gi != null) {
			// Copies grinv.length entries, so gi must be at least that long.
			System.arraycopy(grinv, 0, gi, 0, grinv.length);
		    }
		    return nGrinv;
		}
		
			
		// When gi is null, the result is written to a fresh array and, if cached, is reachable
		// only through getGrinv().
		if (gi == null){
		    gi = new int[mol.getAtomCount()];
		} 
		GraphInvariants gm = getGrinvModule();
		int grinvNum = gm.calculate(mol, gi, options);
		// results are cached only if the options do not mark them dirty
		if ((options & 8) == 0) {
		    if (grinv == null) {
			grinv = new int[mol.getAtomCount()];
		    }
		    System.arraycopy(gi, 0, grinv, 0, grinv.length);
		    grinvOptions = options;
		    nGrinv = grinvNum;
		}
		return grinvNum;
    }
    
    /**
     * Returns cached graph invariants associated with vertices of the molecule.
     */
    public final int[] getGrinv(){
	if (grinv == null){
	    // Fills the cache with the stored options, unless those options carry bit 8, in which case
	    // grinv stays null.
	    getGrinv(null, grinvOptions);
	}
	return grinv;
    }
    
    // Make a clear out of the non-structure related properties
	public void clearResults() {
		// Clears the fragmentations and invariants and rebuilds SSSR. Unlike clear(opts), the
		// grinvModule is kept.
		for(int i = 0; i < connComps.length; i++) {
			connComps[i] = null;
		}
		grinv = null;
		nGrinv = 0;
		sssrModule = new SSSR(molecule.smol());
	}

    /**
     * Saves the calculated properties of the object.
     */
    public final Object saveCache() {
		List<Object> list = new ArrayList<Object>();
		saveCache(list);
		return list;
    }

    /**
     * Reloads the properties of the object 
     * from a previously saved cache object.
     */
    public final void restoreCache(Object list) {
		List<Object> l = (List)list;
		restoreCache(l);
    }

    /**
     * Order is every connComps slot, then grinv, then nGrinv, then SSSR data. restoreCache must
     * read them back in exactly this order.
     */
    protected void saveCache(List<Object> list) {
		for (int i=0 ; i < connComps.length ; i++) {
		    list.add(connComps[i]);
		}
		
		list.add(grinv);
		list.add(new Integer(nGrinv));
		
	sssrModule.saveCache(list);
	
    }

    protected int restoreCache(List<Object> list) {
		int k = 0;
		Iterator<Object> cacheIterator = list.iterator();
		for (int i=0 ; i < connComps.length ; i++) {
		    // Assumes the list was written by saveCache for an object with the same connComps
		    // length.
		    connComps[i] = (ConnectedComponents)cacheIterator.next();
		}
		grinv = (int[])cacheIterator.next();
		nGrinv = ((Integer)cacheIterator.next()).intValue();
		
	sssrModule.restoreCache(cacheIterator);
	
		// k is never incremented, so this always returns 0.
		return k;
    }
    
    protected boolean isGrinvCCValid() {
	return true;
    }

    @Override
    public void resetGrinv() {
	resetGrinv(true);
    }
    
    /**
     * Reset Grinvs. Called for example when a molecule's atom/bond/scheme has been changed.
     * @param isSSSRReset true to reset SSSR info.
     */
    public void resetGrinv(boolean isSSSRReset) {
	if(isSSSRReset){
	    super.resetGrinv();
	}
	grinv=null;
	nGrinv=0;
    }
    
    /**
     * Shallow copy of a few selected non-molecule related properties.
     */
    public void clonelesscopy(MoleculeGraphGearch mgg) {
	// Shares the grinv array rather than copying it, so both objects see later in-place changes.
	mgg.grinv = grinv;
	mgg.nGrinv = nGrinv;
	mgg.grinvOptions = grinvOptions;
    }
    
    public void setGrinvOptions(int opts) {
	grinvOptions = opts;
    }

    public int getGrinvOptions() {
	return grinvOptions;
    }
    
    private GraphInvariants getGrinvModule(){
	GraphInvariants m = grinvModule;
	if(m == null) {
	    m = new GraphInvariants();
	    grinvModule=m;
	}
	return m;
    }

	public MoleculeGraphGearch cloneMoleculeGraphGearch(MoleculeGraph m, boolean hasxbond) {
	return new MoleculeGraphGearch(this, m, hasxbond);
    }

	/**
	 * opts 0 clears everything. Bit 4 clears invariants and bit 0x10 rebuilds SSSR. Fragmentations
	 * are cleared on every call.
	 */
	public void clear(int opts) {
		for(int i = 0; i < connComps.length; i++) {
			connComps[i] = null;
		}
		// 4: clear graph invariants, 0x10: clear SSSR, 0: clear all
		if(opts == 0 || ((opts & 4) != 0)) {
			grinvModule = null;
			grinv = null;
			nGrinv = 0;
		}
		if(opts == 0 || ((opts & 0x10) != 0)) {
			sssrModule = new SSSR(molecule.smol());
		}
	}

    /**
     * Merges two fragments indicated by the parameters specifying
     * atoms belonging to the same fragments.
     * @return the id of the new merged fragment.
     */
    public int mergeFrags(int id1, int id2, int fragmentationType){
        // A -1 atom, or two atoms already in one fragment, returns -1 and changes nothing.
        if(id1 == -1 || id2 == -1) return -1;
        // fragmentationType selects the connComps slot and must be a valid index into it.
        int connCompid1 = connComps[fragmentationType].getCC(id1);
        int connCompid2 = connComps[fragmentationType].getCC(id2);
        if (connCompid1 != connCompid2){
            return connComps[fragmentationType].mergeFrags(connCompid1, connCompid2);
        }
        else return -1;
    }
}

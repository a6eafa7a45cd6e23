package beldetia.core.calculations;

import beldetia.common.util.IntVector;
import beldetia.core.util.BondTable;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.logging.Logger;

public class FindAllRings {
	
	private static final Logger logger = Logger.getLogger(FindAllRings.class.getName());

	/**
	 * Ring size limit.
	 */
	public static final int MAXRINGSIZE = 18;
	   
	/**
	 * Maximum ring size taken into account during the ringsearch.
	 */
	private int maxRingSize = MAXRINGSIZE;
	
	/**
	 * Maximum number of rings as calculation limit, above that the ring status cannot be determined.
	 */
	public static final int MAXNUMBEROFRINGS = 1000;
	
	/**
	 * Maximum number of rings as calculation limit, above that the ring status cannot be determined.
	 * Value 0 means no ring number limit.
	 */
	private int maxNumberOfRings = MAXNUMBEROFRINGS;
		
	/**
	 * Determines the behavior when ring number limit is imposed. If true, contains the longest rings 
	 * in examination order within such rings, otherwise contains regular rings determined by the algorithm before the imposed limit was reached. 
	 */
	private boolean keepLongestR = false;
	
	private int largestRingSize = 0;

	/**
	 * Suggested ringsearch step limit (as number of millions of iteration steps).
	 */
	public static final int SUGGESTED_STEP_LIMIT = 180; 
	
	
	/**
	 * Exception indicating step count limit has been reached.
	 */
	private class StepCountLimitException extends Exception{}
	
	/**
	 * Exception indicating memory limit has been reached.
	 */
	private class MemoryoutException extends Exception{}

	/**
	 * Maximum step limit as calculation limit, above that the ring status cannot be determined.
	 * Value 0 means no step limit.
	 */
	private int maxSteps = 0;
	int counter = 0;
	
	/**
	 * Memory limit as calculation limit, above that the ring status cannot be determined.
	 */
	public static int MEMORY_LIMIT = Integer.MAX_VALUE;
	
	/**
	 * At most maxMemory amount of memory is used in byte units
	 */
	private int maxMemory = MEMORY_LIMIT;
	private int capacity = 0;
	
	/** 
	 * Memory needed to attach nodes to a free edge, as BitSet(mnodes)
	 */
	private int byteSizeForNodes = 0;
	/**
	 * Memory needed to attach edges to a free edge, as BitSet(medges)
	 */
	private int byteSizeForEdges = 0;

	
	boolean ringCountLimitReached = false;
	boolean stepCountLimitReached = false;
		
    private MoleculeGraph m;
    private int medges;
    private int mnodes;
	
    /**
     * Parallel connectivity (edge) table. For each vertex, at most #neighbors values, each a list of edges 
     * of the parallel component connecting to particular neighbor.
     */
    private IntVector[][] pctab;
    
    /**
     * Bonds attached to a single edge.
     * Initially, edges set = existing bonds. Stores during the algorithm the merged edges as the set of bonds they contain.
     */
    private ArrayList<BitSet> labelEdge;
    /**
     * Nodes attached to a single edge
     */
    private ArrayList<BitSet> labelNode;
    
    /**
     * Number of (attached) bonds of an edge
     */
    private IntVector edgeNumber;
    /**
     * The connectivity table of the pseudo graph. For each vertex, at most #neighbor
     * and an edge id to all other neighboring vertex
     */
    private int[][] tab;
    /**
     * List of currently not used edges available on removing a vertex.
     */
    private IntVector freeEdges;
    private int[] edgeLength;
    
    protected ArrayList<BitSet> rings = new ArrayList<BitSet>();
    
    protected int[][] ringIdxes;

    private int pnodeLength;

	public FindAllRings(){
		freeEdges = new IntVector();
		ringIdxes = null;
		maxMemory = MEMORY_LIMIT;
	}
	
	public FindAllRings(MoleculeGraph graph){
		this();
		setGraph(graph);
	}
	
	public static void setMemoryLimit(int limit){
		MEMORY_LIMIT = limit;
	}

	public void setGraph(MoleculeGraph graph) {
		m = graph instanceof RgMolecule ? graph.getGraphUnion() : graph;
		mnodes = m.getAtomCount();
		medges = m.getBondCount();
		// Byte size of a BitSet sized by long words, rounded up. For 70 atoms this is (70/64 + 1)
		// * 8 = 16 bytes.
		byteSizeForNodes = (mnodes/64 + 1) * 8;
		byteSizeForEdges = (medges/64 + 1) * 8;
		rings.clear();
		freeEdges.clear();
		pnodeLength = 0;
		ringIdxes = null;
		keepLongestR = false;
		largestRingSize = 0;
	}
	
	public int[][] getRings(){
		return ringIdxes;
	}
	
	public int getRingsize() {
		return rings.size();
	}

	/* Ringsearch for rings with at most maxRingSize atoms, considering only atoms that may be aromatic */
	public void startRingSearch(int maxRingSize){
		startRingSearch(maxRingSize, true, MAXNUMBEROFRINGS);
	}
	
	public void startRingSearch(int maxRingSize, boolean aromatize){
		startRingSearch(maxRingSize, aromatize, MAXNUMBEROFRINGS);
	}
	
	public void startRingSearch(int maxRingSize, boolean aromatize, int maxNumberOfRing){
		startRingSearch(maxRingSize, aromatize, maxNumberOfRing, (maxNumberOfRing==0) ? 0 : SUGGESTED_STEP_LIMIT, false);
	}
	
	public void startRingSearch(int maxRingSize, boolean aromatize, int maxNumberOfRing, int maxSteps){
		startRingSearch(maxRingSize, aromatize, maxNumberOfRing, maxSteps, false);
	}

	/**
	 * Starts the ring search algorithm looks for all ring substructures in the molecule graph.
	 * @param maxRingSize
	 * @param aromatize
	 * @param maxNumberOfRing
	 * @param maxSteps
	 * @param keepLongestOnly
	 */
	public void startRingSearch(int maxRingSize, boolean aromatize, int maxNumberOfRing, int maxSteps, boolean keepLongestOnly){
		this.maxRingSize = maxRingSize;
		this.maxNumberOfRings = maxNumberOfRing;
		// Step limit is given in millions; 180 becomes 180,000,000. Large values overflow int,
		// which can turn the limit negative and so disable it.
		this.maxSteps = maxSteps * 1000000;
		this.keepLongestR = keepLongestOnly;
		counter = 0;
		capacity = 0;
		ringCountLimitReached = false;
		stepCountLimitReached = false;
		convertGraph(aromatize);

		boolean cont = true;
		try {
			while(pnodeLength > 0 && cont){
	    	    /* choose an atom with the minimal number of edges */
				int x = chooseNode();
	    	    /* ok removing an atom (and collapsing it's edges) */
				cont = removeAtom(x);
			}
		} catch (StepCountLimitException e) {
			logger.fine("Step count limit: " + maxSteps + "M reached in ringsearch.");
			stepCountLimitReached = true;
		} catch (MemoryoutException e){
			logger.fine("Memory limit reached in ringsearch.");
			// Running out of the memory budget is reported through the same step limit flag.
			stepCountLimitReached = true;
		}
		// Rings are converted even when a limit was hit, so partial results stay available; the
		// work tables are dropped afterwards to free memory.
		this.ringIdxes = convertRings(m, rings);
		tab = null;
		pctab = null;
		labelEdge = null;
		labelNode = null;
		edgeLength = null;
	}
	
	/**
	 * @return true if limit on number of rings to find has been reached. result for the rest of properties are unreliable.
	 */
	public boolean ringCountLimitReached(){
		return ringCountLimitReached;
	}
	
	/**
	 * @return true if limit on number of search steps has been reached. result for aromaticity and ring properties are unreliable.
	 */
	public boolean stepCountLimitReached(){
		return stepCountLimitReached;
	}
	
	public boolean calculationLimitReached(){
		return ringCountLimitReached || stepCountLimitReached;
	}

	/**
	 * Converts the molecule graph. Initialization of common part of all representations.
	 * @param aromatize
	 */
	private void convertGraph(boolean aromatize) {
		rings.clear();
		freeEdges.clear();
		pnodeLength = 0;
		pctab =  new IntVector[mnodes][];
		tab = new int[mnodes][];
		edgeLength = new int[mnodes];
		for (int i = 0; i < mnodes; i++) {
			MolAtom atom = m.getAtom(i);
			// Atoms that cannot be aromatic are excluded with length -1 and take no part, so rings
			// through them are never found.
			if(aromatize && !aromAtom(atom)){
				edgeLength[i] = -1;
			} else {
				// One slot per neighbour plus one extra; tables grow later in getTabIndex if
				// merged edges need more.
				int count = atom.getBondCount() + 1;
				pctab[i] = new IntVector[count];
				tab[i] =  new int[count];
				for (int j = 0; j < count; j++) {
					tab[i][j] = -1;
				}
				pnodeLength++;
			}
		}
		
		labelEdge = new ArrayList<BitSet>();
		for (int i = 0; i < medges; i++) {
			labelEdge.add(null);
		}
		labelNode = new ArrayList<BitSet>();
		for(int i=0; i<medges; i++){
			labelNode.add(null);
		}
		edgeNumber = new IntVector(medges);
		for (int i = 0; i < medges; i++) {
			edgeNumber.add(1);
		}
		 
		for (int i = 0; i < medges; i++) {
			MolBond actedge = m.getBond(i);
			int endp1 = m.indexOf(actedge.getAtom1());
			int endp2 = m.indexOf(actedge.getAtom2());
			// Self-loop bonds and bonds touching excluded atoms are left out of the graph.
			if(endp1 != endp2 && pctab[endp1] != null && pctab[endp2] != null){
				createEdge(endp1, endp2, i);
			}
		}
	}

	private void createEdge(int endp1, int endp2, int edgeIdx){
		createEdge1(endp1, endp2, edgeIdx);
		createEdge1(endp2, endp1, edgeIdx);
	}

	private void createEdge1(int endp1, int endp2, int edgeIdx){
		IntVector edgeidxes;
		int index = getTabIndex(endp1, endp2, true);
		edgeidxes = pctab[endp1][index];
		if (edgeidxes == null) {
			edgeidxes = new IntVector();
			pctab[endp1][index] = edgeidxes;
		}
		edgeidxes.add(edgeIdx);
		edgeLength[endp1]++;
	}

	/* choose an atom with the minimal number of edges */
	private int chooseNode() {
		int minVal = Integer.MAX_VALUE;
		int minIdx = -1;
		for (int i = 0; i < pctab.length; i++) {
			int el = edgeLength[i];
			if(el>=0 && el<minVal){
				minVal = el;
				minIdx = i;
			}
		}
		return minIdx;
	}
	
	private boolean removeAtom(int idx) throws StepCountLimitException, MemoryoutException{
		/* collapsing edges on this node */
		IntVector[] etab = pctab[idx];
		for (int i = 0; i < etab.length; i++) {
			if(!handleEdge(etab, i, idx)) return false;
		}
		freeNode(idx);
		return true;
	}

	private boolean handleEdge(IntVector[] etab, int i, int idx) throws StepCountLimitException, MemoryoutException {
		IntVector edgeidxes1 = etab[i];
		int e1OtherIdx = tab[idx][i];
		if (edgeidxes1 != null) {
			// An edge whose other end is the removed atom itself is a closed loop: each of its
			// paths is a ring. Other edges are combined pairwise through this atom and then
			// removed from the neighbour.
			if (e1OtherIdx != idx) {
				mergeEdges(idx, etab, i, edgeidxes1, e1OtherIdx);
				freeEdges(idx, e1OtherIdx);
			} else {
				if(!handleRing(edgeidxes1)) return false;
			}
		}
		return true;
	}

	private boolean handleRing(IntVector edgeidxes1){
		int size = edgeidxes1.size();
		for (int j = 0; j < size; j++) {
			if(checkRingCountLimit()) return false;
			registerRing(labelEdge.get(edgeidxes1.get(j)));
		}
		return true;
	}
	
	private boolean checkRingCountLimit(){
		// A limit of 0 disables the ring count cap.
		if(maxNumberOfRings>0 && rings.size() >= maxNumberOfRings) {
			ringCountLimitReached = true;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * In keep-longest mode only rings of the largest cardinality seen so far are kept; a longer
	 * ring discards all earlier ones.
	 */
	private void registerRing(BitSet r) {
		if(keepLongestR){
			int rs = r.cardinality();
			if(rs == largestRingSize)
				rings.add(r);
			else if(rs > largestRingSize){
				largestRingSize = rs;
				rings.clear();
				rings.add(r);
			}
		} else 
			rings.add(r);
	}

	private void freeEdges(int idx, int e1OtherIdx){
		int index = getTabIndex(e1OtherIdx, idx);
		edgeLength[e1OtherIdx] -= pctab[e1OtherIdx][index].size();
		pctab[e1OtherIdx][index] = null;
		tab[e1OtherIdx][index] = -1;
	}

	private void mergeEdges(int idx, IntVector[] etab, int i, IntVector edgeidxes1, int e1OtherIdx) throws StepCountLimitException, MemoryoutException{
		// Pairing starts at i so each pair of neighbour slots is combined once, including a slot
		// with itself for parallel paths to the same neighbour.
		for (int j = i; j < etab.length; j++) {
			mergeEdges(idx, etab[j], edgeidxes1, e1OtherIdx, j);
		}
	}

	private void mergeEdges(int idx,
			IntVector intVector, IntVector edgeidxes1,
			int e1OtherIdx, int j) throws StepCountLimitException, MemoryoutException {
		
		int e2OtherIdx = tab[idx][j];
		if (intVector == null) {
			/* No edge */
		} else if (e2OtherIdx == idx) {
			/* ring edge */
			/* this should not happen because at the handleEdge rings are handled */
		} else {
			/* Ok */
			mergeEdges(edgeidxes1, intVector, idx, e1OtherIdx, e2OtherIdx);
		}
	}

	/* Free edges of this node */
	private void freeNode(int idx) {
		IntVector[] etab = pctab[idx];
		for (int i = 0; i < etab.length; i++) {
			if (etab[i] != null) {
				for (int j = etab[i].size()-1; j >= 0; j--) {
					int edge = etab[i].get(j);
					setFreeEdge(edge);
				}
				etab[i] = null;
			}
		}
		pctab[idx] = null;
		tab[idx] = null;
		edgeLength[idx] = -1;
		pnodeLength--;
	}

	/**
	 * Freed edge ids are reset and pooled so getFreeEdge can reuse them instead of growing the
	 * label lists.
	 */
	private void setFreeEdge(int edge) {
		labelEdge.set(edge, null);
		edgeNumber.set(edge, 1);
		labelNode.set(edge, null);
		freeEdges.add(edge);
	}

	private int getFreeEdge() {
		int edge = -1;
		int top = freeEdges.size() - 1;
		// Capacity estimates memory held by pooled free edges: each costs one edge BitSet plus one
		// node BitSet. With 3 free edges, 130 bonds and 40 atoms, top is 2 and capacity is 2 * (24
		// + 8) = 64 bytes.
		capacity = top * (byteSizeForEdges + byteSizeForNodes);
		if (top >= 0) {
			edge = freeEdges.get(top);
			// Reused ids get fresh labels; edgeNumber starts at 0 and is set by the caller from
			// the two merged edges.
			freeEdges.remove(top);
			labelEdge.set(edge, newEdgeLabel());
			edgeNumber.set(edge, 0);
			labelNode.set(edge, newNodeLabel());
		} else {
			edge = labelEdge.size();
			labelEdge.add(newEdgeLabel());
			edgeNumber.add(edge, 0);
			labelNode.add(newNodeLabel());
		}
		return edge;
	}

	private BitSet newEdgeLabel() {
		return new BitSet(medges);
	}

	private BitSet newNodeLabel() {
		return new BitSet(mnodes);
	}

	private boolean checkEdges(int e1, int e2, int idx, int e1OtherIdx, int e2OtherIdx) throws StepCountLimitException, MemoryoutException {
		// The step counter is incremented only when a step limit is set; exceeding the limit
		// (maxSteps millions) aborts the whole search via exception, leaving rings found so far.
		if(maxSteps>0 && counter++ > maxSteps) throw new StepCountLimitException();
		if(capacity > maxMemory) throw new MemoryoutException();
		
		int size1 = getEdgeNumber(e1);
		int size2 = getEdgeNumber(e2);
		// Sizes add because each path holds that many bonds; a merge longer than maxRingSize is
		// skipped. A value of 0 disables this size cap.
		if(maxRingSize>0 && size1 + size2 > maxRingSize) return false;
		
		BitSet labelN1 = labelNode.get(e1);
		BitSet labelN2 = labelNode.get(e2);
		// Paths sharing an interior atom would not form a simple cycle, so such merges are
		// rejected.
		if(!disjointLabels(labelN1, labelN2)) return false;
		return checkEdgeCompatibility(labelN1, labelN2, idx, e1OtherIdx, e2OtherIdx);
	}

	/**
	 * Original bonds have no edge label and always count as one bond.
	 */
	private int getEdgeNumber(int e1){
		BitSet labelE1 = labelEdge.get(e1);
		if(labelE1 == null) return 1;
		int res = edgeNumber.get(e1);
		return res;
	}
	
	/**
	 * Method for overriding edge compatibility check. Merging some edges can be done only in case of if both edges has some feature.
	 * Only edges whose nodes have query features have to test each other. 
	 */
	protected boolean checkEdgeCompatibility(BitSet labelN1, BitSet labelN2, int idx, int e1OtherIdx, int e2OtherIdx) {
		return true;
	}
	
	private void mergeEdges(IntVector edgeIdxes1, IntVector edgeIdxes2,
			int idx, int e1OtherIdx, int e2OtherIdx) throws StepCountLimitException, MemoryoutException{
		int size1 = edgeIdxes1.size();
		int size2 = edgeIdxes2.size();
		for (int i = 0; i < size1; i++) {
			mergeEdges(edgeIdxes1, edgeIdxes2, idx, e1OtherIdx, e2OtherIdx, size2, i);
		}
	}

	private void mergeEdges(IntVector edgeIdxes1, IntVector edgeIdxes2,
			int idx, int e1OtherIdx, int e2OtherIdx, int size2, int i) throws StepCountLimitException, MemoryoutException {
		int edge1 = edgeIdxes1.get(i);
		// When both parallel lists are the same, only pairs with j > i are tried, so an edge is
		// never merged with itself and each pair is merged once.
		int k = (edgeIdxes1 == edgeIdxes2) ? (i + 1) : 0;
		for (int j = k; j < size2; j++) {
			mergeEdges(edgeIdxes2, idx, e1OtherIdx, e2OtherIdx, edge1, j);
		}
	}

	private void mergeEdges(IntVector edgeIdxes2,
			int idx, int e1OtherIdx,
			int e2OtherIdx, int edge1, int j) throws StepCountLimitException, MemoryoutException {
		int edge2 = edgeIdxes2.get(j);
		if(checkEdges(edge1, edge2, idx, e1OtherIdx, e2OtherIdx))
			mergeEdges(edge1, edge2, idx, e1OtherIdx, e2OtherIdx);
	}

	private void mergeEdges(int e1, int e2, int idx, int e1OtherIdx, int e2OtherIdx) {
		
		BitSet labelE1 = labelEdge.get(e1);
		BitSet labelE2 = labelEdge.get(e2);
		
		BitSet labelN1 = labelNode.get(e1);
		BitSet labelN2 = labelNode.get(e2);
		
		int newedge = getFreeEdge();
		
		BitSet resultE = labelEdge.get(newedge);
		BitSet resultN = labelNode.get(newedge);
		
		mergeLabels(resultE, labelE1, labelE2);
		edgeNumber.set(newedge, edgeNumber.get(e1) + edgeNumber.get(e2));
		mergeLabels(resultN,labelN1, labelN2);
		
		// A null label marks an original bond that was never merged; its single bond index is
		// recovered from the two atoms it joins.
		if(labelE1 == null) {
			int bindex = m.indexOf(m.getAtom(idx).getBondTo(m.getAtom(e1OtherIdx)));
			resultE.set(bindex);
		}
		if(labelE2 == null){
			int bindex = m.indexOf(m.getAtom(idx).getBondTo(m.getAtom(e2OtherIdx)));
			resultE.set(bindex);
		}
		resultN.set(idx);
		addEdge(e1OtherIdx, e2OtherIdx, newedge);
		// A merged edge whose two ends coincide is a loop and is recorded once, so handleEdge
		// later reports it as a ring instead of merging it.
		if(e1OtherIdx != e2OtherIdx)
		addEdge(e2OtherIdx, e1OtherIdx, newedge);
	}

	private void addEdge(int node1, int node2, int edge) {
		int index = getTabIndex(node1, node2, true);
		IntVector edges = pctab[node1][index];
		if (edges == null) {
			edges = new IntVector();
			pctab[node1][index] = edges;
		}
		edges.add(edge);
		edgeLength[node1]++;
	}
	
	private int getTabIndex(int endp1, int endp2){
		return getTabIndex(endp1, endp2, false);
	}
	
	/**
	 * Finds the slot of endp1 that leads to endp2. With extend, the first empty slot is claimed,
	 * or both tables are doubled in size when full.
	 */
	private int getTabIndex(int endp1, int endp2, boolean extend) {
		int f = -1;
		int[] t = tab[endp1];
		for (int i = 0; i < t.length; i++) {
			if (t[i] == endp2){
				return i;
			} else if(f==-1 && t[i]==-1){
				f = i;
			}
		}
		if(!extend)return -1;
		if(f!=-1){
			t[f] = endp2;
			return f;
		} else { //Resize arrays
			int len = t.length;
			int newlen = len*2;
			int[]tmp = new int[newlen];
			System.arraycopy(t, 0, tmp, 0, len);
			tab[endp1]=tmp;
			IntVector[]ptmp = new IntVector[newlen];
			System.arraycopy(pctab[endp1], 0, ptmp, 0, len);
			pctab[endp1]=ptmp;
			tab[endp1][len] = endp2;
			for(int i=len+1;i<newlen;i++){
				tab[endp1][i] = -1;
			}
			return len;
		}
	}

	private boolean disjointLabels(BitSet labelN1, BitSet labelN2) {
		if(labelN1 == null || labelN2 == null){
			return true;
		} else {
			return !labelN1.intersects(labelN2);
		}
	}

	private static void mergeLabels(BitSet result, BitSet label1, BitSet label2){
		if(label1 != null) result.or(label1);
		if(label2 != null) result.or(label2);
	}

	/** 
	 * test whether atom is in possible aromatic ring 
	 * @param atom MolAtom instance
	 * @return true if atom has any feature to take part in aromatic ring
	 */
	public static boolean aromAtom(MolAtom atom) {
		if(atom.hasValenceError()) return false;
		int atno = atom.getAtno();
		if (atom.containsPropertyKey("DO_NOT_AROMATIZE"))  {
			return false;
		}
		int qarom = atom.getQueryAromaticity();
		// query aromaticity 2: exactly not aromatic
		if(qarom == 2){
			return false;
		} else if(atno==128||atno==129){
			return true;
		} else if (atno==6){
			if(atom.getCharge()!=0){
				return true;
			}

			int doubleb = 0;
			for (int j = 0; j < atom.getBondCount(); j++) {
				MolBond bond = atom.getBond(j);
				int type = bond.getType();
				// Bond type 7 is counted together with double bonds.
				if (type == MolBond.DOUBLE || type == 7){
					doubleb++;
				}
				if (type == MolBond.AROMATIC){
					return true;				
				}
			}
			// A neutral carbon qualifies only with exactly one double bond, unless it has an
			// aromatic bond.
			return doubleb == 1;
		} else if (aromElements(atno)){
			if(atom.getBondCount()<5){
				return true;
			}
			return false;
		}
		return false;
	}
	
	public static boolean aromElements(int atno) {
        return (atno>4 && atno<9) || (atno>13 && atno<17) || atno==33 || atno==34 || atno==52 
                                  || atno==128 || atno==129
                                  || atno==131 || atno==132 || atno==136;
	}
	
	/**
	 * Walks each ring's bond set from one atom, clearing bonds as used, to list its atoms in
	 * cyclic order. If no unused bond continues the walk, the ring is cut short at the atoms
	 * reached.
	 */
	private int[][] convertRings(MoleculeGraph m, ArrayList<BitSet> rings){
		int[][] ctab = m.getCtab();
		BondTable btab = m.getBondTable();
		int[][] ringIdxes = new int[rings.size()][];
		int edgeCount = m.getBondCount();
		int[] tmp = new int[edgeCount];
		for (int i = 0; i < ringIdxes.length; i++) {
			BitSet ebits = rings.get(i);
			int s = ebits.nextSetBit(0);
			int size = ebits.cardinality();
			int nr = 0;
			MolAtom atom1 = m.getBond(s).getAtom1();
			int idx1 = m.indexOf(atom1);
			boolean lostConn = false;
			do {
				boolean found = false;
				int idx2 = -1;
				int[] an = ctab[idx1];
				for (int j = an.length - 1; j >= 0 && !found; j--) {
					idx2 = an[j];
					int b = btab.getBondIndex(idx1, idx2);
					if (ebits.get(b)) {
						tmp[nr++] = idx2;
						ebits.clear(b);
						found = true;
					}
					lostConn = !found && j == 0;
				}
				idx1 = idx2;
			} while (nr < size && !lostConn);
			int[] tmp2 = new int[nr];
			System.arraycopy(tmp, 0, tmp2, 0, tmp2.length);
			ringIdxes[i] = tmp2;
		}
		return ringIdxes;
	}

	/**
	 * @return int[2][n][x], where int[0] = aromatic rings, int[1] = aliphatic rings,
	 * where int[i][n] is the n-th ring itself and int[i][n][x] is the x-th atom in that ring.
	 */
	public int[][][] getAromaticAndAliphaticRings() {

		// Requires a prior startRingSearch; ringIdxes is null before it.
		ArrayList<int[]> arom = new ArrayList<int[]>(ringIdxes.length);
		ArrayList<int[]> aliph = new ArrayList<int[]>(ringIdxes.length);
		for (int i = 0; i < ringIdxes.length; i++) {
			if (isAromatic(ringIdxes[i])) {
				arom.add(ringIdxes[i]);
			} else {
				aliph.add(ringIdxes[i]);
			}
		}
		int[][] aromRingIdxes = new int[arom.size()][];
		arom.toArray(aromRingIdxes);
		int[][] nonAromRingIdxes = new int[aliph.size()][];
		aliph.toArray(nonAromRingIdxes);

		int[][][] result = new int[2][][];
		result[0] = aromRingIdxes;
		result[1] = nonAromRingIdxes;
		return result;
	}

	protected boolean isAromatic(int[] idxes) {
		MoleculeGraph mol = getGraph();
		for (int i = 0; i < idxes.length; i++) {
			// Wraps around so the last atom is checked against the first, closing the ring.
			int j = (i + 1) % idxes.length;
			MolBond bond = mol.getAtom(idxes[i]).getBondTo(mol.getAtom(idxes[j]));
			if (bond.getType() != MolBond.AROMATIC)
				return false;
		}

		return true;
	}

	protected MoleculeGraph getGraph() {
		return m;
	}
}

package beldetia.core.calculations;

import beldetia.struc.MoleculeGraph;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Determines which atoms and bonds belong to rings.
 */
public class BondClassifier implements RingClassifier {
	/**
	 * Adjacency lists indexed by atom; ctab[i] holds the neighbour atom indexes of atom i.
	 */
	protected int ctab[][] = null;
	private int path[] = null;
	/**
	 * 0 = unseen, 1 = on the current DFS path, 2 = finished with all neighbours.
	 */
	private int visited[] = null;
	private boolean ringatom[] = null;
	private HashSet<Long> ringbonds = null;
	private int dfs[] = null;
	private int root[] = null;
	private int dfsindex = 0;
	private int dfsroot = 0;
	private int pathlen = 0;

	/**
	 * Constructor.
	 */
	public BondClassifier() {
		alloc(64);
	}

	/**
	 * Constructor.
	 * 
	 * @param mol
	 *            the molecule to classify
	 */
	public BondClassifier(MoleculeGraph mol) {
		// No alloc call is needed first, because classify allocates for the molecule's atom count.
		classify(mol);
	}

	/**
	 * Returns true iff <code>mol</code> has at least one cycle
	 */
	public static boolean hasRing(MoleculeGraph mol) {
		return new BondClassifier(mol).hasRing();
	}

	/**
	 * Returns the number of atoms that are part of the rings
	 */
	public static int getRingAtomCount(MoleculeGraph mol) {
		return new BondClassifier(mol).getRingAtomCount();
	}

	/**
	 * Returns the number of bonds that are part of the cycles
	 */
	public static int getRingBondCount(MoleculeGraph mol) {
		return new BondClassifier(mol).getRingBondCount();
	}

	/**
	 * Returns true iff the classified molecule has at least one cycle
	 */
	public boolean hasRing() {
		return !ringbonds.isEmpty();
	}

	/**
	 * Returns the number of ring atoms in the classified molecule
	 */
	public int getRingAtomCount() {
		int c = 0;
		for (boolean x : ringatom) {
			if (x)
				++c;
		}
		return c;
	}

	/**
	 * Returns the number of bonds that are part of the cycles
	 */
	public int getRingBondCount() {
		return ringbonds.size();
	}

	/**
	 * Returns the number of atoms that were analyzed
	 */
	public int getAtomCount() {
		return dfsindex;
	}

	/** @inheritDoc */
	@Override
	public boolean isRingAtom(int i) {
		return ringatom[i];
	}

	/** @inheritDoc */
	@Override
	public boolean isRingBond(int i, int j) {
		return ringbonds.contains(getBondIndex(i, j));
	}

	/**
	 * Returns the original atom index of the atom with depth first search
	 * (DFS) index <code>i</code>
	 */
	public int getAtomIndex(int i) {
		return dfs[i];
	}

	/**
	 * Returns the DFS index of the root of the traversed graph that contains
	 * the atom with DFS index <code>i</code>
	 */
	public int getRootDFS(int i) {
		return root[i];
	}

	/** @inheritDoc */
	@Override
	public void classify(MoleculeGraph mol) {
		ctab = mol.getCtab();
		alloc(ctab.length);
		for (int i = 0; i < ctab.length; ++i) {
			if (visited[i] == 0) {
				// Each new DFS tree records its starting DFS index, so root[] groups atoms by
				// connected component.
				dfsroot = dfsindex;
				traverse(i);
			}
		}
	}

	/** Classify ring atoms */
	private void traverse(int i) {
		if (visited[i] == 2) { // Already visited
			return;
		}
		// Reaching an atom that is still on the path is a back edge, which closes a ring through
		// every path atom from it to the current atom.
		if (visited[i] == 1) { // Ring closure
			setRing(i);
			return;
		}
		// Traversing new atom
		visited[i] = 1;
		root[i] = dfsroot;
		dfs[dfsindex++] = i;
		path[pathlen++] = i;
		// The immediate predecessor is skipped so the tree edge back to it is not taken as a ring
		// closure.
		int last = (pathlen >= 2 ? path[pathlen - 2] : -1);
		int deg = ctab[i].length;
		for (int j = 0; j < deg; ++j) {
			int next = ctab[i][j];
			if (last == next)
				continue; // Parent backward traversal
			traverse(next);
		}
		// All neighbors classified
		visited[i] = 2;
		--pathlen;
	}

	private void setRing(int i) {
		int pred = i;
		// Walk back along the path to the ring closure atom
		for (int j = pathlen - 1; path[j] != i; --j) {
			ringbonds.add(getBondIndex(pred, path[j]));
			ringatom[path[j]] = true;
			pred = path[j];
		}
		ringatom[i] = true;
		ringbonds.add(getBondIndex(pred, i));
	}

	/**
	 * Unordered pair key: larger*(larger-1)/2 + smaller, e.g. (3,5) and (5,3) both give 5*4/2+3 =
	 * 13; i == j is not allowed.
	 */
	private long getBondIndex(long i, long j) {
		assert (i != j);
		return (i > j ? i * (i - 1) / 2 + j : j * (j - 1) / 2 + i);
	}

	/**
	 * Arrays only grow, to the next power of two at or above capacity (100 gives 128); all state
	 * is reset on every call.
	 */
	private void alloc(int capacity) {
		int n = 1;
		if (visited != null)
			n = visited.length;
		while (n < capacity)
			n *= 2;
		if ((visited == null) || (n > visited.length)) {
			visited = new int[n];
			path = new int[n];
			dfs = new int[n];
			root = new int[n];
			ringatom = new boolean[n];
			ringbonds = new HashSet<Long>(n);
		}
		Arrays.fill(visited, 0);
		Arrays.fill(ringatom, false);
		ringbonds.clear();
		dfsindex = 0;
		pathlen = 0;
	}

}

package beldetia.core.calculations;

import beldetia.struc.MoleculeGraph;

import java.util.Vector;

public class ChiralClusterFinder {
	
	/**
	 * Finds clusters of chiral atoms
	 * Every atom has a chiral neighbour in every cluster
	 */
	static Vector<int[]> findChiralClusters(int[] parity, int[][] ctab, MoleculeGraph mol) {
		
		Vector<int[]> r = new Vector<int[]>();
		final int[] chirc = new int[mol.getAtomCount()];
		
		// number of chiral neighbours of each chiral atom, -1 for the other atoms
		for (int i = 0; i < chirc.length; i++) {
			// Only atoms with parity 1 or 2 are cluster members; neighbours count if their parity
			// is any positive value.
			if (parity[i] > 0 && parity[i] != 3) {
				int chiralConn = 0;
				for (int j = 0; j < ctab[i].length; j++) {
					final int aNu = ctab[i][j];
					if (parity[aNu] > 0) chiralConn++;
				}
				chirc[i] = chiralConn;
			} else {
				chirc[i] = -1;
			}
		}
		
		int startatom;
		int[] cluster;
		// Each cluster starts from the atom with the most chiral neighbours, ties going to the
		// lowest index.
		while ((startatom = findMaxIndex(chirc)) > -1) {
			// Setting -1 marks an atom as taken so that no atom appears in two clusters.
			chirc[startatom] = -1;
			cluster = new int[1];
			cluster[0] = startatom;
			// cluster grows inside the loop, so cluster.length is read again each pass; this gives
			// a breadth-first expansion.
			for (int i = 0; i < cluster.length; i++) {
				cluster = findChiralAtoms(i, chirc, cluster, ctab);
			}
			r.addElement(cluster);
		}
		
		return r;
	}
	
	protected static int[] findChiralAtoms(int i, int[] chirc, int[] cluster, int[][] ctab) {
		final int aNu = cluster[i];
		int plusAtom = 0;
		for (int j = 0; j < ctab[aNu].length; j++) {
			final int nextANu = ctab[aNu][j];
			if (chirc[nextANu] > -1) plusAtom++;
		}
		// Two passes: the first counts the unclaimed neighbours to size the array, the second
		// claims and appends them.
		int[] temp = new int[cluster.length + plusAtom];
		System.arraycopy(cluster, 0, temp, 0, cluster.length);
		int n = 0;
		for (int j = 0; j < ctab[aNu].length; j++) {
			final int nextANu = ctab[aNu][j];
			if (chirc[nextANu] > -1) {
				chirc[nextANu] = -1;
				temp[cluster.length + n] = nextANu;
				n++;
			}			
		}
		return temp;
	}
	
	/**
	 * Finds the cluster containing atom with index <code>idx</code> <br>
	 * Not a quick method!
	 */
	protected static int[] findChiralClusters(int[] parity, int idx, MoleculeGraph m, int[][] ctab) {
		
		final int[] chirc = new int[m.getAtomCount()];
		
		// number of chiral neighbours of each chiral atom, -1 for the other atoms
		for (int i = 0; i < chirc.length; i++) {
			if (parity[i] > 0 && parity[i] != 3) {
				int chiralConn = 0;
				for (int j = 0; j < ctab[i].length; j++) {
					final int aNu = ctab[i][j];
					if (parity[aNu] > 0) chiralConn++;
				}
				chirc[i] = chiralConn;
			} else {
				chirc[i] = -1;
			}
		}
		
		//find cluster only from atom with index=idx
		chirc[idx] = -1;
		int[] cluster = new int[1];
		cluster[0] = idx;
		for (int i = 0; i < cluster.length; i++) {
			cluster = findChiralAtoms(i, chirc, cluster, ctab);
		}
		return cluster;
	}
	
	/**
	 * Finds the index of the maximum value in the array. 
	 * If there are multiple occurrences of the maximum values, the lowest index is returned.
	 */
	private static int findMaxIndex(int[] pool) {
		// Starting at -1 skips taken atoms; -1 is returned when every entry is -1.
		int max = -1;
		int maxIndex = -1;
		for (int i = 0; i < pool.length; i++) {
			if (pool[i] > max) {
				max = pool[i];
				maxIndex = i;
			}
		}
		return maxIndex;
	}
}

package beldetia.calculations.topology;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class encoding the connection table of a molecule with the node descriptor
 * of its atoms and edge descriptor of its bonds. This makes comparison easy and
 * fast.
 * 
 */

public class Snapshot implements Cloneable {
	/**
	 * Atom descriptors in sorted order: first by how often the value occurs, then by the value
	 * itself.
	 */
	final long[] atoms; 
	/**
	 * connectionTable[i][j] holds {sorted index of the neighbour, bond descriptor} for the j-th
	 * bond of sorted atom i.
	 */
	final int[][][] connectionTable; //int0 - the index; int 1 - the bondtype
	final int[] order; //order.length == numberof atoms; order[idx] == originalindex
    final AtomDescriptor atomDescriptor;
    final BondDescriptor bondDescriptor;
	// pl. order[3] == 8: a snapcootov a 4. atom az eredeti molekula 9. atoma volt

	public Snapshot(MoleculeGraph molecule) {
	    this(molecule, new DefaultAtomDescriptor(), new DefaultBondDescriptor());
	}

	public Snapshot(MoleculeGraph molecule, AtomDescriptor atomDescriptor, BondDescriptor bondDescriptor) {
	    this.atomDescriptor = atomDescriptor;
	    this.bondDescriptor = bondDescriptor;	    
		// A null molecule yields an empty snapshot, which equals any other empty snapshot.
		if (molecule == null) {
			atoms = new long[0];
			connectionTable = new int[0][][];
			order = new int[0];
		} else {
			connectionTable = new int[molecule.getAtomCount()][][];
			long[] tmpatoms = new long[molecule.getAtomCount()];
			for (int i = 0; i < tmpatoms.length; i++) {
				MolAtom atom = molecule.getAtom(i);
				tmpatoms[i] = atomDescriptor.getDescriptor(atom);
			}
			// Sorting lets two snapshots be rejected at once when their descriptor sequences
			// differ, and it puts the rarest descriptors first, so there are fewer candidate start
			// atoms.
			long[][] atomsWithOrder = sort(tmpatoms);
			atoms = atomsWithOrder[0];
			long[] lOrder = atomsWithOrder[1];
			order = new int[lOrder.length];
			for (int i = 0; i < lOrder.length; i++) {
				order[i] = (int)lOrder[i];
			}
			for (int i = 0; i < atoms.length; i++) {
				MolAtom atom = molecule.getAtom(order[i]);
				connectionTable[i] = new int[atom.getBondCount()][];
				for (int j = 0; j < atom.getBondCount(); j++) {
					MolBond bond = atom.getBond(j);
					// Neighbours are stored by sorted index, so the table never refers to original
					// atom indices.
					connectionTable[i][j] = new int[] {
							//sorted index of other atom attached to actual bond
							findIndexOf(molecule.indexOf(bond.getOtherAtom(atom)), order),
							bondDescriptor.getDescriptor(bond)};
				}
			}
		}
	}

	/**
	 * Linear search, so building the table costs quadratic time in the atom count; returns -1 when
	 * the index is absent.
	 */
	private int findIndexOf(int index, int[] array) { //TODO move to general utils
		for (int i = 0; i < array.length; i++) {
			if (index == array[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns a (Long)2D array of the list of atoms sorted, where 0. element is
	 * the array of the sorted values, and 1. element is the array of the
	 * original indexes of the sorted atom.
	 * 
	 * @param atoms
	 *            the logn array of atom values
	 * @return a (Long)2D array of the list of atoms sorted
	 */
	private long[][] sort(long[] atoms) {
		List<long[]> atomsWithIndexes = new ArrayList<long[]>();
		for (int i = 0; i < atoms.length; i++) {
			// Each entry is {descriptor, original index, occurrence count}; the count is filled in
			// below.
			atomsWithIndexes.add(new long[] { atoms[i], i, 0 });
		}
		Map<Long, Integer> counts = new HashMap<Long, Integer>();
		for (long[] atomWithIndex : atomsWithIndexes) {
			Integer count = counts.get(atomWithIndex[0]);
			if (count == null) {
				counts.put(atomWithIndex[0], 1);
			} else {
				counts.put(atomWithIndex[0], count + 1);
			}
		}
		for (long[] atomWithIndex : atomsWithIndexes) {
			atomWithIndex[2] = counts.get(atomWithIndex[0]);
		}
		// Collections.sort is stable, so atoms with equal descriptors keep their original relative
		// order.
		Collections.sort(atomsWithIndexes, new Comparator<long[]>() {
			public int compare(long[] o1, long[] o2) {
				int cp = Long.valueOf(o1[2]).compareTo(o2[2]);
				return cp == 0 ? Long.valueOf(o1[0]).compareTo(o2[0]) : cp;
			}
		});
		long[][] result = new long[2][];
		result[0] = new long[atomsWithIndexes.size()];
		result[1] = new long[atomsWithIndexes.size()];
		for (int i = 0; i < atomsWithIndexes.size(); i++) {
			result[0][i] = atomsWithIndexes.get(i)[0];
			result[1][i] = atomsWithIndexes.get(i)[1];
		}
		return result;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Snapshot)) {
			return false;
		}
		Snapshot snapShot = (Snapshot)other;
		// Equality requires a complete structure-preserving atom mapping, not merely equal
		// descriptor arrays.
		return Mapper.getAtomMapping(this, snapShot) != null;
	}
	
	@Override
	public int hashCode() {
		// The hash uses only the sorted descriptors, so snapshots that are equal always get equal
		// hashes; overflow simply wraps around.
		int code = 0;
		for (int i = 0; i < atoms.length; i++) {
			code *= 13;
			code += atoms[i];
		}
		return code;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < atoms.length; i++) {
			builder.append(atoms[i] + " ");
		}
		builder.append('\n');
		for (int i = 0; i < connectionTable.length; i++) {
			builder.append(i + ": ");
			for (int j = 0; j < connectionTable[i].length; j++) {
				for (int j2 = 0; j2 < connectionTable[i][j].length; j2++) {
					builder.append(connectionTable[i][j][j2] + " ");
				}
				builder.append(' ');
			}
			builder.append('\n');
		}

		return builder.toString();
	}

	/**
	 * Returns an array of atom values of this snapshot object. These atoms are
	 * sorted using a hybrid algorithm.
	 * 
	 * @return An array of atom values of this snapshot object.
	 */
	public long[] getAtoms() {
		return atoms;
	}

	/**
	 * Returns the connection table of this snapshot object. This is list type
	 * of adjacency list, which includes the bondtype values.
	 * 
	 * @return The connection table of this snapshot object.
	 */
	public int[][][] getConnectionTable() {
		return connectionTable;
	}

	/**
	 * Returns an array where each field is the original index of the snapshot
	 * atom given in the same field of the input, or -1 if that field is negative
	 * @param mapping The value to be remapped to the original molecule
	 * @return the value remapped to the original value
	 */
	public int[] getOriginalMapping(int[] mapping) {
		int[] omap = new int[mapping.length];
		for (int i = 0; i < omap.length; i++) {
			// A negative entry marks an unmapped atom and maps to -1.
			omap[i] = mapping[i] > -1 ? order[mapping[i]] : -1;
		}
		return omap;
	}


	/**
	 * Returns the value of the input origin value kept as atom's
	 * index.
	 * 
	 * @param mapping the remapped atom index
	 * @return the remapped atom's original index
	 */
	public int getOriginal(int mapping) {
		return mapping < 0 ? -1 : order[mapping];
	}

    /**
     * Returns -1 when no sorted position holds the given original index.
     */
    protected int indexOf(int originalIndex) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == originalIndex) {
                return i;
            }
        }
        return -1;
    }
	
    /**
     * A class helping the comparison of 2 snapshots by some recoursive logic.
     * The point is here to find a bijection between the 2 set of atoms that
     * preserve the molecular structures 
     *
     */
    public static class Mapper {
		private final Snapshot sn1;
		private final Snapshot sn2;
		private final int atom1;
		private final int atom2;
		private int[] mapping;

		protected Mapper(Snapshot sn1, Snapshot sn2, int[] alreadyMapped, int atom1, int atom2) {
			this.sn1 = sn1;
			this.sn2 = sn2;
			this.mapping = alreadyMapped;
			this.atom1 = atom1;
			this.atom2 = atom2;
		}

		/**
		 * Returns null when no mapping exists; otherwise result[original index in sn1] is the
		 * original index in sn2.
		 */
		public static int[] getAtomMapping(Snapshot sn1, Snapshot sn2) {
			if (!atomListsFit(sn1, sn2)) {
				return null;
			}
			if (sn1.getAtoms().length == 0) {
				return new int[0];
			}
			int startPoint1 = 0;
			int startPoint2 = 0;
			int[] omap = new int[sn1.getAtoms().length];
			boolean fitFound = false;
			Mapper c = null;
			int[] map = new int[sn1.getAtoms().length];
			Arrays.fill(map, -1);
			// Each pass anchors the first unmapped atom of sn1 and tries candidates in sn2 with
			// the same descriptor, growing the mapping one connected component at a time.
			while (startPoint1 > -1) {
				fitFound = false;
				// The loop stops at the first candidate whose descriptor differs; this relies on
				// equal descriptors being contiguous after sorting.
				for (int i = startPoint2; i < sn2.getAtoms().length && !fitFound
						&& sn1.getAtoms()[startPoint1] == sn2.getAtoms()[i]; i++) {
					// Each trial works on a copy, so a failed attempt leaves map unchanged.
					int[] tmpmap = new int[map.length];
					System.arraycopy(map, 0, tmpmap, 0, map.length);
					c = new Mapper(sn1, sn2, tmpmap, startPoint1, i);
					fitFound = c.canBeAtomPair(startPoint1, i, tmpmap) && c.connectionsFit();
					if (fitFound) {
						map = tmpmap;
					}
				}
				// If an anchor has no candidate, the whole match fails; earlier choices are not
				// revisited.
				if (!fitFound) {
					startPoint1 = -1;
				} else {
					if (c != null) {
						map = c.mapping;
						startPoint1 = getFirstUnused(map);
						startPoint2 = startPoint1 > -1 ? getFirstIndexOf(sn2
								.getAtoms(), sn1.getAtoms()[startPoint1]) : -1;
					}
				}
			}
			if (fitFound && c !=null) {
				int[] map1 = new int[sn1.getAtoms().length];
				int[] map2 = new int[sn2.getAtoms().length];
				for (int i = 0; i < map1.length; i++) {
					map1[i] = i;
				}
				map1 = sn1.getOriginalMapping(map1);
				map2 = sn2.getOriginalMapping(c.mapping);
				omap = new int[map1.length];
				for (int i = 0; i < omap.length; i++) {
					// This converts the mapping from sorted positions to original indices on both
					// sides.
					omap[map1[i]] = map2[i];
				}
				return omap;
			} else {
				return null;
			}
		}

		private static int getFirstUnused(int[] map) {
			for (int i = 0; i < map.length; i++) {
				if (map[i] == -1) {
					return i;
				}
			}
			return -1;
		}

		private static int getFirstIndexOf(long[] array, long value) {
			for (int i = 0; i < array.length; i++) {
				if (array[i] == value) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * Equal sorted descriptor arrays are necessary for a match but not sufficient;
		 * connectivity is checked afterwards.
		 */
		private static boolean atomListsFit(Snapshot sn1, Snapshot sn2) {
			if (sn1.getAtoms().length != sn2.getAtoms().length) {
				return false;
			}
			boolean fit = true;
			for (int i = 0; i < sn1.getAtoms().length && fit; i++) {
				fit &= sn1.getAtoms()[i] == sn2.getAtoms()[i];
			}
			return fit; 
		}

		/**
		 * A pair is allowed when the descriptors agree and either atom1 is already mapped to atom2
		 * or atom2 is still free, which keeps the mapping one-to-one.
		 */
		protected boolean canBeAtomPair(int atom1, int atom2, int[] mapping) {
			if (sn1.getAtoms()[atom1] != sn2.getAtoms()[atom2]) {
				return false;
			}
			if (mapping[atom1] > -1) {
				return mapping[atom1] == atom2;
			} else {
				boolean usedMapping = false;
				for (int i = 0; i < mapping.length
						&& !usedMapping; i++) {
					usedMapping = mapping[i] == atom2;
				}
				return !usedMapping;
			}
		}

		private boolean connectionsFit() {
			// An atom that is already mapped ends the recursion, which keeps ring traversal from
			// looping forever.
			if (mapping[atom1] > -1) {
				return mapping[atom1] == atom2;
			} else {
				mapping[atom1] = atom2;
			}
			int[][] connectionList1 = sn1.getConnectionTable()[atom1];
			int[][] connectionList2 = sn2.getConnectionTable()[atom2];
			int[] tmpMap = new int[mapping.length];
			System.arraycopy(mapping, 0, tmpMap, 0, tmpMap.length);
            // Every bond of atom1 needs a bond of atom2 with the same descriptor whose neighbour
            // maps recursively; the first fit found is kept without backtracking.
            for (int i = 0; i < connectionList1.length; i++) {
                boolean fitFound = false;
                for (int j = 0; j < connectionList2.length
                        && !fitFound; j++) {
                    if (connectionList1[i][1] == connectionList2[j][1]) {
                        if (canBeAtomPair(connectionList1[i][0], 
                                connectionList2[j][0], tmpMap)) {
                            Mapper c = new Mapper(sn1, sn2, tmpMap,
                                    connectionList1[i][0],
                                    connectionList2[j][0]);
                            if (c.connectionsFit()) {
                                System.arraycopy(tmpMap, 0, mapping, 0,
                                        mapping.length);
                                fitFound = true;
                            } else {
                                // A failed recursive attempt is undone by restoring tmpMap from
                                // the last accepted mapping.
                                System.arraycopy(mapping, 0, tmpMap, 0,
                                        mapping.length);
                            }
                        }
                    }
                }
                if (!fitFound) {
                    return false;
                }
            }
			System.arraycopy(tmpMap, 0, mapping, 0, mapping.length);
			return true;
		}
	}

	@Override
	public Snapshot clone() {
		try {
			// The clone is shallow, so its arrays are shared with this snapshot.
			return (Snapshot) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

    /**
     * Returns a copy of mol with this snapshot's bond types applied, or null when the atom counts
     * or the connectivity do not correspond.
     */
    public Molecule applyBonds(Molecule mol) {
        Molecule molecule = mol.cloneMoleculeWithDocument();
        // Explicit hydrogens are made implicit so that the atom count can match the snapshot.
        Hydrogenize.convertExplicitHToImplicit(molecule, 49151);
        if (getAtoms().length == molecule.getAtomCount()) {
            Molecule modified = molecule.cloneMoleculeWithDocument();
            for (int i = 0; i < connectionTable.length; i++) {
                MolAtom atom1 = modified.getAtom(getOriginal(i));
                for (int j = 0; j < connectionTable[i].length; j++) {
                    int type = connectionTable[i][j][1];
                    MolAtom atom2 = modified.getAtom(getOriginal(connectionTable[i][j][0]));
                    MolBond bond = atom1.getBondTo(atom2);
                    if (bond == null) {
                        System.err.println("Topological failure");
                        // The atom maps mark the two unconnected atoms in the SMILES printed for
                        // diagnosis.
                        atom1.setAtomMap(1);
                        atom2.setAtomMap(2);
                        System.err.println(modified.toFormat("smiles"));
                        return null;
                    }
                    bond.setType(type);
                }
            }
            return modified;
        } else {
            System.err.println("Topological failure");
            return null;
        }
    }
}

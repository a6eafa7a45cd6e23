/*
 * Aligns and colors a target molecule according to a substructure hit. A hit is an int array whose
 * entry i holds the target atom matched to query atom i % queryAtomCount, so arrays longer than
 * the query hold further blocks of matches. It comes from the caller, from target atoms tagged
 * with PROP_ALIGNHIT, or from per-atom candidate lists narrowed by neighbourhood. Alignment passes
 * the hit to MolAligner. Coloring writes atom and bond set sequence numbers into the target and
 * colors those sets through its MDocument, in a fixed sequence of passes where later passes read
 * the marks earlier ones wrote, with Sgroup expansion states saved before and restored after.
 */
package beldetia.util;

import beldetia.common.util.IntVector;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *
 * Methods collection for displaying structural hits.
 *
 */
@PublicAPI
public class HitDisplayUtil {

    /**
     * 
     * Property name for aligning hit atoms to scaffold substructure.
     */
    public static final String PROP_ALIGNHIT = "alignHit";
	
    /**
     * Atom set sequence numbers; initDocument gives each its own color, and isHitAtom treats both
     * 1 and 2 as hit.
     */
    private static final int ATOM_NON_HIT_SEQ_ID = 0;
    private static final int ATOM_HIT_SEQ_ID = 1;
    private static final int ATOM_MULTI_HIT_SEQ_ID = 2;
    /**
     * Bond set sequence numbers; restoreSpecialLinkBonds puts bonds back into set 0, and set 1
     * gets the non-hit bond color.
     */
    private static final int BOND_DEFAULT_SEQ_ID = 0;
    private static final int BOND_NON_HIT_SEQ_ID = 1;
    

    /**
     * @return target with atoms aligned based on their PROP_ALIGNHIT property.
     */
    public static Molecule getScaffoldOrientatedHit(Molecule scaffold, Molecule molToAlign) {
    	// With no scaffold there is nothing to map, so the molecule is returned unaligned.
    	if (scaffold == null)
    		return molToAlign;
        return getScaffoldOrientatedHit(scaffold, molToAlign, createHitList(scaffold, molToAlign));
    }
    
    /**
     * @return array of the atoms which are used for alignment (based on their PROP_ALIGNHIT property)
     */
    private static int[] createHitList(Molecule query, Molecule target) {
        // Indexed by query atom; each tagged target atom stores its own index in the slot named by
        // its PROP_ALIGNHIT value, which must be below the query atom count. Slots with no tagged
        // atom keep Java's default 0.
        int hit[] = new int[query.getAtomCount()];

        // Walking downward means that when two target atoms carry the same value, the lower index
        // is written last and wins.
        for (int i = target.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = target.getAtom(i);
            if (atom.containsPropertyKey(PROP_ALIGNHIT)) {
                int n = ((Integer) target.getAtom(i).getProperty(PROP_ALIGNHIT));
                hit[n] = i;
            }
        }
        return hit;
    }

    /**
     * Aligns the target molecule to the query based on given substructure atom matches.
     * 
     * @return aligned target 
     */
    public static Molecule getScaffoldOrientatedHit(Molecule query, Molecule target, int[] hit) {
    
        // A null hit skips alignment; otherwise MolAligner moves the target itself, so the
        // returned object is the argument, not a copy.
        if (hit != null) {
             MolAligner aligner = new MolAligner(query, target);
              
             aligner.calculate(hit);
             aligner.align(); 
        }
        
        return target;
    }
    
    
    /**
     * Aligns the target molecule to the query based on given substructure atom matches.
     * If multiple hits are possible for a query atom then the target's atom is the hit which has more hit atoms in it's neighborhood.
     * 
     * @return aligned target 
     */
    public static Molecule getScaffoldOrientatedHit(Molecule query, Molecule target, int[][]groupHit) {

    	if (groupHit != null) {
    		// Each query atom's candidate list is reduced to one target atom before the single-hit
    		// alignment runs.
    		int []singleHit = getHitMatchingArray(query, target, groupHit);
    		return getScaffoldOrientatedHit(query, target, singleHit);
    	}
        
    	return target;
    }

	/**
     * @return  array of hits based on atom neighborhoods. Proper index in hits if for a specific query atom the target's atom is the match which has more matched neighbour in his neighborhood.
     */
	private static int[] getHitMatchingArray(Molecule query, Molecule target, int[][] groupHits) {
		int[] hitMatchingArray = new int[groupHits.length];

		for (int i = 0; i < groupHits.length; i++) {
			// Query atoms with no usable candidate stay -1.
			hitMatchingArray[i] = -1;
			if (groupHits[i].length == 0) {
				continue;
			}
			// A single candidate needs no ranking but is still skipped when negative.
			if (groupHits[i].length == 1) {
				if (groupHits[i][0] >= 0) {
					hitMatchingArray[i] = groupHits[i][0];
				}
				continue;
			}
			int[] expectedNeighbours = getNeighboursIdList(query, i);

			// Starting at -1 makes the first non-negative candidate win even with zero matched
			// neighbours; later ones replace it only with a strictly higher count, so ties keep
			// the earlier one. Example: query atom 0 has candidates 5 and 7, and query neighbours
			// 1 and 2 have candidates {6} and {8}; if target 5 neighbours only 6 and target 7
			// neighbours 6 and 8, the counts are 1 and 2, so 7 is chosen.
			int maxNeighbourMatchCount = -1;
			for (int j = 0; j < groupHits[i].length; j++) {
				if (groupHits[i][j] >= 0) {
					int neighbourMatchCount = countNeighbours(target, groupHits, i, j, expectedNeighbours);
					if (neighbourMatchCount > maxNeighbourMatchCount) {
						hitMatchingArray[i] = groupHits[i][j];
						maxNeighbourMatchCount = neighbourMatchCount;
						// Matching every query neighbour is the best possible count, so the search
						// stops.
						if (neighbourMatchCount == expectedNeighbours.length) break;
					}
				}
			}
		}

		return hitMatchingArray;

	}

	/**
	 * Returns the indexes, in the given molecule, of the atom's bonded neighbours in bond order.
	 */
	private static int[] getNeighboursIdList(Molecule molecule, int atomId) {
		MolAtom molAtom = molecule.getAtom(atomId);
		int[] expectedNeighbours = new int[molAtom.getBondCount()];
		for (int i = 0; i < molAtom.getBondCount(); i++) {
			MolBond bond = molAtom.getBond(i);
			MolAtom otherAtom = bond.getOtherAtom(molAtom);
			expectedNeighbours[i] = molecule.indexOf(otherAtom);
		}
		return expectedNeighbours;
	}

	/**
	 * Counts how many query neighbours of query atom groupHitRow have at least one candidate
	 * target atom bonded to candidate groupHitColumn; each query neighbour counts at most once.
	 */
	private static int countNeighbours(Molecule target, int[][] groupHits, int groupHitRow, int groupHitColumn,
			int[] queryNeighbours) {
		int[] targetNeighbours = getNeighboursIdList(target, groupHits[groupHitRow][groupHitColumn]);
		int matchCount = 0;
		for (int i = 0; i < queryNeighbours.length; i++) {
			IntVector projectedQueryNeighbourIds = new IntVector(groupHits[queryNeighbours[i]]);
			boolean foundNeighbour = false;
			for (int j = 0; j < targetNeighbours.length; j++) {
				if (projectedQueryNeighbourIds.contains(targetNeighbours[j])) {
					foundNeighbour = true;
					break;
				}
			}
			if (foundNeighbour) matchCount++;
		}
		return matchCount;
	}
	
    
    /**
     * @return colored copy of the given molecule
     */
    public static Molecule colorHit(Molecule substructure, Molecule target, int[] hit, HitColoringAndAlignmentOptions options) {
    	// Coloring changes atom and bond sets, so working on a clone that carries the document
    	// leaves the caller's molecule unchanged.
    	Molecule result = target.cloneMoleculeWithDocument();
    	color(substructure, result, hit, options);
    	return result;
    }
    
    /**
     * Colors the hit part of the molecule.
     * Hit atoms are retrieved from the PROP_ALIGNHIT property.
     * 
     */
    public static void color(Molecule substructure, Molecule molToColor, HitColoringAndAlignmentOptions options) {
    	// A null substructure leaves the molecule uncolored.
    	if (substructure != null)
    		color(substructure, molToColor, createHitList(substructure, molToColor), options);
    }

    /**
     * Colors the given atom set based on the options.
     * 
     */
    public static void color(Molecule query, Molecule target, int[] hit, HitColoringAndAlignmentOptions options) {
    	// Besides honoring the options, the empty-query check keeps the later passes from taking a
    	// modulus by a query atom count of zero.
    	if (!options.isColoringEnabled() || query.getAtomCount() == 0)
    		return;
    	
    	// Expansion states are read before expandSgroups changes them and written back at the end,
    	// so the caller gets the same contracted or expanded view.
    	int[] sgStates = getSgroupStates(target);
    	target.expandSgroups();
    	initDocument(target, options);
    	// Plain hit marks must come first: the attachment-point pass checks ligands for
    	// ATOM_HIT_SEQ_ID, and the bond pass tests atoms with isHitAtom, including those marked by
    	// the two passes in between.
    	markHitAtoms(target, hit);
    	markPosVarMulticenters(query, target, hit);
    	markAttachmentPoints(query, target, hit);
    	avoidHalfColoredBonds(query, target, hit);
    	markMultiAtomHits(query, target, hit);
    	restoreSpecialLinkBonds(target);
    	restoreSgroupStates(target, sgStates);
    }
    
    private static void initDocument(Molecule target, HitColoringAndAlignmentOptions options) {
    	MDocument doc = target.getDocument();
    	// A molecule without a document gets a new MDocument constructed from it before the set
    	// colors are assigned.
    	if (doc == null)
    		doc = new MDocument(target);
    	doc.setAtomSetRGB(ATOM_NON_HIT_SEQ_ID, options.getNonHitColor().getRGB());
    	doc.setAtomSetRGB(ATOM_HIT_SEQ_ID, options.getHitColor().getRGB());
    	doc.setAtomSetRGB(ATOM_MULTI_HIT_SEQ_ID, options.getHitHomologyColor().getRGB());
    	// Three-dimensional molecules use the separate 3D non-hit color for bonds; atoms use the
    	// 2D colors in both cases.
    	if (target.getDim() == 3) {
        	doc.setBondSetRGB(BOND_NON_HIT_SEQ_ID, options.getNonHitColor3D().getRGB());
    	} else {
        	doc.setBondSetRGB(BOND_NON_HIT_SEQ_ID, options.getNonHitColor().getRGB());
    	}
    }
    
    private static int[] getSgroupStates(Molecule target) {
    	int sgCount = target.getSgroupCount();
    	int[] sgStates = new int[sgCount];
    	for (int x = 0; x < sgCount; x++) {
    		Sgroup sg = target.getSgroup(x);
    		sgStates[x] = sg.getXState();
    	}
    	return sgStates;
    }
    
    private static void restoreSgroupStates(Molecule target, int[] sgStates) {
    	for (int x = 0; x < target.getSgroupCount(); x++) {
    		target.getSgroup(x).setXState(sgStates[x]);
    	}
    }

    private static void markHitAtoms(Molecule target, int[] hit) {
		// Bounds come from the graph union; negative or too-large entries are skipped.
		int tAtomCount = target.getGraphUnion().getAtomCount();
    	for (int i = 0; i < hit.length; i++) {
    		if (isValidAtomIndex(hit[i], tAtomCount)) {
    			MolAtom atom = target.getAtom(hit[i]);
    			atom.setSetSeq(ATOM_HIT_SEQ_ID);
    			// The superatom of any superatom Sgroup containing a hit atom is marked too, so
    			// the contracted form also shows the hit.
    			for (int x = 0; x < target.getSgroupCount(); x++) {
    				Sgroup sg = target.getSgroup(x);
    				if (sg instanceof SuperatomSgroup && sg.hasAtom(atom))
    					((SuperatomSgroup)sg).getSuperAtom().setSetSeq(ATOM_HIT_SEQ_ID);
    			}
    		}
    	}
    }
    
    private static void markPosVarMulticenters(Molecule query, Molecule target, int[] hit) {
    	int qAtomCount = query.getAtomCount();
    	int[][] ctab = target.getGraphUnion().getCtab();
    	for (int t = 0; t < ctab.length; t++) {
    		// For each atom with atomic number 137, the query atoms matched through it and through
    		// each neighbour are compared; if any pair is bonded in the query or identical, both
    		// target atoms are marked as hits.
    		if (target.getAtom(t).getAtno() == 137) {
    			int[] qAtoms1 = getMatchingQueryAtomIndexes(target, t, hit, qAtomCount);
    			if (qAtoms1.length == 0)
    				continue;
    				
    			for (int t2 : ctab[t]) {
    				int[] qAtoms2 = getMatchingQueryAtomIndexes(target, t2, hit, qAtomCount);
    				if (hasBondBetween(query, qAtoms1, qAtoms2)) {
    					target.getAtom(t).setSetSeq(ATOM_HIT_SEQ_ID);
    					target.getAtom(t2).setSetSeq(ATOM_HIT_SEQ_ID);
    				}
    			}
    		}
    	}
    }
    
    private static void markAttachmentPoints(Molecule query, Molecule target, int[] hit) {
    	int qAtomCount = query.getAtomCount();
		int tAtomCount = target.getGraphUnion().getAtomCount();
    	// Walks every entry past the first block and pairs it with the entry one block earlier for
    	// the same query atom; for example, with 3 query atoms, hit[4] is paired with hit[1].
    	// Pairs that point at the same target atom or at an invalid one are ignored.
    	for (int i = hit.length - 1; i >= qAtomCount; i--) {
    		int upperAtomIndex = hit[i];
    		int lowerAtomIndex = hit[i - qAtomCount];
    		if (upperAtomIndex != lowerAtomIndex && isValidAtomIndex(upperAtomIndex, tAtomCount)
    				&& isValidAtomIndex(lowerAtomIndex, tAtomCount)) {
    			MolAtom upperAtom = target.getAtom(upperAtomIndex);
    			// Only an upper atom with atomic number 134 passes its ligands on, so that the
    			// lower atom's attachment-point ligands can be colored.
    			if (upperAtom.getAtno() == 134) {
    				MolAtom[] ligands = getRatomLigands(target, upperAtom, hit, i, qAtomCount, tAtomCount);
    				markAttachmentPoints(target.getAtom(lowerAtomIndex), ligands);
    			}
    		}
    	}
    }
    
    private static void markAttachmentPoints(MolAtom lowerAtom, MolAtom[] upperLigands) {
		for (int ligandIndex = 0; ligandIndex < upperLigands.length; ligandIndex++) {
			MolAtom upperLigand = upperLigands[ligandIndex];
			// Ligand position decides the attachment point: the ligand at index k, if it is a hit,
			// colors every ligand of the lower atom that has atomic number 138 and attachment
			// point order k + 1.
			if (upperLigand.getSetSeq() == ATOM_HIT_SEQ_ID) {
				for (MolAtom lowerLigand : lowerAtom.getLigands()) {
					if (lowerLigand.getAtno() == 138
					    	&& lowerLigand.getRgroupAttachmentPointOrder() == (ligandIndex + 1)) {
						lowerLigand.setSetSeq(ATOM_HIT_SEQ_ID);
					}
				}
			}
		}
    }
    
    private static MolAtom[] getRatomLigands(Molecule target, MolAtom atom, int[] hit, int i, int qAtomCount, int tAtomCount) {
    	// The entry one block further on is checked; when both atoms share a parent and have one
    	// bond each, their single ligands become attachment points 1 and 2 in that order,
    	// otherwise the atom's own ligands are used.
    	int parentRatomIndex = i + qAtomCount;
    	if (parentRatomIndex < hit.length && isValidAtomIndex(hit[parentRatomIndex], tAtomCount)) {
    		MolAtom parentAtom = target.getAtom(hit[parentRatomIndex]);
    		if (atom.getParent() == parentAtom.getParent() && atom.getBondCount() == 1 && parentAtom.getBondCount() == 1) {
    			MolAtom[] ligands = new MolAtom[2];
    			ligands[0] = atom.getLigand(0);
    			ligands[1] = parentAtom.getLigand(0);
    			return ligands;
    		}
    	}
    	return atom.getLigands();
    }
    
    private static void avoidHalfColoredBonds(Molecule query, Molecule target, int[] hit) {
    	// Every bond reported as non-hit goes into BOND_NON_HIT_SEQ_ID; other bonds keep their
    	// existing set.
    	for (MolBond bond : getNonHitTargetBonds(query, target, hit)) {
    		bond.setSetSeq(BOND_NON_HIT_SEQ_ID);
    	}
    }
    
    private static void markMultiAtomHits(Molecule query, Molecule target, int[] hit) {
    	int qAtomCount = query.getAtomCount();
    	// A hit of exactly one block cannot map two target atoms to one query atom.
    	if (hit.length == qAtomCount)
    		return;
    	
    	int[][] ctab = target.getGraphUnion().getCtab();
    	for (int t1 = 0; t1 < ctab.length; t1++) {
    		int[] qAtoms1 = getMatchingQueryAtomIndexes(target, t1, hit, qAtomCount);
    		if (qAtoms1.length > 0) {
    			for (int t2 : ctab[t1]) {
    				int[] qAtoms2 = getMatchingQueryAtomIndexes(target, t2, hit, qAtomCount);
					// Both index lists are sorted, so equality means the same set of query atoms.
					// Example: with 3 query atoms, hit[2] = 4 and hit[5] = 5 map target atoms 4
					// and 5 both to query atom 2; if they are bonded, both get
					// ATOM_MULTI_HIT_SEQ_ID. Atoms with no matched query atom give empty lists and
					// are skipped by the outer test.
					if (Arrays.equals(qAtoms1, qAtoms2)) {
						target.getAtom(t1).setSetSeq(ATOM_MULTI_HIT_SEQ_ID);
						target.getAtom(t2).setSetSeq(ATOM_MULTI_HIT_SEQ_ID);
					}
    			}
    		}
    	}
    }

    private static void restoreSpecialLinkBonds(Molecule target) {
		// remove all coloring from special link bonds
		int tBondCount = target.getGraphUnion().getBondCount();
    	for (int j = 0; j < tBondCount; j++) {
    		MolBond bond = target.getBond(j);
    		// Only bonds still in set 63 at this point go back to the default set.
    		if (bond.getSetSeq() == 63) {
    			bond.setSetSeq(BOND_DEFAULT_SEQ_ID);
    		}
    	}
    }

    
    private static boolean isValidAtomIndex(int i, int atomCount) {
    	return i >= 0 && i < atomCount;
    }
    
    private static int[] getMatchingQueryAtomIndexes(Molecule target, int tAtomIndex, int[] hit, int qAtomCount) {
    	// For an atom with atomic number 137 that is the central atom of a MulticenterSgroup, the
    	// matches of all Sgroup members are merged; without such an Sgroup the atom's own matches
    	// are used.
    	if (target.getAtom(tAtomIndex).getAtno() == 137) {
    		MulticenterSgroup sg = findMulticenterSgroup(target, target.getAtom(tAtomIndex));
    		if (sg != null) {
    			IntVector result = new IntVector();
    			for (MolAtom a : sg.getAtomArray()) {
    				int sgAtomIndex = target.getGraphUnion().indexOf(a);
    				addMatchingQueryAtomIndexes(result, sgAtomIndex, hit, qAtomCount);
    			}
    			result.sort();
    			return result.toArray();
    		}
    	}
    	IntVector result = new IntVector();
		addMatchingQueryAtomIndexes(result, tAtomIndex, hit, qAtomCount);
		// Sorting lets callers compare results with Arrays.equals.
		result.sort();
		return result.toArray();
    }
    
    private static void addMatchingQueryAtomIndexes(IntVector result, int tAtomIndex, int[] hit, int qAtomCount) {
    	for (int i = 0; i < hit.length; i++) {
    		if (hit[i] == tAtomIndex) {
    			// The modulus folds every block back to a query atom index, and duplicates are
    			// dropped.
    			int qa = i % qAtomCount;
    			if (!result.contains(qa))
    				result.add(qa);
    		}
    	}
    }
    
    private static MulticenterSgroup findMulticenterSgroup(Molecule mol, MolAtom atom) {
    	for (int x = 0; x < mol.getSgroupCount(); x++) {
    		Sgroup sg = mol.getSgroup(x);
    		if (sg instanceof MulticenterSgroup
    				&& ((MulticenterSgroup)sg).getCentralAtom() == atom)
    			return (MulticenterSgroup)sg;
    	}
    	return null;
    }
    
    private static boolean hasBondBetween(Molecule mol, int[] atoms1, int[] atoms2) {
    	for (int a1 : atoms1) {
    		for (int a2 : atoms2) {
    			// Sharing a query atom counts as connected, which lets two target atoms that match
    			// one query atom be joined.
    			if (mol.getAtom(a1).getBondTo(mol.getAtom(a2)) != null || a1 == a2)
    				return true;
    		}
    	}
    	return false;
    }

    private static List<MolBond> getNonHitTargetBonds(Molecule query, Molecule target, int[] hit) {
		int qAtomCount = query.getAtomCount();
		List<MolBond> result = new ArrayList<MolBond>();
		MoleculeGraph targetUnion = target.getGraphUnion();
		int count = targetUnion.getBondCount();
		for (int k = 0; k < count; k++) {
			MolBond b = target.getBond(k);
			MolAtom tAtom1 = b.getAtom1();
			MolAtom tAtom2 = b.getAtom2();
			// A bond is non-hit unless both ends are hit atoms and the query atoms they match are
			// bonded or identical.
			if (!(isHitAtom(tAtom1) && isHitAtom(tAtom2)
					&& isConnectedInQuery(query, target, targetUnion.indexOf(tAtom1), targetUnion.indexOf(tAtom2),
							hit, qAtomCount)))
				result.add(b);
		}

		// Bonds of hit atoms that have no hit neighbour are taken back out, so those bonds keep
		// their existing set instead of the non-hit one.
		Set<MolAtom> lonelyAtoms = collectLonelyAtoms(target, hit);
		for (MolAtom atom : lonelyAtoms) {
			for (MolBond bond : atom.getBondArray()) {
				result.remove(bond);
			}
		}

		/**
		 * Bonds connected to a colored attachment point or multicenter atom
		 * are not treated as non-hit bonds
		 */
		List<MolBond> extraHitBonds = new ArrayList<>();
		// Bonds are collected first and removed afterwards, because the list cannot be changed
		// while it is being iterated.
		for (MolBond bond : result) {
			if (!(isColoredSpecialAtom(bond.getAtom1()) || isColoredSpecialAtom(bond.getAtom2())))
				continue;
			else
				extraHitBonds.add(bond);
		}
		result.removeAll(extraHitBonds);
		return result;
	}

	private static boolean isColoredSpecialAtom(MolAtom atom) {
		return ((atom.getAtno() == 138 || atom.getAtno() == 137) && isHitAtom(atom));
	}

	private static boolean isHitAtom(MolAtom atom) {
		return atom.getSetSeq() == ATOM_HIT_SEQ_ID || atom.getSetSeq() == ATOM_MULTI_HIT_SEQ_ID;
	}

	private static boolean isConnectedInQuery(Molecule query, Molecule target, int tAtom1, int tAtom2, int[] hit,
			int qAtomCount) {
		int[] qAtoms1 = getMatchingQueryAtomIndexes(target, tAtom1, hit, qAtomCount);
		int[] qAtoms2 = getMatchingQueryAtomIndexes(target, tAtom2, hit, qAtomCount);
		return hasBondBetween(query, qAtoms1, qAtoms2);
	}
	
	/**
	 * Two passes: gather every hit atom, then drop any atom that is a ligand of a hit atom, so
	 * only hit atoms with no hit neighbour remain.
	 */
	private static Set<MolAtom> collectLonelyAtoms(Molecule target, int[] hit) {
		MolAtom[] targetAtoms = target.getAtomArray();
		Set<MolAtom> lonelyAtoms = new HashSet<>();
		for (MolAtom atom : targetAtoms) {
			if (isHitAtom(atom)) {
				lonelyAtoms.add(atom);
			}
		}
		for (MolAtom atom : targetAtoms) {
			if (isHitAtom(atom)) {
				for (MolAtom neighbor : atom.getLigands()) 
					lonelyAtoms.remove(neighbor);
			}
		}
		return lonelyAtoms;
	}

}

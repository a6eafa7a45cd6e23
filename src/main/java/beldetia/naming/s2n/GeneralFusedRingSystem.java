/*
 * Names a fused ring system built from two mancude cyclic components in fusion style: the attached
 * component's prefix (such as "benzo"), bracketed fusion locants, then the base component's name.
 * create collects the components and all possible fused numberings, or returns null when the
 * system does not fit. recognize narrows those numberings first by heteroatom placement and then
 * by the locants of the fusion atoms. The Fusion helper records the two shared atoms in each
 * component and turns chosen numberings into the bracketed descriptor.
 */
package beldetia.naming.s2n;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Logger;

class GeneralFusedRingSystem extends SimplePart {
	RingSystem rs;
	SimplePart[] components;

	private final int[][] numberings;

	static SimplePart create(Molecule molecule, int[] atomIndexMap, RingSystem rs) {
		boolean onlyMancude = true;
		SimplePart[] components = Search.getCyclicComponents(molecule, atomIndexMap, onlyMancude);
		if (components == null)
			return null;
		// Outside numbering-only mode, exactly two components are required, and a further check on
		// the intersection of their atom maps can reject them. A failure while computing
		// numberings also yields null.
		if ((components.length!=2 && !State.getState().numberingOnly))
			return null;
		if (!State.getState().numberingOnly && Util.intersectionIndexes(components[0].atomIndexMap, components[1].atomIndexMap, 2)[0]==3)
			return null;
		int[][] numberings;
		try {
			numberings = FusedNumberingGenerator.computePossibleNumberings(rs.localRS);
		}
		catch (RuntimeException | AssertionError e) { //should not happen
			return null;
		}
		return new GeneralFusedRingSystem(molecule, atomIndexMap, rs, components, numberings);
	}

	GeneralFusedRingSystem(Molecule m, int[] atomIndexMap, RingSystem rs, SimplePart[] components, int[][] numberings) {
		super(m, atomIndexMap);
		this.rs = rs;
		this.components = components;
		this.numberings = numberings;
		// Dictionary-order sorting fixes the roles: nameDescriptor uses components[0] as the base
		// component and components[1] as the attached prefix.
		sortComponents();
	}

	void sortComponents() {
		Arrays.sort(components, (p1,p2) -> Dictionary.dictionaryOrder(p1.originalMolecule, p2.originalMolecule));
	}

	@Override
	String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix) {
		StringBuffer res = new StringBuffer();
		Fusion f = fusion(components[1], components[0]);
		// bestParentNumbering must run before bestAttachedNumbering and print. It sets symmetrical
		// and may swap parent1/parent2 together with child1/child2, and both later calls read
		// those fields.
		int[] parentNumbering = f.bestParentNumbering(components[0].bestNumberings(false));
		int[] attachedNumbering = f.bestAttachedNumbering(components[1]);
		boolean printLambdas = false;
		components[1].namePrefix(null, attachedNumbering, true, true, true, false, res);
		attachedComponentName(components[1], attachedNumbering, res);
		f.print(attachedNumbering, parentNumbering, res);
		components[0].namePrefix(null, parentNumbering, true, true, true, false, res);
		res.append(components[0].nameDescriptor(null, parentNumbering, false, omitSuffix, true));
		return res.toString();
	}

	@Override
	int[][][] recognize() {
		int[][][] candidates = getCandidates();
		// Each step keeps only the best subset of the previous step's candidates, with heteroatom
		// placement first, then fusion-atom locants.
		candidates = HeteroAnalyser.bestHeteroResults(originalMolecule, hasRadical() ? radical : null, candidates);
		candidates = bestFusionNumberings(originalMolecule, candidates, maximizeFusions());
		return candidates;
	}

	private int[][][] getCandidates() {
		// Each candidate is a pair of descriptor and numbering; the descriptor slot is left null
		// and slot 1 holds one possible fused numbering.
		int[][][] res = new int[numberings.length][2][];
		for(int i = 0; i < res.length; i++)
			res[i][1] = numberings[i];
		return res;
	}

	void attachedComponentName(SimplePart component, int[] numbering, StringBuffer to) {
		String name = component.nameDescriptor(null, numbering, false, false);
		// Common components use fixed fusion prefixes. A cycloalkane drops its final "ne", so
		// "cyclohexane" becomes "cyclohexa".
		if ("anthracene".equals(name))
			name = "anthra";
		else if ("benzene".equals(name))
			name = "benzo";
		else if ("furan".equals(name))
			name = "furo";
		else if ("pyridine".equals(name))
			name = "pyrido";
		else if ("thiophene".equals(name))
			name = "thieno";
		else if ("naphthalene".equals(name))
			name = "naphtho";
		else if ("phenanthrene".equals(name))
			name = "phenanthro";
		else if ("imidazole".equals(name))
			name = "imidazo";
		else if ("pyrimidine".equals(name))
			name = "pyrimido";
		else if (name.startsWith("cyclo") && name.endsWith("ane"))
			name = name.substring(0, name.length()-2);
		else {
			// Any other name gets the connecting "o" appended through Util.appendRemovingVowel.
			to.append(name);
			Util.appendRemovingVowel("o", to);
			return;
		}
		to.append(name);
	}

	@Override
	boolean ignoreHeteroAtoms() {
		return true;
	}

	@Override
	boolean printBondStereochemistry() {
		return false;
	}

	@Override
	boolean printBondsAsSuffixes() {
		return false;
	}

	@Override
	boolean hasSaturatedBase() {
		return false;
	}

	@Override
	boolean noHydro() {
		return true;
	}

	private static class Fusion {
		int child1;
		int child2;		
		int parent1;
		int parent2;
		boolean symmetrical;

		void print(int[] attachedNumbering, int[] parentNumbering, StringBuffer to) {
			if (attachedNumbering == null && parentNumbering == null)
				return;
			to.append('[');
			if (attachedNumbering != null) {
				// When the parent side is symmetrical, the attached locants are swapped so the
				// lower one is printed first.
				if (symmetrical && attachedNumbering[child2] < attachedNumbering[child1]) { 
					int tmp = child2;
					child2 = child1;
					child1 = tmp;
				}
				// This produces a descriptor such as "[2,3-b]": attached locants, a hyphen, then
				// the parent bond letter. Either part is omitted when its numbering is null.
				to.append(Util.locant(attachedNumbering[child1])).append(',').append(Util.locant(attachedNumbering[child2]));
				if (parentNumbering != null)
					to.append('-'); 
			}
			if (parentNumbering != null)
				to.append(parentLetter(parentNumbering));
			to.append(']');
		}

		private int parentLocant(int[] numbering) {
			int n1 = Util.getNumber(numbering[parent1]);
			int n2 = Util.getNumber(numbering[parent2]);
			// Two fusion atoms numbered more than one apart close the ring, so the higher number
			// names the bond: 1 and 6 give 6. Adjacent numbers give the lower: 4 and 5 give 4.
			if (n1 > n2 + 1)
				return n1;
			if (n2 > n1 + 1)
				return n2;
			return Math.min(n1, n2);
		}

		String parentLetter(int[] numbering) {
			int num = parentLocant(numbering);
			// Bond letters start at 'a' for locant 1. Each lettered, unsuperscripted locant
			// numbered at or below num shifts the letter by one, so num 5 with a 4a present gives
			// 'f' instead of 'e'.
			int res = 'a' + num - 1;
			for (int i = numbering.length; --i >= 0;) {
				int locant = numbering[i];
				if (Util.getLetter(locant) != 0 && Util.getSuperscript(locant) == 0 && Util.getNumber(locant) <= num)
					++res;
			}
			if (res <= 'z')
				return Character.toString((char)res);
			// Past 'z', 26 is subtracted until the letter fits and the count is appended. One step
			// past 'z' plus one gives "b1".
			int subNum = 0;
			for(;;) {
				res -= 26;
				++subNum;
				if (res <= 'z')
					return Character.toString((char)res) + Integer.toString(subNum);
			}
		}


		int[] bestAttachedNumbering(SimplePart attached) {
			int[][][] candidates = attached.bestNumberings(false); 
			int[] best = candidates[0][1];
			// Picks the candidate with the lowest locant at child1, using child2 to break a tie.
			// Equal candidates keep the one found earlier.
			for (int c = candidates.length; --c >= 1;) {
				int[] candidate = candidates[c][1];
				if (candidate[child1] < best[child1] || (candidate[child1] == best[child1] && candidate[child2] < best[child2]))
					best = candidate;
			}
			return best;
		}

		int[] bestParentNumbering(int[][][] candidates) {
			int[] best = candidates[0][1];
			symmetrical = false;
			// symmetrical ends up true when some candidate ties the chosen best parent locant; a
			// strictly better candidate resets it.
			for (int c = candidates.length; --c >= 1;) {
				int[] candidate = candidates[c][1];
				if (parentLocant(candidate) < parentLocant(best)) {
					best = candidate;
					symmetrical = false;
				}
				else if (parentLocant(candidate) == parentLocant(best))
					symmetrical = true;
			}
			// If the chosen locant came from parent2, the parent and child pairs are swapped
			// together, so that parent1 always holds the letter-determining atom and its partner
			// stays aligned.
			if (best != null && parentLocant(best) == best[parent2]) {
				int tmp = parent2;
				parent2 = parent1;
				parent1 = tmp;
				tmp = child2;
				child2 = child1;
				child1 = tmp;
			}
			return best;
		}
	}

	Fusion fusion(SimplePart attached, SimplePart parent) {
		Fusion res = new Fusion();
		// Entries 1 and 3 are used as the attached component's indexes. Entries 2 and 4 are the
		// parent's local indexes, which are then mapped to originalMolecule indexes.
		int[] intersection = Util.intersectionIndexes(attached.atomIndexMap, parent.atomIndexMap, 2);
		res.child1 = intersection[1];
		res.child2 = intersection[3];
		MolAtom p1 = parent.getAtom(intersection[2]);
		MolAtom p2 = parent.getAtom(intersection[4]);
		res.parent1 = parent.originalMolecule.indexOf(p1);
		res.parent2 = parent.originalMolecule.indexOf(p2);
		return res;
	}

	private final static Logger logger = LoggingUtil.getLogger(GeneralFusedRingSystem.class);

	/**
	 * Keeps every candidate tied with the current best. A strictly better candidate clears the
	 * kept list first. maximizeFusions reverses the direction of the comparison.
	 */
	static int[][][] bestFusionNumberings(Molecule originalMolecule, int[][][] candidates, boolean maximizeFusions) {
		if (candidates.length <= 1)
			return candidates;
		ArrayList<int[][]> res = new ArrayList<>();
		res.add(candidates[0]);
		for (int c = 1; c < candidates.length; c++) {
			int[][] candidate = candidates[c];
			int[][] best = res.get(0);
			int diff = compareFusions(originalMolecule, best[1], candidate[1]);
			if (maximizeFusions)
				diff =- diff;
			if (diff >= 0) {
				if (diff > 0)
					res.clear();
				res.add(candidate);
			}
		}
		return res.toArray(new int[0][][]);
	}


	private static int compareFusions(Molecule originalMolecule, int[] best, int[] candidate) {
		IntVector bestCarbonFusions = new IntVector();
		IntVector candidateCarbonFusions = new IntVector();
		IntVector bestHeteroFusions = new IntVector();
		IntVector candidateHeteroFusions = new IntVector();
		// Atoms with three or more bonds count as fusion atoms. Their locants are compared with
		// carbon atoms first and heteroatoms only on a tie, and an index i refers to atom i of
		// originalMolecule.
		for (int i = 0; i < best.length; i++) {
			MolAtom a = originalMolecule.getAtom(i);
			if (a.getBondCount() >= 3) {
				if (a.getAtno() == 6) {
					bestCarbonFusions.add(best[i]);
					candidateCarbonFusions.add(candidate[i]);
				}
				else {
					bestHeteroFusions.add(best[i]);
					candidateHeteroFusions.add(candidate[i]);
				}
			}
		}
		int res = Util.orderedComparison(bestCarbonFusions.toArray(), candidateCarbonFusions.toArray());
		if (res != 0)
			return res;
		res = Util.orderedComparison(bestHeteroFusions.toArray(), candidateHeteroFusions.toArray());
		if (res != 0)
			return res;
		//the further criteria are not important
		return 0;
	}
}

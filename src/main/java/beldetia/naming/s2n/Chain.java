/*
 * Builds and names the part of a structure that is an unbranched run of atoms. Both static create
 * methods first try specialChain, which can turn a lone carbon carrying one group into a suffix
 * group or an amine run into a group; otherwise the constructor copies the chain atoms into a
 * Molecule of their own, sets the root bond and ending, attaches the branches as substituents and
 * trims end carbons taken by characteristic groups. Both create methods store the shared owners
 * map, keyed by original atoms. Later, recognize supplies the two end-to-end numberings, and
 * nameDescriptor and getName build the name, swapping in retained names.
 */
package beldetia.naming.s2n;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Linear chain of atoms.
 */

class Chain extends SimplePart {

	/**
	 * Positions of the chain atoms in originalMolecule, in chain order; the main constructor
	 * starts it as 0..n-1 and may drop an eaten end, so it can be shorter than originalChain.
	 */
	int[] chain;
	Part[] branches;
	Molecule completeMolecule;
	/**
	 * Index map of the complete molecule as passed in; this.atomIndexMap is narrowed from it to
	 * one entry per chain atom.
	 */
	int[] completeAtomIndexMap;
	/**
	 * Same array the constructor received; its entries are overwritten with the sub-molecule's
	 * clones at the end of construction, so later uses reach the complete molecule's atoms through
	 * SubmoleculeBuilder.originalAtom.
	 */
	MolAtom[] originalChain;
	MolBond rootBond;

	static Part create(Molecule m, HashMap<MolAtom,Part> owners, int[] atomIndexMap, MolAtom start, MolBond rootBond, MolAtom[] chain, Part[] branches, int[] substituentRootGroupRoot) {
		// A null rootBond marks the chain as the complete molecule, which rules out the
		// single-carbon suffix case in specialChain; the amine case is still tried.
		Part res = specialChain(m, owners, chain, branches, rootBond, rootBond == null);

		if (res == null) {
			res = new Chain(m, atomIndexMap, owners, start, rootBond, chain, branches, substituentRootGroupRoot, false);
		}

		res.owners = owners;

		return res;
	}

	static Part create(Molecule m, HashMap<MolAtom,Part> owners, int[] atomIndexMap, MolAtom root, MolAtom start, MolAtom[] chain, Part[] branches, boolean groupSubstituent) {
		// The bond is looked up from start to root; with no root the part is treated as the
		// complete molecule.
		Part res = specialChain(m, owners, chain, branches, (start == null ? null : start.getBondTo(root)), root == null);

		if (res != null) {
			// specialChain does not receive the root, so a special part gets it here.
			res.root = root;
		} else {
			res = new Chain(m, atomIndexMap, owners, root, start, chain, branches, groupSubstituent);
		}

		res.owners = owners;

		return res;
	}

	/** Turns a single substituted carbon into a suffix group, or an amine chain into an amine group. */
	static Part specialChain(Molecule m, HashMap<MolAtom,Part> owners, MolAtom[] chain, Part[] branches, MolBond rootBond, boolean completeMolecule) {
		// Only a lone carbon with exactly one branch, inside a larger structure, qualifies; a
		// branch named "one" gives a "carbonyl" suffix.
		if (chain.length == 1 && (chain[0].getAtno() == 6) && (branches != null) && (branches.length == 1) && !completeMolecule) {
			Part branch = branches[0];
			String name = null;
			// If getName throws a RuntimeException, the name stays null and both suffix cases are
			// skipped.
			try {
				name = branch.getName();
			} catch (RuntimeException e) {
			}
			if (name != null) {
				if (name.equals("one")) {
					Part res = new Suffix(m, chain[0], "carbonyl");
					owners.put(SubmoleculeBuilder.originalAtom(chain[0]), res);
					return res;
				} else {
					String carboGroupName;
					if ((carboGroupName = carboGroupName(name)) != null && !branch.complex()) {
						Part res = new Suffix(m, chain[0], carboGroupName);
						// Here the owner is keyed by the branch's radical atom, not by the chain
						// carbon as in the carbonyl case.
						owners.put(SubmoleculeBuilder.originalAtom(branch.radical), res);
						return res;
					}
				}
			}
		}

		// The first atom becomes the group's root and the branches are attached to the group
		// rather than to a chain.
		if (Acyclic.isAmine(chain)) {
			CharacteristicGroup amine = new SimpleGroup(rootBond, chain[0]);
			amine.originalMolecule = m;
			owners.put(SubmoleculeBuilder.originalAtom(chain[0]), amine);
			amine.addSubstituents(branches);
			return amine;
		}
		
		return null;
	}

	/**
	 * Maps a branch name to its carbo suffix name, e.g. "thione" to "carbothioyl"; any other name
	 * gives null, so specialChain falls through.
	 */
	private static String carboGroupName(String name) {
		switch (name) {
		case "thione":
			return "carbothioyl";
		case "selone":
			return "carboselenoyl";
		case "tellone":
			return "carbotelluroyl";
		case "imine":
			return "carboximidoyl";
		default:
			return null;
		}
	}

	/**
	 * Used when the molecule is already just the chain: the chain order is derived by walking its
	 * bonds instead of coming from a caller.
	 */
	Chain(Molecule m) {
		super(m);
		chain = findChain();
	}

	/**
	 * @param m the complete molecule
	 * @param chain the atoms of the chain
	 * @param branches the substituents on the chain
	 * @param root the atom the chain is attached to (can be null)
	 * @param start the root of the branch (can be null)
	 */
	private Chain(Molecule m, int[] atomIndexMap, HashMap<MolAtom,Part> owners, MolAtom root, MolAtom start, MolAtom[] chain, Part[] branches, boolean groupSubstituent) {
		// Derives the bond from root to start and passes no substituentRootGroupRoot, so every
		// branch root is expected to lie on the chain.
		this(m, atomIndexMap, owners, start, (root == null ? null : root.getBondTo(start)), chain, branches, null, groupSubstituent);
		this.root = root;
	}

	/**
	 * @param m the complete molecule
	 * @param chain the atoms of the chain
	 * @param branches the substituents on the chain
	 * @param start the root of the branch (can be null)
	 * @param rootBond the bond between the root atom and the start atom
	 */
	private Chain(Molecule m, int[] atomIndexMap, HashMap<MolAtom,Part> owners, MolAtom start, MolBond rootBond, MolAtom[] chain, Part[] branches, int[] substituentRootGroupRoot, boolean groupSubstituent) {
		// The part's own molecule is a fresh copy of the chain atoms in order, so sub-molecule
		// atom i is chain atom i; that is why this.chain can start as the identity 0..n-1.
		super(molecule(chain, m, atomIndexMap));

		this.owners = owners;

		if (atomIndexMap != null) {
			completeAtomIndexMap = atomIndexMap;
			this.atomIndexMap = new int[chain.length];
			for (int i = 0; i < chain.length; i++) {
				// Looks each chain atom up in the complete molecule and keeps its entry from the
				// caller's map.
				this.atomIndexMap[i] = completeAtomIndexMap[m.indexOf(chain[i])];
			}
		}
		completeMolecule = m;
		originalChain = chain;

		this.chain = new int[chain.length];
		for (int i = chain.length; --i >= 0;) {
			this.chain[i] = i;
		}

		this.branches = branches;
		this.rootBond = rootBond;
		if (start != null) {
			String ending;
			if (rootBond != null) {
				// With a root bond the ending follows the bond's type, except for start atoms with
				// atno 134 or 136, which get " " or "" instead.
				modifiers.setRootBond(rootBond, !groupSubstituent);
				if (start.getAtno() == 134) {
					ending = " ";
				} else if (start.getAtno() == 136) {
					ending = "";
				} else {
					ending = Chem.substituentEnding[rootBond.getType()];
				}
			} else {
				// Without a root bond the ending comes from standard valence minus getValence plus
				// charge; e.g. standard valence 4, valence 3 and no charge give 1 and
				// substituentEnding[1], while counts outside 0..3 give a null ending.
				int radicalNum = Chem.standardValence(start.getAtno()) - start.getValence() + start.getCharge();
				if (0 <= radicalNum && radicalNum <= 3) {
					ending = Chem.substituentEnding[radicalNum];
				} else {
					ending = null;
				}
			}
			// The ending is stored against the start atom's position on the chain.
			int loc = Util.indexOf(start, originalChain);
			modifiers.setEnding(loc, ending);
		}

		if (branches != null) {
			IntVector indexes = new IntVector();
			indexes.setSize(branches.length);
			for (int l = branches.length; --l >= 0;) {
				// Each branch is placed by its root's chain position; a root off the chain is
				// traced through substituentRootGroupRoot, and a hit is stored as -1 - index
				// (position 2 becomes -3), while a miss stays -1.
				int index = Util.indexOf(branches[l].root, originalChain);
				if (index == -1) {
					index = Util.indexOf(m.getAtom(substituentRootGroupRoot[m.indexOf(branches[l].root)]), originalChain);
					if (index != -1) {
						index = -1 - index;
					}
				}
				indexes.set(l, index);
			}

			ArrayList<Part> branchesList = new ArrayList<Part>(Arrays.asList(branches));
			// findSuffixGroup works on a mutable list and the array is rebuilt from it, so the
			// loop below sees its result.
			modifiers.findSuffixGroup(m, indexes, branchesList);
			branches = branchesList.toArray(new Part[branchesList.size()]);
			
			int from = 0;
			int to = chain.length;

			// replace formyl -> oxo, drop chain end carbons eaten by groups
			for (int i = branches.length; --i >= 0;) {
				Part p = branches[i];
				if (!(p instanceof CharacteristicGroup)) {
					continue;
				}

				CharacteristicGroup g = (CharacteristicGroup) p;
				g.setParent(this);

				// The chain parameter still holds the complete molecule's atoms, since it is
				// overwritten only below, so g.root can be matched against its ends. A formyl that
				// is not the suffix is renamed oxo; otherwise a group taking an end carbon moves
				// its root one atom inward, its index is recomputed and that end is cut from the
				// numbered chain.
				if (g.eatCarbon && (g.root.getAtno() == 6)) {
					if ("formyl".equals(g.prefixName) && !modifiers.isSuffix(g)) {
						g.prefixName = "oxo";
					} else if (g.root == chain[0]) {
						from = 1;
						g.root = chain[1];
						g.eatCarbon = false;
						indexes.set(i, Util.indexOf(g.root, originalChain));
					} else if (g.root == chain[chain.length - 1]) {
						to = chain.length - 1;
						g.root = chain[to - 1];
						g.eatCarbon = false;
						indexes.set(i, Util.indexOf(g.root, originalChain));
					}
				}
			}

			// E.g. a four-atom chain with both ends taken gives from 1 and to 3, so this.chain
			// becomes {1, 2}; originalChain and the sub-molecule keep all four atoms.
			if (from != 0 || to != chain.length) {
				int[] newChain = new int[to - from];
				System.arraycopy(this.chain, from, newChain, 0, to - from);
				this.chain = newChain;
			}

			modifiers.addSubstituents(indexes.toArray(), branches);
		}

		// Overwrites the caller's array, shared by originalChain, with the sub-molecule's atoms
		// and maps start to its clone, so radical points into the part's own molecule; this must
		// follow the loop above, which compares against the original atoms.
		for (int atomIdx = 0; atomIdx < chain.length; atomIdx++) {
			MolAtom newAtom = originalMolecule.getAtom(atomIdx);
			if (start == chain[atomIdx]) {
				start = newAtom;
			}
			chain[atomIdx] = newAtom;
		}

		// Runs after the trim, so the single-metal test sees the final chain length.
		handleHydrido();

		radical = start;
	}

	int length() {
		return chain.length;
	}

	/**
	 * Returns the lone atom when the chain is one atom whose periodic column is 3 to 12, else
	 * null.
	 */
	private MolAtom getSingleMetalAtom() {
		if (chain.length != 1)
			return null;
		MolAtom a = originalMolecule.getAtom(0);
		int group = MolAtom.getColumn(a.getAtno());
		if (3 <= group && group <= 12)
			return a;
		return null;
	}

	/**
	 * Adds the prefix "hydrido" n times if a single transition metal atom has n attached hydrogens.
	 */
	private void handleHydrido() {
		MolAtom a = getSingleMetalAtom();
		if (a == null) return;
		a = SubmoleculeBuilder.originalAtom(a);
		// Reads the H count from the complete molecule's atom; a count of 2 adds "hydrido" twice,
		// and 0 adds nothing.
		int i = Chem.getHCount(a);
		while (--i >= 0)
			modifiers.addPrefix("hydrido");
	}

	@Override
	int getSeniorityClass() {
		// A lone metal atom of that kind gets class 0 in place of the inherited class.
		MolAtom a = getSingleMetalAtom();
		if (a != null)
			return 0;
		return super.getSeniorityClass();
	}

	/**
	 * Creates a new Molecule from the MolAtom[] chain.
	 *
	 * @param chain the chain
	 *
	 * @return the molecule .
	 */
	static Molecule molecule(MolAtom[] chain, Molecule m, int[] atomIndexMap) {
		// Clones each atom, links the clone to its source as parent and original, and re-creates
		// each neighbour bond with the source bond's flags, so consecutive chain atoms must be
		// bonded in their molecule.
		Molecule res = new Molecule();

		for (int i = 0; i < chain.length; i++) {
			MolAtom a = chain[i].clone();
			SubmoleculeBuilder.setParentAtom(a, chain[i]);
			SubmoleculeBuilder.setOriginalAtom(a, chain[i]);
			res.add(a);
			if (i > 0) {
				MolBond b = chain[i - 1].getBondTo(chain[i]);
				res.add(new MolBond(res.getAtom(i - 1), a, b.getFlags()));
			}
		}

		return res;
	}

	@Override
	boolean needsLocants() {
		// A lone atom needs a locant only when it is carbon with an amide or amine ending.
		if (chain.length == 1) {
			return ((originalChain[0].getAtno() == 6) && hasSubsituableSuffix());
		}

		if (chain.length > 2) {
			return true;
		}

		// From here the chain has exactly two atoms; different elements make the two ends
		// distinguishable, so locants are needed.
		if (originalChain[0].getAtno() != originalChain[1].getAtno()) {
			return true;
		}

		if (!State.getOptions().strictLocants && isAceticAcid()) {
			return false;
		}

		int numSubstituents = modifiers.getNumberOfSubstituents();
		String ending = modifiers.getEnding();
		boolean fixedNumbering = (ending != null && ending.startsWith("yl"));

		// Two substituents on two atoms that both lack hydrogens leave no choice of position,
		// unless a "yl" ending fixes the numbering.
		if ((numSubstituents == 2) && !fixedNumbering && (Chem.getHCount(SubmoleculeBuilder.originalAtom(originalChain[0])) == 0) && (Chem.getHCount(SubmoleculeBuilder.originalAtom(originalChain[1])) == 0)) {
			return false;
		}

		// A "yl" ending fixes which end is 1, so one substituent already needs a locant; otherwise
		// two are needed.
		if (numSubstituents >= (fixedNumbering ? 1 : 2)) {
			return true;
		}

		return false;
	}

	private boolean hasSubsituableSuffix() {
		String ending = modifiers.getEnding();
		if (!"amide".equals(ending) && !"amine".equals(ending)) {
			return false;
		}
		return true;
	}

	/**
	 * Orders the atoms of the molecule along the chain, walking from atom 0 towards both ends.
	 */
	int[] findChain() {
		// Walks from atom 0 to one end, shifts what it collected to the tail of the array, then
		// walks from atom 0 the other way, filling toward index 0. E.g. for A-B-C with B as atom
		// 0, the first walk gives [B, C, _], the shift gives [_, B, C] and the second walk puts A
		// at 0. A branch, ring or stray atom leaves a step with no unvisited neighbour or free
		// slots at the end, and throws.
		int len = originalMolecule.getAtomCount();
		int[] chain = new int[len];
		if (len == 1) {
			return chain;
		}

		boolean[] visited = new boolean[len];

		int startIndex = 0;
		MolAtom middle = originalMolecule.getAtom(startIndex);
		MolAtom atom;
		int rank = 0;
		chain[rank++] = startIndex;
		visited[startIndex] = true;
		atom = middle;

		extend:
		while (true) {
			// Atom 0 is left through a neighbour even when it is itself an end, so the first walk
			// then covers the whole chain and the second does nothing.
			if ((rank == 1) || (atom.getBondCount() > 1)) {
				for (int i = atom.getBondCount(); --i >= 0;) {
					MolAtom next = atom.getLigand(i);
					int index = originalMolecule.indexOf(next);
					if (!visited[index]) {
						atom = next;
						visited[index] = true;
						chain[rank++] = index;
						continue extend;
					}
				}
				throw new S2NRuntimeException.UnexpectedFailure("Not a chain");
			} else {
				// Moves the rank atoms found so far to the end; rank becomes the number of free
				// slots before them.
				System.arraycopy(chain, 0, chain, originalMolecule.getAtomCount() - rank, rank);
				rank = originalMolecule.getAtomCount() - rank;
				atom = middle;
				walkBack:
				while (atom.getBondCount() > 1) {
					for (int i = atom.getBondCount(); --i >= 0;) {
						MolAtom next = atom.getLigand(i);
						int index = originalMolecule.indexOf(next);
						if (!visited[index]) {
							atom = next;
							visited[index] = true;
							chain[--rank] = index;
							continue walkBack;
						}
					}
					throw new S2NRuntimeException.UnexpectedFailure("Not a chain");
				}

				if (rank != 0) {
					throw new S2NRuntimeException.UnexpectedFailure("Not a chain");
				}

				return chain;
			}
		}
	}


	@Override
	int[][][] recognize() {
		// Numbers the chain from each end in arrays sized by the complete molecule; atoms cut from
		// the chain keep 0. E.g. this.chain {1, 2} gives atom 1 the numbers 1 and 2, atom 2 the
		// numbers 2 and 1, and atom 0 zero in both.
		int len = completeMolecule.getAtomCount();
		int[] numbering1 = new int[len];
		int[] numbering2 = new int[len];
		for (int i = chain.length; --i >= 0;) {
			numbering1[chain[i]] = i + 1;
			numbering2[chain[i]] = chain.length - i;
		}
		return new int[][][] { { null, numbering1 }, { null, numbering2 } };
	}

	@Override
	boolean ignoreHeteroAtoms() {
		if (chain.length == 1)
			return true;
		if (isHydrazineFamily())
			return true;
		return false;
	}

	@Override
	boolean printBondsAsSuffixes() {
		if ((originalChain != null) && isHydrazineFamily()) {
			return false;
		}
		return super.printBondsAsSuffixes();
	}

	/**
	 * Once set by a "yl" ending it stays set, so later nameDescriptor calls keep naming the lone
	 * atom as a substituent even if the ending changes.
	 */
	private boolean isMonoRadical = false;

	@Override
	String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix) {
		// Two-nitrogen chains are named by the bonds recorded in modifiers; a double bond is
		// tested before a triple one.
		if (isHydrazine()) {
			return "hydrazine";
		}
		if (isDiazene()) {
			return "diazene";
		}
		if (isDiazyne()) {
			return "diazyne";
		}
		if (chain.length == 1) {
			MolAtom a = originalMolecule.getAtom(chain[0]);

			boolean substituent;
			if (getParent() != null)
				substituent = true;
			else if ("yl".equals(modifiers.getEnding()) || isMonoRadical) {
				substituent = true;
				isMonoRadical = true;
			} else
				substituent = false;

			return MonoNuclear.baseName(a, modifiers, substituent, true, false);
		}
		// Uses the trimmed length, so eaten end carbons are not counted in the stem.
		return (!omitSuffix ? Chem.carbonChainName(chain.length) : "");
	}

	
	/**
	 * Pairs of an ending to find and the retained ending that replaces it; getName steps through
	 * them by two.
	 */
	static final String[] retainedNames = {
			"silanyl", "silyl",
			"silanylium", "silylium",
			"germanyl", "germyl",
			"plumbanyl", "plumbyl",
			"stannanyl", "stannyl"
	};
	
	@Override
	String getName() {
		String res = super.getName();
		
		if (chain.length == 1) {
			// For a lone atom the first matching pair wins, e.g. a name ending in "silanyl" ends
			// in "silyl" instead.
			for (int i = 0; i < retainedNames.length; i += 2) {
				String root = retainedNames[i];
				if (res.endsWith(root)) {
					return res.substring(0, res.length() - root.length()) + retainedNames[i + 1];
				}
			}
		}
		
		if (res.equals("ethanedial")) {
			return "oxaldehyde";
		}

		S2NOptions options = State.getOptions();
		// tert-butyl is used whatever the options; minimizeBrackets only decides whether it is
		// marked not complex.
		if (res.equals("2-methylpropan-2-yl")) {
			if (options.minimizeBrackets) {
				// tert-butyl instead of (1,1-dimethyl)ethyl
				notComplex = true;
			}
			return "tert-butyl";
		}

		// isopropyl and sec-butyl replace the systematic names only with traditionalGroups on.
		if (options.traditionalGroups) {
			if (res.equals("propan-2-yl")) {
				return "isopropyl";
			}
			if (res.equals("butan-2-yl")) {
				return "sec-butyl";
			}
		}
		
		if (res.equals("phenylmethyl")) {
			notComplex = true;
			return "benzyl";
		}

		return res;
	}

	@Override
	boolean isMethane() {
		// Uses originalChain, so any trimming of this.chain is ignored.
		return ((originalChain.length == 1) && (originalChain[0].getAtno() == 6));
	}

	boolean isAceticAcid() {
		if (originalChain.length != 2) {
			return false;
		}
		if ((originalChain[0].getAtno() != 6) || (originalChain[1].getAtno() != 6)) {
			return false;
		}
		// Only a two-carbon chain with exactly one suffix group whose prefix name is carboxy
		// counts.
		if ((modifiers.suffixGroups != null) && (modifiers.suffixGroups.size() == 1)) {
			return "carboxy".equals(modifiers.suffixGroup(0).prefixName);
		}
		return false;
	}

	@Override
	boolean isAminoAcid() {
		return ((originalChain.length == 1) && AminoAcid.isAminoAcid(originalChain[0]));
	}

	boolean isHydrazineFamily() {
		return ((originalChain.length == 2) && (originalChain[0].getAtno() == 7) && (originalChain[1].getAtno() == 7));
	}

	boolean isHydrazine() {
		// hydrazine needs neither double nor triple bonds, while diazene and diazyne each test one
		// kind alone, so both can hold at once.
		return isHydrazineFamily() && (modifiers.bonds2.size() == 0) && (modifiers.bonds3.size() == 0);
	}

	boolean isDiazene() {
		return isHydrazineFamily() && (modifiers.bonds2.size() > 0);
	}

	boolean isDiazyne() {
		return isHydrazineFamily() && (modifiers.bonds3.size() > 0);
	}

	@Override
	boolean canHaveSuffix() {
		if (originalChain.length == 1) {
			MolAtom a = originalChain[0];
			// A lone CoA atom, or one with atno 138, takes no suffix; other cases defer to the
			// superclass.
			if (Canonicalizer.isCoA(a)) {
				return false;
			}
			if (a.getAtno() == 138) {
				return false;
			}
		}
		return super.canHaveSuffix();
	}

	@Override
	boolean parenthesizeSubstituents() {
		if (length() == 1 && getAtom(0).getAtno() == 138) {
			return false;
		}
		return super.parenthesizeSubstituents();
	}

}

package beldetia.naming.s2n;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

class TopologyAnalyser {

	Molecule m;
	boolean[] visited;
	//map from atom index to the Part it belongs to
	Part[] owner;
	Part[] parts;
	Part parent;

	Neighbour[][] neighbours;
	
	private static final boolean dbg = false;

	/**
	 * @param m the molecule to be analysed
	 */
	TopologyAnalyser(Molecule m) {
		this.m = m;
		this.visited = new boolean[m.getAtomCount()];
		this.owner = new Part[m.getAtomCount()];
	}

	/**
	 * Splits the molecule into parts in {@link TopologyAnalyser#parts}, and stores the neighbours of each part in {@link TopologyAnalyser#neighbours}
	 * 
	 * @return the original molecule split into parts
	 */
	Part[] analyse() {
		Part[] rings = RingSystemRecognizer.separateRingsSystems(m);
		// handle solitary chain and isolated ring system
		if (rings.length == 0 && m.getFragCount(1) == 1) {
			// acyclic structure
			Part p = Acyclic.create(m);
			if (p instanceof SimplePart)
				findRadical((SimplePart) p);
			return new Part[] { p };
		}
		// When the first ring system covers every atom of the molecule there is nothing to split
		// off.
		if (rings.length > 0 && m.getAtomCount() == rings[0].originalMolecule.getAtomCount()) {
			// we just have one ring system, it is returned as created
			if (rings[0] instanceof SimplePart) {
				findRadical((SimplePart) rings[0]);
			}
			return new Part[] { rings[0] };
		}

		// non-trivial case, parts separation is necessary
		for (int r = rings.length; --r >= 0;) {
			Part ring = rings[r];
			markOwner(ring);
		}
		findAllParts(rings);
		for (Part p: parts)
			if(p instanceof SimplePart)
				findRadical((SimplePart) p);
		ArrayList<Part> res = new ArrayList<>();
		// Each pass takes the next parent, attaches its substituents and clears their slots in
		// parts, so the loop ends once no parent remains.
		do {
			parent = getNextFragment();
			if (parent != null) {
				res.add(parent);
			}
		} while (parent != null);
		return res.toArray(new Part[res.size()]);
	}

	/**
	 * @return the next part that will be connected to its substituents
	 */
	Part getNextFragment() {
		parent = ParentFinder.parent(parts, neighbours);
		if (parent == null) {
			return null;
		}
		findSubstituents(Util.indexOf(parent, parts));
		return parent;
	}

	/**
	 * Splits {@link TopologyAnalyser#m} into fragments, separated by terminal
	 * ring systems, preparing for parent-substituent assignments in
	 * {@link TopologyAnalyser#findSubstituents(int)}
	 * 
	 * @param rings the previously created ring assemblies
	 */
	private void findAllParts(Part[] rings) {
		ArrayList<Part> parts = new ArrayList<>();
		ArrayList<ArrayList<Neighbour>> neighbours = new ArrayList<>();
		for (int i = rings.length; --i >= 0;) {
			parts.add(rings[i]);
			neighbours.add(null);
		}
		for (int r = rings.length; --r >= 0;) {
			findAcyclicParts(rings[r], parts, neighbours);
		}
		// disconnected atoms are treated as a special acyclic molecule with just one atom
		for (int i = m.getAtomCount(); --i >= 0;) {
			if (!visited[i]) {
				parts.add(findTree(m.getAtom(i), null, parts, true));
				neighbours.add(null);
			}
		}
		findRingAssemblies(parts, neighbours);
		this.parts = parts.toArray(new Part[parts.size()]);
		this.neighbours = new Neighbour[neighbours.size()][];
		for (int i = neighbours.size(); --i >= 0;) {
			ArrayList<Neighbour> n = neighbours.get(i);
			if (n != null) {
				this.neighbours[i] = n.toArray(new Neighbour[n.size()]);
			}
		}
	}

	/**
	 * Marks all the atoms of the given ring system with the given part
	 * 
	 * @param part a simple ring or ring system
	 */
	private void markOwner(Part part) {
		for (int i = part.getAtomCount(); --i >= 0;) {
			int index = m.indexOf(SubmoleculeBuilder.originalAtom(part.getAtom(i)));
			owner[index] = part;
		}
	}

	/**
	 * Associates the 'radical' atom of this part according to the systematic nomenclature
	 * 
	 * @param part the part to check for radicals
	 */
	private void findRadical(SimplePart part) {
		for (int i = part.getAtomCount(); --i >= 0;) {
			MolAtom a = part.getAtom(i);
			if (Chem.isRadical(SubmoleculeBuilder.originalAtom(a))) {
				part.setRadical(a, 0);
				break;
			}
			// An R atom with a single bond marks its ligand as the attachment atom. The first
			// radical or R atom found wins; the scan runs from the last atom downward.
			if (a.getAtno() == 138 /*R*/ && a.getBondCount() == 1) {
				part.setRadical(a.getLigand(0), 0);
				break;
			}
		}
	}

	/**
	 * @param part a simple ring or ring assembly several rings deep, which is already created completely
	 * @param parts the output list of parts
	 * @param neighbours the output list of part neighbours. Neighbours of {@code part[i]} are stored in {@code neighbours[i]}
	 */
	private void findAcyclicParts(Part part, ArrayList<Part> parts, ArrayList<ArrayList<Neighbour>> neighbours) {
		for(int i=part.getAtomCount();--i>=0;) {
			MolAtom a = SubmoleculeBuilder.originalAtom(part.getAtom(i));
			visited[m.indexOf(a)] = true;
			for (int n=a.getBondCount();--n>=0;) {
				MolAtom b = a.getLigand(n);
				int bi = m.indexOf(b);
				visited[bi] = true;
				int neighbourIndex;
				Part neighbour = owner[bi];
				// Bonds inside the same part are not connections between parts.
				if (neighbour == part) continue;
				if (neighbour == null) {
					neighbour = findTree(b, a.getBondTo(b), parts, false);
					// findTree may append substituent parts of its own to the list; the size
					// difference is how many, and each gets a null neighbour entry so both lists
					// stay index aligned before the tree itself is added.
					if (parts.size() > neighbours.size()) {
						// substituent groups were added to the parts while creating the tree,
						// attach them to this part
						int l = parts.size() - neighbours.size();
						Part[] groups = new Part[l];
						int[] attachmentPoints = new int[l];
						for(int r=l;--r>=0;) {
							groups[r] = parts.get(neighbours.size());
							attachmentPoints[r] = -1;
							neighbours.add(null);
						}
						((SimplePart)part).modifiers.addSubstituents(attachmentPoints, groups);
					}
					neighbourIndex = parts.size();
					parts.add(neighbour);
					neighbours.add(null);
				} else {
					neighbourIndex = parts.indexOf(neighbour);
				}
				// The link is recorded in both directions, so each part's neighbour list names the
				// other part and the atom on its far side.
				addNeighbour(part,        neighbourIndex,          parts, neighbours, bi, a, b);
				addNeighbour(neighbour, parts.indexOf(part), parts, neighbours, m.indexOf(a),  b, a);
			}
		}
	}

	private void addNeighbour(Part part, int neighbour, ArrayList<Part> parts, ArrayList<ArrayList<Neighbour>> neighbours, int neighbourEnd, MolAtom a, MolAtom b) {
		ArrayList<Neighbour> n = neighbours.get(parts.indexOf(part));
		if (n == null) {
			n = new ArrayList<>();
			neighbours.set(parts.indexOf(part), n);
		}
		n.add(new Neighbour(neighbour, neighbourEnd, a, b));
	}

	/**
	 * Information how a part is connected to another.
	 */
	static class Neighbour {
		/* the index (in the parts array) of the part */
		int neighbourIndex;
		/* the index (in the molecule) of the start atom */
		int startIndex;
		MolAtom root;
		MolAtom start;
		Part isSuffixOf;

		Neighbour(int neighbourIndex, int neighbourEnd, MolAtom a, MolAtom b) {
			this.neighbourIndex = neighbourIndex;
			this.startIndex = neighbourEnd;
			this.root = a;
			this.start = b;
		}
		
		@Override
		public String toString() {
			StringBuilder res = new StringBuilder();
			res.append(root + " -> " + start);
			return res.toString();
		}
	}

	/**
	 * Builds the parent - substituent tree from the children of {@code parent}
	 * 
	 * @param parentIndex
	 *            index of the parent part in the {@link #parts} array
	 */
	private void findSubstituents(int parentIndex) {
		// does the lookup
		Part parent	= parts[parentIndex];
		// Clearing the slot before visiting children marks this part as consumed, so a neighbour
		// pointing back to it is skipped at the null check below and recursion cannot loop back
		// up.
		parts[parentIndex] = null;

		// search for children, recursively
		Neighbour[] neighbours = this.neighbours[parentIndex];
		if (neighbours == null) {
			return;
		}
		ArrayList<Part> subs = new ArrayList<>();
		IntVector roots = new IntVector();
		SimplePart sp = null;
		// check whether we're dealing with a ring system
		if (parent instanceof SimplePart) {
			sp = (SimplePart) parent;
		}
		for (int i = neighbours.length; --i >= 0;) {
			Neighbour n = neighbours[i];
			Part owner = parts[n.neighbourIndex];
			if (owner == null) {
				continue;
			}
			// build chain substituent with complete molecule of n.b., add it as
			// substituent: but for a substituent we need the original molecule,
			// let's use a copy of the fragmentation result
			if (owner instanceof Chain) {
				Chain chain = (Chain) owner;
				chain.completeMolecule.clearExtraLabels(); // begin_atom and
															// end_atom directives in the substituent group might cause problems when the substituent subject is replaced with the substituent
				IntVector substituted = findSubstitutedAtoms(n, chain.completeMolecule);
				// The chain is rebuilt from its complete molecule with the attachment at n.start;
				// any parts it creates are appended to subs, and roots is padded with -1 to keep
				// both lists the same length.
				parts[n.neighbourIndex] = owner = createAcyclicSubstituent(chain.completeMolecule, n.root, n.start,
						chain.completeAtomIndexMap, subs, substituted);
				while (subs.size() > roots.size()) {
					roots.add(-1);
				}
			} else if (owner instanceof CharacteristicGroup) {
				MolBond rootBond = n.root.getBondTo(n.start);
				if (needsRebuilding(owner, n)) {
					owner.originalMolecule.clearExtraLabels();
					parts[n.neighbourIndex] = owner = new Acyclic(owner.originalMolecule, SubmoleculeBuilder.localAtom(n.start, owner.originalMolecule),
							rootBond, null, subs, this).branch();
				} else {
					((CharacteristicGroup) owner).setRootBond(rootBond);
				}
			}
			owner.root = n.root;
			Part realParent = parent.getRealParent(owner);
			if (realParent != null) {
				realParent.addSubstituent(owner);
			} else {
				if (sp != null) {
					int rootIndex;
					if (sp.atomIndexMap != null)
						rootIndex = Util.indexOf(m.indexOf(n.root), sp.atomIndexMap);
					else
						rootIndex = sp.originalMolecule.indexOf(SubmoleculeBuilder.localAtom(n.root, sp.originalMolecule));
					roots.add(rootIndex);
				}
				subs.add(owner);
			}
			// An ether parent takes the current parent as its own and names its substituent
			// instead; recursion continues from that substituent, which may have been replaced by
			// another part.
			if (owner instanceof EtherParent) {
				EtherParent ether = (EtherParent) owner;
				ether.setParent(parent);
				parts[n.neighbourIndex] = null;
				Part substituent = findPart(((EtherParent) owner).getSubstituent());
				ether.setSubstituent(substituent);
				findSubstituents(Util.indexOf(substituent, parts));
				continue;
			} else {
				if (owner.originalMolecule != null && !(owner instanceof Chain)
						&& !(owner instanceof EtherSubstituent)) { // try to associate
																	// parent with
																	// child
					owner.radical = SubmoleculeBuilder.localAtom(n.start, owner.originalMolecule);
					int radicalIndex = owner.originalMolecule.indexOf(owner.radical);					
					MolBond rootBond = n.start.getBondTo(n.root);
					if (owner instanceof SimplePart) {
						SimplePart child = (SimplePart) owner;
						if (child.modifiers.getEnding() == null) {
							// The ending is chosen by the order of the bond to the parent, and the
							// locant is the radical's index in the child's own molecule.
							child.modifiers.setEnding(radicalIndex, Chem.substituentEnding[rootBond.getType()]);
							child.modifiers.setRootBond(rootBond, false);
						} else {
							child.modifiers.setEndingLocant(radicalIndex);
						}
					} else {
						owner.setEnding(Chem.substituentEnding[rootBond.getType()]);
					}
				}
			}
			findSubstituents(n.neighbourIndex);
		}
		// With no direct substituents nothing is attached; parts that are not simple get their
		// substituents without root indices.
		if (subs.size() == 0) {
			return;
		}
		if (sp == null) {
			if (parent instanceof SubstituablePart) {
				((SubstituablePart) parent).addSubstituents(subs.toArray(new Part[subs.size()]));
			}
			return;
		}
		sp.modifiers.findSuffixGroup(parent.originalMolecule, roots, subs);
		sp.modifiers.addSubstituents(roots.toArray(), subs.toArray(new Part[subs.size()]));
	}

	/**
	 * @param n information for the part
	 * @param m the complete molecule
	 * @return index vector of atoms of which bonds are cut for forming a part
	 */
	private IntVector findSubstitutedAtoms(Neighbour n, Molecule m) {
		IntVector res = new IntVector();
		for (Neighbour neighbour : this.neighbours[n.neighbourIndex]) {
			int index = SubmoleculeBuilder.indexOf(m, neighbour.root);
			res.add(index);
		}
		return res;
	}

	private Part findPart(Part p) {
		int pi = Util.indexOf(p, parts);
		if (pi != -1) {
			return p;
		}
		for (Part q : parts) {
			if (q != null && q.replaced(p)) {
				return q;
			}
		}
		return null;
	}

	private boolean needsRebuilding(Part owner, Neighbour n) {
		if (owner.originalMolecule == null) {
			return false;
		}
		// A characteristic group is rebuilt unless it is a suffix of the current parent and its
		// radical and root already match this connection.
		if (n.isSuffixOf != parent) {
			return true;
		}
		/* either the radical or ligand atom needs to be set */
		MolAtom originalRoot = owner.getOriginalRoot();
		// Both atoms are compared as atoms of the original molecule.
		if (isSame(n.start, owner.radical) && (originalRoot == null || isSame(n.root, originalRoot))) {
			return false;
		}
		return true;
	}

	private static boolean isSame(MolAtom global1, MolAtom local2) {
		MolAtom global2 = SubmoleculeBuilder.originalAtom(local2);
		return global1 == global2;
	}

	private Part findTree(MolAtom radical, MolBond rootBond, ArrayList<Part> parts, boolean alone) {
		SubmoleculeBuilder builder = new SubmoleculeBuilder(m);
		builder.add(radical).valenceCheck();
		findTree(radical, builder);
		Molecule m = builder.getMolecule();
		int[] atomIndexMap = builder.atomIndexMap.toArray();
		IntVector substituted;
		if (builder.attachPointIndex == 0)
			substituted = null;
		else {
			substituted = new IntVector();
			// attachPoints holds pairs of root and start atoms, so the count is twice the number
			// of connections; each start atom is mapped to its index in the submolecule.
			for (int i = 0; i < builder.attachPointIndex / 2; i++) {
				MolAtom root = builder.attachPoints[2 * i];
				MolAtom start = builder.attachPoints[2 * i + 1];
				int substitutedIndex = this.m.indexOf(start);
				substituted.add(Util.indexOf(substitutedIndex, atomIndexMap));
			}
		}
		Part res = alone ? Acyclic.create(m) : new Acyclic(m, null, rootBond, atomIndexMap, parts, substituted, this).create(false, true);
		// completeMolecule and partition map will be needed for proper naming
		// of substituents
		for (int i = m.getAtomCount(); --i >= 0;) {
			owner[atomIndexMap[i]] = res;
		}
		return res;
	}

	/**
	 * @param m the molecule to build the part from
	 * @param root the bonded atom in the original molecule, just outside the substituent
	 * @param start the bonded atom in the substituent
	 * @param atomIndexMap maps atom indices in the molecule of the substituent to the original molecule
	 * @param parts Output list of parts - appended with parts of this substituent
	 * @param substituted the set of atoms in this substituent, on which other subs continue
	 * @return the created (sub) part
	 */
	private Part createAcyclicSubstituent(Molecule m, MolAtom root, MolAtom start, int[] atomIndexMap, ArrayList<Part> parts, IntVector substituted) {
		// A single atom substituent with a known simple group is used as is instead of building an
		// acyclic part.
		if (m.getAtomCount() == 1) {
			Part res = SimpleGroup.lookup(root, start);
			if (res != null) {
				return res;
			}
		}
		MolBond bond = root.getBondTo(start);
		MolAtom localStart = SubmoleculeBuilder.localAtom(start, m);
		return new Acyclic(m, localStart, bond, atomIndexMap, parts, substituted, this).branch();
	}

	private void findTree(MolAtom atom, SubmoleculeBuilder builder) {
		for (int i = atom.getBondCount(); --i >= 0;) {
			MolAtom n = atom.getLigand(i);
			int index = m.indexOf(n);
			// Atoms owned by another part end the walk and are recorded as attach points; the
			// visited check stops revisits within the tree.
			if (owner[index] != null) {
				builder.addAttachPoint(n, atom);
				continue;
			}
			if (visited[index]) {
				continue;
			}
			visited[index] = true;
			builder.addBond(atom, n);
			findTree(n, builder);
		}
	}

	private void findRingAssemblies(ArrayList<Part> parts, ArrayList<ArrayList<Neighbour>> neighbours) {
		for(int i=0;i<parts.size();i++) {
			Part p = parts.get(i);
			ArrayList<Neighbour> nbs = neighbours.get(i);
			if(nbs == null) {
				continue;
			}
			for(int nx=0;nx<nbs.size();nx++) {
				Neighbour neighbour = nbs.get(nx);
				int j = neighbour.neighbourIndex;
				// Each pair is checked once from its lower index; after a merge both lists are
				// removed at j before i (j > i) so the first removal does not shift the second
				// index.
				if(j>i) {
					Part other = parts.get(j);
					if(p.isSameRingSystem(other)) {
						RingAssembly ra = RingAssembly.create((SimplePart) p,(SimplePart)other, neighbour.root, neighbour.start);
						parts.remove(j);
						parts.remove(i);
						ArrayList<Neighbour> neighbours2 = neighbours.remove(j);
						ArrayList<Neighbour> neighbours1 = neighbours.remove(i);
						parts.add(ra);
						neighbours.add(mergeRingAssemblyNeighbours(neighbours1, neighbours2, i, j));
						// correct part references...
						for(int x=0;x<neighbours.size();x++) {
							ArrayList<Neighbour> ns = neighbours.get(x);
							if (ns != null) {
								for (Neighbour n : ns) {
									if (n.neighbourIndex == i || n.neighbourIndex == j) {
										n.neighbourIndex = parts.size() - 1;
									} else {
										if (n.neighbourIndex >= i) {
											--n.neighbourIndex;
										}
										if (n.neighbourIndex >= j) {
											--n.neighbourIndex;
										}
									}
								}
							}
						}
						for(int x=0;x<owner.length;x++) {
							if(owner[x]==p || owner[x]==other)
								owner[x]=ra;
						}
						// Stepping back makes the loop revisit the slot that now holds the next
						// part, since the list shifted left by one at i.
						i--;
						break;
					}
				}
			}
		}
	}
	
	private static ArrayList<Neighbour> mergeRingAssemblyNeighbours(ArrayList<Neighbour> neighbours1, ArrayList<Neighbour> neighbours2, int original1, int original2) {
		neighbours1.addAll(neighbours2);
		// remove bonds from the newly merged ring assembly to the one which now participates in the ring assembly
		for (int i = neighbours1.size(); --i >= 0;) {
			Neighbour n = neighbours1.get(i);
			// Links between the two merged parts become internal to the assembly and are dropped.
			if (n.neighbourIndex == original1 || n.neighbourIndex == original2) {
				neighbours1.remove(i);
			}
		}
		return neighbours1;
	}

	Part getOwner(MolAtom a) {
		return owner[m.indexOf(a)];
	}
}

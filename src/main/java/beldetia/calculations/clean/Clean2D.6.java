package beldetia.calculations.clean;
import beldetia.common.util.BasicEnvironment;
import beldetia.common.util.IntVector;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.logging.Logger;

public class Clean2D implements StereoConstants
{

	private static final Logger LOGGER = Logger.getLogger(Clean2D.class.getName());
	private String[] templateLocal = null;
	private String[] templatefiles = {"/beldetia/marvin/templates/default_templates.ser"};
	private String[] cagetemplatefiles = {"/beldetia/marvin/templates/default_cage_templates.ser"};
	private static int debugLevel = 0;
	private IntVector[] moleculeInvariants = null;
	private final IntVector[] CageMolInv = new IntVector[cagetemplatefiles.length];
	private boolean useShortHBondLength = false;
	private static int errorLevel;
	private int[] fixedAtoms = null;
	private int[][] cssr;
	private int[][] ctab;

	/* Set coordinates for a cage ring system, from cage templates or built from its largest ring
	 * param ringA: atoms to be marked as cage atoms
	 * param cb: common bond set
	 * param CageMolInv: for caching molecule invariants
	 * param atomFlags: cage atoms get flag 0x2000, atoms needing bond rearrangement get flag 0x200000
	 * param opt: optimization used when the ring system is built without template
	 * param align: first cell of array is cleared when coordinates were set from a template
	 * param clc: common linker unchanged atoms set
	 * param root: molecule which will have coordinates calculated
	 * @return coordinates of root, or null if no coordinates were set
	 */
	private double[] caseCageMolecule(BitSet ringA, BitSet cb, IntVector[] CageMolInv, int[] atomFlags,
		PartialOptimization opt, boolean[] align, BitSet clc, Molecule root)
	{
		boolean[] isCageWithPossBondRearr = new boolean[1];

		boolean success =setCoordinatesFromCageTemplates(cb, clc, root, CageMolInv, isCageWithPossBondRearr, debugLevel);
		boolean coordSet = true;
		if (!success)
		{
			if (debugLevel > 1)
			{
				System.err.println("\tcage root template not found\n");
			}
			coordSet = setCoordinatesForCageRingSystem(cb, clc, root, opt, debugLevel);
		}
		else
		{
			if (align != null)
			{
				// align[0] is cleared only when a cage template supplied the coordinates.
				align[0] = false;
			}
		}
		if (coordSet)
		{
			// marking cage atoms
			for (int i = ringA.nextSetBit(0); i >= 0; i = ringA.nextSetBit(i + 1))
			{
				atomFlags[i] |= 0x2000;
			}

			// The flag is set by the cage template search, so it reflects the template candidates
			// examined there.
			if (isCageWithPossBondRearr[0])
			{
				// marking atoms which have to rearrange
				for (int i = ringA.nextSetBit(0); i >= 0; i = ringA.nextSetBit(i + 1))
				{
					atomFlags[i] |= 0x200000;

				}

			}
			// Returned as interleaved x, y pairs.
			return getMolCoordinates(root);
		}
		return null;
	}

	private static double[] getMolCoordinates(MoleculeGraph m)
	{
		int ac =m.getAtomCount();
		// x goes to cell 2i and y to 2i+1, so atom 3 uses cells 6 and 7. z is dropped.
		double[] c = new double[ac * 2];
		for (int i = 0; i < ac; i++)
		{
			MolAtom a = m.getAtom(i);
			c[2 * i] =a.getX();
			c[2 * i + 1] =a.getY();
		}
		return c;
	}

	/* Set coordinates for atoms in a ring system
	 * first set atoms of the largest ring to an ideal polygon formation,
	 * then place the remaining ring atoms in lines between already fixed atoms until all atoms are fixed.
	 * @param cb
	 * @param clc
	 * @param m
	 * @param opt
	 * @param Debug
	 * @return if coordinates set or not
	 */
	private static boolean setCoordinatesForCageRingSystem(BitSet cb, BitSet clc, MoleculeGraph m,
		PartialOptimization opt, int Debug)
	{
		if (Debug > 1)
		{
			System.err.println("setCoordinatesForCageRingSystem ");
		}


		int[] r = getLargestSet(cb, clc, m);
		if (r != null)
		{
			double[] c = new double[r.length * 2];
			//ideal polygon
			idealPolygon(c);
			// Only the largest ring is placed here; the other ring atoms are filled in below.
			for (int i = 0; i < r.length; i++)
			{
				MolAtom a = m.getAtom(r[i]);
				a.setXYZ(c[i * 2], c[i * 2 + 1], 2.0);//Z coordinate is 2 to be different from 3D coordinates. Can be considered as flag
			}

			int[][] sssr = m.getSSSR();
			int l = sssr.length;
			int ac =m.getAtomCount();
			// Passes repeat until every atom carries the fixed flag. In each pass, every ring
			// whose path convertContinuousAtomIndex returns is laid out in a line.
			while (getFixedAtomCount(m) != ac)
			{
				BitSet fixedAtoms = getFixedIdxSet(m);
				for (int i = 0; i < l; i++)
				{
					int[] bridge = convertContinuousAtomIndex(sssr[i], fixedAtoms);
					if (bridge != null)
					{
						arrangeAtomsInLine(bridge, m);
					}
				}
			}

			if (checkMolCollapsion(m))
			{
				correctStructure(m);
			}

			// The optimizer runs only when bondLengthAcceptable rejects the layout for this
			// threshold.
			if (!bondLengthAcceptable(1.8479999999999999, m))
			{
				if (Debug > 4)
				{
					System.err.println("setCoordinatesForCageRingSystem optimization");
				}
				optimizeMolecule(m, null, opt, 0, 0, Debug);
			}
			return true;
		}
		else
		{
			if (Debug > 1)
			{
				System.err.println("getLargestSet fail");
			}
		}
		return false;
	}

	/* Find the largest ring in the given molecule.
	 * The search starts from the first atom of the first common bond, or from the first common linker atom.
	 * @param bidx: common bond set
	 * @param clc: common linker atom set
	 * @param m
	 * @return null if no ring was found else the atom indexes of the largest ring
	 */
	private static int[] getLargestSet(BitSet bidx, BitSet clc, MoleculeGraph m)
	{
		int[][] ctab = m.getCtab();
		int start = 0;
		if (bidx != null && bidx.cardinality() > 0)
		{
			// bidx holds bond indexes, so the start is the first atom of the first common bond.
			// clc holds atom indexes and is used directly. With neither, the search starts at atom
			// 0.
			start = bidx.nextSetBit(0);
			MolBond b = m.getBond(start);
			start = m.indexOf(b.getAtom1());
		}
		else if (clc != null && clc.cardinality() > 0)
		{
			start = clc.nextSetBit(0);
		}
		IntVector largestR = new IntVector();

		BitSet s = new BitSet();
		IntVector r = new IntVector();
		r.add(0);//step
		r.add(0);//common linker atom count in ring
		// The first two cells are the step count and the linker count, as getLargestRing expects.
		// 10000 bounds the total number of atom visits.
		if (getLargestRing(start, -1, ctab, r, s, largestR, clc, 10000))
		{
			// Drops the linker count, leaving only ring atom indexes. null is returned only when
			// the step limit is exceeded.
			largestR.remove(0);
			return largestR.toArray();
		}
		return null;
	}

	/* Find the largest ring. Recursive method
	 * @param idx: start atom index
	 * @param from: from this atom we get to idx atom
	 * @param ctab: connection table
	 * @param t: temp array. index 0 is the step count, index 1 the common linker atom count in the path, then the path atoms
	 * @param s: atoms of the current path
	 * @param r: list for largest ring atom indexes
	 * @param clc: common linker atoms
	 * @param stepLimit: maximal number of steps
	 * @return false if the step limit was exceeded
	 */
	private static boolean getLargestRing(int idx, int from, int[][] ctab, IntVector t, BitSet s, IntVector r,
		BitSet clc, int stepLimit)
	{
		if (s.get(idx))
		{
			// Reaching an atom already on the path closes a ring only when it is the path's first
			// atom, t[2]. A longer path wins, and a tie goes to the path with more common linker
			// atoms. Revisits of inner path atoms are ignored.
			if (t.get(2) == idx && (t.size() - 1 > r.size() || (t.size() - 1 == r.size() && r.get(0) < t.get(1))))
			{
				r.clear();
				// r keeps t without the step cell, so r[0] is the linker count and r.size() is
				// compared with t.size() - 1.
				r.addAll(t);
				r.remove(0);
			}
		}
		else
		{
			t.add(idx);
			// The step cell is never decremented on backtrack, so it counts every atom visit of
			// the whole search. Past stepLimit the search aborts and every caller up the chain
			// gets false.
			int step = t.get(0);
			if (step > stepLimit)
			{
				return false;
			}
			t.set(0, ++step);
			s.set(idx);
			int w = t.get(1);
			if (clc.get(idx))
			{
				t.set(1, ++w);
			}
			int[] an =ctab[idx];
			for (int next : an)
			{
				// Skipping the atom we came from stops a single bond from being read as a two-atom
				// ring.
				if (next !=from)
				{
					if (!getLargestRing(next, idx, ctab, t, s, r, clc, stepLimit))
					{
						return false;
					}
				}
			}
			// Backtrack: the path, the visited mark and the linker count are undone so sibling
			// branches see the state as it was before this atom.
			t.remove(t.size() - 1);
			s.clear(idx);
			if (clc.get(idx))
			{
				t.set(1, --w);
			}
		}
		return true;
	}

	/* Convert fragments to multicenter superatom and clean.
	 * Heavy atoms whose neighbours all belong to more ring sets are removed, the remaining fragments
	 * become multicenter superatoms, then the removed atoms are bound to the central atoms and the molecule is cleaned.
	 * @param g
	 * @param rs: ring sets
	 * @param convIdx: if g is not continuous indexed
	 * @param opt:
	 * @return the result of cleaning, false if there was nothing to clean
	 */
	private static boolean changeToAndCleanMulticenter(MoleculeGraph g, BitSet[] rs, int[] convIdx,
		PartialOptimization opt)
	{
		Molecule f = (Molecule) g.clone();
		int ac =f.getAtomCount();
		// removeAtom shifts later indexes, so z carries the original index through the clone and
		// its fragments.
		for (int i = ac - 1; i >= 0; i--)
		{
			MolAtom a = f.getAtom(i);
			a.setZ(i);
			// z stores the original atom index
		}

		/* Removed atoms are those atoms which belongs to more cycle
		 * removedAtomConnIdxes[i]  store their connected atom indexes
		 */
		BitSet[] tmp = new BitSet[ac];
		int[][] ctab = g.getCtab();
		int removedHeavyAC = 0;
		boolean[] removedAtom = new boolean[ac];
		// Descending order keeps the unvisited lower indexes of f equal to those of g, so ctab,
		// taken from g, and f.getAtom(i) refer to the same atom. An atom with no neighbours passes
		// idxesInMoreSSSR and is removed too.
		for (int i = ac - 1; i >= 0; i--)
		{
			MolAtom a =f.getAtom(i);
			int[] an =ctab[i];
			int[] origIdxes = convert(an, convIdx);
			if (isHeavy(a) && idxesInMoreSSSR(origIdxes, rs))
			{
				BitSet s = new BitSet(ac);
				for (int j = an.length - 1; j >= 0; j--)
				{
					s.set(an[j]);
				}
				removedAtom[i] = true;
				f.removeAtom(i);
				// tmp is filled in descending atom order. The later loops over removedAtom walk
				// the same order, so their counter n lines up with these entries.
				tmp[removedHeavyAC++] = s;
			}
		}

		if (removedHeavyAC < 1)
		{
			return false;
		}

		BitSet[] removedAtomConnIdxes = new BitSet[removedHeavyAC];
		System.arraycopy(tmp, 0, removedAtomConnIdxes, 0, removedHeavyAC);

		MoleculeGraph[] frags = f.findBasicFrags(SelectionMolecule.class);
		int sgroupCount =frags.length;

		// if the molecules have no ring => no need to be cleaned
		boolean hasRings = false;
		for (int i = 0; i < sgroupCount && !hasRings; i++)
		{
			int[][] fragRings = frags[i].getSSSR();
			if (fragRings.length != 0)
			{
				hasRings = true;
			}
		}

		if (!hasRings)
		{
			return false;
		}

		Molecule m =null;
		boolean success;
		if (sgroupCount == 1)
		{
			m = (Molecule) g.clone();
			/*
			 * Connection atom indexes
			 *		Enough remember for every bond connection atom index only.
			 */

			BitSet connPoints = new BitSet();
			List<MolBond> edges = new ArrayList<>();
			MolAtom heavyAtom1 = null;
			int n = 0;
			for (int i = ac - 1; i >= 0; i--)
			{
				MolAtom a = m.getAtom(i);
				if (isHeavy(a))
				{
					n++;
					heavyAtom1 = a;
					int[] an = ctab[i];
					// Walking bonds from the last keeps lower bond indexes valid while bonds are
					// removed. an[j] is taken as the neighbour across bond j.
					for (int j =a.getBondCount() - 1; j >= 0; j--)
					{
						MolBond e =a.getBond(j);
						edges.add(e);
						m.removeBond(e);
						connPoints.set(an[j]);
					}

				}
			}


			success = Cleaner.clean(m, 2, null);
			double[] cm = calcCM(connPoints, m);
			// A single heavy atom is placed at the centre of its former neighbours. With more, the
			// bonds are restored and the optimizer gets flag 0 for heavy atoms and 1 for the
			// others.
			if (n == 1)
			{
				heavyAtom1.setXYZ(cm[0], cm[1],0);
			}
			else
			{
				for (int i = edges.size() - 1; i >= 0; i--)
				{
					m.add(edges.get(i));
				}

				//flag 1 for non-heavy atoms, 0 for heavy atoms
				int[] flags = new int[ac];
				for (int i = 0; i < ac; i++)
				{
					MolAtom a =m.getAtom(i);
					flags[i] = isHeavy(a) ? 0 : 1;
				}

				optimizeMolecule(m, flags, opt, 8, 1, debugLevel);
			}
		}
		else
		{
			m = (Molecule) g.clone();

			//Change each fragment to a multicenter superatom
			for (int i = 0; i < sgroupCount; i++)
			{
				MoleculeGraph frag = frags[i];
				for (int k = frag.getAtomCount() - 1; k >= 0; k--)
				{
					// Fragment atoms belong to f, whose z holds the original index. m's z is
					// overwritten here with the fragment index, which is read back when rebinding.
					int idx = (int) frag.getAtom(k).getZ();
					MolAtom n = m.getAtom(idx);
					n.setZ(i);//z now stores the fragment index
				}
			}

			removeCTStereo(m, 0);

			MulticenterSgroup[] sg = new MulticenterSgroup[sgroupCount];
			BitSet[] fragmentSet = new BitSet[sgroupCount];
			for (int i = 0; i < sgroupCount; i++)
			{
				sg[i] = new MulticenterSgroup(m);
				BitSet s = new BitSet();
				MoleculeGraph frag = frags[i];
				for (int k = frag.getAtomCount() - 1; k >= 0; k--)
				{
					int idx = (int) frag.getAtom(k).getZ();
					s.set(idx);
					MolAtom n = m.getAtom(idx);
					m.setSgroupParent(n, sg[i], true);
				}
				sg[i].addCentralAtom();
				fragmentSet[i] = s;
			}
			/* For each removed atom collect its neighbours lying in a fragment
			 * which contains more than one of its neighbours
			 */
			int n = 0;
			BitSet[] multipleConnectionFragAt = new BitSet[removedHeavyAC];
			BitSet tmpSet = new BitSet(ac);
			// Only neighbours lying in a fragment that holds at least two of them are rebound. A
			// fragment touched by a single neighbour keeps its direct bond.
			for (int i = ac - 1; i >= 0; i--)
			{
				if (removedAtom[i])
				{
					BitSet s = new BitSet(ac);
					for (int k = sgroupCount - 1; k >= 0; k--)
					{
						tmpSet.clear();
						tmpSet.or(fragmentSet[k]);
						tmpSet.and(removedAtomConnIdxes[n]);
						if (tmpSet.cardinality() > 1)
						{
							s.or(tmpSet);
						}
					}
					multipleConnectionFragAt[n++] = s;
				}
			}

			/*
			 * Binding the removed atoms to the multicenter central atoms
			 */
			n = 0;
			IntVector idxes = new IntVector();
			for (int i = ac - 1; i >= 0; i--)
			{
				MolAtom a = m.getAtom(i);
				if (removedAtom[i])
				{
					idxes.clear();
					int[] an = ctab[i];
					for (int j = a.getBondCount() - 1; j >= 0; j--)
					{
						MolAtom l = a.getLigand(j);
						int fidx = (int) l.getZ();
						int idx = an[j];
						if (multipleConnectionFragAt[n].get(idx))
						{//bind to central atom instead
							m.removeBond(a.getBond(j));

							// One bond per fragment. Neighbours that were removed themselves are
							// skipped because their z is not a fragment index.
							if (!removedAtom[idx] && !idxes.contains(fidx))
							{
								idxes.add(fidx);
							}
						}
					}

					for (int j = idxes.size() - 1; j >= 0; j--)
					{
						int idx = idxes.get(j);
						MolAtom c = sg[idx].getCentralAtom();
						// Each group of removed bonds becomes a single bond of type 9 to the
						// fragment's central atom.
						m.add(new MolBond(a, c, 9));
					}
					n++;
				}
			}

			// remove multicenters with closed central atoms (atoms with no neighbours)
			int removedSgroup = 0;
			// A central atom with no bonds means no removed atom was bound to that fragment, so
			// the group is dissolved. If none is left, there is nothing to clean.
			for (int i = sgroupCount - 1; i >= 0; i--)
			{
				MolAtom c = sg[i].getCentralAtom();
				if (c.getBondCount() == 0)
				{
					sg[i].removeAtom(c);
					m.ungroupSgroup(sg[i]);
					removedSgroup++;
				}
			}

			if (sgroupCount == removedSgroup)
			{
				return false;
			}

			success = Cleaner.clean(m, 2, null);
		}

		// Coordinates are copied by index over g's atom count.
		copyMolCoordinates(m, g);
		return success;
	}

	/* Check if each index is in at least two ring sets (SSSR)
	 * @param an: atom indexes
	 * @param rs: sssr array
	 * @return true if every index is contained by at least two ring sets
	 */
	private static boolean idxesInMoreSSSR(int[] an, BitSet[] rs)
	{
		int l = an.length;
		for (int i = 0; i < l; i++)
		{
			int idx = an[i];
			int n = 0;
			// Counting stops at two. An empty index list returns true.
			for (int j = 0; j < rs.length && n < 2; j++)
			{
				if (rs[j].get(idx))
				{
					n++;
				}
			}
			if (n < 2)
			{
				return false;
			}
		}
		return true;
	}

	/* Check if two atom are in the same ring
	 * @param i1
	 * @param i2
	 * @param rs: sssr array
	 * @return true if the two atom are in the same ring
	 */
	private static boolean inTheSameRing(int i1, int i2, BitSet[] rs)
	{
		int l = rs.length;
		for (int i = 0; i < l; i++)
		{
			BitSet bitSet = rs[i];
			if (bitSet.get(i1) && bitSet.get(i2))
			{
				return true;
			}
		}
		return false;
	}

	/* Set atom coordinates from an other molecule
	 * Coordinates copied by connection index, z is set to 2
	 * @param from
	 * @param to
	 */
	private static void copyMolCoordinates(MoleculeGraph from, MoleculeGraph to)
	{
		int ac = to.getAtomCount();
		DPoint3 p = new DPoint3();
		for (int i = 0; i < ac; i++)
		{
			MolAtom a_orig = to.getAtom(i);
			MolAtom a_cleaned = from.getAtom(i);
			a_cleaned.getLocation(p);
			a_orig.setLocation(p);
			// z = 2 is the same fixed-atom flag set in setCoordinatesForCageRingSystem. from must
			// have at least as many atoms as to.
			a_orig.setZ(2);
		}
	}

	private void buildFromSimpleRings(MoleculeGraph m, BitSet cb, PartialOptimization opt, int Debug)
	{
		if (Debug > 2)
		{
			System.err.println("\tTry build system from single rings, common bonds " + cb);
		}
		int[][] cssr =m.getCSSR();
		sortCSSR(cssr);
		if (!joinFromSingleRings(m, cssr, cb, opt, Debug))
		{
			if (Debug > 4)
			{
				System.err.println("\tjoin from single rings failed");
			}
			//no 3D coordinates will be considered with this
			setZ(m, 0);
			// Fallback when joining fails. z is reset first so no earlier z value acts as a flag.
			singleRingCoordinates(m, cssr, cb, useShortHBondLength, Debug);
		}
		else if (Debug > 2)
		{
			System.err.println("\tjoinFromSingleRings success");
		}

		if (Debug > 7)
		{
			System.err.println("Molecule After SimpleRing build saved to save.mrv");
			MoleculeGraph clone =getFixedClone(m);
			saveMoleculeToFile(clone, "After SimpleRing build");
		}

		// If there is a collapsation => try to correct the structure
		if (checkMolCollapsion(m))
		{
			correctStructure(m);
		}

		if (!bondLengthAcceptable(1.8479999999999999, m))
		{
			if (Debug > 4)
			{
				System.err.println("\tbuildFromSimpleRings optimization");
			}
			// flag 1 marks atoms of common bonds
			int[] f = new int[m.getAtomCount()];
			// cb holds bond indexes; both end atoms of each common bond get flag 1.
			for (int i =m.getBondCount() - 1; i >= 0; i--)
			{
				if (cb.get(i))
				{
					MolBond e = m.getBond(i);
					int n = m.indexOf(e.getAtom1());
					f[n] |= 1;
					n = m.indexOf(e.getAtom2());
					f[n] |= 1;
				}
			}
			optimizeMolecule(m, f, opt, 12, 1, Debug);

			if (Debug > 7)
			{
				System.err.println("Molecule After optimization saved to save.sdf");
				saveMoleculeToFile(m, "After SimpleRing build optimization");
			}
		}
	}

	////  METHODS FOR SETTING COORDINATES FROM TEMPLATES  ////////////////////

	/* Set coordinates for the ringsystem using templates
	 * @param cb
	 * @param clc
	 * @param m
	 * @return if coordinates set or not
	 */
	private boolean setCoordinatesFromTemplates(BitSet cb, BitSet clc, Molecule m)
	{
		if (debugLevel > 2)
		{
			System.err.println("\tTry from templates ");
		}

		int inv =calcInvariant(m);
		Molecule target = new Molecule();
		//first check templates from caller
		if (checkTemplateFiles(templateLocal, false, 0, inv, target, m, cb, clc, moleculeInvariants, null, debugLevel))
		{
			return true;
		}

		//default templates
		if (checkTemplateFiles(templatefiles, true, templateLocal.length, inv, target, m, cb, clc, moleculeInvariants,
			null, debugLevel))
		{
			return true;
		}

		return false;
	}

	private boolean setCoordinatesFromCageTemplates(BitSet cb, BitSet clc, Molecule m,
		IntVector[] cageInvariants, boolean[] isCageWithPossBondRearr, int Debug)
	{
		if (Debug > 2)
		{
			System.err.println("\tTry from cage templates ");
		}

		int inv =calcInvariant(m);
		Molecule target = new Molecule();
		//only default templates
		return checkTemplateFiles(cagetemplatefiles, true, 0, inv, target, m, cb, clc, cageInvariants,
			isCageWithPossBondRearr, Debug);
	}

	/* Check all files and return if we found one which coordinate can be set to m
	 * @param filenames: template file names
	 * @param system: use resources as stream from system
	 * @param invStart: start index in moleculeInvariants for caching the invariants of these files
	 * @param inv: invariant of m
	 * @param target: pointer for molecule which can be set as coordinate source
	 * @param m: current molecule
	 * @param cb:
	 * @param clc:
	 * @param moleculeInvariants: vector for storing matching invariants
	 * @param isCageWithPossBondRearr: if template is a cage molecule with rearranged bond
	 * @return true if one file contains a molecule with the same structure
	 */
	private static boolean checkTemplateFiles(String[] filenames, boolean system, int invStart, int inv, Molecule target,
		Molecule m, BitSet cb, BitSet clc, IntVector[] moleculeInvariants, boolean[] isCageWithPossBondRearr,
		int debugLevel)
	{

		int[] n = new int[1];
		try
		{
			int l = filenames.length;
			for (int i = 0; i < l; i++)
			{
				// Positions restart for each file because each file gets its own iterator and
				// cache slot.
				n[0] = 0;
				InputStream is = null;
				if (system)
				{
					is = BasicEnvironment.getResourceAsStream(Molecule.class, filenames[i]);
				}
				else
				{
					try
					{
						is = new FileInputStream(filenames[i]);
					}
					catch (FileNotFoundException e)
					{

					}
				}
				if (is == null)
				{
					// A missing file is reported, when errorLevel is 1, except for the last one in
					// the list. Either way the next file is tried.
					if (i != l - 1)
					{
						if(errorLevel == 1)
						{
							System.err.println("Cannot find template file "+filenames[i]);
						}
					}
					continue;
				}
				String type = filenames[i].endsWith("ser") ? "serialized" : "file";

				// The cache slot is i + invStart. Caller files take slots from 0 and default files
				// start at templateLocal.length, so the array must hold both lists.
				if (moleculeInvariants[i + invStart] == null)
				{
					moleculeInvariants[i + invStart] = new IntVector();
				}
				IntVector molInvariants = moleculeInvariants[i + invStart];


				if (debugLevel > 5)
				{
					System.err.println("Use template file " + filenames[i]);
				}

				MoleculeIterator molimp = MoleculeIteratorLocator.loadIterator(is, type);
				if (molimp == null)
				{
					LOGGER.severe("Can't load template reader for Clean2D. Needed type " + type);
					is.close();
					continue;
				}
				while ((target = locateTarget(molimp, target, molInvariants, n, inv)) != null)
				{
					if (debugLevel > 3)
					{
						System.err.println("Found a possible template");
					}
					if (isCageWithPossBondRearr != null)
					{
						// Set for each candidate before matching, so after a success it describes
						// the template that matched.
						isCageWithPossBondRearr[0] = needToRearrangeBond(target);
					}

					if (matchTarget(m, target, cb, clc, debugLevel))
					{
						if (debugLevel > 3)
						{
							System.err.println("\tCoordinate set from template");
						}
						is.close();
						return true;
					}
				}
				is.close();
			}
		}
		catch (IOException e)
		{
			if(errorLevel == 1)
			{
				System.err.println("Error in template file");
				e.printStackTrace();
			}
		}
		return false;
	}

	/* Decide if template cage molecule must rearrange its bond
	 * currently only needed for adamantane
	 * @param m must contain its templates name
	 * @return true if the molecules needs ring bond rearrangement
	 */
	private static boolean needToRearrangeBond(Molecule m)
	{
		String name = m.getName();
		// The name match ignores case. A template without a name never needs rearrangement.
		return name != null && name.toLowerCase().equals("adamantane");
	}

	/* Calculate molecule invariant
	 * Doesn't need to be a valid invariant. it can be simply atomCount, bondCount
	 * @param  m: Molecule
	 * @return invariant
	 */
	private static int calcInvariant(MoleculeGraph m)
	{
		int ac =m.getAtomCount();
		int bc = m.getBondCount();
		int ligandSum = 0;
		int ligandSqr = 1;
		for (int i = 0; i < ac; i++)
		{
			int lc = m.getAtom(i).getBondCount();
			ligandSum += lc;
			// The product may overflow, and it is 0 as soon as one atom has no bonds. Equal
			// invariants only preselect candidates; matchTarget does the real comparison.
			ligandSqr *= lc;
		}
		// The terms are combined with bitwise OR after int arithmetic that may wrap, so different
		// molecules can share an invariant. Equal atom count, bond count and degree list always
		// give the same value.
		return ligandSum | ligandSqr | ac * 1013904223 | 1664525 * bc + 1013904223;//linear congruential generator constants
	}

	/* Finds the next molecule in the given molecule iterator which invariant match with the target
	 * And stores the other molecule invariants also.  So only those molecules load to memory which has different invariant
	 * from the current invariant
	 * @param molimp
	 * @param t: current target molecule
	 * @param molInvariants: cached invariants of the molecules in the iterator
	 * @param p: first cell holds the position in the iterator
	 * @param inv
	 * @return return value is the new t value (t = returnValue). If return value is null no molecule was found
	 * @throws IOException
	 */
	private static Molecule locateTarget(MoleculeIterator molimp, Molecule t, IntVector molInvariants, int[] p, int inv)
		throws IOException
	{
		// molInvariants is indexed by position in the file. 0 means not yet computed, and ALLC
		// stored just past the last molecule means the whole file has been read once. The iterator
		// must stay at position n, so every skip or next advances n by one.
		int n=p[0];
		int ALLC = Integer.MAX_VALUE;
		//If and only if you call molimp.next for last time the last element
		//in the vector will be MAX_VALUE
		boolean allInvCalculated = molInvariants.size() != 0 && molInvariants.lastElement() == ALLC;
		if (allInvCalculated)
		{
			int l = molInvariants.size() - 1;
			// With a complete cache, non-matching molecules are skipped without being read.
			// Example: cache {5, 7, ALLC}, inv 7, p[0] 0: position 0 is skipped, position 1 is
			// read and returned, and p[0] becomes 2.
			for (int i = n; i < l;)
			{
				int i1 = molInvariants.get(i);
				if (i1 == inv)
				{
					t = molimp.next();
					p[0] = i + 1;
					return t;
				}
				else
				{
					molimp.skip();
				}
				i++;
			}
			p[0] = l;
			return null;
		}
		else
		{
			boolean hasMore = true;
			boolean molLoaded = false;
			do
			{
				molLoaded = false;
				int l = molInvariants.size();
				// Unknown position: the molecule is read and its invariant stored, so a later call
				// on the same file can skip it.
				if (n >= l || molInvariants.get(n) == 0)
				{
					t = molimp.next();
					hasMore = (t != null);
					if (!hasMore)
					{
						// End of file: the sentinel goes at the position just past the last
						// molecule.
						molInvariants.setSize(n + 1);
						molInvariants.set(n, ALLC);
						return null;
					}
					else
					{
						molLoaded = true;
						if (n >= l)
						{
							molInvariants.setSize(n + 1);
						}
						molInvariants.set(n, calcInvariant(t));
					}
				}
				if (molInvariants.get(n) == inv)
				{
					// The invariant was cached but the molecule not read yet, so it must be read
					// now to be returned.
					if (!molLoaded)
					{
						t = molimp.next();
						hasMore = t != null;
					}
					if (hasMore)
					{
						n++;
						p[0] = n;
						return t;
					}
				}
				else
				{
					// Keeps the iterator in step with n when the molecule was neither read nor
					// matched.
					if (!molLoaded)
					{
						hasMore = molimp.skip();
					}
				}
				n++;
			}
			while (hasMore);
			//there is no more molecule
			return null;
		}
	}

}

package beldetia.calculations.clean;
import beldetia.common.util.IntVector;
import beldetia.core.util.BondTable;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;
import java.util.BitSet;

public class Clean2D implements StereoConstants
{
	private static int debugLevel = 0;

	private final IntVector CageMolInv[] = new IntVector[cagetemplatefiles.length];

	private final PartialOptimization opt = new PartialOptimization();

	private boolean forceTemplates = false;

    private int[][] cssr;

    private int[][] ctab;

    private BondTable btab;

    private double[][] intang;

    private BitSet[] ringBitset;

    private boolean[] isRingBond;

    private int[][] atomInRing;

    /**
     * Finds atoms shared by exactly one atom between two rings of the system. It sets flag 0x10000
     * on each one and appends it to idxes. Entry k of the result lists the ring indices that meet
     * at idxes[k]. Returns null when no such atom exists.
     */
    private static IntVector[] locateSpiroAtomIdxes(BitSet ringSystemSet, BitSet[] ringBitset, IntVector idxes, int[] atomFlags) {
        int l = ringSystemSet.length();
        IntVector[] spCR = new IntVector[0];
        BitSet b = new BitSet(ringBitset[0].size());
        for (int i = 0; i < l; i++) {
            if (ringSystemSet.get(i)) {
                BitSet s1 = ringBitset[i];
                // b starts as a copy of ring i. Each inner pass intersects it with ring j and then
                // ORs ring i back in, which restores b to ring i because the intersection is a
                // subset of it.
                b.or(s1);
                for (int j = i + 1; j < l; j++) {
                    if (ringSystemSet.get(j)) {
                        BitSet s2 = ringBitset[j];
                        b.and(s2);
                        // two rings sharing exactly one atom meet in a spiro atom
                        if (b.cardinality() == 1) {
                            int spiroIdx = b.nextSetBit(0);
                            atomFlags[spiroIdx] |= 0x10000;
                            int index = idxes.indexOf(spiroIdx);
                            if (index < 0) {
                                idxes.add(spiroIdx);
                                int size = idxes.size();
                                IntVector spr = new IntVector();
                                spr.add(i);
                                spr.add(j);
                                // Grows the result by one slot per newly found atom so it stays
                                // parallel to idxes.
                                if (size > spCR.length) {
                                    IntVector tmp[] = new IntVector[size];
                                    System.arraycopy(spCR, 0, tmp, 0, size - 1);
                                    spCR = tmp;
                                }
                                spCR[size - 1] = spr;
                            } else {
                                IntVector spr = spCR[index];
                                if (!spr.contains(i)) {
                                    spr.add(i);
                                }
                                if (!spr.contains(j)) {
                                    spr.add(j);
                                }
                            }
                        }
                        b.or(s1);
                    }
                }
                b.clear();
            }
        }
        return spCR.length == 0 ? null : spCR;
    }

    /**
     * Spreads the ring branches meeting at a spiro atom evenly around it. With n = 3, ring centres
     * end up at fi_0, fi_0 + 120° and fi_0 + 240°.
     */
    private static void rearrangeAndElongateSpiro(int idx, MoleculeGraph m, BitSet ringSystemSet, BitSet[] ringBitset, IntVector ringIdxes) {
        MolAtom a = m.getAtom(idx);
        int spiroRingIdx[] = ringIdxes.toArray();
        int n = spiroRingIdx.length;
        BitSet [] system = new BitSet[n];
        double[][] cm = new double[n][];
        for (int i = 0; i < n; i++) {
            system[i] = getSystemFromRing(spiroRingIdx[i], idx, ringSystemSet, ringBitset);
            // The spiro atom is removed from every branch, so neither the rotation nor the
            // translation below moves it.
            system[i].clear(idx);
            cm[i] = calcCM(ringBitset[spiroRingIdx[i]], m);
        }
        double fi_rot = 2 * Math.PI / n;
        DPoint3 c = a.getLocation();
        double fi_0 = c.angle2D(cm[0][0], cm[0][1]);
        CTransform3D T = new CTransform3D();
        for (int i = 1; i < n; i++) {
            double fi = fi_0 + i * fi_rot;
            double fi_orig = c.angle2D(cm[i][0], cm[i][1]);
            T.setIdentity();
            T.setRotation(0, 0, 1, fi - fi_orig);
            T.setRotationCenter(c);
            transform(system[i], m, T);
        }
        // Centres are recomputed because the rotation moved them. Each branch is then pushed
        // outward by the vector from the spiro atom to its own ring centre.
        for (int i = 0; i < n; i++) {
            cm[i] = calcCM(ringBitset[spiroRingIdx[i]], m);
            T.setIdentity();
            T.setTranslation(cm[i][0] - c.x, cm[i][1] - c.y, 0);
            transform(system[i], m, T);
        }
    }


    /**
     * Collects the atoms of the branch that starts at the given ring. It adds every overlapping
     * ring that does not contain the spiro atom, so other branches joined only through that atom
     * stay out.
     */
    private static BitSet getSystemFromRing(int spiroRingIdx, int idx, BitSet ringSystemSet, BitSet[] ringBitset) {
        BitSet set = (BitSet) ringSystemSet.clone();
        BitSet toFlip = new BitSet();
        toFlip.or(ringBitset[spiroRingIdx]);
        set.clear(spiroRingIdx);
        int l = ringSystemSet.length();
        boolean added = false;
        // Repeats until nothing is added, since a ring can become reachable only after another
        // ring joined the branch.
        do {
            added = false;
            for (int i = 0; i < l; i++) {
                if (set.get(i) && !ringBitset[i].get(idx)) {
                    if (toFlip.intersects(ringBitset[i])) {
                        toFlip.or(ringBitset[i]);
                        set.clear(i);
                        added = true;
                    }
                }
            }
        } while (added);
        return toFlip;
    }

    /**
     * Flag 0x200 marks an atom whose coordinates are fixed.
     */
    private static boolean hasAtomFixedPartialClean(BitSet ringSet, int[][] cssr, int[] atomFlags) {
        for (int i = ringSet.length() - 1; i >= 0; i--) {
            if (ringSet.get(i)) {
                int r[] = cssr[i];
                for (int j = r.length - 1; j >= 0; j--) {
                    int idx = r[j];
                    if ((atomFlags[idx] & 0x200) != 0) return true;
                }
            }
        }
        return false;
    }

    /**
     * Lays out a ring system while keeping atoms flagged 0x200 in place. A z coordinate of 2.0
     * marks atoms that already have coordinates.
     */
    private boolean setRootSystemFromPartialInfo(MoleculeGraph m, BitSet ringSet, BitSet ringA, BitSet cb, int atomFlags[])
    {
        if (debugLevel > 1) System.err.println("setRootSystemFromPartialInfo ");
        int ac = m.getAtomCount();
        int oneFixedIdx = -1;
        int fixedAtomCount = 0;
        for (int i = ringSet.nextSetBit(0); i >= 0; i = ringSet.nextSetBit(i + 1))
        {
            if (ringSet.get(i)) {
                int r[] = cssr[i];
                for (int j = r.length - 1; j >= 0; j--) {
                    int idx = r[j];
                    // ringA is checked before being set, so an atom shared by several rings is
                    // counted as fixed only once.
                    if (!ringA.get(idx) && (atomFlags[idx] & 0x200) != 0) {
                        oneFixedIdx = idx;
                        fixedAtomCount++;
                    }
                    ringA.set(idx);
                }
            }
        }
        int nOfAtomInTheSystem = ringA.cardinality();
        // If every atom is fixed, the atoms are only marked as placed and keep their current
        // coordinates.
        if (nOfAtomInTheSystem <= fixedAtomCount) {
            int [] fixedIdxes = new int[fixedAtomCount];
            int n = 0;
            for (int i = ringA.length() - 1; i >= 0; i--) {
                if (ringA.get(i)) fixedIdxes[n++] = i;
            }
            setZ (fixedIdxes, m, 2.0);
            return true;
        }
        // With one fixed atom, the system is built fresh. It is translated so the fixed atom
        // returns to its original position, then rotated about that atom.
        if (fixedAtomCount == 1) {
            int[][] ctab = m.getCtab();
            MolAtom fixedAtom = m.getAtom(oneFixedIdx);
            DPoint3 c_orig = fixedAtom.getLocation();
            double[] c = setRingSystem(m, ringSet, ringA, cb, atomFlags, null);
            if (c == null) return false;
            int n = 0;
            for (int k = ringA.nextSetBit(0); k >= 0; k = ringA.nextSetBit(k + 1)) {
                MolAtom a = m.getAtom(k);
                // The returned coordinates are x,y pairs in ascending atom-index order of ringA.
                a.setXYZ(c[n], c[n+1], 2.0);
                n += 2;
            }
            DPoint3 c_t = fixedAtom.getLocation();
            CTransform3D T = new CTransform3D ();
            T.setTranslation(c_orig.x - c_t.x, c_orig.y - c_t.y ,0 );
            for (int i = 0; i < ac; i++) {
                if (ringA.get(i)) {
                    MolAtom a = m.getAtom (i);
                    a.transform(T, false);
                }
            }
            //rotate
            ringCoordsToIntang(m, ringSet, cssr, ctab, btab, intang);
            generateIntAngForLigands(oneFixedIdx, ctab, btab, m, intang, atomInRing, cssr, ringBitset, atomFlags, false, isRingBond);
            int fixedLigandIdx = -1;
            double fixedLigandAngle = 0.0;
            int nonFixedLigandIdx = -1;
            int [] an = ctab[oneFixedIdx];
            int l = an.length;
            for (int i = 0; i < l; i++) {
                int idx = an[i];
                MolAtom a = m.getAtom(idx);
                // A neighbour with z 2.0 was already placed and sets the reference direction.
                if (a.getZ() == 2.0) {
                    fixedLigandIdx = idx;
                    fixedLigandAngle = c_orig.angle2D(a.getX(), a.getY());
                } else {
                    nonFixedLigandIdx = idx;
                }
            }
            
            // The rotation brings the unplaced neighbour to the ideal internal angle measured from
            // the placed one. It is skipped unless both kinds of neighbour exist.
            if (fixedLigandIdx >= 0 && nonFixedLigandIdx >= 0) {
                double fi = intang [btab.getBondIndex(fixedLigandIdx, oneFixedIdx)][btab.getBondIndex(nonFixedLigandIdx, oneFixedIdx)];
                MolAtom a = m.getAtom(nonFixedLigandIdx);
                double fi_0 = c_orig.angle2D(a.getX(), a.getY());
                T.setIdentity();
                T.setRotation (0, 0, 1, fi_0 - (fixedLigandAngle + fi));
                T.setRotationCenter(c_orig);
                for (int i = 0; i < ac; i++) {
                    if (ringA.get(i)) {
                        a = m.getAtom (i);
                        a.transform(T, false);
                    }
                }
            }
            return true;
        }
        generateNonFixedCordinates(ringSet, m, atomFlags, cssr, ringA);
        // Maps a molecule atom index to its position in coords, or -1 for atoms outside the
        // system.
        int[] idxToIdx = new int [ac];
        boolean [] fixed = new boolean [nOfAtomInTheSystem];
        double [] coords = new double [nOfAtomInTheSystem * 2];
        int n = 0;
        for (int i = 0; i < ac; i++) {
            if (ringA.get(i)) {
                idxToIdx[i] = n;
                MolAtom a = m.getAtom(i);
                if ((atomFlags[i] & 0x200) != 0) {
                    fixed[n] = true;
                }
                coords [n * 2] = a.getX();
                coords [n++ * 2 + 1] = a.getY();
            } else {
                idxToIdx [i] = -1;
            }
        }
        int bc = m.getBondCount();
        int [] eP1 = new int[bc];
        int [] eP2 = new int [bc];
        n = 0;
        for (int i = 0; i < bc; i++) {
            MolBond b = m.getBond(i);
            int n1 = m.indexOf(b.getAtom1());
            int n2 = m.indexOf(b.getAtom2());
            if (ringA.get(n1) && ringA.get(n2)) {
                eP1[n] = idxToIdx[n1];
                eP2[n++] = idxToIdx[n2];
            }
        }
        // The bond arrays are trimmed to the n bonds that have both ends inside the system.
        int [] tmp = new int [n];
        System.arraycopy(eP1, 0, tmp, 0, n);
        eP1 = tmp;
        tmp = new int [n];
        System.arraycopy(eP2, 0, tmp, 0, n);
        eP2 = tmp;
        int[] iter = new int[1];
        iter[0] = 0;
        double[] d = new double[coords.length];
        opt.eP1 = eP1;
        opt.eP2 = eP2;
        opt.fixed = fixed;
        opt.btab = m.getBondTable();
        try
        {
            opt.frprmin(coords, null, 1e-5, iter, d, System.currentTimeMillis());
        }
        catch (Exception e)
        {
            // A failed optimization leaves the atoms unchanged and reports failure.
            return false;
        }
        n = 0;
        // Optimized coordinates are written only if every non-fixed ring atom stays convex.
        // Otherwise the earlier coordinates remain and true is still returned.
        if (ringCoordsAreConvex(coords, idxToIdx, ringSet, cssr, atomFlags))
        {
            for (int i = 0; i < ac; i++) {
                if (ringA.get(i)) {
                    MolAtom a = m.getAtom(i);
                    a.setXYZ(coords[n * 2], coords[n * 2 + 1], 2.0);
                    if ((atomFlags[i] & 0x200) == 0) {
                        // Written atoms become fixed, so later passes keep them.
                        atomFlags[i] |= 0x200;
                    }
                    n++;
                }
            }
        }
        return true;
    }

    private static boolean ringCoordsAreConvex(double[] coords, int[] idxToIdx, BitSet ringSet, int[][] cssr, int[] atomFlags) {
        for (int i = ringSet.nextSetBit(0); i >= 0; i = ringSet.nextSetBit(i + 1)) {
            int[] r = cssr[i];
            double[] c = new double[r.length * 2];
            for (int j = r.length - 1; j >= 0; j--) {
                int idx = idxToIdx[r[j]];
                c[j * 2] = coords[idx * 2];
                c[j * 2 + 1] = coords[idx * 2 + 1];
            }
            for (int j = r.length - 1; j >= 0; j--) {
                if ((atomFlags[r[j]] & 0x200) == 0 && !isConvex(j, c)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void generateNonFixedCordinates(BitSet ringSet, MoleculeGraph m, int[] atomFlags, int[][] sssr, BitSet ringA) {
        int setL = ringSet.cardinality();
        // Only a lone ring gets an ideal polygon here. Fused systems rely on the optimizer alone.
        if (setL > 1) {
            return;
        }
        int [] r = sssr[ringSet.nextSetBit(0)];
        int l = r.length;
        double [] c = new double[l * 2];
        idealPolygon(c);
        double [] cc = new double [l * 2];
        int n = 0;
        // Reorders the polygon vertices from ring order to ascending atom-index order of ringA.
        for (int i = ringA.nextSetBit(0); i >= 0; i = ringA.nextSetBit(i + 1)) {
            int idx = indexOf(r, i);
            cc [n++] = c[idx * 2];
            cc [n++] = c[idx * 2 + 1];
        }
        c = cc;
        fitCoordinatesToAtoms(c, r, m, atomFlags, ringA);
        n = 0;
        for (int i = ringA.nextSetBit(0); i >= 0; i = ringA.nextSetBit(i + 1)) {
            MolAtom a = m.getAtom(i);
            // Atoms that are already placed or fixed keep their coordinates.
            if (a.getZ() != 2.0 && (atomFlags[i] & 0x200) == 0) {
                a.setXYZ(c[n * 2], c[n * 2 + 1], 2.0);
            }
            n++;
        }
    }

    private static void fitCoordinatesToAtoms(double[] c, int[] r, MoleculeGraph m, int[] atomFlags, BitSet ringA) {
        BitSet fixedRingAtoms = new BitSet(atomFlags.length);
        for (int idx : r) {
            if ((atomFlags[idx] & 0x200) != 0 || m.getAtom(idx).getZ() == 2) {
                fixedRingAtoms.set(idx);
            }
        }
        // The polygon is aligned on the first two fixed or placed ring atoms.
        int idx1 = fixedRingAtoms.nextSetBit(0);
        int idx2 = fixedRingAtoms.nextSetBit(idx1 + 1);
        attachWOB(idx1, idx2, c, ringA, fixedRingAtoms, true, m, 0);
    }

	private double[] setRingSystem(MoleculeGraph m, BitSet ringSet, BitSet ringA, BitSet cb, int atomFlags[], boolean align[])
	{
		if (debugLevel > 2) System.err.println("\tRings in system " + ringSet.toString());

		// A lone ring skips the root structure unless templates are forced.
		if (ringSet.cardinality() == 1 && !forceTemplates) return oneRingCase(m, ringBitset, ringSet, ringA, cssr, btab, cb);
		// Root atoms are marked with z = 10 before createRootStructure, which selects atoms by
		// that value.
		int rootAtomCount = markRootAtoms(m, ringBitset, ringSet, ringA, cssr);
		boolean isMetalloOrganic = rootStrucHasHeavyAtom(m);
		int[] convIdx = new int[rootAtomCount];
		BitSet clc = new BitSet(rootAtomCount);
		Molecule root = createRootStructure(m, convIdx, clc);
		SSSWorkAround(root);

		root.setDim(0);
		BitSet commonBonds = transformCisTransInfo(m, btab, cb, convIdx, root);

		// For a root with a heavy atom, a multicenter layout is tried first. Success flags the
		// ring atoms 0x4000 and ends the layout.
		if (isMetalloOrganic && !hasMulticentSGroup(ringA, (Molecule) m))
		{
			if (debugLevel > 2) System.err.println("\tCONVERT to MULTICENTER");
			if (changeToAndCleanMulticenter(root, ringBitset, convIdx, opt))
			{
				if (debugLevel > 2) System.err.println("\tMULTICENTER clean successful");
				for (int i = ringA.nextSetBit(0); i >= 0; i = ringA.nextSetBit(i + 1))
				{
					atomFlags[i] |= 0x4000;
				}
				return getMolCoordinates(root);
			}
			if (debugLevel > 2) System.err.println("\tMULTICENTER clean fail or not necessary");
		}
		// For a connected root, bonds - atoms + 1 is the number of independent rings, so 12 bonds
		// on 10 atoms gives 3. A ring set of another size is treated as a cage.
		int sssrl = root.getBondCount() - root.getAtomCount() + 1;
		boolean isCageMolecule = ringSet.cardinality() != sssrl;

		if (debugLevel > 2) System.err.println("\tCAGE root system " + isCageMolecule + " common bonds " + commonBonds.toString());

		if (isCageMolecule)
		{
			double[] coords = caseCageMolecule(ringA, commonBonds, CageMolInv, atomFlags, opt, align, clc, root);
			// If the cage layout returns null, the code falls through to the simple-ring build.
			if (coords != null) return coords;
		}
		else if (setCoordinatesFromTemplates(commonBonds, null, root))
		{
			if (debugLevel > 0) System.err.println("\tCoordinate set from template");
			// align[0] is set to false when template coordinates are used.
			if (align != null) align[0] = false;
			return getMolCoordinates(root);
		}
		buildFromSimpleRings(root, commonBonds, opt, debugLevel);
		if (debugLevel > 0) System.err.println("\tCoordinate set from simple rings");
		return getMolCoordinates(root);
	}

	/**
	 * Carries cis/trans information over to the root. The returned set is indexed by root bond,
	 * while cb is indexed by bond of m.
	 */
	private BitSet transformCisTransInfo(MoleculeGraph m, BondTable btab, BitSet cb, int[] convIdx, Molecule root)
	{
		int bc = root.getBondCount();
		BitSet cb_t = new BitSet(bc);
		for (int i = 0; i < bc; i++)
		{
			MolBond b = root.getBond(i);
			MolAtom a2 = b.getAtom1();
			int idx2 = root.indexOf(a2);
			MolAtom a3 = b.getAtom2();
			int idx3 = root.indexOf(a3);
			if (a2.getBondCount() > 1 && a3.getBondCount() > 1 && b.getType() == 2)
			{
				// A reference ligand is picked on each end of the double bond, and the flags of m
				// are re-expressed relative to those ligands.
				MolAtom a1 = a2.getLigand(0) == a3 ? a2.getLigand(1) : a2.getLigand(0);
				MolAtom a4 = a3.getLigand(0) == a2 ? a3.getLigand(1) : a3.getLigand(0);
				int bidx = btab.getBondIndex(convIdx[idx2], convIdx[idx3]);

				// 0xc0: cis/trans flags of the bond
				if ((b.getFlags() & 0xc0) != 0)
				{
					int idx1 = root.indexOf(a1);
					int idx4 = root.indexOf(a4);
					MolBond b_m = m.getBond(bidx);
					a1 = m.getAtom(convIdx[idx1]);
					a4 = m.getAtom(convIdx[idx4]);
					int f = b_m.transformCT(a1, a4, b_m.getFlags());
					b.setFlags(f);
				}
				else if (cb.get(bidx)) cb_t.set(i);
			}
			else
				b.setFlags(b.getFlags() & (~0xc0));
		}
		return cb_t;
	}

	private Molecule createRootStructure(MoleculeGraph m, int[] convIdx, BitSet clc)
	{
		int n = 0;
		SelectionMolecule s = new SelectionMolecule();
		for (int i = 0; i < m.getAtomCount(); i++)
		{
			MolAtom a = m.getAtom(i);
			if (a.getZ() == 10) {
				s.add(a);
				// Entry n maps root atom n back to its index in m, filled in atom order.
				convIdx[n] = i;
				for (int j = 0; j < a.getBondCount(); j++) {
					MolAtom l = a.getLigand(j);
					if (l.getZ() != 10) {
						// clc marks root atoms that are bonded to at least one atom outside the
						// root.
						clc.set(n);
						break;
					}
				}
				n++;
			}
		}
		int bc = m.getBondCount();
		for (int i = 0; i < bc; i++)
		{
			MolBond b = m.getBond(i);
			MolAtom a1 = b.getAtom1();
			MolAtom a2 = b.getAtom2();
			if (a1.getZ() == 10 && a2.getZ() == 10) s.add(b);
		}

		Molecule root = new Molecule();
		s.clonecopy(root);
		for (MolAtom a : root.getAtomArray())
		{
			a.clear();
			if (a.getAtno() > 118) a.setAtno(131);
		}
		return root;
	}

	private static boolean rootStrucHasHeavyAtom(MoleculeGraph m)
	{
		for (int i = 0; i < m.getAtomCount(); i++)
		{
			MolAtom a = m.getAtom(i);
			if (a.getZ() == 10 && isHeavy(a)) return true;
		}
		return false;
	}

	// root atoms are marked by a z coordinate of 10
	private int markRootAtoms(MoleculeGraph m, BitSet rs[], BitSet ringSet, BitSet ringA, int[][] cssr)
	{
		int rootAc = 0;
		for (int i = ringSet.nextSetBit(0); i >= 0; i = ringSet.nextSetBit(i + 1))
		{
			int r[] = cssr[i];
			ringA.or(rs[i]);
			for (int j = r.length - 1; j >= 0; j--)
			{
				int idx = r[j];
				MolAtom a = m.getAtom(idx);
				if (a.getZ() != 10)
				{
					m.getAtom(idx).setZ(10);
					// Only newly marked atoms are counted, so an atom shared by fused rings counts
					// once.
					rootAc++;
				}
			}
		}
		return rootAc;
	}

	private double[] oneRingCase(MoleculeGraph m, BitSet[] rs, BitSet ringSet, BitSet ringA, int[][] cssr, BondTable btab, BitSet cb)
	{
		if (debugLevel > 2) System.err.println("\tTry one ring with cis trans ");
		int idx = ringSet.nextSetBit(0);
		int[] r = cssr[idx];
		double[] c = singleRingCoordinate(m, r, cb, btab, null, null, debugLevel);
		ringA.or(rs[idx]);
		double[] coords = new double[c.length];
		int n = 0;
		for (int i = ringA.nextSetBit(0); i >= 0; i = ringA.nextSetBit(i + 1))
		{
			// Converts ring-order coordinates to ascending atom-index order of ringA, the order
			// callers read results in.
			int k = indexOf(r, i);
			coords[2 * n] = c[2 * k];
			coords[(2 * n) + 1] = c[(2 * k) + 1];
			n++;
		}
		return coords;
	}
}

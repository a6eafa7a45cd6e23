package beldetia.struc;

import beldetia.core.calculations.Aromata;
import beldetia.core.calculations.CHuckelAromatization;
import beldetia.core.calculations.DearomatizePlus;
import beldetia.core.calculations.ElementalAnalysisCalc;
import beldetia.core.calculations.LonePairCounter;
import beldetia.core.calculations.stereo.BicycloStereoRecognizer;
import beldetia.core.calculations.valencecheck.MoleculeWithValence;
import beldetia.core.structure.MoleculeForBuilder;
import beldetia.core.util.BondTable;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.stereo.EZConfiguration;

import com.beldetia.common.annotations.PublicAPI;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * The base class of molecule objects. Contains the atom-bond graph of a molecule.
 */

@PublicAPI
public class MoleculeGraph extends Object implements MoleculeForBuilder, Incomplecule, MTransformable, StereoConstants, Serializable, MoleculeWithValence<MolAtom> {
	protected transient MolAtom theAtoms[];
	protected transient int atomCount;
	protected transient MolBond theBonds[];
	protected transient int bondCount;
	protected transient double orix, oriy, oriz;
	private transient int flags = 0x22;
	protected transient long grinvCC;
	protected transient int[][] ctab;
	protected transient BondTable btab;
	private transient beldetia.core.calculations.Parity parityModule;
	private transient Aromata aromataModule;
    private transient int[] lonePairCounts;
    private transient long lonePairCountsGrinvCC;
    private transient int[] explicitLonePairCounts;
	boolean hasBicycloStereo;

	/**
	 * Sets the chirality of an atom.
	 * @param i the index of the atom
	 * @param c the new chirality value
	 * @return true when stereo at an atom is modified
	 */
	public boolean setChirality(int i, int c) {
		// these values are treated as no chirality
		if (c == 24 || c == 3) {
			c = 0;
		}
		if (c != 0 && c != 8 && c != 16) {
			return false;
		}
		if (parityModule == null) {
			parityModule = new beldetia.core.calculations.Parity();
		}
		// The molecule is rebound on every call, so the parity module sees the current atoms.
		parityModule.setMolecule(this);
		return parityModule.setChirality(getAtom(i), c);
	}

	/**
	 * Retrieves the cis/trans stereo of the double bond between atoms i2 and i3
	 * with respect to the ligands i1 and i4.
	 * @param i1 the index of the ligand atom on the i2 side
	 * @param i2 the index of the first double bond atom
	 * @param i3 the index of the second double bond atom
	 * @param i4 the index of the ligand atom on the i3 side
	 * @see #getStereo2(MolBond,MolAtom,int,int,MolAtom)
	 */
	public int getStereo2(int i1, int i2, int i3, int i4) {
		int i = getBondTable().getBondIndex(i2, i3);
		if (i >= 0) {
			MolBond b = getBond(i);
			if (MolBond.CAN_BE_CTDOUBLE[b.getType()] ||
					b.isConjugated()) {
				MolAtom a1 = getAtom(i1);
				MolAtom a4 = getAtom(i4);
				// The ligands are passed in bond orientation. When atom1 is i3, the sides are
				// swapped so the result still refers to i1 and i4.
				if (b.getAtom1() == getAtom(i3)) {
					return getStereo2(b, a4, i3, i2, a1);
				} else {
					return getStereo2(b, a1, i2, i3, a4);
				}
			}
		}
		return 0;
	}

	/**
	 * Retrieves the cis/trans stereo of the double bond between atoms i2 and i3
	 * with respect to the ligands a1 and a4.
	 * @param a1 the ligand atom on the i2 side
	 * @param i2 the index of the first double bond atom
	 * @param i3 the index of the second double bond atom
	 * @param a4 the ligand atom on the i3 side
	 * @see #getStereo2(MolBond,MolAtom,int,int,MolAtom)
	 */
	public int getStereo2(MolAtom a1, int i2, int i3, MolAtom a4) {
		int i = getBondTable().getBondIndex(i2, i3);
		if (i >= 0) {
			MolBond b = getBond(i);
			if (MolBond.CAN_BE_CTDOUBLE[b.getType()] ||
					b.isConjugated()) {
				if (b.getAtom1() == getAtom(i3)) {
					return getStereo2(b, a4, i3, i2, a1);
				} else {
					return getStereo2(b, a1, i2, i3, a4);
				}
			}
		}
		return 0;
	}

	public int getStereo2(MolBond b, MolAtom a1, MolAtom a4) {
		return getStereo2(b, a1, a4, false);
	}

	/**
	 * Retrieves the CT or E/Z stereo for a neighbour pair of atoms of a double bond.
	 * @param b the double bond
	 * @param a1 a ligand atom of the double bond
	 * @param a4 a ligand atom on the other side of the double bond
	 * @param grcheck check graph invariants of the ligands
	 * @return the stereo flags, or 0 if no stereo is possible
	 * @see #getStereo2(int,int,int,int)
	 */

	public int getStereo2(MolBond b, MolAtom a1, MolAtom a4, boolean grcheck) {
		if (a1 != null && a4 != null) {
			if (MolBond.CAN_BE_CTDOUBLE[b.getType()] || b.isConjugated()) {
				MolAtom a2 = b.getAtom1();
				MolAtom a3 = b.getAtom2();
				int i2 = indexOf(a2);
				int i3 = indexOf(a3);
				// If a1 is attached to the second atom of the bond, the ligands are swapped so
				// that a1 stays on the i2 side.
				if (a1.isBoundTo(a3) && a4.isBoundTo(a2)) {
					return getStereo2(b, a4, i2, i3, a1, grcheck);
				} else {
					return getStereo2(b, a1, i2, i3, a4, grcheck);
				}
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}

	/**
	 * Computes the E/Z configuration of a molecule around one of its bonds, with
	 * {@link #getStereo2(MolBond)}.
	 * @param bond a double bond
	 * @return the E/Z or CT configuration
	 */
	@Deprecated
	public EZConfiguration getEZStereo(MolBond bond) {
		return EZConfiguration.forIntValue(getStereo2(bond));
	}

	/**
	 * Retrieves the CT or E/Z stereo of a double bond, computed by the parity module.
	 * @param b the bond
	 * @return the stereo flags, or 0 if the bond cannot have CT stereo
	 */
	@Deprecated
	public int getStereo2(MolBond b) {
		// Creating and refreshing the shared parity module is serialized on this molecule.
		synchronized (this) {
			// Fewer than three bonds cannot form a CT arrangement, so such graphs return 0 without
			// creating the parity module.
			if (getBondCount() < 3 || !canBeCT(indexOf(b.getAtom1()),
					indexOf(b.getAtom2()), true)) {
				return 0;
			} else if (parityModule == null) {
				parityModule = new beldetia.core.calculations.Parity();
				parityModule.setMolecule(this);
			}
			if (isParityRecalculationNeeded()) {
				parityModule.setMolecule(this);
			}
			return parityModule.getCTStereoforBond(b);
		}
	}

	/**
	 * Retrieves the CT or E/Z stereo for a neighbour pair of atoms of a double bond.
	 * Relay function of {@link #getStereo2(MolBond,MolAtom,int,int,MolAtom,boolean)}.
	 * @param b a double bond
	 * @param a1 the ligand atom on the i2 side
	 * @param i2 the index of the first double bond atom
	 * @param i3 the index of the second double bond atom
	 * @param a4 the ligand atom on the i3 side
	 * @return same as getStereo2(MolBond,MolAtom,MolAtom,boolean)
	 */
	protected final int getStereo2(MolBond b, MolAtom a1, int i2, int i3, MolAtom a4) {
		return getStereo2(b, a1, i2, i3, a4, false);
	}

	/**
	 * Attempts to retrieve stereo info from a pair of atoms on the two sides of a double bond.
	 * @param b the double bond
	 * @param a1 the ligand atom on the i2 side
	 * @param i2 the index of the first double bond atom
	 * @param i3 the index of the second double bond atom
	 * @param a4 the ligand atom on the i3 side
	 * @param grcheck check graph invariants of the ligands
	 * @return same as getStereo2(MolBond,MolAtom,MolAtom,boolean)
	 */
	protected final int getStereo2(MolBond b, MolAtom a1, int i2, int i3, MolAtom a4, boolean grcheck) {
		int stereoFlags = b.getFlags();
		if (!MolBond.CAN_BE_CTDOUBLE[stereoFlags & 0xf] && !b.isConjugated()) {
			return 0;
		}
		// Keep only the stereo bits (0x1c0). The low four bits held the bond type checked just
		// above.
		stereoFlags = stereoFlags & 0x1c0;
		// With coordinates, stereo is computed geometrically. For 0D graphs, it is derived from
		// the stored CT flags relative to a1 and a4.
		if (getDim() != 0) {
			if (canBeCT(i2, i3, grcheck) && indexOf(a1) >= 0 && indexOf(a4) >= 0) {
				int bi1 = getBondTable().getBondIndex(indexOf(a1), i2);
				int bi3 = getBondTable().getBondIndex(i3, indexOf(a4));
				// Both ligand bonds must exist and be of a type that can flank a CT double bond.
				// Otherwise there is no stereo.
				if (bi1 >= 0 && bi3 >= 0 && MolBond.CAN_BE_CTSINGLE[getBond(bi1).getType()] && MolBond.CAN_BE_CTSINGLE[getBond(bi3).getType()]) {
					if ((stereoFlags & 0xc0) == 192) { //ambiguous stereotype is set
						return stereoFlags;
					}
					int stereo;
					// A wiggly neighbour bond, or a degenerate geometry with no coordinate (type
					// 9) bond on either end, gives the ambiguous value 192.
					if (MolBondUtil.hasBondWigglyNeighbour(b) ||
							(MolBondUtil.isDegenerateCTBond(b, this) && !hasCoordinateBond(b))) {
						stereo = 192;
					} else {
						stereo = b.calcStereo2(a1, a4);
					}
					// The 0x100 bit of the stored flags is carried into the computed result.
					return stereo | stereoFlags & 0x100;
				}
			}
			return 0;
		} else {
			stereoFlags = b.transformCT(a1, a4, stereoFlags);
			if (stereoFlags == 0) {
				// When no stereo flags are stored on a bond that can be CT, the result is
				// ambiguous (192), not zero.
				return canBeCT(i2, i3, grcheck) ? 192 : 0;
			} else {
				return (canBeCT(i2, i3, grcheck)) ? stereoFlags : 0;
			}
		}
	}

	private static boolean hasCoordinateBond(MolBond b) {
		return MolAtomUtil.hasBondWithType(b.getAtom1(), 9) ||
				MolAtomUtil.hasBondWithType(b.getAtom2(), 9);
	}

	protected void removeBond(MolBond bond, int cleanupFlags) {
		int n = bondCount;
		for (int i = 0; i < n; i++) {
			if (theBonds[i] == bond) {
				removeBond0(i, cleanupFlags);
				return;
			}
		}
	}

	protected void removeBond(int i, int cleanupFlags) {
		removeBond0(i, cleanupFlags);
	}

	private void removeBond0(int i, int cleanupFlags) {
		MolBond e = theBonds[i];
		bondCount--;
		// Shift the tail of the array one slot left over the removed bond. bondCount is
		// decremented first, so the copy length is the number of bonds after i. For example, 5
		// bonds with i = 1 copies 3 entries from index 2.
		System.arraycopy(theBonds, i + 1, theBonds, i, bondCount - i);
		theBonds[bondCount] = null;

		if (e.getParent() == this) {
			e.setParent(null);
		}
		// Bonds that moved down one slot have their stored index lowered to match. Bonds owned by
		// another parent keep their index.
		for (int j = bondCount - 1; j >= i; j--) {
			MolBond ee = getBond(j);
			if (ee != null && ee.getParent() == this) {
				ee.setIndex(ee.getIndex() - 1);
			}
		}

		if ((cleanupFlags & 1) != 0) {
			cleanUpEdge(e);
		}

		// Connection and bond tables are derived from theBonds, so they are invalidated after
		// every removal.
		resetCtab();

		// Bicyclo descriptors are rebuilt only when edge cleanup ran (bit 1) and bit 0x80 does not
		// suppress it.
		if (hasBicycloStereo && (cleanupFlags & 1) != 0 && (cleanupFlags & 0x80) == 0) {
			recalculateBicycloStereoRelatedInfo();
		}
	}

	private void recalculateBicycloStereoRelatedInfo() {
		final BicycloStereoRecognizer bicycloRecognizer = new BicycloStereoRecognizer();
		bicycloRecognizer.calculateDescriptors(this);
		HashMap<Integer, BicycloStereoDescriptor[]> bicycloDescriptors = bicycloRecognizer.getDescriptors();
		hasBicycloStereo = !bicycloDescriptors.isEmpty();

		for (int atomId = 0; atomId < atomCount; atomId++) {
			BicycloStereoDescriptor[] currentDescriptor = bicycloDescriptors.get(atomId);
			theAtoms[atomId].setBicycloStereo(currentDescriptor);
		}
	}

	private void cleanUpEdge(MolBond e) {
		MolAtom atom1 = e.getAtom1();
		MolAtom atom2 = e.getAtom2();

		if (atom1 != null) {
			resetParity(atom1, e);
		}

		if (atom2 != null) {
			resetParity(atom2, e);
		}
	}

	private void resetParity(MolAtom atom, MolBond bond) {
		int indexOfAtom = indexOf(atom);
		int parityType = -1;

		// Parity type is read before the bond is detached, because it depends on the atom's
		// current ligands. It is read only for 0D graphs where the atom belongs to this graph.
		// Otherwise it stays -1 and the flags are left alone.
		if (getDim() == 0 && indexOfAtom > -1) {
			parityType = getParityType(indexOfAtom);
		}
		atom.removeBond(bond);
		// Type 1 parity is recomputed from the remaining ligands. Type 2 parity is cleared in the
		// low three flag bits.
		if (parityType == 1) {
			int localParity = getLocalParity(indexOfAtom, parityType);
			atom.setFlags(localParity, 7);
		} else if (parityType == 2) {
			atom.setFlags(0, 7);
		}
	}

	/**
	 * Removes an atom; for a hydrogen with a single ligand, the CT stereo of an
	 * adjacent double bond and the parity of the ligand are kept consistent.
	 * @param i the index of the atom
	 * @param cleanupFlags the cleanup flags
	 */
	private void removeH(int i, int cleanupFlags) {
		final MolAtom atom = getAtom(i);
		if ((cleanupFlags & 2) != 0 && atom.getBondCount() == 1) {
			final MolAtom otherAtom = atom.getLigand(0);
			final MolBond bond = atom.getBond(0);
			int otherIndex = indexOf(otherAtom);
			if (otherIndex < 0) {
				removeAtom00(i, cleanupFlags);
				return;
			}

			// Parity of the ligand is captured before removal so it can be restored on the 2D
			// graph afterwards.
			final int parity = (otherAtom instanceof SgroupAtom) ? 0 : getParity(otherIndex);
			int x = (parity & 3);
			boolean parityIsSet = (x == 1 || x == 2);

			MolAtom a2 = otherAtom;
			MolAtom a1 = null;
			MolAtom a4 = null;

			MolBond otherBond = null;
			int stereo2 = 0;
			// Only a ligand with exactly three bonds is scanned for one marked CT double bond. The
			// loop stops at the first match.
			if (a2.getBondCount() == 3) {
				for (int k = 0; k < otherAtom.getBondCount() && otherBond == null; k++) {
					MolBond b = a2.getBond(k);
					if (b == bond) {
						continue;
					}
					stereo2 = b.getFlags() & 0x1c0;
					x = (stereo2 & 0xc0);
					MolAtom a3 = b.getOtherAtom(a2);
					// Only a definite CT value (64 or 128) on a bond whose far atom has at least
					// two bonds is adjusted. Ambiguous (192) and unset values pass through.
					if ((x == 128 || x == 64)
							&& a3.getBondCount() >= 2) {
						otherBond = b;
						a1 = otherBond.getCTAtom1();
						a4 = otherBond.getCTAtom4();
						if (a1 == atom || a4 == atom) {
							// the removed atom is a CT reference atom, so the CT stereo is flipped
							stereo2 ^= 0xc0;
							otherBond.setStereo2Flags(a1, a4, stereo2);
						}
					}
				}
			}
			removeAtom00(i, cleanupFlags);
			// The index is refetched because removing atom i shifts the indices of later atoms.
			otherIndex = indexOf(otherAtom);
			if (getDim() == 2) {
				// Parity is restored only when the ligand still has three bonds and its previous
				// parity was 1 or 2.
				if (parityIsSet && otherAtom.getBondCount() == 3) {
					setParity(otherIndex, parity);
				}
			}
		} else {
			removeAtom00(i, cleanupFlags);
		}
	}

	/**
	 * Rebuilds the bond array from the atoms' bond lists and then invalidates the tables.
	 */
	public void regenBonds() {
		List<MolBond> bondList = getBondList(theAtoms, atomCount);
		theBonds = new MolBond[bondList.size()];
		bondCount = 0;
		for (int i = 0; i < bondList.size(); i++) {
			MolBond e = bondList.get(i);
			addBond0(e);
		}
		resetCtab();
	}

	/**
	 * Detaches every bond of the atom from its ligands and nulls its array slots, leaving gaps.
	 * removeIsolatedAtoms and removeIsolatedBonds compact them later.
	 */
	protected void isolate(MolAtom node) {
		// Iterate backwards because each removal shrinks the ligand's bond list.
		for (int i = node.getBondCount() - 1; i >= 0; i--) {
			MolBond edge = node.getBond(i);
			MolAtom ligand = edge.getOtherAtom(node);
			ligand.removeBond(edge);
			theBonds[edge.index] = null;
			edge.index = -1;
		}
		theAtoms[node.index] = null;
		node.index = -1;
		node.theBonds = null;
	}

	protected void isolate(MolBond edge) {
		MolAtom atom1 = edge.getAtom1();
		MolAtom atom2 = edge.getAtom2();

		if (atom1 != null) {
			atom1.removeBond(edge);
		}
		if (atom2 != null) {
			atom2.removeBond(edge);
		}
		theBonds[edge.index] = null;
		edge.index = -1;
	}

	/**
	 * Compacts the non-null atoms to the front, renumbers their indices, and clears the tail.
	 */
	protected void removeIsolatedAtoms() {
		int k = -1;
		for (int i = 0; i < atomCount; i++) {
			if (theAtoms[i] != null) {
				k++;
				theAtoms[k] = theAtoms[i];
				theAtoms[k].index = k;
			}
		}
		for (int i = k + 1; i < atomCount; i++) {
			theAtoms[i] = null;
		}
		atomCount = k + 1;
	}

	/**
	 * Compacts the non-null bonds to the front, renumbers their indices, and clears the tail.
	 */
	protected void removeIsolatedBonds() {
		int k = -1;
		for (int i = 0; i < bondCount; i++) {
			if (theBonds[i] != null) {
				k++;
				theBonds[k] = theBonds[i];
				theBonds[k].index = k;
			}
		}
		for (int i = k + 1; i < bondCount; i++) {
			theBonds[i] = null;
		}
		bondCount = k + 1;
	}

	public boolean canBeCT(int i2, int i3) {
		return canBeCT(i2, i3, true);
	}

	/**
	 * Finds out whether there is any chance to store CT stereo info of a double bond.
	 * @param i2 atom index
	 * @param i3 a neighbour of i2
	 * @param grcheck check graph invariants of the ligands
	 * @return true if the bond can have CT stereo
	 */
	public boolean canBeCT(int i2, int i3, boolean grcheck) {
		btab = getBondTable();
		int k = btab.getBondIndex(i2, i3);
		if (k >= 0) {
			MolBond b = getBond(k);
			// Conjugated bonds are accepted without checking their ligands.
			if (b.isConjugated()) {
				return true;
			}

			int t = b.getType();
			if (!MolBond.CAN_BE_CTDOUBLE[t]) {
				return false;
			}

			ctab = getCtab();

			if (!canBeCTAtom(i2, ctab[i2], btab, i3, grcheck)) {
				return false;
			}
			if (!canBeCTAtom(i3, ctab[i3], btab, i2, grcheck)) {
				return false;
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * @param bond the double bond
	 */
	public boolean canBeCT(MolBond bond) {
		return canBeCT(indexOf(bond.getAtom1()), indexOf(bond.getAtom2()), true);
	}

	/**
	 * Checks the ligands of one end of a possible CT double bond.
	 *
	 * @param i2 the index of the double bond atom
	 * @param an the indices of the neighbours of atom i2
	 * @param bt the bond table
	 * @param i3 the index of the other double bond atom
	 * @param grchk if true, ligands with equal graph invariants make CT impossible
	 * @return true if this end allows CT stereo
	 */
	private boolean canBeCTAtom(int i2, int[] an, BondTable bt, int i3, boolean grchk) {
		int n = 0, nh = 0;
		for (int i = 0; i < an.length; i++) {
			int an1 = an[i];
			// The other double bond atom is skipped. Any ligand bond that is not single-like or
			// type 9 rules out CT at this end.
			if (an1 != i3) {
				int t = getBond(bt.getBondIndex(i2, an1)).getType();
				if (MolBond.CAN_BE_CTSINGLE[t] || t == 9) {
					n++;
					MolAtom a = getAtom(an1);
					if (a.isPlainHydrogen()) {
						nh++;
					}
				} else {
					return false;
				}
			}
		}

		// An end whose ligands are all plain hydrogens allows CT only when grchk is off and there
		// are one or two of them. With no ligands at all (n = 0), it is rejected.
		if (n == nh) {
			// only hydrogen ligands
			return grchk || (n != 1 && n != 2) ? false : true;
		}

		// A single heavy ligand is treated like two, since the implicit side still distinguishes
		// the two positions.
		if (n == 1) {
			n = 2;
		}
		if (n == 2) {
			if (grchk) {
				// Graph invariants are computed for all atoms. Two ligands with equal invariants
				// make the end symmetric, so CT is impossible.
				int[] grinv = new int[getAtomCount()];
				getGrinv(grinv, 3);

				for (int i = 1; i < an.length; i++) {
					int an1 = an[i];
					if (an1 != i3) {
						for (int j = 0; j < i; j++) {
							int an2 = an[j];
							if (an2 != i3) {
								if (grinv[an1] == grinv[an2]) {
									// equivalent ligands
									return false;
								}
							}
						}
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns the lone pair count of an atom computed by {@link LonePairCounter}.
	 * @param i the index of the atom
	 * @return the lone pair count
	 */
	@Deprecated
	public int getLonePairCount(int i) {
		// The cached counts are reused only while the graph-change counter is unchanged since they
		// were computed.
		if(lonePairCounts == null || grinvCC != lonePairCountsGrinvCC) {
			callLonePairCounter();
		}
		return lonePairCounts[i];
	}

	private void callLonePairCounter() {
		final LonePairCounter counter = new LonePairCounter();
		lonePairCounts = counter.getLonePairCount(this);
		explicitLonePairCounts = counter.getExplicitLonePairCount(this);
		lonePairCountsGrinvCC = grinvCC;
	}

	@Deprecated
	public int getExplicitLonePairCount(int i) {
		if(explicitLonePairCounts == null) {
			setExistingLPCount();
		}
		// An index beyond the cached array means atoms were added, so the counts are rebuilt
		// before reading.
		if(i < explicitLonePairCounts.length) {
			return explicitLonePairCounts[i];
		}
		else
		{
			setExistingLPCount();
			return explicitLonePairCounts[i];
		}
	}

	/**
	 * Counts the explicit lone pair ligands of each atom.
	 */
	private void setExistingLPCount() {
		// Counts cover every atom of the graph union, so the array length follows the union's atom
		// count.
		final MoleculeGraph union = getGraphUnion();
		explicitLonePairCounts = new int[union.getAtomCount()];
		for (int i = 0; i < explicitLonePairCounts.length; i++) {
			final MolAtom atom = union.getAtom(i);
			for (int j = 0; j < atom.getBondCount(); j++) {
				// Ligands with atomic number 130 are counted as explicit lone pairs.
				if (atom.getLigand(j).getAtno() == 130) {
					explicitLonePairCounts[i]++;
				}
			}
		}
	}

	/**
	 * Aromatizes or dearomatizes the molecule.
	 * @param aromatic true to aromatize, false to dearomatize
	 */
	public void aromatize(boolean aromatic) throws SecurityException {
		if (aromatic) {
			aromatize();
		} else {
			dearomatize();
		}
	}

	public final void aromatize() {
		aromatize(2);
	}

	public boolean dearomatize() {
		return dearomatize(0);
	}

	/**
	 * Dearomatizes the molecule.
	 *
	 * @param method the dearomatization method; 1 and 2 only perform a Huckel check,
	 * and 2 throws if it fails
	 * @return true on success
	 */
	public boolean dearomatize(int method) {
		DearomatizePlus dearomatizer = new DearomatizePlus();
		boolean success;
		if (method == 1 ||
				method == 2) {
			success = dearomatizer.huckelCheck(this);

			// Method 2 throws when the Huckel check fails. Method 1 returns false instead.
			if (method == 2 && !success) {
				throw new RuntimeException("Not Aromatic");
			}

		} else {
			success = dearomatizer.dearomatize(this);
		}
		return success;
	}

	/**
	 * Aromatizes the molecule.
	 * @param method the aromatization method
	 * @see Aromata
	 */
	public void aromatize(int method) {
		aromatize(method, true);
	}

	public void aromatize(int method, boolean checkAmbiguity) {
		// Method 6 copies the bond types from a Huckel-aromatized copy, index by index. Valence
		// checking is switched off during the copy and switched back on afterwards.
		if (method == 6) {
			CHuckelAromatization huckelAromatization = new CHuckelAromatization();
			MoleculeGraph aromaticmol = huckelAromatization.aromatize(this);
			setValenceCheckEnabled(false);

			for (int i = 0; i < getBondCount(); i++) {
				getBond(i).setType(aromaticmol.getBond(i).getType());
			}
			setValenceCheckEnabled(true);
			return;
		}
		if (aromataModule == null) {
			aromataModule = new Aromata();
		}
		aromataModule.setAmbiguousGeneralAromatization(checkAmbiguity);
		if (method == 2) { //general
			// Methods 1 to 3 rerun only when the grinv counter has changed since the last run of
			// that same method.
			if (!isGrinvCCValid() || aromataModule.getGeneralGrinvCC() != grinvCC) {
				aromataModule.setMol(this);
				aromataModule.generalAromatize();
				aromataModule.setGeneralGrinvCC(grinvCC);
			}
		} else if (method == 1) { //basic
			if (!isGrinvCCValid() || aromataModule.getBasicGrinvCC() != grinvCC) {
				aromataModule.setMol(this);
				aromataModule.basicAromatize();
				aromataModule.setBasicGrinvCC(grinvCC);
			}
		} else if (method == 3) { //MDL
			if (!isGrinvCCValid() || aromataModule.getMDLGrinvCC() != grinvCC) {
				aromataModule.setMol(this);
				aromataModule.mdlAromatize();
				aromataModule.setMDLGrinvCC(grinvCC);
			}
		} else if (method == 4) { //substructure search
			aromataModule.setMol(this);
			aromataModule.substrAromatize();
		} else if (method == 5) { //ambiguous
			aromataModule.setMol(this);
			aromataModule.ambigAromatize();
		} else {
			throw new IllegalArgumentException("Unknown aromatization method " + method);
		}
	}

	/**
	 * Sets the hybridization state of each atom from its element, query bonds,
	 * aromatic bonds and the number of double and triple bonds.
	 */
	public void calcHybridization() {
        MolAtom a;
        int connNum;
		for (int i = 0; i < getAtomCount(); i++) {
			a = getAtom(i);
			// Atoms with atomic number up to 2 are always set to state 1, whatever their bonds.
			if (a.getAtno() <= 2) {
				a.setHybridizationState(1);
				continue;
			}
			if (a.hasQueryBonds()) {
				a.setHybridizationState(0);
			} else if (a.hasAromaticBond()) {
				a.setHybridizationState(3);
			} else {
				// Starting from 4, each double bond removes one and each triple bond removes two.
				// For example, one triple bond gives 2 and one double bond gives 3. Values outside
				// 2 to 4 give state 0.
				connNum = 4;
				for (int j = 0; j < a.getBondCount(); j++) {
					int bondType = a.getBond(j).getType();
					if (bondType == 2) {
						connNum -= 1;
					}
					if (bondType == 3) {
						connNum -= 2;
					}
				}
				switch (connNum) {
					case 2:
						a.setHybridizationState(2);
						break;
					case 3:
						a.setHybridizationState(3);
						break;
					case 4:
						a.setHybridizationState(4);
						break;
					default:
						a.setHybridizationState(0);
						break;
				}
			}
		}
	}

	/**
	 * returns the formula of the molecule
	 */
	public String getFormula() {
		ElementalAnalysisCalc elemanal = new ElementalAnalysisCalc();
		elemanal.setMolecule(this);
		return elemanal.formula();
	}

	/**
	 * returns the mass of the molecule
	 */
	public double getMass() {
		ElementalAnalysisCalc elemanal = new ElementalAnalysisCalc();
		elemanal.setMolecule(this);
		return elemanal.mass();
	}

	/**
	 * returns the exact mass of the molecule
	 */
	public double getExactMass() {
		ElementalAnalysisCalc elemanal = new ElementalAnalysisCalc();
		elemanal.setMolecule(this);
		return elemanal.exactMass();
	}

	/*
	 * Copies the origin and the flags to the given graph.
	 */
	protected void makeItSimilar(MoleculeGraph g) {
		g.orix = orix;
		g.oriy = oriy;
		g.oriz = oriz;
		// Only the origin and flags are copied, not atoms or bonds.
		g.flags = flags;
	}


	public MoleculeGraph newInstance() {
		MoleculeGraph m = new MoleculeGraph();
		makeItSimilar(m);
		return m;
	}

	public MoleculeGraph getGraphUnion() {
		return this;
	}


}

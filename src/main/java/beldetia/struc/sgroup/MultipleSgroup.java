package beldetia.struc.sgroup;

import beldetia.core.calculations.AtomBranchCoords;
import beldetia.core.util.differ.DefaultAtomDiffer;
import beldetia.struc.BondType;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

import com.beldetia.common.annotations.PublicAPI;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

/**
 * This class represents the multiple group entity in a molecule. A
 * multiple group indicates a repeated pattern of atoms and bonds.
 */
@PublicAPI
public class MultipleSgroup extends Sgroup implements Expandable {

	private static final long serialVersionUID = -1146464131016252826L;

	transient MolAtom[] parentAtoms = new MolAtom[0];
	private transient MolAtom[] attachAtoms = new MolAtom[0];
	private transient int multiplier;
	private transient boolean expandedState = false;
	
	private transient int[] savedAtomIndices = null;

	/**
	 * Clones of the repeating unit created on expansion, one for each
	 * additional unit.
	 */
	private transient SelectionMolecule[] expandedCloneParts = null;
	
	private static class ExternalParts {
		private MolBond[] externalBonds;
		private MolAtom[] externalAttachAtomsIn;
		private MolAtom[] externalAttachAtomsOut;
	}


	/**
	 * Create a multiple group with the given expansion state.
	 */
	public MultipleSgroup(final Molecule parent, final boolean expanded) {
		super(parent, SgroupType.MULTIPLE, expanded ? 1 : 2);
		expandedState = expanded;
		multiplier = 1;
	}


	/**
	 * This constructor is used by cloneSgroup.
	 */
	protected MultipleSgroup(final MultipleSgroup sg, final Molecule m,
		final Sgroup psg, final int[] aindsMap) {

		super(sg, m, psg, aindsMap);
		this.multiplier = sg.multiplier;
		
		parentAtoms = new MolAtom[sg.parentAtoms.length];
		for (int i = 0; i < sg.parentAtoms.length; i++) {
			final MolAtom a = sg.parentAtoms[i];
			final int k = sg.indexOf(a);
			// Unit atoms are mapped by their index in the source group, so both groups must list
			// their atoms in the same order.
			parentAtoms[i] = getAtom(k);
		}

		attachAtoms = new MolAtom[sg.attachAtoms.length];
		for (int i = 0; i < sg.attachAtoms.length; i++) {
			for (int j = 0; j < sg.parentAtoms.length; j++) {
				if (sg.parentAtoms[j] == sg.attachAtoms[i]) {
					attachAtoms[i] = parentAtoms[j];
					break;
				}
			}
		}

		this.expandedState = sg.expandedState;
		/*
		 * The expanded parts are copied only if the source group is expanded
		 * and has them.
		 */
		if (expandedState && sg.expandedCloneParts != null) {
			cloneExpandedPartsFrom(sg);
		}
	}

	
	private void cloneExpandedPartsFrom(final MultipleSgroup sg) {
		// Clone atoms and bonds are mapped by their index in the source group, so the clones share
		// this group's objects.
		expandedCloneParts = new SelectionMolecule[sg.expandedCloneParts.length];
		for (int i = 0; i < sg.expandedCloneParts.length; i++) {
			SelectionMolecule origExpandedPart = sg.expandedCloneParts[i];
			SelectionMolecule cloneExpandedPart = new SelectionMolecule();
			for (int j = 0; j < origExpandedPart.getAtomCount(); j++) {
				final MolAtom origAtom = origExpandedPart.getAtom(j);
				int indexOfOrigAtom = sg.indexOf(origAtom);
				final MolAtom clonedAtom = getAtom(indexOfOrigAtom);
				cloneExpandedPart.add(clonedAtom);
			}
			for (int k = 0; k < origExpandedPart.getBondCount(); k++) {
				MolBond origBond = origExpandedPart.getBond(k);
				int indexOfOrigBond = sg.indexOf(origBond);
				MolBond cloneBond = sgroupGraph.getBond(indexOfOrigBond);
				cloneExpandedPart.add(cloneBond);
			}
			expandedCloneParts[i] = cloneExpandedPart;
		}
	}

	
	/**
	 * Returns true if the atom is a repeating unit atom.
	 */
	public final boolean isRepeatingUnitAtom(final MolAtom a) {
		for (int i = 0; i < parentAtoms.length; i++) {
			if (a == parentAtoms[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Given a molecule, check if it can be represented as a multiple group.
	 * If so, return true.
	 *
	 * @throws NullPointerException molecule is null.
	 */
	public static boolean isAcceptableGraph(final MoleculeGraph molGraph) {
		int crossingBondCount = 0;
		for (int i = 0; i < molGraph.getAtomCount(); i++) {
			final MolAtom a = molGraph.getAtom(i);
			for (int j = 0; j < a.getBondCount(); j++) {
				final MolBond b = a.getBond(j);
				final MolAtom aa = b.getOtherAtom(a);
				 /*
				  * Count the bonds leaving the graph.
				  */
				 if (!molGraph.contains(aa)) {
					 crossingBondCount++;
				 }
			 }
		 }
		 // A group with no bonds leaving it, or with exactly two, can be represented as a multiple
		 // group.
		 return crossingBondCount == 0 || crossingBondCount == 2;
	}

	private int getRepeatingUnitAttach(final MolAtom a, final List<MolBond> bv) {
		if (!isRepeatingUnitAtom(a)) {
			return 0;
		}
		
		int n = 0;
		for (int i = 0; i < a.getBondCount(); i++) {
			final MolBond b = a.getBond(i);
			final MolAtom aa = b.getOtherAtom(a);
			if (!isRepeatingUnitAtom(aa)) {
				// Bonds are collected only once, even when an atom is reached from both of its
				// ends.
				if (bv != null && !bv.contains(b)) {
					bv.add(b);
				}
				n++;
			}
		}
		// The result is capped at 2 because a unit has at most two ends that link to its
		// neighbours.
		return n > 1 ? 2 : n == 1 ? 1 : 0;
	}
	
	private ExternalParts findExternalConnections() {
		ExternalParts externalParts = new ExternalParts();
		externalParts.externalBonds = findCrossingBonds();
		externalParts.externalAttachAtomsIn = getCrossingAtoms(externalParts.externalBonds);
		externalParts.externalAttachAtomsOut = new MolAtom[externalParts.externalBonds.length];
		for (int i = 0; i < externalParts.externalBonds.length; i++) {
			final MolBond b = externalParts.externalBonds[i];
			final MolAtom a = externalParts.externalAttachAtomsIn[i];
			externalParts.externalAttachAtomsOut[i] = b.getOtherAtom(a);
		}
		return externalParts;
	}

	/**
	 * Return the number of repeating unit atoms this multiple group
	 * contains.
	 */
	public final int getRepeatingUnitAtomCount() {
		return parentAtoms.length;
	}


	/**
	 * Retrieve a repeating unit atom from the sgroup.
	 */
	public final MolAtom getRepeatingUnitAtom(final int i) {
		return parentAtoms[i];
	}

	/**
	 * Return an array of all the repeating unit atoms in this sgroup.
	 * The returned array is a copy of the repeating unit atom array
	 * maintained internally.
	 */
	public final MolAtom[] getRepeatingUnitAtoms() {
		final MolAtom[] tmp = new MolAtom[parentAtoms.length];
		System.arraycopy(parentAtoms, 0, tmp, 0, tmp.length);
		return tmp;
	}


	/**
	 * Add a repeating unit atom into the sgroup.
	 *
	 * If the atom is already a repeating unit atom, do nothing.
	 * @throws NullPointerException when a is null
	 */
	public final void addRepeatingUnitAtom(final MolAtom a) {
		setRepeatingUnitAtom(a, true, true, false);
	}

	/**
	 * Remove a repeating unit atom from the sgroup.
	 * @param a Repeating unit atom to remove
	 *
	 * If not in sgroup, do nothing.
	 * @throws NullPointerException when a is null
	 */
	public final void removeRepeatingUnitAtom(final MolAtom a) {
		setRepeatingUnitAtom(a, false, true, false);
	}

	/**
	 * Set the atom to newly true/false state.
	 * @param a atom to set
	 * @param set true/false to set
	 */
	public final void setRepeatingUnitAtom(final MolAtom a, final boolean set) {
		setRepeatingUnitAtom(a, set, true, true);
	}

	/**
	 * firstSet suppresses the temporary contraction during the update.
	 */
	private void setRepeatingUnitAtom(final MolAtom a, final boolean set,
		final boolean ensure_atom_in_graph, final boolean firstSet) {

		if (isRepeatingUnitAtom(a) == set) {
			return;
		}
		final int oldState = getXState();
		// An expanded group is contracted for the update and restored afterwards, so that changing
		// the unit does not leave stale copies; the first atom set is exempt.
		final boolean toContract = !firstSet && (oldState == 3 || oldState == 1)
			&& parentAtoms.length != 0;
		if (toContract) {
			setXState(2);
		}

		if (set) {
			MolAtom[] tmp = new MolAtom[parentAtoms.length + 1];
			System.arraycopy(parentAtoms, 0, tmp, 0, parentAtoms.length);
			tmp[parentAtoms.length] = a;
			parentAtoms = tmp;
			if (ensure_atom_in_graph && !sgroupGraph.contains(a)) {
				sgroupGraph.add(a);
				atomSet.add(a);
			}
		} else {
			parentAtoms = removeFromArray(parentAtoms, a);
			if (ensure_atom_in_graph && sgroupGraph.contains(a)) {
				sgroupGraph.removeAtom(a);
				atomSet.remove(a);
			}
		}
		if (toContract) {
			setXState(oldState);
		}

		if (expandedState && parentAtoms.length != 0) {
			// When expanded, the multiplier is the group size divided by the unit size; for
			// example, 12 atoms with a 4-atom unit gives 3.
			multiplier = getAtomCount() / parentAtoms.length;
		}
	}


	@Override
	public void add(final MolAtom a) {
		super.add(a);
		if (isExpanded()) {
			final int n = parentAtoms.length;
			if (n != 0) {
				multiplier = getAtomCount() / n;
			}
		} else {
			addRepeatingUnitAtom(a);
		}
	}

	/**
	 * Generate and return a new array which equals with <code>atoms</code>
	 * except without <code>a</code> (if exists).
	 */
	private static final MolAtom[] removeFromArray(final MolAtom[] atoms,
		final MolAtom a) {

		int n = 0;
		for (int i = 0; i < atoms.length; i++) {
			if (atoms[i] != a) {
				n++;
			}
		}
		final MolAtom[] tmp = new MolAtom[n];
		int k = 0;
		for (int i = 0; i < atoms.length; i++) {
			if (atoms[i] != a) {
				tmp[k++] = atoms[i];
			}
		}
		return tmp;
	}


	/**
	 * Get multiplier value of multiple group.
	 */
	public final int getMultiplier() {
		return multiplier;
	}

	/**
	 * Set the multiplier.
	 */
	public final void setMultiplier(final int m) {
		// The multiplier must be at least 1.
		if (m < 1) {
			throw new IllegalArgumentException("Invalid multiple group " +
				"multiplier " + m);
		}
		multiplier = m;
	}


	public Sgroup newInstance() {
		return new MultipleSgroup(null, expandedState);
	}

	@Override
	public final void setAtom(final int i, final MolAtom a) {
		final MolAtom orig = sgroupGraph.getAtom(i);
		super.setAtom(i, a);

		for (int j = 0; j < parentAtoms.length; j++) {
			if (parentAtoms[j] == orig) {
				parentAtoms[j] = a;
			}
		}
	}

	@Override
	protected final void removeAtom(final MolAtom a, final int opts) {
		super.removeAtom(a, opts);
		if (attachAtoms != null) {
			final ArrayList<MolAtom> newAttachList = new ArrayList<MolAtom>();
			for (int i = 0; i < attachAtoms.length; i++) {
				if (attachAtoms[i] != a) {
					newAttachList.add(attachAtoms[i]);
				}
			}
			attachAtoms = new MolAtom[newAttachList.size()];
			newAttachList.toArray(attachAtoms);
		}
		if (isRepeatingUnitAtom(a)) {
			setRepeatingUnitAtom(a, false);
			if ((opts & 1) != 0 && a instanceof SgroupAtom) {
				final Sgroup sg = ((SgroupAtom)a).getSgroup();
				for (int i = 0; i < sg.getAtomCount(); i++) {
					final MolAtom aa = sg.getAtom(i);
					setRepeatingUnitAtom(aa, true, false, true);
				}
			}
		}
		if (expandedCloneParts != null) {
			for (int i = 0; i < expandedCloneParts.length; i++) {
				expandedCloneParts[i].removeAtom(a);
			}
		}
	}

	@Override
	public final void replaceAtom(final MolAtom olda, final MolAtom newa,
		final int opts) {

		if ((opts & 2) != 0) {
			super.removeAtom(olda, opts & ~2);
			final int oldsize = parentAtoms.length;
			setRepeatingUnitAtom(olda, false);
			if (parentAtoms.length < oldsize && !isRepeatingUnitAtom(newa)) {
				setRepeatingUnitAtom(newa, true, false, true);
			}
			return;
		}
		if (parentAtoms != null) {
			for (int i = 0; i < parentAtoms.length; i++) {
				if (parentAtoms[i] == olda) {
					parentAtoms[i] = newa;
				}
			}
		}
		if (attachAtoms != null) {
			for (int i = 0; i < attachAtoms.length; i++) {
				if (attachAtoms[i] == olda) {
					attachAtoms[i] = newa;
				}
			}
		}
		if (expandedCloneParts != null) {
			for (int i = 0; i < expandedCloneParts.length; i++) {
				for (int j = 0; j < expandedCloneParts[i].getAtomCount(); j++) {
					if (expandedCloneParts[i].getAtom(j) == olda) {
						expandedCloneParts[i].replaceAtom(j, newa);
					}
				}
			}
		}
		
		super.replaceAtom(olda, newa, opts);
	}
	
	@Override
    protected Sgroup cloneSgroup(final Molecule m, final Sgroup psg, 
		final int[] aindsMap) {

        return new MultipleSgroup(this, m, psg, aindsMap);
    }

	@Override
	public void setSubscript(final String s) {
		try {
			// Surrounding spaces are ignored, and a non-integer subscript is rejected.
			setMultiplier(Integer.parseInt(s.trim()));
		} catch (final NumberFormatException ex) {
			throw new IllegalArgumentException("Bad multiple group subscript, " +
				"not an integer");
		}
	}

	@Override
	public String getSubscript() {
		// An expanded group shows no subscript.
		return expandedState ? "" : String.valueOf(multiplier);
	}

	@Override
	public final boolean expand(final int opts) {
		
		// A group that has child Sgroups is never expanded.
		if (hasChildSgroup(this)) {
			return false;
		}
		
		boolean success = false;

		// A multiplier of 1 or an already expanded group is expanded again only when bit 1 of opts
		// is set, and then only after contracting it first.
		if (multiplier == 1 || expandedState) {
			if ((opts & 1) == 0) {
				return false;
			}
			contract(0);
			if (multiplier == 1) {
				expandedState = true;
			}
		}
		if ((opts & 4) == 0) {
			for (int i = 0; i < getChildSgroupCount(); i++) {
				final Sgroup sg = getChildSgroup(i);
				if (sg instanceof MultipleSgroup) {
					success = ((Expandable)sg).expand(opts) || success;
				}
			}
		}
		
		if (!expandedState) {
			if (!isVisible()) {
				throw new IllegalArgumentException("cannot expand invisible group");
			}
			final MoleculeGraph parentMol = getParentMolecule();

			// regenerate the bonds of the group graph first
			sgroupGraph.regenBonds();

			updateAttachAtomsForExpand();

			int attachAtom1Idx, attachAtom2Idx;
			if (attachAtoms.length > 1) {
				attachAtom1Idx = sgroupGraph.indexOf(attachAtoms[0]);
				attachAtom2Idx = sgroupGraph.indexOf(attachAtoms[1]);
			} else if (attachAtoms.length > 0) {
				attachAtom1Idx = sgroupGraph.indexOf(attachAtoms[0]);

				// With only one attachment atom, the other end of the unit is the nearest atom
				// with a single bond; a group of one atom uses that atom as both ends.
				final int index = findOtherChainEnd(sgroupGraph.getAtom(attachAtom1Idx));
				if (index == -1) {
					if (sgroupGraph.getAtomCount() != 1) {
						// No chain end was found in a group of more than one atom, so the two ends
						// of the unit cannot be determined.
						throw new IllegalStateException();
					}
					attachAtom2Idx = attachAtom1Idx;
				} else {
					attachAtom2Idx = index;
				}
			} else {
				attachAtom1Idx = -1;
				attachAtom2Idx = -1;
			}

			final ExternalParts externalParts = findExternalConnections();

			for (int i = 0; i < externalParts.externalBonds.length; i++) {
				// Crossing bonds are removed before cloning so that the clones fused into the
				// parent carry no copies of bonds leading outside the group.
				parentMol.removeBond(externalParts.externalBonds[i]);
			}

			boolean useSavedIndices = false;
			if (savedAtomIndices != null) {
				// Saved indices apply only when their count matches the atoms the clones will add,
				// which is the unit size times (multiplier - 1).
				useSavedIndices = savedAtomIndices.length
					== sgroupGraph.getAtomCount() * (multiplier - 1);
				int na = parentMol.getAtomCount();
				// Each saved index is checked against the atom count at its insertion time, which
				// grows by one per atom inserted; an index past that count makes the saved layout
				// unusable and the clones are simply appended.
				for (int j = savedAtomIndices.length - 1; j >= 0 && useSavedIndices; j--) {
					final int k = savedAtomIndices[j];
					if (k < 0 || k > na) {
						useSavedIndices = false;
						break;
					}
					na++;
				}
			}

			multiplyGraphToParentMolecule(parentMol, useSavedIndices);
			final MoleculeGraph[] units = createMultipliedUnitArray(expandedCloneParts);

			if (parentMol.getDim() != 0 && (opts & 3) == 0) {
				setCoordsForExpand(units, 1, attachAtom1Idx, attachAtom2Idx, externalParts);
			}

			if (attachAtoms.length != 0) {
				for (int i = 1; i < multiplier; i++) {
					final MolAtom attachAtom2 = units[i - 1].getAtom(attachAtom2Idx);
					final MolAtom attachAtom1 = units[i].getAtom(attachAtom1Idx);
					// Consecutive units are chained by a single bond from the second attachment
					// atom of one unit to the first attachment atom of the next.
					final MolBond bond = new MolBond(attachAtom2, attachAtom1, BondType.SINGLE.ordinal());
					parentMol.add(bond);
					sgroupGraph.add(bond);
				}
			}

			// At most two crossing bonds are reconnected, one at each end of the chain of units.
			for (int i = 0; i < externalParts.externalBonds.length && i < 2; i++) {
				final int attachAtomIndex = sgroupGraph.indexOf(externalParts.externalAttachAtomsIn[i]);
				final MolAtom atomOut = externalParts.externalAttachAtomsOut[i];

				final MolAtom[] atomIn = new MolAtom[externalParts.externalAttachAtomsIn.length];
				atomIn[0] = units[0].getAtom(attachAtom1Idx);
				if (atomIn.length == 2) {
					atomIn[1] = units[units.length - 1].getAtom(attachAtom2Idx);
				}

				MolAtom ain = null;
				int insideAtomCount = 0;
				for (int j = 0; j < atomIn.length; j++) {
					if (atomIn[j] != null) {
						insideAtomCount ++;
					}
				}
				if (insideAtomCount == 1) {
					if (parentMol.getGraphUnion().contains(atomOut)) {
						ain = atomIn[0];
					}
				} else if (attachAtom1Idx == attachAtom2Idx) {
					double drsq0 = 0.0;
					double drsq1 = 0.0;

					for (int j = 0; j < 2; j++) {
						final MolAtom externalAttachAtomOut = externalParts.externalAttachAtomsOut[j];
						double dx = externalAttachAtomOut.getX() - atomIn[j].getX();
						double dy = externalAttachAtomOut.getY() - atomIn[j].getY();
						double dz = externalAttachAtomOut.getZ() - atomIn[j].getZ();
						drsq0 += dx * dx + dy * dy + dz * dz;
						dx = externalAttachAtomOut.getX() - atomIn[1 - j].getX();
						dy = externalAttachAtomOut.getY() - atomIn[1 - j].getY();
						dz = externalAttachAtomOut.getZ() - atomIn[1 - j].getZ();
						drsq1 += dx * dx + dy * dy + dz * dz;
					}
					// In a three-way connection both ends are the same atom, so the external atom
					// is joined to whichever copy gives the smaller total squared distance.
					ain = atomIn[drsq0 > drsq1 ? 1 - i : i];
				} else {
					ain = attachAtomIndex == attachAtom1Idx ? atomIn[0]
							: attachAtomIndex == attachAtom2Idx ? atomIn[1]
									: null;
				}

				if (ain != null) {
					final MolBond b = new MolBond(atomOut, ain, 1);
					parentMol.add(b);
				}
			}

			for (int i = 0; i < multiplier - 1; i++) {
				for (int j = 0; j < expandedCloneParts[i].getAtomCount(); j++) {
					final MolAtom a = expandedCloneParts[i].getAtom(j);
					 sgroupGraph.add(a);
					 atomSet.add(a);
					 if (a instanceof SgroupAtom) {
						 addChildSgroup(((SgroupAtom)a).getSgroup());
					 }
					 for (Sgroup sg = getParentSgroup(); sg != null; sg = sg.getParentSgroup()) {
						 sg.add(a);
					 }
				}
				for (int j = 0; j < expandedCloneParts[i].getBondCount(); j++) {
					 sgroupGraph.add(expandedCloneParts[i].getBond(j));
				}
			}
			expandedState = true;
			if (getXState() != 1 && (opts & 1) != 0) {
				super.setXState0(0);
				success = true;
			} else {
				success = super.expand(opts);
			}
		}
		if ((opts & 4) == 0) {
			for (int i = 0; i < getChildSgroupCount(); i++) {
				final Sgroup sg = getChildSgroup(i);
				if (sg instanceof Expandable) {
					success = ((Expandable)sg).expand(opts) || success;
				}
			}
		}
		return success;
	}
	
	/**
	 * Returns true if the given group has child Sgroups.
	 */
	private boolean hasChildSgroup(Sgroup parentSg) {
		if (parentSg.getChildSgroupCount() > 0) {
			return true;
		}
		return false;	
	}

	
	private MoleculeGraph[] createMultipliedUnitArray(
		MoleculeGraph[] clones) {
		
		// Slot 1 holds the group graph itself, and slot 0 and slots 2 and up hold clones;
		// setCoordsForExpand keeps slot 1 fixed and shifts the others by (i - 1) times the shift
		// vector.
		final MoleculeGraph[] units = new MoleculeGraph[multiplier];
		units[0] = clones[0];
		units[1] = sgroupGraph;
		for (int i = 2; i < multiplier; i++) {
			units[i] = clones[i-1];
		}
		return units;
	}
	
	private void multiplyGraphToParentMolecule(MoleculeGraph parentMol, boolean useSavedIndices) {
		
		if (!areClonedPartsUpToDate()) {
			expandedCloneParts = new SelectionMolecule[multiplier - 1];
			for (int i = multiplier - 2; i >= 0; i--) {
				SelectionMolecule m = sgroupGraph.clone();
				expandedCloneParts[i] = m;
			}
		}		
		
		for (int i = multiplier - 2; i >= 0; i--) {
			SelectionMolecule m = expandedCloneParts[i];
			if (useSavedIndices) {
				for (int j = 0; j < m.getAtomCount(); j++) {
					// Indices were saved in reverse removal order, so unit i's atom j is read from
					// the end of that unit's block; with 3 atoms per unit, unit 0 reads entries 2,
					// 1, 0.
					final int k = savedAtomIndices[(i + 1) * sgroupGraph.getAtomCount() - j - 1];
					parentMol.insertAtom(k, m.getAtom(j));
				}
				parentMol.fuse(m);
			} else {
				parentMol.fuse(m);
			}
		}
	}
	
	/**
	 * Checks if the content of the clone is equal with the content of the multiple sgroup (sgroupgraph)
	 */
	private boolean areClonedPartsUpToDate() {
		if (expandedCloneParts == null) {
			return false;
		}
		// An expanded group's clones are its own atoms, so they count as current without
		// comparison.
		if (expandedState) {
			return true;
		}
		if (expandedCloneParts.length != multiplier - 1) {
			return false;
		}
		if (sgroupGraph.getAtomCount() != expandedCloneParts[0].getAtomCount()) {
			return false;
		}
		// Each unit atom is compared to the first clone ignoring coordinates, so moved atoms alone
		// do not force new clones.
		for (int i = 0; i < sgroupGraph.getAtomCount(); i++) {
			DefaultAtomDiffer atomDiffer = new DefaultAtomDiffer();
			atomDiffer.ignoreCoordinates(true);
			String diff = atomDiffer.diff(sgroupGraph.getAtom(i), expandedCloneParts[0].getAtom(i));
			if (diff != null) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Starting from an atom of the group, finds the nearest terminal atom
	 * (an atom with a single bond) within the group graph.
	 *
	 * @param atom an attachment atom of the multiple sgroup
	 * @return index in sgroupGraph of the determined terminal atom of the chain or -1 if none is found
	 */
	private int findOtherChainEnd(MolAtom atom) {
		Set<MolAtom> alreadyProcessed = new HashSet<MolAtom>();
		Queue<MolAtom> queue = new LinkedList<MolAtom>();
		queue.add(atom);
		
		while (!queue.isEmpty()) {
			MolAtom currentAtom = queue.poll();
			if (currentAtom.getBondCount() == 1) {
				return sgroupGraph.indexOf(currentAtom);
			}
			
			alreadyProcessed.add(currentAtom);
			
			for (MolBond bond : currentAtom.bonds()) {
				MolAtom otherAtom = bond.getOtherAtom(currentAtom);
				if (sgroupGraph.contains(otherAtom) && !alreadyProcessed.contains(otherAtom)) {
					queue.add(otherAtom);
				}
			}			
		}
		return -1;
	}

	
	private void updateAttachAtomsForExpand() {
		final SelectionMolecule g = sgroupGraph;

		/* We want attachAtoms to be duplicates where the bonds
		 * are crossing the sgroup boundary, so that if we want to
		 * add a bond which was originally outside the sgroup, we
		 * can do so.
		 */
		final ArrayList<MolAtom> av = new ArrayList<MolAtom>();
		for (int i = 0; i < g.getAtomCount(); i++) {
			final MolAtom a = g.getAtom(i);
			int j;
			for (j = 0; j < attachAtoms.length && attachAtoms[j] != a; j++) {
			}
			if (j == attachAtoms.length) { // not an attach atom
				final int n = getRepeatingUnitAttach(a, null);
				for (int k = 0; k < n; k++) {
					av.add(a);
				}
			}
		}
		for (int i = 0; i < attachAtoms.length; i++) {
			av.add(attachAtoms[i]);
		}
		av.toArray(attachAtoms = new MolAtom[av.size()]);
	}

	/**
	 * Set coordinates for expanded multiple Sgroup.
	 * @param units  the repeating units; units[1] is the sgroup graph,
	 *   the other elements are its clones with the same internal structure
	 * @param ix index of the unit whose coordinates are preserved
	 * @param k0  index in units[ix] of the first attachment atom
	 *   or -1 if not attachment atom (no attachment atoms if there
	 *   are no crossing bonds)
	 *   Note: k0 and k1 may be the same if it was a 3 way connection.
	 * @param k1  index in units[ix] of the second attachment atom
	 *   or -1 if not attachment atom
	 */
	private void setCoordsForExpand(MoleculeGraph units[], int ix, int k0, int k1, 
		ExternalParts externalParts) {

		MolAtom a0 = k0 >= 0 ? units[ix].getAtom(k0) : null;
		MolAtom a1 = k1 >= 0 ? units[ix].getAtom(k1) : null;

		DPoint3 p0 = getAttachmentLocation(k0, units[1], externalParts);
		DPoint3 p1 = getAttachmentLocation(k1, units[1], externalParts);

		double shiftx, shifty, shiftz;
		if (a0 == a1) {

			/* If a0 == a1 it is either and invalid selection, or the selection is 
			 * bonded to exactly one atom (e.g. a methyl group) and this atom
			 * is not bonded to any atoms outside selection. In this case we don't
			 * have to ensure same bond length between atom a1 (in units[0]) and
			 * atom connected to it (units[1]). 
			 * 
			 * The units are placed 1.54 apart along the x axis.
			 */
			
			double minx = Double.MAX_VALUE;
			double maxx = -Double.MAX_VALUE;
			for (int i = 0; i < units[ix].getAtomCount(); i++) {
				final MolAtom a = units[ix].getAtom(i);
				final double x = a.getX();
				if (x < minx) {
					minx = x;
				}
				if (x > maxx) {
					maxx = x;
				}
			}
			// The units are spaced by the unit width plus a 1.54 gap; for example, atoms spanning
			// x from 0 to 2 give a shift of 3.54.
			final double w = maxx - minx + 1.54;
			shiftx = w;
			shifty = 0.0;
			shiftz = 0.0;
		} else { // two distinct ends of selection are connected to external atoms
			final double r01x = p1.x - p0.x;
			final double r01y = p1.y - p0.y;
			final double r01z = p1.z - p0.z;
			final double r01 = Math.sqrt(r01x*r01x + r01y*r01y + r01z*r01z);
			// The two attachment points coincide, so no direction can be derived and the
			// coordinates are left unchanged.
			if (r01 == 0.0) {
				return;
			}
			shiftx = r01x;
			shifty = r01y;
			shiftz = r01z;
		}		
		for (int i = 0; i < units.length; i++) {
			if (i == ix) {  // all other units' coordinates are propagated from coordinates of selection molecule
				continue;
			}
			for (int j = 0; j < units[i].getAtomCount(); j++) {
				final MolAtom ax = units[ix].getAtom(j);
				final MolAtom a = units[i].getAtom(j);
				a.setXYZ(ax.getX() + shiftx * (i - ix),
						 ax.getY() + shifty * (i - ix),
						 ax.getZ() + shiftz * (i - ix));
			}
		}
		
		/*
		 * The units are placed along the shift vector, so the fragments
		 * attached to the group from outside must be shifted too to keep
		 * the connections reasonable.
		 */
		if (k0 >= 0 && k1 >= 0) {
			MoleculeGraph m = getParentMolecule().getGraphUnion();
			int[] fragIds = m.getFragIds(1);
			ArrayList<Integer> usedFragIds = new ArrayList<Integer>();
			for (int i = 0; i < externalParts.externalAttachAtomsOut.length; i++) {
				int kout = m.indexOf(externalParts.externalAttachAtomsOut[i]);
				/* Atoms not found in the graph union get a fragment id
				 * of their own.
				 */
				int id;
				if (kout >= 0) {
					id = fragIds[kout];
				} else {
					// An atom outside the graph union gets an id past every real fragment id,
					// which matches no atom, so it causes no translation.
					id = fragIds.length;
				}
				Integer iid = new Integer(id);
				if (!usedFragIds.contains(iid)) {
					usedFragIds.add(iid);
					int kin = units[ix].indexOf(externalParts.externalAttachAtomsIn[i]);
					double dx = 0, dy = 0, dz = 0;
					boolean left = false, right = false;
					if (k0 == k1 && externalParts.externalAttachAtomsOut.length == 2) {
						// We have a 3 way connection.  We have to choose which
						// atom attaches on the left side and which one on the
						// right side.
						MolAtom ax0 = externalParts.externalAttachAtomsOut.length > 0 ? externalParts.externalAttachAtomsOut[0] : null;
						MolAtom ax1 = externalParts.externalAttachAtomsOut.length > 1 ? externalParts.externalAttachAtomsOut[1] : null;
						boolean back = false;
						if (ax0 != null && ax1 != null) {
							/* Take the vector between the two attach atoms.
							 * If it is parallell with the shift vector,
							 * then the atom with smaller index is at the
							 * left, else the one with greater index is at
							 * the left.
							 */
							back = (ax1.getX()-ax0.getX()) * shiftx +
								   (ax1.getY()-ax0.getY()) * shifty +
								   (ax1.getZ()-ax0.getZ()) * shiftz < 0;
						}
						// Depending on the sign of the dot product with the shift vector, external
						// atom 0 goes on the left and atom 1 on the right, or the reverse.
						left = !back && i == 0 || back && i == 1;
						right = !back && i == 1 || back && i == 0;
					} else {
						left = kin == k0;
						right = kin == k1;
					}
					if (left) {
						// Left fragments move with the first unit and right fragments with the
						// last, so their bonds stay near the attachment atoms.
						dx = -ix * shiftx;
						dy = -ix * shifty;
						dz = -ix * shiftz;
					}
					if (right) {
						dx = (units.length - ix - 1) * shiftx;
						dy = (units.length - ix - 1) * shifty;
						dz = (units.length - ix - 1) * shiftz;
					}
					translateFrag(m, fragIds, id, dx, dy, dz, units[ix]);
				}
			}
		}
	}

	private static void translateFrag(MoleculeGraph m, int[] fragIds, 
		int id, double dx, double dy, double dz, MoleculeGraph unit) {

		for (int j = 0; j < m.getAtomCount(); j++) {
			final MolAtom a = m.getAtom(j);
			if (fragIds[j] == id && !unit.contains(a)) {
				a.setXYZ(a.getX() + dx, a.getY() + dy, a.getZ() + dz);
			}
		}
	}

	private DPoint3 getAttachmentLocation(int k, MoleculeGraph u, ExternalParts externalParts) {
		if (k < 0) {
			return null;
		}
		MolAtom a = u.getAtom(k);

		if (externalParts.externalAttachAtomsIn == null || externalParts.externalAttachAtomsIn.length == 0) {
			return getAttachmentLocation0(a, u);
		}
		// The crossing bond's midpoint is used when this atom has one; otherwise a branch point at
		// 0.77 from the atom is used.
		int i = externalParts.externalAttachAtomsIn[0] == a ? 0 : 1;
		if (i >= externalParts.externalAttachAtomsIn.length) {
			return getAttachmentLocation0(a, u);
		}
		// midpoint of the crossing bond
		DPoint3 p0 = externalParts.externalAttachAtomsIn[i].getLocation();
		DPoint3 p1 = externalParts.externalAttachAtomsOut[i].getLocation();
		return new DPoint3((p0.x + p1.x) / 2, (p0.y + p1.y) / 2, (p0.z + p1.z) / 2);
	}

	private DPoint3 getAttachmentLocation0(MolAtom a, MoleculeGraph u) {
		int dim = u.getDim();
		if (dim == 2) {
			return AtomBranchCoords.branch2d(a, 0.77);
		} else if (dim == 3) {
			return AtomBranchCoords.branch3d(a, 0.77);
		} else {
			return a.getLocation();
		}
	}

	private void setCoordsForContract(List<Object> v) {
		MoleculeGraph m = getParentMolecule().getGraphUnion();
		int[] fragIds = m.getFragIds(1);
		ArrayList<Integer> usedFragIds = new ArrayList<Integer>();

		for (int i = 0; i < v.size(); i += 3) {
			// we reattach bonds between repeating unit atoms and 
			// third party atoms starting at coordinates of multiple 
			// superatom and shifting entire fragment accordingly.
			MolAtom aout = (MolAtom)v.get(i);
			MolAtom ain = (MolAtom)v.get(i + 1);
			final DPoint3 pin0 = (DPoint3)v.get(i + 2);
			// The external fragment is moved by the difference between the unit atom it will bond
			// to and the position of its former partner.
			double dx = ain.getX() - pin0.x;
			double dy = ain.getY() - pin0.y;
			double dz = ain.getZ() - pin0.z;

			int kout = m.indexOf(aout);
			if (kout != -1) {
				int id = fragIds[kout];
				Integer iid = new Integer(id);
				// Each fragment is moved only once, even when several bonds lead into it.
				if (!usedFragIds.contains(iid)) {
					usedFragIds.add(iid);

					for (int j = 0; j < m.getAtomCount(); j++) {
						final MolAtom a = m.getAtom(j);
						if (fragIds[j] == id && !sgroupGraph.contains(a)) {
							a.setXYZ(a.getX() + dx, a.getY() + dy, a.getZ() + dz);
						}
					}
				}
			}
		}
	}

	@Override
	public final boolean isExpanded() {
		return expandedState;
	}

	@Override
	public final boolean contract(final int opts) {
		if (!isVisible()) {
			throw new IllegalArgumentException("cannot contract invisible group");
		}
		boolean success = false;

		if ((opts & 4) == 0) {
			for (int i = 0; i < getChildSgroupCount(); i++) {
				final Sgroup sg = getChildSgroup(i);
				if (sg instanceof Expandable) {
					success = ((Expandable)sg).contract(opts) || success;
				}
			}
		}
		MoleculeGraph parentMol = getParentMolecule();

		if (expandedState) {
			final ArrayList<MolAtom> av = new ArrayList<MolAtom>();
			final ArrayList<MolBond> bv = new ArrayList<MolBond>(); 
			for (int i = getAtomCount() - 1; i >= 0; i--) {
				final MolAtom a = getAtom(i);
				final int n = getRepeatingUnitAttach(a, bv);
				for (int j = 0; j < n; j++) {
					av.add(a);
				}
			}
			av.toArray(attachAtoms = new MolAtom[av.size()]);

			final MolBond xbonds[] = findCrossingBonds();
			final MolAtom xatomsIn[] = getCrossingAtoms(xbonds);

			for (int i = 0; i < bv.size(); i++) {
				final MolBond b = bv.get(i);
				parentMol.removeBond(b);
			}
			for (int i = 0; i < xbonds.length; i ++) {
				parentMol.removeBond(xbonds[i]);
			}
			final List<Object> translateVec = new ArrayList<Object>();
			for (int i = 0; i < xbonds.length; i++) {
				// Expanded atoms are ordered unit by unit, so the index modulo the unit size maps
				// a crossing atom in any copy to its position in the repeating unit; for example,
				// index 7 with 3 unit atoms maps to position 1.
				final int kout = sgroupGraph.indexOf(xatomsIn[i]) % parentAtoms.length;
				final MolAtom aout = xbonds[i].getOtherAtom(xatomsIn[i]);
				MolAtom ain = null;
				for (int j = 0; j < attachAtoms.length; j++) {
					final int kin = sgroupGraph.indexOf(attachAtoms[j]);
					if (kout == kin) {
						ain = attachAtoms[j];
						break;
					}
				}
				if (ain != null) {
					translateVec.add(aout);
					translateVec.add(ain);
					translateVec.add(xatomsIn[i].getLocation());
				}
			}
			// One saved index is kept per atom removed on contraction, which is every group atom
			// outside the repeating unit.
			int savedatcount = getAtomCount() - parentAtoms.length;
			if (savedAtomIndices == null || savedAtomIndices.length != savedatcount) {
				savedAtomIndices = new int[savedatcount];
			}
			int isaved = 0;
			for (int i = getAtomCount() - 1; i >= 0; i--) {
				final MolAtom a = getAtom(i);
				if (!isRepeatingUnitAtom(a)) {
					// Atoms are removed from the highest index down so that the index i still
					// points at atom a in the group graph.
					atomSet.remove(sgroupGraph.getAtom(i));
					sgroupGraph.removeAtom(i);
					int k = parentMol.indexOf(a);
                    removeGroupedAtom(parentMol, a, null, 8);
					savedAtomIndices[isaved++] = k;
					for (Sgroup sg = getParentSgroup(); sg != null; sg = sg.getParentSgroup()) {
						removeAtom(sg, a, 0);
					}
				}
			}
			// Fewer atoms than expected were removed, so the array is trimmed to keep its length
			// equal to the number actually saved.
			if (savedatcount != isaved) {
				int[] tmp = new int[isaved];
				System.arraycopy(savedAtomIndices, 0, tmp, 0, isaved);
				savedAtomIndices = tmp;
			}
			if (parentMol.getDim() != 0) {
				setCoordsForContract(translateVec);
			}
			// reconnect the external atoms to the repeating unit
			for (int i = 0; i < translateVec.size(); i += 3) {
				final MolAtom aout = (MolAtom)translateVec.get(i);
				final MolAtom ain = (MolAtom)translateVec.get(i + 1);
				// Bonds to external atoms are recreated on the remaining repeating unit atoms
				// after their copies are removed.
				parentMol.add(new MolBond(ain, aout));
			}
			expandedState = false;

			success = super.contract(opts);
		}
		return success;
	}

	/**
	 * Determines whether this Sgroup is contracted or not.
	 *
	 * @return true if only a single representative of the expandable
	 * entity is shown, false if the expandable entity is actually
	 * duplicated to show its true composition
	 */
	public final boolean isContracted() {
		return !expandedState;
	}

	@Override
	public boolean isBracketVisible() {
		return !expandedState;
	}

	@Override
	public String toString(final int opts) {
		StringBuffer sb = new StringBuffer(super.toString(0));
		sb.append("[" + getMultiplier() + "*" + parentAtoms.length + "a,");
		sb.append(isExpanded() ? 'X' : 'C');
		if ((opts & 1) != 0) {
			sb.append("\n" + getAtomSymbolListAsString(parentAtoms));
			sb.append("\n" + getAtomSymbolListAsString(sgroupGraph.getAtomArray()));
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Used by serialization subsystem. const is for version, be
	 * careful when updating.
	 */
	private void writeObject(final ObjectOutputStream oos) throws IOException {
		final byte VERSION = 1;
		oos.writeByte(VERSION);
		oos.writeInt(multiplier);
		oos.writeInt(parentAtoms.length);
		for (int i = 0; i < parentAtoms.length; i++) {
			oos.writeObject(parentAtoms[i]);
		}
		oos.writeInt(attachAtoms.length);
		for (int i = 0; i < attachAtoms.length; i++) {
			final MolAtom a = attachAtoms[i];
			// Attach atoms are written as indices into parentAtoms, and readObject resolves them
			// against that array.
			for (int j = 0; j < parentAtoms.length; j++) {
				if (parentAtoms[j] == a) {
					oos.writeInt(j);
					break;
				}
			}
		}
		oos.writeBoolean(expandedState);

		// BEGIN VERSION 1 extension
		boolean areClonedPartsUpToDate = areClonedPartsUpToDate();
        oos.writeBoolean(areClonedPartsUpToDate);
        if (areClonedPartsUpToDate) {
            oos.writeInt(expandedCloneParts.length);
            for (int i = 0; i < expandedCloneParts.length; i++) {
                oos.writeObject(expandedCloneParts[i]);
            }
        }
		// END VERSION 1 extension
	}

	/**
	 * Used by serialization subsystem.
	 */
	private void readObject(final ObjectInputStream ois)
			throws ClassNotFoundException, IOException {

		// Only version 1 fields follow the common fields, and higher versions are rejected.
		final int version = ois.readByte();
		if (version > 1) {
			throw new IOException("Cannot deserialize multiple Sgroup with future version (" + version + ")");
		}
		multiplier = ois.readInt();
		int n = ois.readInt();
		parentAtoms = new MolAtom[n];
		for (int i = 0; i < n; i++) {
			parentAtoms[i] = (MolAtom)ois.readObject();
		}
		n = ois.readInt();
		attachAtoms = new MolAtom[n];
		for (int i = 0; i < n; i++) {
			final int j = ois.readInt();
			attachAtoms[i] = parentAtoms[j];
		}
		expandedState = ois.readBoolean();
		
		// BEGIN VERSION 1 extension
		if (version >= 1) {
		    boolean  areClonedPartsUpToDate = ois.readBoolean();
		    if (areClonedPartsUpToDate) {
                int clonePartsSize = ois.readInt();
                expandedCloneParts = new SelectionMolecule[clonePartsSize];
                for (int i = 0; i < expandedCloneParts.length; i++ ) {
                    expandedCloneParts[i] = (SelectionMolecule)ois.readObject();
                }
		    }
		}
		// END VERSION 1 extension
	}

}

/*
 * Switches a group of atoms between an expanded form, where its atoms and bonds sit in the parent
 * molecule, and a contracted form, where one SgroupAtom stands in for them and carries the
 * crossing bonds. Attachment points, held in an AttachmentPointContainer, tie group atoms to
 * crossing bonds by order number and may carry leaving-group atoms; most attachment-point methods
 * check membership and ownership and then delegate to the container. expand removes the superatom,
 * reinserts the group atoms (at remembered indices when savedAtomIndices still fit), restores
 * group and crossing bonds and may recompute coordinates; contract does the reverse and records
 * those indices. Both keep the chain of parent S-groups in step by swapping the superatom and the
 * group atoms. Custom serialization writes a version byte, the attachment points, the superatom,
 * the state flag and the saved indices.
 */
package beldetia.struc.sgroup;

import beldetia.core.calculations.SuperatomSgroupCoords;
import beldetia.core.structure.AbbreviationForBuilder;
import beldetia.struc.BondType;
import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MolBondUtil;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.MoleculeUtil;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.util.atomutil.LeavingAtomUtil;

import com.beldetia.common.annotations.PublicAPI;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * A superatom is a graph, that consists at least one atom and this atom has
 * bond(s) to atom(s) out of this graph.
 * 
 *
 */
@PublicAPI
public class SuperatomSgroup extends Sgroup
implements Expandable, AbbreviationForBuilder<Integer> {

	private static final long serialVersionUID = 2968529752634209305L;

	/**
	 * Used by setSgroupGraph when it looks for the group atom that sits at the superatom's
	 * position; x, y and z must each differ by less than this.
	 */
	private static final double COORD_TOLERANCE = 1e-5;

	/**
	 * The atom that stands for the whole group in the parent molecule while contracted; it is
	 * transient, so writeObject and readObject store it explicitly.
	 */
	transient SgroupAtom superAtom = new SgroupAtom(this);
	/**
	 * True while the group atoms are in the parent molecule; isExpanded, isContracted and
	 * hasBrackets all read it, and writeObject stores it.
	 */
	private transient boolean expandedState = false;

	/**
	 * Parent-molecule indices of the group atoms, recorded in group order at the last contract;
	 * expand reuses them only if they pass its consistency check, otherwise it appends the atoms.
	 */
	private transient int[] savedAtomIndices = null;

	/**
	 * Attachment points keyed by order; readObject rebuilds it from the stream before anything
	 * else.
	 */
	AttachmentPointContainer apContainer = new AttachmentPointContainer();
	
	
	/**
	 * Creates the group in expanded state.
	 */
	public SuperatomSgroup(Molecule parent){
		this(parent, true);
	}

	/**
	 * The flag sets expandedState and also picks the value handed to the superclass constructor.
	 */
	public SuperatomSgroup(Molecule parent, boolean expanded) {
		super(parent, SgroupType.SUPERATOM, expanded ? 1 : 2);
		expandedState = expanded;
	}

	/**
	 * Copy constructor: the superatom is looked up first in the copied parent S-group, then in the
	 * new molecule through atomIndexMap, and cloned only if neither holds it; it throws when the
	 * two lookups find different atoms.
	 */
	protected SuperatomSgroup(SuperatomSgroup sg, Molecule m, Sgroup psg, int[] atomIndexMap) {
		super(sg, m, psg, atomIndexMap);

		// Atoms without an owning superatom group are given this copy, so that addAttachmentPoint
		// in cloneAttachmentPoints accepts them.
		for (MolAtom atom: sgroupGraph.getAtomArray()) {
            if (atom.getAttachParentSgroup() == null) {
                atom.setAttachParentSgroup(this);
            }
		}
		
		superAtom = null;
		if (psg != null) {
			// The original superatom's index in the original parent S-group picks the atom at the
			// same index in the copied parent S-group.
			int k = sg.getParentSgroup().indexOf(sg.superAtom);
			if (k >= 0) {
				superAtom = (SgroupAtom) psg.getAtom(k);
			}
		}

		expandedState = sg.expandedState;

		if (m != null) {
			MoleculeGraph p = sg.getParentMolecule();
			int k = (p != null ? p.indexOf(sg.superAtom) : -1);
			
			// atomIndexMap maps new indices to old ones, so j is the new index whose entry equals
			// the old index k; for a map {5, 2, 7} and k = 2, j becomes 1. Without a map, old and
			// new indices are taken to be equal.
			int j = -1;
			if (k >= 0) {
				if (atomIndexMap != null) {
					for (int i = 0; i < atomIndexMap.length; ++i) {
						if (atomIndexMap[i] == k) {
							j = i;
							break;
						} 
					}
				} else {
					j = k;
				}
			}
			if (j >= 0) {
				SgroupAtom sa2 = (SgroupAtom) m.getAtom(j);
				// The atom found in the new molecule is rebound to this copy before the
				// consistency check.
				sa2.sgroup = this;
				// check
				if (superAtom != null && superAtom != sa2) {
					throw new IllegalStateException("superatom in parent S-group is different than " +
							"superatom in parent molecule");
				}
				superAtom = sa2;
			} 
		}
		
		// Neither lookup found a superatom, so a standalone clone is made.
		if (superAtom == null) {
			superAtom = sg.superAtom.cloneFromSgroupCopy();
		}

		superAtom.sgroup = this;

		// These run last because cloneAttachmentPoints resolves atoms and bonds through the
		// already copied graph and superatom.
		copySavedAtomIndices(sg);
		cloneAttachmentPoints(sg);
	}

	private void copySavedAtomIndices(SuperatomSgroup sg) {
		int[] origSavedAtomindices = sg.savedAtomIndices;
		if (origSavedAtomindices != null) {
			// A separate array, so contracting one group never overwrites the other's saved
			// indices.
			savedAtomIndices =  java.util.Arrays.copyOf(origSavedAtomindices, origSavedAtomindices.length);
		}
	}

	/**
	 * Maps each attachment point by its atom's index in the original group; the bond is matched by
	 * its position in the atom's bond list when expanded, or in the superatom's bond list when
	 * contracted, in which case SuperatomSgroupUtil.findCrossingBond is also given both bonds.
	 */
	private void cloneAttachmentPoints(SuperatomSgroup sg) {
		for (int i = 0; i < sg.getAttachmentPointCount(); i++) {
			AttachmentPoint ap = sg.apContainer.get(i);
			MolAtom atom = ap.getAtom();
			int atomIndex = sg.indexOf(atom);
			MolAtom cloneAtom = getAtom(atomIndex);
			MolBond bond = ap.getBond();
			MolBond cloneBond = null;
			if (bond != null) {
				if (isExpanded()) {
					int index = atom.indexOf(bond);
					if (index != -1) {
						cloneBond = cloneAtom.getBond(index);
					}
					this.addAttachmentPoint(cloneAtom, ap.getOrder(), cloneBond);
				} else {
					this.addAttachmentPoint(cloneAtom, ap.getOrder());
					int index = sg.superAtom.indexOf(bond);
					// The copied superatom may have fewer bonds than the original, so the index is
					// checked against its bond count before use.
					if (index != -1 && this.superAtom.getBondCount() > index) { // then crossing bond is in the superatom
						cloneBond = this.superAtom.getBond(index);
						this.apContainer.get(getAttachmentPointCount() - 1).setBond(cloneBond);
						SuperatomSgroupUtil.findCrossingBond(bond, cloneBond, sg, this);
					}
				}
			} else {
				// Points without a bond go straight into the container, bypassing the membership
				// and ownership checks of addAttachmentPoint.
				this.apContainer.addAttachmentPoint(cloneAtom, ap.getOrder());
			}
		}
	}

	public final SgroupAtom getSuperAtom() {
		return superAtom;
	}

	@Deprecated
    public final MolAtom [] getAttachAtoms() {
        return getBoundAttachAtoms();
    }
	
	/**
	 * Only while contracted: collects the atom of every point that has a bond, in
	 * getAttachmentPoints order, so an atom with two bound points appears twice; in expanded state
	 * the array is empty.
	 */
	public final MolAtom [] getBoundAttachAtoms() {
	    List<MolAtom> tmp = new ArrayList<MolAtom>();
	    if (isContracted()) {
	        List<AttachmentPoint> sortedAttachmentPoints = getAttachmentPoints();
	        for (AttachmentPoint ap: sortedAttachmentPoints) {
	            if (!ap.isFree()) {
	                tmp.add(ap.getAtom());
	            }
	        }
	    }
	    MolAtom[] bondedAttachAtoms = new MolAtom[tmp.size()];
	    return tmp.toArray(bondedAttachAtoms);
	}
	
	@Deprecated
	public final MolAtom[] getFreeLegalAttachAtoms(){
		return getFreeAttachAtoms();
	}
	
	/**
	 * Copies the container's list into a new array of the same size.
	 */
	public final MolAtom[] getFreeAttachAtoms(){
		List<MolAtom> freeAtoms = apContainer.getFreeAttachAtoms();
		MolAtom[] freeAAs = new MolAtom[freeAtoms.size()];
		freeAtoms.toArray(freeAAs);
		return freeAAs;
	}

	@Deprecated
	public final boolean isFreeLegalAttachAtom(MolAtom a){
		return isFreeAttachAtom(a);
	}
	
	public final boolean isFreeAttachAtom(MolAtom a){
		return apContainer.isFreeAttachAtom(a);
	}
	
	@Deprecated
	public final MolAtom[] getLegalAttachAtoms(){
		return getAllAttachAtoms();
	}
	
	public final MolAtom[] getAllAttachAtoms(){
		return apContainer.getAllAttachAtoms();
	}
	
	@Deprecated
	public final boolean isLegalAttachment(MolAtom atom){
		return isAttachmentAtom(atom);
	}
	
	public final boolean isAttachmentAtom(MolAtom a){
		return apContainer.isAttachmentAtom(a);
	}

	@Deprecated
    public void updateAttachmentPoints(){
		// In expanded state the method returns at once without touching the container.
		if (isExpanded()){
			// updateAttachmentPoints in expanded SA-s make not difference, so leave it
			return;
		}
	
		// While contracted, superatom bonds that no point holds are handed in turn to the free
		// orders, the first such bond to the first free order; with fewer free points than such
		// bonds, NoFreeAttachmentPointException is thrown before anything changes.
		int bondCount = superAtom.getBondCount();
		int numOfCrossingBonds = getBoundAttachAtoms().length;
		if (numOfCrossingBonds == 0 && bondCount == 0){
			return;
		}
		
		
		ArrayList<MolBond> nonAddedCrossingBonds = new ArrayList<MolBond>();
		for (int i = 0; i < superAtom.getBondCount(); i++){
			MolBond crossingBond = superAtom.getBond(i);
			if (apContainer.getAttachmentPointOrder(crossingBond) == -1){
				nonAddedCrossingBonds.add(crossingBond);
			}
		}
	
		if (nonAddedCrossingBonds.size() > 0) {
			if (getFreeAttachmentPointCount() < nonAddedCrossingBonds.size()) {
				throw new NoFreeAttachmentPointException("There are not enough free attachment point.");
			}
			List<Integer> freeOrders = getFreeAttachmentPointOrders();
			for (int i = 0; i < nonAddedCrossingBonds.size(); i++) {
				SuperatomSgroupUtil.setCrossingBond(this, freeOrders.get(i), nonAddedCrossingBonds.get(i));
			}
		}
    }

	@Override
    public SelectionMolecule getSgroupGraph(){
		SelectionMolecule smol = super.getSgroupGraph();
		int n = Math.min(getBoundAttachAtoms().length, smol.getAtomCount());
		for (int i = 0; i < n; ++i) {
			MolAtom a = getBoundAttachAtoms()[i];
			int j = smol.indexOf(a);
			if (j < 0){
				throw new IllegalStateException("invalid SuperatomSgroup: attachment atom is not in the graph");
			}
			if (i < j){
				smol.swapAtoms(i, j);
			}
		}
		return smol;
	}

	
	@Deprecated
	public SelectionMolecule getParentSgroupGraph() {
		return sgroupGraph;
	}

	@Override
	public void setSgroupGraph(SelectionMolecule smol) {
		apContainer.removeAllAttachmentPoints();
		super.setSgroupGraph(smol);
		for (int i = 0; i < smol.getAtomCount(); ++i) {
			MolAtom atom = smol.getAtom(i);
			SuperatomSgroup sasgParent = this;
			MoleculeGraph parent = atom.getParent();
			if (parent instanceof Molecule) {
				sasgParent = MoleculeUtil.getSmallestParentSuperatomSgroupOfAtom((Molecule) parent, atom);
			}
			smol.getAtom(i).setAttachParentSgroup(sasgParent == null ? this : sasgParent);
		}

		if (isContracted()) {
			int n = superAtom.getBondCount();
			MolAtom doubleapo_atom = null;
			List<AttachmentPoint> attachmentList = new ArrayList<AttachmentPoint>();
			for (int i = 0; i < smol.getAtomCount(); ++i) {
				MolAtom a = smol.getAtom(i);
				// Attach flag 1 or 2 names one order, and 3 marks an atom that holds both orders 1
				// and 2, as in readObject and add.
				int f = a.getAttach();
				if (f == 3) {
					doubleapo_atom = a;                                
				} else if (f == 1 || f == 2) {
				    attachmentList.add(apContainer.getAttachmentPoint(f));
				}
			}

			// With no atom flagged 3, exactly two superatom bonds and a list that doesn't match
			// them, one atom is chosen to hold both: the only atom of a one-atom graph, or the
			// only atom at the superatom's coordinates; zero or several matches leave none chosen.
			if (doubleapo_atom == null && attachmentList.size() != n && n == 2) {
				if (smol.getAtomCount() == 1) {
					doubleapo_atom = smol.getAtom(0);
				} else {
					int nsameloc = 0;
					for (int i = 0; i < smol.getAtomCount(); ++i) {
						MolAtom aa = smol.getAtom(i);
						if (Math.abs(aa.getX() - superAtom.getX()) < COORD_TOLERANCE
								&& Math.abs(aa.getY() - superAtom.getY()) < COORD_TOLERANCE
								&& Math.abs(aa.getZ() - superAtom.getZ()) < COORD_TOLERANCE) {
							nsameloc++;
							doubleapo_atom = aa;
						}                            
					}
					if (nsameloc != 1) {
						doubleapo_atom = null;
					}
				}
			}

			setSgroupBondsToAttachmentPoints(smol, doubleapo_atom, attachmentList);
		} else {
			// In expanded state the points come from the crossing bonds found in the molecule
			// instead of from attach flags.
			calculateAttachmentPoints();
		}
	}

	/**
	 * Takes the first case that applies: a non-empty list as long as the bond count pairs bond i
	 * with point i; an atom holding both orders gets orders 1 up to the bond count with bond i on
	 * order i+1; more bonds than atoms puts every order on the first atom; otherwise a long enough
	 * list is sorted, and the last resort is fallBack.
	 */
	private void setSgroupBondsToAttachmentPoints(SelectionMolecule smol, MolAtom doubleapo_atom, List<AttachmentPoint> attachmentList) {
		int bondCount = superAtom.getBondCount();
	    if (attachmentList.size() != 0 && attachmentList.size() == bondCount) {
			for (int i = 0; i < bondCount; ++i){
			    attachmentList.get(i).setBond(superAtom.getBond(i));
			}
	    } else if (doubleapo_atom != null){
			removeAttachmentPoints(doubleapo_atom);
			// Orders 1 and 2 always go to the atom holding both; orders from 3 up are added only
			// when there are three or more bonds.
			for (int i = 0; i < 2; ++i) {
			    addAttachmentPoint(doubleapo_atom, i+1);
			}
			for (int i = 2; i < bondCount; ++i) {
			    addAttachmentPoint(doubleapo_atom, i+1);
			}
			for (int i = 0 ; i < bondCount; ++i) {
			    AttachmentPoint ap = apContainer.getAttachmentPoint(i+1);
			    ap.setBond(superAtom.getBond(i));
			}
	    } else if (bondCount > smol.getAtomCount()) {
			MolAtom atom = smol.getAtom(0);
			removeAttachmentPoints(atom);
			for (int i = 0; i < bondCount; i++) {
			    apContainer.addAttachmentPoint(atom, i+1, superAtom.getBond(i));
			}
	    } else if (attachmentList.size() >= bondCount) {
			atomsWithAttachmentFirstAssignment(bondCount, attachmentList);
	    } else {
			fallBack(smol, bondCount);
	    }
	}

	/**
	 * Sorts by AttachmentPoint's natural ordering, then gives bond i to the i-th point; points
	 * past the bond count keep their bonds.
	 */
	private void atomsWithAttachmentFirstAssignment(int bondCount, List<AttachmentPoint> attachmentList){
		Collections.sort(attachmentList);
	    for (int i = 0; i < bondCount; ++i) { 
	    	AttachmentPoint ap = attachmentList.get(i);
    		ap.setBond(superAtom.getBond(i));
	    }
	}
	
	/**
	 * Reached only when the bond count is at most the atom count, so smol.getAtom(i) stays in
	 * range; bond i goes to the first existing order of atom i, or to a new point at the first
	 * unused order when atom i has none.
	 */
	private void fallBack(SelectionMolecule smol, int bondCount){
	    for (int i = 0; i < bondCount; ++i) { 
			MolAtom atom = smol.getAtom(i);
			
			List<Integer> orders = getAttachmentPointOrders(atom);
	        if (orders.size() > 0) {
				AttachmentPoint ap = apContainer.getAttachmentPoint(orders.get(0));
				ap.setBond(superAtom.getBond(i));
			} else {
				addAttachmentPoint(
					atom, 
					apContainer.getFirstUnusedAttachmentPointOrder(), 
					superAtom.getBond(i)
				);
	        }
	    }
	}

	@Override
	protected Sgroup cloneSgroup(Molecule m, Sgroup psg, int[] atomIndexMap) {
		return new SuperatomSgroup(this, m, psg, atomIndexMap);
	}

    @Override
	public final void setAtom(int i, MolAtom a){
		MolAtom orig = sgroupGraph.getAtom(i);
		super.setAtom(i, a);
		for (int j = 0; j < getAttachmentPointCount(); ++j){
			if (orig.equals(apContainer.get(j).getAtom())){
				apContainer.get(j).setAtom(a);
			}
		}
	}
	
	@Override
	protected final void removeAtom(MolAtom atom, int opts) {
		removeAttachmentPoints(atom, true);
		if (atom.getAttachParentSgroup() == this) {
		    SuperatomSgroup appropParent = findNextParentSuperatomSgroup();
		    atom.setAttachParentSgroup(appropParent);
		}
		super.removeAtom(atom, opts);

	}

	/**
	 * Walks up the parent chain and stops at the first superatom group or at the top.
	 */
	private SuperatomSgroup findNextParentSuperatomSgroup() {
		Sgroup sgroup;
		for (sgroup = parentSgroup; sgroup != null && !(sgroup instanceof SuperatomSgroup); sgroup = sgroup.getParentSgroup());
		return sgroup == null ? null : (SuperatomSgroup) sgroup;
	}

	@Override
	public final void removeBond(MolBond bond) {
		super.removeBond(bond);
		int j = superAtom.indexOf(bond);
		if (j >= 0) {
			superAtom.removeConnection(j);
		}
	}

	@Override
	public MolBond[] findCrossingBonds(){
		MolBond[] xbonds;
		if (isExpanded()){
			xbonds = super.findCrossingBonds();
		} else {
			xbonds = new MolBond[superAtom.getBondCount()];
			for (int i = 0; i < xbonds.length; ++i){
				xbonds[i] = superAtom.getBond(i);
			}
		}
		return xbonds;
	}

	@Override
	public MolAtom[] getCrossingAtoms(MolBond[] xbonds) {
		MolAtom[] atoms;
		if (isExpanded()){
			atoms = super.getCrossingAtoms(xbonds);
		} else {
			atoms = new MolAtom[xbonds.length];
			for (int i = 0; i < xbonds.length; ++i){
				atoms[i] = superAtom;
			}
		}
		return atoms;
	}
	
	/**
	 * Returns the atom of the first attachment point, or null if there are
	 * no attachment points.
	 * @return the atom of the first attachment point or null
	 */
	public MolAtom findAttachAtom() {
	    List<AttachmentPoint> ap = getAttachmentPoints();
	    if (ap.isEmpty()) {
	        return null;
	    }
	    // The first point in the order getAttachmentPoints returns.
	    return ap.get(0).getAtom();
	}

	@Override
	protected void transformByParent(CTransform3D t, boolean incg) {
		if (isExpanded()) {
			superAtom.transformAtomOnly(t, incg);
		} else {
			sgroupGraph.transform(t, incg);
		}
	}

	@Override
	public boolean hasBrackets() {
		return expandedState;
	}

	@Override
	public boolean hasAtom(MolAtom a) {
		if (super.hasAtom(a)) {
			return true;
		}
		if (a instanceof SgroupAtom) {
			SgroupAtom sa = (SgroupAtom) a;
			return sa.getSgroup() == this;
		}
		return false;
	}

	@Override
	public final boolean expand(int opts) throws IllegalArgumentException {
		boolean success = false;
		
	    if (isContracted()) {
			List<AttachmentPoint> attachmentAtoms = new ArrayList<AttachmentPoint>();
	        // Bound points of this and nested groups are gathered before the superatom is unbound,
	        // because unbind receives them.
	        SuperatomSgroupUtil.getBoundAttachmentPointsFromAllDepth(this, Arrays.asList(findCrossingBonds()), attachmentAtoms);
	        if (!isVisible()) {
	            throw new IllegalArgumentException("cannot expand invisible group");
	        }

	        Molecule parentMol = getParentMolecule();
			int i = parentMol.indexOf(superAtom);

			// Crossing bonds in attachment order, with their lengths taken now, so that coordinate
			// calculation can get the original lengths.
			MolBond[] xbonds = apContainer.getOrderedCrossingBonds();
			List<Double> xBondLength = getXBondLength(xbonds);
			superAtom.unbind(attachmentAtoms);
			expandedState = true;

			// Bond indexes are taken before the superatom leaves the molecule, so the crossing
			// bonds can later be reinserted where they were.
			int[] xbondi = MolBondUtil.getBondIndexes(xbonds, parentMol);
			// delete superatom from parent molecule
			removeGroupedAtom(parentMol, superAtom, null, 128);
			// remove superatom from parent sgroups
			for (Sgroup sg = this.getParentSgroup(); sg != null; sg = sg.getParentSgroup()) {
				removeAtom(sg, superAtom, 1);
			}
			
			// add group atoms (from superatom) back to parent molecule
			boolean useSavedIndices = false;
			// Walks the saved indices from last to first, checking each against the growing atom
			// count and raising ii, the superatom's old index, for each index before it. With the
			// superatom at 4 in a 10-atom molecule and saved {5, 9, 2}, index 2 raises ii to 5, 9
			// and 5 don't, and saved[0] equals 5, so the saved indices are used.
			if (savedAtomIndices != null) {
				useSavedIndices = true;
				int na = parentMol.getAtomCount();
				int ii = i;
				for (int j = savedAtomIndices.length - 1; j >= 0; --j) {
					int k = savedAtomIndices[j];
					if (k < 0 || k > na) {
						useSavedIndices = false;
						break;
					}
					if (k < ii) {
						ii++;
					}
					++na;
				}
				
				useSavedIndices &= savedAtomIndices.length != 0 && savedAtomIndices[0] == ii;
			}

			boolean selectedSgroup = superAtom.isSelected();
			// Each group atom takes the superatom's selection state; without usable saved indices
			// the first atom takes the superatom's index and the rest are appended.
			if (useSavedIndices) {
				for (int j = savedAtomIndices.length - 1; j >= 0; --j) {
					int k = savedAtomIndices[j];
					MolAtom atom = getAtom(j);
					atom.setSelected(selectedSgroup);
					MoleculeUtil.insertAtomWithoutBonds(parentMol, k, atom);
				}
			} else {
				if (getAtomCount() != 0) {
				    MolAtom atom = getAtom(0); 
	                atom.setSelected(selectedSgroup);
					parentMol.insertAtom(i, atom);
				}

				for (int j = 1; j < getAtomCount(); j++) {
				    MolAtom atom = getAtom(j);
					atom.setSelected(selectedSgroup);
					parentMol.add(atom);
				}
			}
			
			// add atoms to parent sgroups
			for (Sgroup sg = this.getParentSgroup(); sg != null; sg = sg.getParentSgroup()) {
				for (int j = 0; j < getAtomCount(); j++) {
					sg.add(getAtom(j));
				}
			}

			MoleculeGraph g = sgroupGraph;
			boolean dim = parentMol.getDim() != 0;                
			boolean leave = (opts & 2) == 0;
			// Coordinates are recomputed only when the molecule has a nonzero dimension and (opts
			// & 2) is zero, and this happens before the group bonds are added.
			if (parentMol.getDim() != 0
					&& (opts & 2) == 0) {
				calculateCoordinates(parentMol, xbonds, g, opts, false, null, xBondLength);
			}
			
			// add bonds of the group
			for (int j = 0; j < g.getBondCount(); ++j) {
				parentMol.add(g.getBond(j));
			}
			
			// Sorting by recorded index lets each insertBond land at its old position as earlier
			// bonds come back; a bond whose insertion throws is appended instead.
			orderBonds(xbonds, xbondi);
			for (int j = 0; j < xbondi.length; ++j) {
				try{
					parentMol.insertBond(xbondi[j], xbonds[j]);
				} catch(Throwable t){
				    parentMol.add(xbonds[j]);
				}
			}
			// Valence is checked on the attachment atoms only after all their bonds are back.
			for (int j = 0; j < attachmentAtoms.size(); j++) {
				attachmentAtoms.get(j).getAtom().valenceCheck();
			}
			
			// Points on the enclosing superatom group that referred to the removed superatom are
			// dropped before the superclass expand runs.
			removeSgroupAtomAttachmentPoints();
			expandedState = true;
			success = super.expand(opts);

			if (parentMol.getDim() != 0
					&& (opts & 2) == 0) {
				LeavingAtomUtil.setLeavingAtomCoordinates(this);
			}
		}
		
		// Children are expanded even when this group was already expanded, unless (opts & 4) is
		// set.
		if ((opts & 4) == 0) {
			for (int i = 0; i < getChildSgroupCount(); i++) {
			    Sgroup sg = getChildSgroup(i);
				if (sg instanceof Expandable) {
					success = ((Expandable) sg).expand(opts) || success;
				}
			}                
		}

		return success;
	}

	/**
	 * Lengths are kept in the same order as xbonds.
	 */
	private List<Double> getXBondLength(MolBond[] xbonds) {
		List<Double> bondLengths = new ArrayList<Double>();
		for(int i=0; i<xbonds.length; i++){            
			bondLengths.add(xbonds[i].getLength());
		}
		return bondLengths;
	}

	/**
	 * Selection-style sort of xbondi in ascending order, swapping xbonds in step so each bond
	 * keeps its index; {7, 3, 5} becomes {3, 7, 5} and then {3, 5, 7}.
	 */
	private void orderBonds(MolBond[] xbonds, int[] xbondi) {
		for (int zs = 0; zs < xbondi.length; ++zs) {
			for (int sz = zs; sz < xbondi.length; ++sz) {
				if (xbondi[sz] < xbondi[zs]) {
					int tmp = xbondi[zs];
					xbondi[zs] = xbondi[sz];
					xbondi[sz] = tmp;
		            swap(xbonds, zs, sz);
				}
			}
		}
	}

	/**
	 * Only an owning group that is itself a superatom group is searched; every point on it whose
	 * atom is this superatom is removed through the list's iterator.
	 */
	private void removeSgroupAtomAttachmentPoints() {
		Sgroup attachParentSgroup = superAtom.getAttachParentSgroup();
		if(attachParentSgroup instanceof SuperatomSgroup){
			Iterator<AttachmentPoint> it = ((SuperatomSgroup)attachParentSgroup).getAttachmentPoints().iterator();
			while(it.hasNext()){
				AttachmentPoint ap = it.next();
				if(ap.getAtom() == this.superAtom){
					it.remove();
				}
			}
		}
	}

	@Deprecated
	public final boolean expandOther(int opts, Molecule moltoexpand)
			throws IllegalArgumentException {
		boolean success = false;
	
		SuperatomSgroup sgtoexpand = (SuperatomSgroup)moltoexpand.getSgroup(0);
	
		if (isContracted()
				&& sgtoexpand != null
				&& sgtoexpand.isContracted()) {
			List<AttachmentPoint> attachmentAtoms = new ArrayList<AttachmentPoint>();
	        SuperatomSgroupUtil.getBoundAttachmentPointsFromAllDepth(this, Arrays.asList(findCrossingBonds()), attachmentAtoms);
			List<AttachmentPoint> otherAttachmentAtoms = sgtoexpand.apContainer.getBoundAttachmentPoints();
	
	        if (!isVisible() && !sgtoexpand.isVisible()) {
	            throw new IllegalArgumentException("cannot expand invisible group");
	        }
	
	        Molecule parentMol = getParentMolecule();
	        Molecule oParentMol = sgtoexpand.getParentMolecule();
			int i = parentMol.indexOf(superAtom);
	        int oi = oParentMol.indexOf(sgtoexpand.superAtom);
	        
			MolBond[] xbonds = superAtom.unbind(attachmentAtoms);
			MolBond[] oxbonds = sgtoexpand.superAtom.unbind(otherAttachmentAtoms);
			int[] xbondi = MolBondUtil.getBondIndexes(xbonds, parentMol);
			int[] oxbondi = MolBondUtil.getBondIndexes(oxbonds, oParentMol);
	
			removeGroupedAtom(parentMol, superAtom, null, 128);
			removeGroupedAtom(oParentMol, sgtoexpand.superAtom, null, 128);
	
			// remove superatom from parent sgroups
			for (Sgroup sg = getParentSgroup(); sg != null; sg = sg.getParentSgroup()) {
				removeAtom(sg, superAtom, 1);
			}
	
			boolean useSavedIndices = false;
			if (savedAtomIndices != null) {
				useSavedIndices = true;
				int na = parentMol.getAtomCount();
				int ii = i;
				for (int j = savedAtomIndices.length - 1; j >= 0; --j) {
					int k = savedAtomIndices[j];
					if (k < 0 || k > na) {
						useSavedIndices = false;
						break;
					}
					if (k < ii) {
						ii++;
					}
					++na;
				}
	
				useSavedIndices &= savedAtomIndices[0] == ii;
			}
			
			if (useSavedIndices) {
				for (int j = savedAtomIndices.length - 1; j >= 0; --j) {
					int k = savedAtomIndices[j];
					parentMol.insertAtom(k, getAtom(j));
				}
			} else {
				parentMol.insertAtom(i, getAtom(0));
				for (int j = 1; j < getAtomCount(); j++) {
					parentMol.add(getAtom(j));
				}
				
				oParentMol.insertAtom(oi, sgtoexpand.getAtom(0));
				for (int j = 1; j < sgtoexpand.getAtomCount(); j++) {
					oParentMol.add(sgtoexpand.getAtom(j));
				}
				
			}
	
			for (Sgroup sg = getParentSgroup(); sg != null; sg = sg.getParentSgroup()) {
				for (int j = 0; j < getAtomCount(); j++) {
					sg.add(getAtom(j));
				}
			}
	
			MoleculeGraph g = sgroupGraph;
			if (parentMol.getDim() != 0
					&& (opts & 2) == 0) {
				calculateCoordinates(parentMol, xbonds, g, opts, false, sgtoexpand.getSgroupGraph(), null);
			}
			
			for (int j = 0; j < g.getBondCount(); j++) {
				parentMol.add(g.getBond(j));
			}
	
			for (int j = 0; j < sgtoexpand.getSgroupGraph().getBondCount(); j++) {
				oParentMol.add(sgtoexpand.getSgroupGraph().getBond(j));
			}
	
			orderBonds(xbonds, xbondi);
			orderBonds(oxbonds, oxbondi);
	
			for (int j = 0; j < xbondi.length; ++j) {
				parentMol.insertBond(xbondi[j], xbonds[j]);
			}
	
			for (int j = 0; j < oxbondi.length; ++j) {
				oParentMol.insertBond(oxbondi[j], oxbonds[j]);
			}
	
			for (int j = 0; j < attachmentAtoms.size(); j++) {
				attachmentAtoms.get(j).getAtom().valenceCheck();
			}
			
			for (int j = 0; j < otherAttachmentAtoms.size(); j++) {
				otherAttachmentAtoms.get(j).getAtom().valenceCheck();
			}
			
			expandedState = true;
			
			removeSgroupAtomAttachmentPoints();
	
			success = super.expand(opts);
			sgtoexpand.expandedState = true;
		}
	
		return success;
	}

	@Override
	public final boolean isExpanded() {
		return expandedState;
	}

	@Override
	public final boolean contract(int opts) throws IllegalArgumentException {
		if(!isVisible()) {
			throw new IllegalArgumentException("cannot contract invisible group");
		}

		boolean success = false;
		
		if ((opts & 4) == 0) {
			for (int i = 0; i < getChildSgroupCount(); i++) {
			    Sgroup sg = getChildSgroup(i);
				if (sg instanceof Expandable && sg.isVisible()) {
					success = ((Expandable) sg).contract(opts) || success;
				}
			}
		}

		if (isExpanded()) {
			Molecule parentMol = getParentMolecule();
			
			addSgroupAtomAttachmentPoints();
			
			// Bonds and lengths are read while still expanded, because getOrderedCrossingBonds and
			// the bound-point search depend on the current form.
			MolBond[] xbonds = apContainer.getOrderedCrossingBonds();
			List<Double> xBondLength = getXBondLength(xbonds);
			expandedState = false;
			List<AttachmentPoint> boundAttachmentPoints = new ArrayList<AttachmentPoint>();
			SuperatomSgroupUtil.getBoundAttachmentPointsFromAllDepth(this, Arrays.asList(xbonds), boundAttachmentPoints);
			superAtom.bind(boundAttachmentPoints, xbonds);

			// Starts at the atom count and drops to the smallest index of any group atom; group
			// atoms at 3, 7 and 4 put the superatom at 3.
			int imin = parentMol.getAtomCount();
			// The array is reallocated only when its length no longer matches the group size;
			// every entry is overwritten below.
			if (savedAtomIndices == null || savedAtomIndices.length != getAtomCount()) {
				savedAtomIndices = new int[getAtomCount()];
			}
			
			// Snapshot of the bond order before removal, used to put crossing bonds back and to
			// sort the group's bonds into their original relative order.
			MolBond[] edgeOrder = parentMol.getBondArray();
			imin = removeAtomsFromMolecule(parentMol, xbonds, imin);

			// add superatom to parent molecule
			if (parentMol.getDim() != 0
					&& (opts & 2) == 0) {
				calculateCoordinates(parentMol, xbonds, null, 0, true, null, xBondLength);
			}
			
			// The superatom is inserted after coordinates are computed and is then added to every
			// parent S-group.
			parentMol.insertAtom(imin, superAtom);
			addSgroupAtomToSgroupHierarchy();

			for (int i = 0; i < xbonds.length; ++i) {
				parentMol.insertBondInOrder(xbonds[i], edgeOrder);
			}
			
			sgroupGraph.regenBonds();
			sgroupGraph.sortBondsAccordingTo(edgeOrder);
			expandedState = false;
			success = super.contract(opts);

			if (parentMol.getDim() != 0
					&& (opts & 2) == 0) {
				LeavingAtomUtil.setLeavingAtomCoordinates(this);
			}
		}

		return success;	
	}

	/**
	 * For nested SgroupAtoms in the graph, each bond to an atom outside the graph whose current
	 * attachment atom is a different atom gets a new point on the nested superatom at the first
	 * unused order; calculateAttachmentPoints then reconciles the rest.
	 */
	private void addSgroupAtomAttachmentPoints() {
		for (MolAtom atom: sgroupGraph.getAtomArray()) {

			List<MolBond> crossingBonds = new ArrayList<MolBond>();

			if (atom instanceof SgroupAtom) {
				for (MolBond bond : atom.bonds()) {
					if (!sgroupGraph.contains(bond.getOtherAtom(atom))) { // then it is a crossing bond
						crossingBonds.add(bond);
					}
				}

				for (MolBond bond : crossingBonds) {
					if (apContainer.getAttachmentAtom(bond) != null && apContainer.getAttachmentAtom(bond) != atom) {
						addAttachmentPoint(atom, apContainer.getFirstUnusedAttachmentPointOrder(), bond);
					}
				}
			}
		}
		
		calculateAttachmentPoints();
	}

	/**
	 * Delegates to SuperatomSgroupCoords: contracting uses the stored group graph and ignores g,
	 * opts and otherSgroup, while expanding uses g, the options and the other group and places
	 * atoms around the superatom.
	 */
	protected void calculateCoordinates(Molecule parentMol, MolBond[] xbonds, MoleculeGraph g, int opts, boolean isContract, SelectionMolecule otherSgroup, List<Double> xBondLength) {
		SuperatomSgroupCoords calculator = new SuperatomSgroupCoords();
		calculator.setMolecule(parentMol);
		calculator.setSgroupBonds(xbonds);
		if(isContract) {
			calculator.setSgroupGraph(sgroupGraph);
			calculator.contract(this);
		}
		else{
			calculator.setSgroupGraph(g);
			calculator.setOptions(opts);
			calculator.setOtherSgroup(otherSgroup);
			calculator.expand(this.getSuperAtom());
		}
	}

	private void addSgroupAtomToSgroupHierarchy() {
		// Adds the superatom to every ancestor S-group, nearest first.
		for (Sgroup sg = getParentSgroup(); sg != null; sg = sg.getParentSgroup()) {
			sg.add(superAtom);
		}
	}

	/**
	 * Each index is read just before that atom is removed, so later entries reflect earlier
	 * removals; expand therefore reinserts in reverse order. The return value is the smallest
	 * index seen that is non-negative.
	 */
	private int removeAtomsFromMolecule(Molecule parentMol, MolBond[] xbonds, int imin) {
		for (int i = 0; i < getAtomCount(); ++i) {
			MolAtom a = getAtom(i);
			int k = parentMol.indexOf(a);
			if (k >= 0 && k < imin) {
				imin = k;
			}
			
			removeGroupedAtom(parentMol, a, xbonds, 128);
			
			savedAtomIndices[i] = k;
			removeAtomFromSgroupHierarchy(a);
		}
		return imin;
	}

	private void removeAtomFromSgroupHierarchy(MolAtom atom) {
		// Each ancestor gets the superatom in place of the removed group atom.
		for (Sgroup sg = getParentSgroup(); sg != null; sg = sg.getParentSgroup()) {
			sg.replaceAtom(atom, superAtom, 2);
		}
	}

	public final boolean isContracted() {
		return !expandedState;
	}

	
	@Override
	public boolean isBracketVisible() {
		return false;
	}

	@Override
	public boolean isTotalSelected(MoleculeGraph sel) {
		if (sel == null || getAtomCount() == 0) {
			return false;
		} else if (isContracted()) {
			return sel.indexOf(superAtom) != -1;
		} else {
			int i = 0, nAtoms = getAtomCount();
			while (i < nAtoms && sel.indexOf(getAtom(i)) != -1) {
				++i;
			}
			return (i == nAtoms);
		}
	}

	@Override
	public boolean areChildSgroupsVisible() {
		return isExpanded() && super.areChildSgroupsVisible();
	}

	@Deprecated
    public void sortXBonds(){
		MolBond[] xbonds = findCrossingBonds();
		if(isExpanded()){
			MolAtom[] atoms = super.getCrossingAtoms(xbonds);
			sortBonds(atoms, xbonds);
		}
		else{
			List<AttachmentPoint> sortedAttachmentPoints = getAttachmentPoints();
			int k = 0;
			for(int i = 0;i<sortedAttachmentPoints.size();i++){
				AttachmentPoint attachmentPoint = sortedAttachmentPoints.get(i);
				for(int j = k;j<xbonds.length;j++){
					if(attachmentPoint.getBond() == xbonds[j]){
						swap(xbonds, k, j);
						k++;
					}
				}
			}
		}
		sortBondsInMol(getParentMolecule(), xbonds);
	}

	/**
	 * Fills, in molecule order, the slots holding any xbonds entry with xbonds in array order;
	 * bonds at positions 2 and 5 and xbonds [b5, b2] put b5 at 2 and b2 at 5, and other slots stay
	 * as they are.
	 */
	private static void sortBondsInMol(MoleculeGraph m, MolBond[] xbonds) {
		int n = m.getBondCount();
		int k = 0;
		for (int i = 0; i < n; ++i) {
			if (k >= xbonds.length) {
				break;
			}

			MolBond e = m.getBond(i);
			int j = 0;
			while (j < xbonds.length && xbonds[j] != e) {
				++j;
			}
			if (j < xbonds.length) {
				m.setBond(i, xbonds[k]);
				k++;
			}
		}
	}

	
	/**
	 * Sorts bonds according to crossingattachments orders in attachmentpoint container.  
	 */
	private void sortBonds(MolAtom[] atoms, MolBond[] xbonds) {
	    List<MolAtom> atomList = new ArrayList<MolAtom>(atoms.length);
	    List<MolBond> bondList = new ArrayList<MolBond>(xbonds.length);
	    List<MolAtom> atomsToTheEnd = new ArrayList<MolAtom>();
        List<MolBond> bondsToTheEnd = new ArrayList<MolBond>();
        
	    if (xbonds != null) {
	        for (int i = 0; i < atoms.length; i++) {
	            MolAtom currentAtom = atoms[i];
	            MolBond currentBond = xbonds[i];
	            int currentOrder = apContainer.getAttachmentPointOrder(currentAtom, currentBond);
	            if (currentOrder == -1) {  // bond has no attachment point order, put it on the end of the list
	                atomsToTheEnd.add(currentAtom);
	                bondsToTheEnd.add(currentBond);
	                atoms[i] = null;
	                xbonds[i] = null;
	            } else {
	                // Inner pass swaps the smallest remaining order into slot i; entries without
	                // an order are cleared and appended later in their original order. Orders [3,
	                // none, 1] end as [1, 3, none].
	                for (int j = i + 1; j < atoms.length; j++) {
	                    MolAtom atom = atoms[j];
	                    MolBond bond = xbonds[j];
	                    int order = apContainer.getAttachmentPointOrder(atom, bond);
	                    if (order == -1) {// bond has no attachment point order
	                        continue;
	                    }
	                    if (currentOrder > order) {
	                        swap(atoms, i, j);
	                        swap(xbonds, i, j);
	                        currentOrder = order;
	                    }
	                }
	            }
	        }
	        for (int i = 0; i < atoms.length; i++) {
	            if (atoms[i] != null) {
	                atomList.add(atoms[i]);
	                bondList.add(xbonds[i]);
	            }
	        }
	        atomList.addAll(atomsToTheEnd);
	        bondList.addAll(bondsToTheEnd);
	        
	        // The lists have the arrays' length, so toArray writes the result back into the
	        // caller's arrays.
	        atomList.toArray(atoms);
	        bondList.toArray(xbonds);
	    }
	}
	
	private static <T> void swap(T[] array, int i, int j) {
		T a = array[i];
		array[i] = array[j];
		array[j] = a;
	}

	/**
	 * Counts neighbours outside this group; an atom with three neighbours, one outside, gives 1.
	 */
	public int getExternalConnections(MolAtom a){
		int nx = 0;
		for (int j = 0; j < a.getBondCount(); j++) {
			MolAtom aa = a.getLigand(j);
			if (!contains(aa)) {
				nx++;
			}
		}
		return nx;
	}

	@Override
	public Molecule createMolecule() {
		Molecule m = new Molecule();

		SuperatomSgroup sg;
		if (isExpanded()) {
			sg = (SuperatomSgroup) super.createMolecule(m);
		} else {
			sg = createGroup();
		}

		// set attachparentsgroups
		for (MolAtom atom: sg.sgroupGraph.getAtomArray()) {
			atom.setAttachParentSgroup(sg);
		}

		for (AttachmentPoint ap : this.apContainer.getAttachmentPoints()) {
			// create leaving groups
			if (ap.hasLeavingGroup()) {
				AttachmentPoint createdAp = sg.getAttachmentPoint(ap.getOrder());
				LeavingGroupAtom createdLgAtom = new LeavingGroupAtom(ap.getLeavingGroupAtom().getAtno());
				createdAp.setLeavingGroup(createdLgAtom, ap.getLeavingGroupAlternativeName(), ap.getCrossingBondType());
			}
		}

		if (isContracted()) {
			// add superatom
			m.add(sg.getSuperAtom());
            SuperatomSgroupUtil.removeLeavingGroupsFromMolecule(m);
		}
		return m;
	}

	/**
	 * Passing no molecule, parent or map makes the copy constructor clone the superatom.
	 */
	protected SuperatomSgroup createGroup() {
		return new SuperatomSgroup(this, null, null, null);
	}

    @Override
    public final void replaceAtom(MolAtom oldAtom, MolAtom newAtom, int opts) {
		super.replaceAtom(oldAtom, newAtom, opts);
        // The container follows the replacement only when (opts & 2) is zero.
        if (apContainer != null && (opts & 2) == 0) {
            apContainer.replaceAtom(oldAtom, newAtom);
        }
    }
	
	
	@Override
	public String toString(int opts){
		String s = super.toString(0);
		if ((opts & 1) != 0) {
			// With (opts & 1) set, the bracket also lists the atom symbols of the group graph; X
			// marks expanded and C marks contracted.
			return s + "[" + getSubscript() + (isExpanded() ? ",X:" : ",C:") + ":" + getAtomSymbolListAsString(sgroupGraph.getAtomArray()) + "]";
		} else {
			return s + "[" + getSubscript() + (isExpanded() ? ",X]" : ",C]");
		}
	}

	@Override
	public final boolean setGUIStateRecursively(boolean v) throws IllegalArgumentException {
		boolean changed = super.setGUIStateRecursively(v);
		Sgroup parent = getParentSgroup();
		// After switching on, a contracted group's superatom is added to any ancestor that lacks
		// it.
		if (v && isContracted() && parent != null) {
			for (; parent != null; parent = parent.getParentSgroup()) {
				if (!parent.contains(superAtom)) {
					parent.add(superAtom);
				}
			}
		}
		return changed;
	}

	/**
	 * Brings the container into line with the current crossing bonds: points whose bond no longer
	 * crosses are dropped, bonds already held are skipped, bonds whose atom belongs to a smaller
	 * superatom group are skipped, and the remaining bonds get new points at the first unused
	 * orders.
	 */
	public void calculateAttachmentPoints() {
	    MolBond[] crossingBondsArray = findCrossingBonds();
	    MolAtom[] attachmentAtomsArray = getCrossingAtoms(crossingBondsArray);
	    List<MolAtom> attachmentAtoms = new ArrayList<MolAtom>(Arrays.asList(attachmentAtomsArray));
	    List<MolBond> crossingBonds = new ArrayList<MolBond>(Arrays.asList(crossingBondsArray));
	    
	    removeInvalidCrossingBonds(attachmentAtoms, crossingBonds);
	    removeUnimportantAtoms(attachmentAtoms, crossingBonds);
	    apContainer.setCrossingBonds(attachmentAtoms, crossingBonds);
    	createNewAttachmentPoints(attachmentAtoms, crossingBonds);
	}
	
	private void removeUnimportantAtoms(List<MolAtom> attachmentAtoms, List<MolBond> crossingBonds) {
	    List<Integer> toRemove = new ArrayList<Integer>();
	    
        for (int i = 0; i < attachmentAtoms.size(); i++) {
            MolAtom atom = attachmentAtoms.get(i);
            if (atom.getAttachParentSgroup() != this) {
                toRemove.add(i);
            }
        }
        // Indices are removed from the highest down, so earlier positions stay valid; the unboxed
        // int makes remove act by position.
        Collections.sort(toRemove);
        for (int i = toRemove.size(); i > 0; i--) {
            int index = toRemove.get(i - 1);
            attachmentAtoms.remove(index);
            crossingBonds.remove(index);
        }
    }

    private void createNewAttachmentPoints(List<MolAtom> attachmentAtoms, List<MolBond> crossingBonds) {
        for (int i = 0; i < attachmentAtoms.size(); i++) {
            int order = apContainer.getFirstUnusedAttachmentPointOrder();
            MolAtom atom = attachmentAtoms.get(i);
            addAttachmentPoint(atom, order, crossingBonds.get(i));
        }
    }

    /**
     * Points without a bond are left alone; a held bond is removed from both work lists so it gets
     * no second point.
     */
    private void removeInvalidCrossingBonds(List<MolAtom> attachmentAtoms, List<MolBond> crossingBonds) {
  	    Iterator<AttachmentPoint> iterator = apContainer.iterator();
        while (iterator.hasNext()) {
            AttachmentPoint ap = iterator.next();
            MolBond bond = ap.getBond();
            if (bond != null) {
                int index = crossingBonds.indexOf(bond);
                if (index == -1) {
                    iterator.remove();
                } else {
                    // The int index removes by position from both lists, keeping atoms and bonds
                    // paired.
                    attachmentAtoms.remove(index);
                    crossingBonds.remove(index);
                }
            }
        }
    }

	private void writeObject(ObjectOutputStream oos) throws IOException {
		// Stream version 2 stores whole attachment points; readObject also reads version 1, which
		// stored only atoms.
		oos.writeByte(2); // version
		oos.writeInt(getAttachmentPointCount());
		for (AttachmentPoint ap : apContainer.getAttachmentPoints()) {
			oos.writeObject(ap);
		}
		
		oos.writeObject(superAtom);
		oos.writeBoolean(expandedState);
	
		int nsavi = (savedAtomIndices != null ? savedAtomIndices.length : 0);
		oos.writeInt(nsavi);
		
		for (int i = 0; i < nsavi; ++i) {
			oos.writeInt(savedAtomIndices[i]);
		}
	}

	/**
	 * Rejects versions above 2. Version 1 rebuilds points from attach flags, flag 3 giving orders
	 * 1 and 2, and adds points for flagged graph atoms not yet covered; version 2 reads the points
	 * directly. A saved-index count of 0 leaves the array null.
	 */
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		int version = ois.readByte();
		apContainer = new AttachmentPointContainer();
		if (version > 2){
			throw new IOException("Cannot deserialize superatom Sgroup with future version (" + version + ")");
		} else if(version == 1) {
			int n = ois.readInt();
			for (int i = 0; i < n; ++i) {
				MolAtom atom = (MolAtom) ois.readObject();
				int order = getAttach(atom);
				apContainer.addAttachmentPoint(atom, order);
			}
			
			for (MolAtom ma : sgroupGraph.getAtomArray()) {
			    int attach = getAttach(ma);
			    if (attach != 0) {
			        boolean add = true;
			        for (AttachmentPoint ap : apContainer.getAttachmentPoints()) {
			            if(ap.getAtom() == ma) {
			                add = false;
			                break;
			            }
			        }
	                
	                if (add) {
	                    if (attach == 3) {
	                        apContainer.addAttachmentPoint(ma, 1);
	                        apContainer.addAttachmentPoint(ma, 2);
	                    } else if (attach == 1 || attach == 2) {
	                        apContainer.addAttachmentPoint(ma, attach);
	                    }
	                }
			    }
			}
		} else if (version == 2){
			int n = ois.readInt();
			for (int i = 0; i < n; ++i) {
				AttachmentPoint ap = (AttachmentPoint) ois.readObject();
				apContainer.addAttachmentPoint(ap);
			}
		}
		
		
		superAtom = (SgroupAtom) ois.readObject();
		expandedState = ois.readBoolean();
	
		if (version > 0) {
			int nsavi = ois.readInt();
			if (nsavi > 0) {
				savedAtomIndices = new int[nsavi];
				for (int i = 0; i < nsavi; ++i) {
					savedAtomIndices[i] = ois.readInt();
				}
			}
		}    
	}

	/**
	 * Leaves bonds in force, so an atom with a bound point makes removeAttachmentPoint throw.
	 */
	public void removeAttachmentPoints(MolAtom atom){
	    removeAttachmentPoints(atom, false);
	}

	/**
	 * Throws for an atom outside the group, then removes each of that atom's orders in turn.
	 */
	void removeAttachmentPoints(MolAtom atom, boolean ignoreBonds) {
	    if (!hasAtom(atom)) {
	        throw new IllegalArgumentException("The given atom is not part of the superatom S-group.");
	    }
	    List<Integer> orders = apContainer.getAttachmentPointOrders(atom);
	    for (Integer order : orders) {
	        removeAttachmentPoint(order, ignoreBonds);
	    }
	}
	
	/**
	 * Orders start at 1; asking for the current order does nothing.
	 */
	public void setAttachmentPointOrder(MolAtom atom, int oldOrder, int newOrder) {               
	    if (!hasAtom(atom)) {
	        throw new IllegalArgumentException("The given atom is not part of the superatom S-group.");
	    }
	    if (newOrder < 1) {
	        throw new IllegalArgumentException("The given new order must be a positive number.");
	    }
	    if (oldOrder != newOrder) {
	        apContainer.setAttachmentPointOrder(atom, oldOrder, newOrder);
	    }
	}

    public List<Integer> getAttachmentPointOrders(MolAtom atom){
        return apContainer.getAttachmentPointOrders(atom);
    }
    
    public List<Integer> getFreeAttachmentPointOrders(MolAtom atom) {
        return apContainer.getFreeAttachmentPointOrders(atom);
    }
	
	@Override
    public void add(MolAtom atom){
		if(!contains(atom)){
			
			Sgroup attachParentSgroup = atom.getAttachParentSgroup();
			int attach = 0;
			if(attachParentSgroup == null){
				attach = atom.getAttach();
				atom.setAttach(0, null);
				atom.setAttachParentSgroup(this);
			}
			else if(attachParentSgroup instanceof SuperatomSgroup && !attachParentSgroup.isDescendantOf(this)){
				/* Move the atom's attachment parent to this S-group */
				((SuperatomSgroup)attachParentSgroup).removeAttachmentPoints(atom, true);
				atom.setAttachParentSgroup(this);
			}
			super.add(atom);
			if(attach > 0 && attach < 3){
				addAttachmentPoint(atom, attach);
			} else if(attach == 3){
				addAttachmentPoint(atom, 1);
				addAttachmentPoint(atom, 2);				
			}
		}
	}

    @Override
    public int getAttachmentPointCount() {
        return apContainer.getAttachmentPointCount();
    }
    
	@Override
	protected void checkBonds(MolAtom atom){
		for(int i = 0; i < atom.getBondCount(); i++){
			MolBond bond = atom.getBond(i);
			if(sgroupGraph.contains(bond.getOtherAtom(atom))){
				if(sgroupGraph.indexOf(bond) == -1){
					sgroupGraph.add(bond);
					int order = apContainer.getAttachmentPointOrder(bond);
					if(order != -1){
						apContainer.removeAttachmentPoint(order);
					}
				}
			}
		}
	}

    public List<AttachmentPoint> getAttachmentPoints() {
        // Returns null rather than an empty list when there is no container.
        if (apContainer == null) {
            return null;
        }
        return apContainer.getAttachmentPoints();
    }
	
    /**
     * Moves a crossing bond to another order. The bond must already hold a point and must not
     * touch a leaving atom, and in expanded state both orders must be on the same atom. If the old
     * point had a leaving group not in the parent, a bond from the superatom to it is recreated
     * and given the old order.
     */
    public void setCrossingBond(int order, MolBond bond){
        int oldOrder = apContainer.getAttachmentPointOrder(bond);
        if (order == oldOrder && order != -1) {
            return;
        }
        if (oldOrder == -1) {
            throw new IllegalArgumentException("The given bond is not a crossing bond.");
        }
        if (bond.getAtom1() instanceof LeavingGroupAtom || bond.getAtom2() instanceof LeavingGroupAtom) {
            throw new IllegalStateException("Cannot set crossing bond with a leaving atom.");
        }
        if(isExpanded() && !apContainer.getAttachmentPoint(order).getAtom().equals(apContainer.getAttachmentPoint(oldOrder).getAtom())){
        	throw new IllegalArgumentException("Cannot set crossing bond to an other atom in expanded state.");
        }
        SuperatomSgroupUtil.setCrossingBond(this, order, bond);
        AttachmentPoint ap = getAttachmentPoint(oldOrder);
        Molecule parent = getParentMolecule();
        if (ap.hasLeavingGroup() && parent != null && parent.indexOf(this) != -1 && !parent.contains(ap.getLeavingGroupAtom())) {
            parent.add(ap.getLeavingGroupAtom());
            MolBond crossingBond = new MolBond(superAtom, ap.getLeavingGroupAtom());
            parent.add(crossingBond);
            SuperatomSgroupUtil.setCrossingBond(this, oldOrder, crossingBond);
        }
    }
    
    /**
     * Adds a point without a bond at the first unused order.
     */
    public int addAttachmentPoint(MolAtom atom) {
        return addAttachmentPoint(atom, apContainer.getFirstUnusedAttachmentPointOrder(), null);
    }

	public int addAttachmentPoint(MolAtom atom, int order) {
	    return addAttachmentPoint(atom, order, null);
	}
	
	/**
	 * The atom must be in the group, owned by this group and not a leaving atom; the container's
	 * return value is passed on.
	 */
	public int addAttachmentPoint(MolAtom atom, int order, MolBond bond) {
	    if (!hasAtom(atom)) {
	        throw new IllegalArgumentException("The given atom is not part of the Superatom S-group.");
	    }
	    if (atom.getAttachParentSgroup() != this) {
	        throw new IllegalArgumentException("Adding attachment point to an atom is only possible in the smallest containing Superatom S-group.");
	    }
	    if (atom instanceof LeavingGroupAtom) {
	        throw new IllegalArgumentException("Leaving group atom cannot have attachment points.");
	    }
	    return apContainer.addAttachmentPoint(atom, order, bond);
	}
	
	@Deprecated
	public void setLeavingGroup(int order, int atNo) {
	    setLeavingGroup(order, atNo, null, BondType.SINGLE);
	}
	
	@Deprecated
	public void setLeavingGroup(int order, int atNo, String alternativeName) {
	    setLeavingGroup(order, atNo, alternativeName, BondType.SINGLE);
	}
	
	@Deprecated
	public void setLeavingGroup(int order, int atNo, String alternativeName, BondType crossingBondType) {
	    LeavingGroupAtom lgrpAtom = setLeavingGroupAtAttachment(order, atNo, alternativeName, crossingBondType);
	    Molecule parent = getParentMolecule();
	    
	    MolAtom attachmentAtom = apContainer.getAttachmentPoint(order).getAtom();
	    if (isContracted()) {
	        attachmentAtom = superAtom;
	    }
	    int flags = crossingBondType.ordinal();
	    AttachmentPoint ap = apContainer.getAttachmentPoint(order);
	    if (parent != null && parent.indexOf(this) != -1 && ap.isFree()) {
	        MolBond crossingBond = new MolBond(attachmentAtom, lgrpAtom, flags);
	        parent.add(lgrpAtom);
	        parent.add(crossingBond);
	        if (isContracted()) {
	            apContainer.setAttachmentBond(order, crossingBond);
	        }
	    }
	}
	
	/**
	 * The type must be a non-aromatic covalent bond and must match the bond of a bound point; any
	 * old leaving atom is removed from the parent first, and the type's ordinal is stored.
	 */
	LeavingGroupAtom setLeavingGroupAtAttachment(int order, int atNo, String alternativeName, BondType crossingBondType) {
	    Molecule parent = getParentMolecule();
	    if (!crossingBondType.isNonAromaticCovalentBond()) {
	        throw new IllegalArgumentException("The type of the given bond is not single, double or triple.");
	    }
	    AttachmentPoint ap = apContainer.getAttachmentPoint(order);
	    if (!ap.isFree() && crossingBondType.ordinal() != ap.getBond().getType()) {
	        throw new IllegalArgumentException(
                "The type of the given leaving group bond is not the same as the type of the current crossing bond.");
	    }
	    if (apContainer.hasLeavingGroup(order)) {
	        LeavingGroupAtom oldAtom = ap.getLeavingGroupAtom();
	        if (parent != null && parent.indexOf(this) != -1 && parent.indexOf(oldAtom) >= 0) {
	            MoleculeUtil.removeAtom(parent, oldAtom, -161);
	        }
	    }
	    LeavingGroupAtom lgrpAtom = new LeavingGroupAtom(atNo);
	    ap.setLeavingGroup(lgrpAtom, alternativeName, crossingBondType.ordinal());
	    return lgrpAtom;
	}
    
    @Deprecated
    public void setLeavingGroupAlternativeName(int order, String alternativeName){
        if (apContainer.isExistingOrder(order) && apContainer.hasLeavingGroup(order)) {
            AttachmentPoint ap = apContainer.getAttachmentPoint(order);
            ap.setLeavingGroupAlternativeName(alternativeName);
        } else {
            throw new IllegalArgumentException(
                "Attachment point with given order either does not exist or it does not have leaving group.");
        }
    }
	
	@Deprecated
	public void removeLeavingGroup(int order) {
	    AttachmentPoint ap = apContainer.getAttachmentPoint(order);
	    if (ap.hasLeavingGroup()) {
	        Molecule parent = getParentMolecule();
	        if (parent != null && parent.indexOf(this) != -1) {
	            LeavingGroupAtom leavingAtom = ap.getLeavingGroupAtom();
	            if (getParentMolecule().indexOf(leavingAtom) >= 0) {
	                MoleculeUtil.removeAtom(getParentMolecule(), leavingAtom, -161);
	            }
	        }
	        ap.removeLeavingGroup();
	    }
	}
	
    /**
     * Leaving atoms of free points are removed from the parent only when this group is in it; the
     * container is cleared in every case.
     */
    public void removeAllAttachmentPoints() {
        Iterator<AttachmentPoint> iterator = apContainer.iterator();
        Molecule parent = getParentMolecule();
        if (parent != null && parent.indexOf(this) != -1) {
            while (iterator.hasNext()) {
                AttachmentPoint ap = iterator.next();
                if (ap.hasLeavingGroup() && ap.isFree()) {
                    LeavingGroupAtom lgrpAtom = ap.getLeavingGroupAtom();
                    parent.removeAtom(lgrpAtom);
                }
            } 
        }
        apContainer.removeAllAttachmentPoints();
    }
    
    public void removeAttachmentPoint(int order) {
        removeAttachmentPoint(order, false);
    }

    /**
     * The leaving atom is removed only for a free point and the throw happens only for a bound
     * point, so a call that throws changes nothing.
     */
    void removeAttachmentPoint(int order, boolean ignoreBonds) {
	    AttachmentPoint ap = apContainer.getAttachmentPoint(order);
	    if (ap.hasLeavingGroup() && ap.isFree() && getParentMolecule() != null) {
	        getParentMolecule().removeAtom(ap.getLeavingGroupAtom());
	    }
        if (!ap.isFree() && !ignoreBonds) {
            throw new IllegalArgumentException("Cannot remove bound attachment point with order: " + order);
        }
	    apContainer.removeAttachmentPoint(order);
	}

	public List<Integer> getFreeAttachmentPointOrders() {
		return apContainer.getFreeAttachmentPointOrders();
	}

	/**
	 * Searches this group's points, where the last match wins, then recurses into child superatom
	 * groups and returns the first hit; null if none is found.
	 */
	MolAtom getCrossingAtomOf(MolBond bond) {
		MolAtom result = null;
		for (AttachmentPoint attachmentPoint : getAttachmentPoints()) {
			if (attachmentPoint.getBond() == bond) {
				result = attachmentPoint.getAtom();
			}
		}

		if (result == null) {
			for (int i = 0; i < getChildSgroupCount(); i++) {
				Sgroup child = getChildSgroup(i);
				if (child instanceof SuperatomSgroup) {
					result = ((SuperatomSgroup) child).getCrossingAtomOf(bond);
					if (result != null) {
						return result;
					}
				}
			}
		}

		return result;
	}

	public AttachmentPoint getAttachmentPoint(int order) {
	    return apContainer.getAttachmentPoint(order);
	}
	
	@Deprecated
	public void setCrossingBondType(int order, BondType newType) {
	    AttachmentPoint ap = getAttachmentPoint(order);
	    ap.setCrossingBondType(newType);
	}

	public int getFreeAttachmentPointCount() {
		return apContainer.getFreeAttachmentPointCount();
	}

	@Override
	public SuperatomSgroup clone() {
		SuperatomSgroup sasg = new SuperatomSgroup(this, null, null, null);
		cloneLeavingGroups(sasg);
		return sasg;
	}

	@Deprecated
	protected void cloneLeavingGroups(SuperatomSgroup sasg) {
		for (AttachmentPoint ap : apContainer.getAttachmentPoints()) {
			if (ap.hasLeavingGroup()) {
				LeavingGroupAtom lga = ap.getLeavingGroupAtom().clone();
				sasg.getAttachmentPoint(ap.getOrder()).setLeavingGroup(lga,
								lga.getAlternativeName(),
								ap.getCrossingBondType());
			}
		}
	}

	public List<Integer> getAttachmentPointOrders() {
		return apContainer.getAttachmentPointOrders();
	}

	@Override
	protected boolean checkSgroupGraphConsistency(Sgroup parent) {
		if(isExpanded()) {
			return super.checkSgroupGraphConsistency(parent);
		}
		else {
			return parent.contains(superAtom);
		}
	}

	/**
	 * The next expand then inserts the first atom at the superatom's index and appends the rest.
	 */
	public void clearSavedAtomIndices() {
		savedAtomIndices = null;
	}
}

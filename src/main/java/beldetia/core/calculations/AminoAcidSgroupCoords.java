/*
 * Lays out the atoms of an amino acid superatom group, and the chain parts around it, when the
 * group is expanded or contracted. Both directions go through translateUnconnectedParts, which
 * runs SequenceFragmenter on the first two crossing bonds to decide whether the neighbours form a
 * sequence. If they do, each neighbouring fragment is shifted to sit one bond length from its
 * in-group atom; if not, the superclass layout is used. Rotation turns the group about its centre
 * so that the line between the two in-group atoms is parallel to the line between their outer
 * partners, using the inherited sgroupBonds, sgroupGraph and sgroupBondLength state.
 */
package beldetia.core.calculations;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.List;

public class AminoAcidSgroupCoords extends SuperatomSgroupCoords{

	@Override
	protected void translateAndSkipAtomsContract(SgroupAtom sa) {
		translateUnconnectedParts(sa);
	}

	@Override
	protected void translateAndSkipAtomExpand(SgroupAtom sa) {
		translateUnconnectedParts(sa);
	}

	@Override
	protected void rotateGroup(SgroupAtom sa, CTransform3D t){
		// A direction needs two crossing bonds; with fewer the group keeps its current
		// orientation.
		if (sgroupBonds.length >= 2) {
			rotate(sa, t);
		} 
	}

	/**
	 * Rotates the amino acid group along the direction of its first two crossing bonds.
	 * @param sa SgroupAtom
	 * @param t CTransform3D
	 */
	@Override
	protected void rotate(SgroupAtom sa, CTransform3D t) {
		// Reads sgroupBonds[0] and [1], so at least two crossing bonds are needed, which
		// rotateGroup checks.
		MolAtom oneAtom1 = getAtomInSgroup(sgroupBonds[0], sa);
		MolAtom otherAtom1 = sgroupBonds[0].getOtherAtom(oneAtom1);
		MolAtom oneAtom2 = getAtomInSgroup(sgroupBonds[1], sa);
		MolAtom otherAtom2 = sgroupBonds[1].getOtherAtom(oneAtom2);

		DPoint3 oneAtom1P = oneAtom1.getLocation();
		DPoint3 otherAtom1P = otherAtom1.getLocation();

		/* If the next amino acid group lies in a different lane of the chain,
		 * the group is aligned horizontally, otherwise it follows its neighbours.
		 */
		boolean differentLane = 
			((otherAtom2 instanceof SgroupAtom) && 
			isDifferentLane(sa, (SgroupAtom) otherAtom2));
		// alpha is the angle of the line between the two outer atoms and beta that of the line
		// between the two inner atoms, so rotating by alpha - beta makes the inner line parallel
		// to the outer one; for example, alpha 30° and beta 90° gives a -60° turn. With alpha 0
		// the inner line ends up along the x axis.
		double alpha = differentLane ?
			0.0 : otherAtom1P.angle2D(otherAtom2.getX(), otherAtom2.getY());
		double beta = oneAtom1P.angle2D(oneAtom2.getX(), oneAtom2.getY());
		
		t.setRotation(0.0, 0.0, 1.0, alpha - beta);
		// The rotation is about the z axis through the centre of the group graph, so only x and y
		// change.
		t.setRotationCenter(sgroupGraph.calcCenter());
		sgroupGraph.transform(t);
	}

	private boolean isDifferentLane(SgroupAtom currentSgroupAtom,
			SgroupAtom nextSgroupAtom) {
		SuperatomSgroup current = currentSgroupAtom.getSgroup();
		// A chain is rebuilt from the current group on every call and then asked whether both
		// groups share a lane.
		DefaultSGroupChain chain = DefaultSGroupChain.buildChainFromSgroup(current);
		SuperatomSgroup next = nextSgroupAtom.getSgroup();
		return !(chain.isInSameLane(current, next));
	}

	@Override
	protected List<MolBond> translateUnconnectedParts(SgroupAtom sa) {
		
		// If any crossing bond ends in a single-bonded outer atom whose atomic number is not 1 or
		// 8, the superclass layout is used instead.
		if (!canBePartOfSequence((AminoAcidSgroup)sa.getSgroup())) {
			return super.translateUnconnectedParts(sa);
		}
		
		// The list returned to the caller comes from here; the translations below do not add to
		// it.
		List<MolBond> skipped = findBondsToSameFragment(sa);
		MolBond bond;
		CTransform3D t = new CTransform3D(); 

		for (int i = 0; i < sgroupBonds.length; i++) {
			bond = sgroupBonds[i];
			// Only the first two crossing bonds are treated; the loop stops at the third.
			if (i > 1) break;  // first two bonds only

			MolAtom one = getAtomInSgroup(bond, sa);
			MolAtom other = bond.getOtherAtom(one);
			SequenceFragmenter fragmenter = new SequenceFragmenter(other, bond);
			// One non-sequence neighbour aborts the whole layout: the groups the fragmenter added
			// are removed before the superclass takes over, even if the fragment of the first bond
			// was already moved.
			if (!fragmenter.isSequence()) {
				fragmenter.removeAddedGroups();
				return super.translateUnconnectedParts(sa);
			}
			// A cyclic sequence reaches this group through both bonds, so both fragments are moved
			// at once and the loop ends.
			if (fragmenter.isCyclic()) {
				translateCyclicSequence(fragmenter,t,sa);
				break;
			} else {
				SelectionMolecule fragment = 
							fragmenter.getFragments().get(0);
				translate(bond, fragment, t, sa);
			}
			
		}
		return skipped;
		
	}
	
	boolean canBePartOfSequence(AminoAcidSgroup aminoSg) {
		
		boolean canBeAminoAcidChain = true;
		for (AttachmentPoint ap : aminoSg.getAttachmentPoints()) {
			MolBond crossingBond= ap.getBond();
			if (crossingBond == null) continue;
			// The outer atom is looked up against the superatom first and, when the bond does not
			// touch the superatom, against the attachment atom.
			MolAtom outerAtom = crossingBond.getOtherAtom(aminoSg.getSuperAtom());
			if (outerAtom == null) {
				outerAtom = crossingBond.getOtherAtom(ap.getAtom());
			}
			// Only single-bonded outer atoms decide: atomic number 1 or 8 is accepted and anything
			// else rejects, while outer atoms with more bonds are always accepted.
			if (outerAtom.getBondCount() == 1) {
				if (outerAtom.getAtno() == 1 
						|| outerAtom.getAtno() == 8) continue;
				canBeAminoAcidChain = false;
				break;
			} else {
				continue;
			}
		}
		return canBeAminoAcidChain;
	}
	
	private void translate(MolBond bond, SelectionMolecule fragment, CTransform3D t, SgroupAtom sa) {
		MolAtom oneAtom = getAtomInSgroup(bond, sa);
		MolAtom otherAtom = bond.getOtherAtom(oneAtom);

		DPoint3 oneAtomP = oneAtom.getLocation();
		DPoint3 otherAtomP = otherAtom.getLocation();
		DPoint3 groupAtomP = sa.getLocation();
		double dx = otherAtomP.x - groupAtomP.x;
		double dy = otherAtomP.y - groupAtomP.y;
		double dz = otherAtomP.z - groupAtomP.z;

		// we skip configuring the point, if it is on top of the sgroup atom
		// (bond length considered)
		double dr = Math.sqrt(dx*dx + dy*dy + dz*dz);
		double epsilon = 0.0015400000000000001;
		epsilon = epsilon*epsilon;
		// The threshold is the square of 0.00154, about 2.4e-6; a distance that is not above it,
		// or NaN, leaves the fragment in place.
		if (!(dr > epsilon)) {
			return;
		}

		// Any bond other than the first is treated as index 1 when its stored length is picked.
		int i = (sgroupBonds[0] == bond) ? 0 : 1;
		double q;
		if (sgroupBondLength != null) {
			q = (sgroupBondLength.get(i).doubleValue()
					/ dr) - 1.0;
		} else {
			q = (1.54 / dr) - 1.0;
		}
		// The fragment moves by q·(outer − superatom) plus (inner − superatom), so the outer atom
		// ends at inner + (L/dr)·(outer − superatom), where L is the bond length chosen above.
		// With dr 3.08 and the default 1.54, q is −0.5 and the outer atom lands 1.54 from the
		// inner atom, along the superatom-to-outer direction.
		dx = q*dx;
		dy = q*dy;
		dz = q*dz;

		dx += oneAtomP.x - groupAtomP.x;
		dy += oneAtomP.y - groupAtomP.y;
		dz += oneAtomP.z - groupAtomP.z;
		t.setTranslation(dx, dy, dz);
		fragment.transform(t);
	}

	private void translateCyclicSequence(SequenceFragmenter fragmenter, CTransform3D t, SgroupAtom sa) {
		MolBond b1 = sgroupBonds[0];
		MolBond b2 = sgroupBonds[1];
		MolBond cyclicBond = fragmenter.getCyclicBond();
		// The end whose crossing bond closes the ring is turned before both fragments are placed.
		if (b1 == cyclicBond) {
			rotateEnd(sa,1);
		} else if (b2 == cyclicBond) {
			rotateEnd(sa,2);
		}
		List<SelectionMolecule> fragments = fragmenter.getFragments();
		translate(b1, fragments.get(0), t, sa);
		translate(b2, fragments.get(1), t, sa);
	}

	private void rotateEnd(SgroupAtom sa, int order) {
		CTransform3D t = new CTransform3D();

		MolAtom a1 = getAtomInSgroup(sgroupBonds[0], sa);
		MolAtom a2 = getAtomInSgroup(sgroupBonds[1], sa);
		MolAtom aa1 = sgroupBonds[0].getOtherAtom(a1);
		MolAtom aa2 = sgroupBonds[1].getOtherAtom(a2);

		DPoint3 p1 = a1.getLocation();
		DPoint3 pp1 = aa1.getLocation();

		double alpha = pp1.angle2D(aa2.getX(), aa2.getY());
		double beta = p1.angle2D(a2.getX(), a2.getY());
		// Order 1 mirrors the outer-line angle, and order 2 the inner-line angle, across the y
		// axis before the difference is taken.
		if (order == 1) {
			alpha = Math.PI - alpha;
		} else {
			beta = Math.PI - beta;
			
		}

		t.setRotation(0.0, 0.0, 1.0, alpha - beta);
		t.setRotationCenter(sgroupGraph.calcCenter());
		sgroupGraph.transform(t);

		// After the rotation, the group is shifted so that the point from
		// getBoundAttachmentPointCenter lands on the superatom position.
		DPoint3 center = getBoundAttachmentPointCenter(sa.getSgroup());
		DPoint3 origin = sa.getLocation();
		double dx = origin.x - center.x;
		double dy = origin.y - center.y;
		double dz = origin.z - center.z;
		// setIdentity clears the rotation, so the reused transform only translates.
		t.setIdentity();
		t.setTranslation(dx, dy, dz);
		sgroupGraph.transform(t);		
	}
	
	@Override
	protected DPoint3 calculateLocationCenter(List<AttachmentPoint> boundAttachPoints) {
		DPoint3 center = new DPoint3();
		int numOfBoundAPs = 0;
		for (AttachmentPoint ap : boundAttachPoints) {
			// Only attachment points with order below 3 count toward the average; with none, the
			// newly constructed point is returned unchanged.
			if (ap.getOrder() < 3) {
				center.add(ap.getAtom().getLocation());
				numOfBoundAPs++;
			}
		}
		if (numOfBoundAPs > 0) {
			center.x /= numOfBoundAPs;
			center.y /= numOfBoundAPs;
			center.z /= numOfBoundAPs;
		}
		return center;
	}
}

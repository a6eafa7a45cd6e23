/*
 * Decides whether a bond between two superatom S-groups gets a dedicated drawing entity and, if
 * so, which of four integer types (0 to 3) it gets. createInstance rejects bonds unless both atoms
 * are SgroupAtom and the bond is neither bold nor carries the masked flag bits. It then orders the
 * two atoms and builds an S-group chain for each. The classification depends on whether the chains
 * are real and shared, their lanes, cyclic bond and ends, and the attachment-point orders on the
 * crossing bond. Every chain built is given the shared transform, which isHit also uses to measure
 * distance.
 */
package beldetia.marvin.paint.internal.util.sgroup;

import beldetia.core.calculations.DefaultSGroupChain;
import beldetia.core.calculations.SGroupChain;
import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

public class AminoAcidBondUtil {

    /**
     * Non-null for any instance returned by createInstance, because a null entity makes
     * createInstance return null.
     */
    private SgroupBondEntity bondRepresentation;
    private SgroupBondContainer bonds = new SgroupBondContainer();
    /**
     * Collects the chains built by createSgroupBond, each with the transform already set, for the
     * bridge shifter.
     */
    private List<SGroupChain> sgroupChains = new ArrayList<SGroupChain>();
    private final CTransform3D transform;

    private AminoAcidBondUtil(MolBond bond, CTransform3D transform) {
        this.transform = transform;
        this.bondRepresentation = createSgroupBond(bond);
    }

    public static AminoAcidBondUtil createInstance(MolBond bond, CTransform3D transform) {
        if (!areAtomsSgroups(bond) || isBoldOrStereo(bond)) {
            return null;
        }
        AminoAcidBondUtil util = new AminoAcidBondUtil(bond, transform);
        // A construction that classifies no type is reported as null, so callers only get
        // instances with an entity.
        return util.bondRepresentation == null ? null : util;
    }

    public SgroupBondEntity getBondRepresentation() {
        return bondRepresentation;
    }

    public boolean isHit(final Point2D p, final double hitDistance) {
        if (bondRepresentation == null) {
            return false;
        }
        final double distance = bondRepresentation.getDistanceTo(p.getX(), p.getY(), transform);
        // The comparison is strict, so a point exactly at hitDistance is not a hit.
        return distance < hitDistance;
    }

    private SgroupBondEntity createSgroupBond(MolBond bond) {
        final SgroupAtom fromSgroup = (SgroupAtom) bond.getAtom1();
        final SgroupAtom toSgroup = (SgroupAtom) bond.getAtom2();
        // from and to are the bond's atoms reordered by getFrom. For this reason from.getX() may
        // differ from bond.getAtom1().
        final SgroupAtom from = getFrom(fromSgroup, toSgroup);
        final SgroupAtom to = getTo(fromSgroup, toSgroup);
        final SGroupChain fromChain = createChain(from);
        final SGroupChain toChain = createChain(to);
        int type;
        // Both chains are registered before any null return, so sgroupChains is filled even for
        // bonds that get no entity.
        addChain(fromChain);
        addChain(toChain);
        // Unless both chains are real there is no entity. The nested branches then choose the
        // type.
        if (fromChain != null && fromChain.isRealChain() && toChain != null && toChain.isRealChain()) {
            if (fromChain.equals(toChain)) {
                // On the same chain with both attachment orders at most 2, only two cases give an
                // entity: the chain's own cyclic bond (type 0 in one lane, 2 across lanes), or a
                // pair of orders 1 and 2 across lanes (type 3).
                if (getAttachOrder(bond, from) <= 2 && getAttachOrder(bond, to) <= 2) {
                    if (fromChain.isCyclic() && fromChain.getCyclicBond() == bond) {
                        if (fromChain.isInSameLane(from.getSgroup(), to.getSgroup())) {
                            type = 0;
                        } else {
                            type = 2;
                        }
                    } else {
                        if (getAttachOrder(bond, from) == 2 && getAttachOrder(bond, to) == 1
                                || getAttachOrder(bond, from) == 1 && getAttachOrder(bond, to) == 2) {
                            if (fromChain.isInSameLane(from.getSgroup(), to.getSgroup())) {
                                return null;
                            } else {
                                type = 3;
                            }
                        } else {
                            return null;
                        }
                    }
                } else {
                    // Same chain, but at least one attachment order is above 2. The type is 1
                    // within one lane and 2 across lanes.
                    if (fromChain.isInSameLane(from.getSgroup(), to.getSgroup())) {
                        type = 1;
                    } else {
                        type = 2;
                    }
                }
            } else {
                if (getAttachOrder(bond, from) <= 2 && getAttachOrder(bond, to) <= 2) {
                    // Across two chains with low orders, an entity is made only when from is its
                    // chain's left end and to is the other chain's right end.
                    if (fromChain.getLeftEnd().getSuperAtom().equals(from) && toChain.getRightEnd().getSuperAtom().equals(to)) {
                        type = 2;
                    } else {
                        return null;
                    }
                } else {
                    // Across two chains with any order above 2, the type is always 2.
                    type = 2;
                }
            }
        } else {
            return null;
        }
        SgroupBondEntity entity = new SgroupBondEntity(from, to, type, bond);
        // Bridges are adjusted only after a type has been chosen, using the chains collected
        // above.
        adjustBridges();
        return entity;
    }

    private static boolean areAtomsSgroups(MolBond bond) {
        return isSgroup(bond.getAtom1()) && isSgroup(bond.getAtom2());
    }

    private static boolean isSgroup(MolAtom atom) {
        return atom instanceof SgroupAtom;
    }

    private static boolean isBoldOrStereo(MolBond bond) {
        // Bold bonds and bonds with any bit set in the 0x3f0 flag mask are excluded.
        return bond.isBold() || (bond.getFlags() & 0x3f0) > 0;
    }

    /**
     * The original first atom is kept when its x is not greater than the second atom's x. Within a
     * multi-lane chain holding both S-groups, it is also kept when its lane index is not after the
     * second's. Otherwise the atoms are swapped.
     */
    private SgroupAtom getFrom(SgroupAtom fromSgroup, SgroupAtom toSgroup) {
        final SGroupChain fromChain = createChain(fromSgroup);
        boolean fromLaneIsBeforeTo = false;
        if (fromChain.getLaneCount() > 1) {
            if (fromChain.containsSgroup(toSgroup.getSgroup())) {
                final int fromLane = fromChain.getLaneIndexOfSgroup(fromSgroup.getSgroup());
                final int toLane = fromChain.getLaneIndexOfSgroup(toSgroup.getSgroup());
                fromLaneIsBeforeTo = fromLane <= toLane;
            }
        }
        if (fromSgroup.getX() <= toSgroup.getX() || fromLaneIsBeforeTo) {
            return fromSgroup;
        }
        return toSgroup;
    }

    private SgroupAtom getTo(SgroupAtom fromSgroup, SgroupAtom toSgroup) {
        // Always the atom that getFrom did not choose, so from and to are never the same atom.
        return getFrom(fromSgroup, toSgroup) == fromSgroup ? toSgroup : fromSgroup;
    }

    private SGroupChain createChain(SgroupAtom sgroup) {
        return DefaultSGroupChain.buildChainFromSgroup(sgroup.getSgroup());
    }

    private void addChain(SGroupChain chain) {
        chain.setTransform(transform);
        sgroupChains.add(chain);
    }

    private int getAttachOrder(MolBond bond, SgroupAtom sgroup) {
        final AttachmentPoint attachmentPoint = SuperatomSgroupUtil.
                getAttachmentPointOfCrossingBond(sgroup.getSgroup(), bond);
        // A bond with no attachment point on the S-group reports order 0, which passes every "<=
        // 2" check.
        return attachmentPoint != null ? attachmentPoint.getOrder() : 0;
    }

    private void adjustBridges() {
        SgroupBondShifter shifter = new SgroupBondShifter(bonds, sgroupChains);
        shifter.adjustBridges();
    }
}

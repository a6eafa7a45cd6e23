/*
 * Wraps one superatom S-group as a link in a chain and, when constructed, finds its left and right
 * neighbour groups among the S-group atoms bonded to its super atom. The attachment point orders
 * on the crossing bond decide the side: 1 here and 2 on the neighbour puts it on the left, and 2
 * here with 1 there puts it on the right. The neighbours and bonds are set only during
 * construction, and an element with no neighbour on a side is that side's chain end.
 */
package beldetia.core.calculations;

import beldetia.struc.MolBond;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

public class SGroupChainElement {

    private final SuperatomSgroup sasgroup;
    private SuperatomSgroup leftGroup;
    private MolBond leftBond;
    private SuperatomSgroup rightGroup;
    private MolBond rightBond;

    /**
     * from is the attachment point order on this group, and to is the order on the neighbour's
     * group for the same bond.
     */
    private static enum Directions {
        RIGHT_TO_LEFT(1, 2), LEFT_TO_RIGHT(2, 1);

        private Directions(int from, int to) {
            this.from = from;
            this.to = to;
        }

        public int getFrom() {
            return from;
        }

        public int getTo() {
            return to;
        }

        private final int from;
        private final int to;

    };

    public SGroupChainElement(SuperatomSgroup sasgroup) {
        this.sasgroup = sasgroup;
        initLeftGroup();
        initRightGroup();
    }

    private void initLeftGroup() {
        // Every bond of the super atom is checked; when several bonds qualify, the last one wins,
        // since each match overwrites leftGroup and leftBond.
        for (int i = 0; i < sasgroup.getSuperAtom().getBondCount(); i++) {
            MolBond bond = sasgroup.getSuperAtom().getBond(i);
            // The other end is atom1 unless atom1 is the super atom itself or is not an S-group
            // atom; only then is atom2 tried.
            if (bond.getAtom1() != sasgroup.getSuperAtom()
                    && bond.getAtom1() instanceof SgroupAtom) {
                initLeftFromOtherAtom(bond, (SgroupAtom)bond.getAtom1());
            } else if (bond.getAtom2() != sasgroup.getSuperAtom()
                    && bond.getAtom2() instanceof SgroupAtom) {
                initLeftFromOtherAtom(bond, (SgroupAtom)bond.getAtom2());
            }
        }
    }

    private void initLeftFromOtherAtom(MolBond bond, SgroupAtom other) {
        AttachmentPoint from =
                SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(sasgroup,
                        bond);
        AttachmentPoint to =
                SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(
                        other.getSgroup(), bond);
        // A bond lacking an attachment point on either group is ignored; otherwise order 1 here
        // meeting order 2 there makes the other group the left neighbour.
        if (from != null
                && to != null
                && from.getOrder() == Directions.RIGHT_TO_LEFT.getFrom()
                && to.getOrder() == Directions.RIGHT_TO_LEFT.getTo()) {
            leftGroup = other.getSgroup();
            leftBond = bond;
        }
    }

    private void initRightGroup() {
        for (int i = 0; i < sasgroup.getSuperAtom().getBondCount(); i++) {
            // Repeats the scan of initLeftGroup. A single bond can fill at most one side, because
            // the left and right order pairings differ.
            MolBond bond = sasgroup.getSuperAtom().getBond(i);
            if (bond.getAtom1() != sasgroup.getSuperAtom()
                    && bond.getAtom1() instanceof SgroupAtom) {
                initRightFromOtherAtom(bond, (SgroupAtom)bond.getAtom1());
            } else if (bond.getAtom2() != sasgroup.getSuperAtom()
                    && bond.getAtom2() instanceof SgroupAtom) {
                initRightFromOtherAtom(bond, (SgroupAtom)bond.getAtom2());
            }
        }
    }

    private void initRightFromOtherAtom(MolBond bond, SgroupAtom other) {
        AttachmentPoint from =
                SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(sasgroup,
                        bond);
        AttachmentPoint to =
                SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(
                        other.getSgroup(), bond);
        if (from != null
                && to != null
                && from.getOrder() == Directions.LEFT_TO_RIGHT.getFrom()
                && to.getOrder() == Directions.LEFT_TO_RIGHT.getTo()) {
            rightGroup = other.getSgroup();
            rightBond = bond;
        }
    }

    public SuperatomSgroup getSgroup() {
        return sasgroup;
    }

    public SuperatomSgroup getLeftGroup() {
        return leftGroup;
    }

    public SuperatomSgroup getRightGroup() {
        return rightGroup;
    }

    public boolean hasLeftGroup() {
        return leftGroup != null;
    }

    public boolean hasRightGroup() {
        return rightGroup != null;
    }

    /**
     * True when no bond pairs this group's point 1 with a neighbour's point 2.
     */
    public boolean isLeftEnd() {
        return !this.hasLeftGroup();
    }

    public boolean isRightEnd() {
        return !this.hasRightGroup();
    }

    public MolBond getLeftBond() {
        return leftBond;
    }

    public MolBond getRightBond() {
        return rightBond;
    }

    public MolBond getLongerBond() {
        // Returns whichever bond exists. If both exist, it returns the left bond only when it is
        // strictly longer, so equal lengths give the right bond. It returns null when neither
        // exists.
        if (rightBond != null && leftBond == null) {
            return rightBond;
        } else if (leftBond != null && rightBond == null) {
            return leftBond;
        } else if (leftBond != null && rightBond != null) {
            if (leftBond.getLength() > rightBond.getLength()) {
                return leftBond;
            }
            return rightBond;
        } else {
            return null;
        }
    }
}

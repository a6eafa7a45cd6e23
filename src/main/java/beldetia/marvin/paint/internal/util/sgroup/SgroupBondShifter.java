package beldetia.marvin.paint.internal.util.sgroup;

import beldetia.core.calculations.SGroupChain;
import beldetia.struc.CTransform3D;

import java.util.ArrayList;
import java.util.List;

/**
 * Lifts the bridge bonds drawn above residue chains so that two bridges whose horizontal runs
 * overlap do not lie on the same height: a later bridge is shifted up one step at a time until it
 * is clear of the earlier ones.
 */
class SgroupBondShifter {

    /** Heights closer than this (in molecule coordinates) count as the same. */
    private static final double SAME_HEIGHT = 0.05;
    /** At most this many steps are taken for one bridge. */
    private static final int MAX_SHIFTS = 20;

    private final SgroupBondContainer bonds;
    private final List<SGroupChain> sgroupChains;

    SgroupBondShifter(SgroupBondContainer bonds, List<SGroupChain> sgroupChains) {
        this.bonds = bonds;
        this.sgroupChains = sgroupChains;
    }

    void adjustBridges() {
        // The identity transform keeps the rectangles in molecule coordinates, the units of
        // SAME_HEIGHT.
        CTransform3D identity = new CTransform3D();
        List<SgroupBondEntity> placed = new ArrayList<>();
        // Bridges are handled in container order: earlier ones stay where they are and only later
        // ones are lifted.
        for (SgroupBondEntity bond : bonds) {
            if (!isBridge(bond)) {
                continue;
            }
            // After MAX_SHIFTS steps the bridge stays where it is, even if it still overlaps.
            for (int i = 0; i < MAX_SHIFTS && overlapsAny(bond, placed, identity); i++) {
                bond.shiftUp();
            }
            // Placed even if still overlapping, so later bridges avoid it too.
            placed.add(bond);
        }
    }

    private static boolean isBridge(SgroupBondEntity bond) {
        return bond.getType() == SgroupBondEntity.BOND_INLINE_BRIDGE
                || bond.getType() == SgroupBondEntity.BOND_CROSSLINE_BRIDGE;
    }

    /** Two bridges overlap when their x ranges overlap and their tops are at the same height. */
    private static boolean overlapsAny(SgroupBondEntity bond, List<SgroupBondEntity> placed, CTransform3D identity) {
        // Indexes 0 and 2 are compared as the x range and 3 as the height.
        double[] r = bond.getBoundingRectangle(identity, 0);
        for (SgroupBondEntity other : placed) {
            double[] o = other.getBoundingRectangle(identity, 0);
            // Strict comparisons: ranges that only touch at an end do not overlap. Tops at 1.00
            // and 1.04 count as the same height, 1.00 and 1.06 do not.
            if (r[0] < o[2] && o[0] < r[2] && Math.abs(r[3] - o[3]) < SAME_HEIGHT) {
                return true;
            }
        }
        return false;
    }
}

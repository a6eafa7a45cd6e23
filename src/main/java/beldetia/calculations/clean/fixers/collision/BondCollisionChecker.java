/*
 * Finds pairs of bonds whose drawn segments come closer than a minimum distance, ignoring pairs
 * that share an atom. collectCollidingBonds tests every unordered pair of connection indices
 * through areCollidingBonds and packs the hits into a Result, which also gathers every bond that
 * appears in any pair. check runs this with the default distance and passes only when that set is
 * empty.
 */
package beldetia.calculations.clean.fixers.collision;

import beldetia.calculations.clean.fixers.interfaces.BondCheckerResult;
import beldetia.calculations.clean.fixers.interfaces.Checker;
import beldetia.calculations.clean.fixers.util.SetWithBitSet;
import beldetia.common.util.Pair;
import beldetia.core.util.GeomUtil;
import beldetia.struc.interfaces.chemicalgraph.BasicStructure;
import beldetia.struc.interfaces.chemicalgraph.Structure2D;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public class BondCollisionChecker<T extends BasicStructure & Structure2D>
        implements Checker<T> {

    /**
     * Pairs hold connection indices, not atom indices; the set of all colliding bonds is built
     * once in the constructor, sized by the connection count.
     */
    public static class Result<T extends BasicStructure & Structure2D>
            implements BondCheckerResult<T> {
        private final T structure;
        private final Collection<Pair<Integer, Integer>> collidingBondPairs;
        private Set<Integer> allCollidingBonds;

        public Result(T structure, Collection<Pair<Integer, Integer>> collidingBondPairs) {
            this.structure = structure;
            this.collidingBondPairs = collidingBondPairs;

            allCollidingBonds = new SetWithBitSet(structure.getConnectionCount());
            for (Pair<Integer, Integer> bondPair : this.collidingBondPairs) {
                allCollidingBonds.add(bondPair.left());
                allCollidingBonds.add(bondPair.right());
            }
        }

        @Override
        public Set<Integer> getInvalidBonds() {
            return allCollidingBonds;
        }

        public Collection<Pair<Integer, Integer>> getCollidingBondPairs() {
            return collidingBondPairs;
        }
        
        @Override
        public T getStructure() {
            return structure;
        }
    }

    public static final double DEFAULT_MIN_DISTANCE = 0.5133333333333333;

    public static <T extends BasicStructure & Structure2D> Result<T> collectCollidingBonds(T structure,
            double minDistance) {
        Collection<Pair<Integer, Integer>> collidingBonds = new ArrayList<>();
        for (int i = 0; i < structure.getConnectionCount(); i++) {
            // j starts above i, so each pair is tested once and stored with the lower index on the
            // left.
            for (int j = i + 1; j < structure.getConnectionCount(); j++) {
                if (areCollidingBonds(structure, i, j, minDistance)) {
                    collidingBonds.add(new Pair<>(i, j));
                }
            }
        }
        return new Result<>(structure, collidingBonds);
    }

    private static <T extends BasicStructure & Structure2D> boolean areCollidingBonds(T structure,
            int bond1, int bond2, double minDistance) {
        int atom11 = structure.getEndPoint1(bond1);
        int atom12 = structure.getEndPoint2(bond1);
        int atom21 = structure.getEndPoint1(bond2);
        int atom22 = structure.getEndPoint2(bond2);
        // Bonds sharing an endpoint always touch at that atom, so their segment distance would be
        // zero; such pairs are reported as not colliding.
        if (atom11 != atom21 && atom11 != atom22 && atom12 != atom21 && atom12 != atom22) {
            Point2D p1 = structure.getLocation(atom11);
            Point2D p2 = structure.getLocation(atom12);

            Point2D q1 = structure.getLocation(atom21);
            Point2D q2 = structure.getLocation(atom22);

            // Unlike the atom checker, the plain segment-to-segment distance is compared here, not
            // its square, with a strict less-than.
            return GeomUtil.dist2DSegmentToSegment(p1, p2, q1, q2) < minDistance;
        } else {
            return false;
        }
    }

    /**
     * 
     * @return true if no bond is collides, false otherwise
     */
    @Override
    public boolean check(T structure) {
        return collectCollidingBonds(structure, DEFAULT_MIN_DISTANCE).getInvalidBonds().size() == 0;
    }
}

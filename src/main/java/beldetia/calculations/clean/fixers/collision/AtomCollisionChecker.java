/*
 * Finds every pair of atoms whose 2D positions lie closer than a minimum distance, testing each
 * index pair once, and wraps the pairs together with the set of atoms involved in a Result. check
 * applies the default distance and passes only when no pair is found.
 */
package beldetia.calculations.clean.fixers.collision;

import beldetia.calculations.clean.fixers.interfaces.Checker;
import beldetia.calculations.clean.fixers.util.SetWithBitSet;
import beldetia.common.util.Pair;
import beldetia.struc.interfaces.chemicalgraph.BasicStructure;
import beldetia.struc.interfaces.chemicalgraph.Structure2D;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/**
 * Find atom pairs in a structure that collide. Collision occurs if two atoms are too close together.
 */

public class AtomCollisionChecker<T extends BasicStructure & Structure2D>
        implements Checker<T> {

    /**
     * Keeps the colliding pairs as given and builds from them, in the constructor, the union of
     * their atoms; an atom in several pairs appears once.
     */
    public static class Result<T extends BasicStructure & Structure2D> {
        private final T structure;
        private final Collection<Pair<Integer, Integer>> collidingAtomPairs;
        private final Set<Integer> allCollidingAtoms;

        public Result(T structure, Collection<Pair<Integer, Integer>> collidingAtomPairs) {
            this.structure = structure;
            this.collidingAtomPairs = collidingAtomPairs;
            this.allCollidingAtoms = new SetWithBitSet(structure.getNodeCount());
            for (Pair<Integer, Integer> atomPair : this.collidingAtomPairs) {
                allCollidingAtoms.add(atomPair.left());
                allCollidingAtoms.add(atomPair.right());
            }
        }

        public Set<Integer> getInvalidAtoms() {
            return allCollidingAtoms;
        }

        public Collection<Pair<Integer, Integer>> getCollidingAtomPairs() {
            return collidingAtomPairs;
        }

        public T getStructure() {
            return structure;
        }

    }

    public static final double DEFAULT_MIN_DISTANCE = 0.5133333333333333;

    public static <T extends BasicStructure & Structure2D> Result<T> collectCollidingAtoms(
            T structure, double minAcceptableDistance) {
        Collection<Pair<Integer, Integer>> tooCloseAtoms = new ArrayList<>();
        // Squared distances are compared so no square root is needed: with a minimum of 0.5 the
        // limit is 0.25, so atoms 0.4 apart (0.16) collide while atoms exactly 0.5 apart do not.
        double distSquare = minAcceptableDistance * minAcceptableDistance;
        for (int i = 0; i < structure.getNodeCount(); i++) {
            Point2D p1 = structure.getLocation(i);
            // Starting at i + 1 visits each unordered pair once and never pairs an atom with
            // itself, so every stored pair has left smaller than right.
            for (int j = i + 1; j < structure.getNodeCount(); j++) {
                Point2D p2 = structure.getLocation(j);
                if (p1.distanceSq(p2) < distSquare) {
                    tooCloseAtoms.add(new Pair<>(i, j));
                }
            }
        }
        return new Result<>(structure, tooCloseAtoms);
    }
    
    /**
     * 
     * @return true if no atoms are collides, false otherwise
     */
    @Override
    public boolean check(T structure) {
        return collectCollidingAtoms(structure, DEFAULT_MIN_DISTANCE).getInvalidAtoms().size() == 0;
    }

}

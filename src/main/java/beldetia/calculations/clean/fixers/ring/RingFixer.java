/*
 * Redraws each ring flagged by RingChecker as a regular polygon with sides of the expected length,
 * carrying along whatever hangs off each moved ring atom. The static entry point first runs
 * isFixPossible, which refuses rings whose reference bond has zero length, that hold more than one
 * fused bond, or that hold a trans double bond. For each flagged ring, calculateRingCoordinates
 * keeps one end of the reference bond, rescales that bond and then rotates its way around the
 * ring. Each ring atom that moved is then translated together with the fragment reached from it
 * once bonds of this ring, and of rings fused at that atom, are cut. Translations go to the
 * Point2D objects of one working array, which is returned, so later rings see earlier moves.
 */
package beldetia.calculations.clean.fixers.ring;

import beldetia.calculations.clean.fixers.util.FixerUtil;
import beldetia.calculations.clean.fixers.util.Vector2D;
import beldetia.common.util.IntVector;
import beldetia.struc.BondPropertyType;
import beldetia.struc.BondType;
import beldetia.struc.interfaces.chemicalgraph.BasicStructure;
import beldetia.struc.interfaces.chemicalgraph.RingSearch;
import beldetia.struc.interfaces.chemicalgraph.Structure2D;
import beldetia.struc.interfaces.chemicalgraph.StructureWithDoubleBondStereo;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RingFixer<T extends BasicStructure & Structure2D & RingSearch & StructureWithDoubleBondStereo> {

    /**
     * An atom whose new position differs by less than this in both x and y stays put, along with
     * its fragment.
     */
    private static final double EPSILON = 0.0001;

    private final RingChecker.Result<T> ringCheckerResult;

    private final T structure;

    private final double expectedConnectionLength;

    /**
     * Rings to redraw, each with the bond its redraw starts from.
     */
    private final Map<Integer, Integer> ringIndexesAndReferenceConnections;

    /**
     * Ring centroids and translation offsets are read from this array while it is being updated.
     */
    private final Point2D[] currentCoordinates;

    /**
     * Decides which ring bonds cut an atom's fragment.
     */
    private final Map<Integer, IntVector> fusedConnections;

    private RingFixer(final RingChecker.Result<T> ringCheckerResult) {
        this.ringCheckerResult = ringCheckerResult;
        this.structure = ringCheckerResult.getStructure();
        this.expectedConnectionLength = ringCheckerResult.getExpectedConnectionLength();
        this.ringIndexesAndReferenceConnections = ringCheckerResult.getReferenceBonds();
        this.currentCoordinates = FixerUtil.getCoordinates(structure);
        this.fusedConnections = ringCheckerResult.getFusedBonds();
    }

    /**
     * Offsets are taken against each atom's coordinate at the moment it is reached, so an atom
     * already carried along with an earlier fragment receives only the remaining shift.
     */
    private Point2D[] calculateCorrectCoordinates() {
        if (!isFixPossible(ringCheckerResult)) {
            throw new UnsupportedOperationException("RingFixer can not perform structure fix on the given checker result");
        }
        for (Map.Entry<Integer, Integer> ringIndexAndReferenceConnection : this.ringIndexesAndReferenceConnections.entrySet()) {
            final int ringIndex = ringIndexAndReferenceConnection.getKey().intValue();
            final Map<Integer, Point2D> newRingCoords = this.calculateRingCoordinates(ringIndex, ringIndexAndReferenceConnection.getValue());
            for (Map.Entry<Integer, Point2D> atomAndNewCoordinate : newRingCoords.entrySet()) {
                final Integer atomIndex = atomAndNewCoordinate.getKey();
                final Point2D newCoordinate = atomAndNewCoordinate.getValue();
                final Point2D oldCoordinate = this.currentCoordinates[atomIndex];
                final double translationX = newCoordinate.getX() - oldCoordinate.getX();
                final double translationY = newCoordinate.getY() - oldCoordinate.getY();
                // Skips the reference bond's first end, whose new coordinate is its current
                // Point2D object, and any atom already in place.
                if ((Math.abs(translationX) < EPSILON) && (Math.abs(translationY) < EPSILON)) {
                    continue;
                }
                // The fragment search starts at this atom with these bonds left out, and every
                // atom it reaches is shifted by the same offset.
                final int[] excludedRingConnections = collectExcludedConnections(ringIndex, atomIndex);
                final BitSet fragment = FixerUtil.getFragment(this.structure, atomIndex, excludedRingConnections);
                final List<Point2D> coordinatesOfFragment = new ArrayList<Point2D>();
                // The list holds the very Point2D objects stored in currentCoordinates, not
                // copies.
                for (int atom = fragment.nextSetBit(0); atom >= 0; atom = fragment.nextSetBit(atom + 1)) {
                    coordinatesOfFragment.add(this.currentCoordinates[atom]);
                }
                final AffineTransform transformation = AffineTransform.getTranslateInstance(translationX, translationY);
                FixerUtil.transform(coordinatesOfFragment, transformation);
            }
        }
        return this.currentCoordinates;
    }

    /**
     * Returns the atom's ring bonds that belong to the current ring or to any ring containing a
     * fused bond at this atom. The array is sized to the atom's degree, filled, then trimmed, so
     * an atom with no such bonds gives an empty array.
     */
    private int[] collectExcludedConnections(final int ringIndex, final int atomIndex) {
        final BitSet ringIndexes = collectRingIndexesOfFusedConnections(atomIndex);
        ringIndexes.set(ringIndex);
        int[] ringConnectionsOfAtom = new int[structure.getConnectionIndexes(atomIndex).length];
        int ringConnectionCount = 0;
        for (int connection : structure.getConnectionIndexes(atomIndex)) {
            if (structure.isRingBond(connection) && contains(ringIndexes, connection)) {
                ringConnectionsOfAtom[ringConnectionCount++] = connection;
            }
        }
        ringConnectionsOfAtom = Arrays.copyOf(ringConnectionsOfAtom, ringConnectionCount);
        return ringConnectionsOfAtom;
    }

    /**
     * Empty when none of the atom's bonds is fused.
     */
    private BitSet collectRingIndexesOfFusedConnections(final int atomIndex) {
        final BitSet ringsWithFuseConnections = new BitSet();
        for (int connection : structure.getConnectionIndexes(atomIndex)) {
            if (fusedConnections.containsKey(connection)) {
                final IntVector ringIndexes = fusedConnections.get(connection);
                for (int i = 0; i < ringIndexes.size(); i++) {
                    ringsWithFuseConnections.set(ringIndexes.get(i));
                }
            }
        }
        return ringsWithFuseConnections;
    }

    /**
     * True when the connection lies in at least one SSSR ring whose index is set.
     */
    private boolean contains(final BitSet ringIndexes, final int connection) {
        final BitSet[] ringBonds = structure.getSSSRBondsAsBitSet();
        for (int ringIndex = ringIndexes.nextSetBit(0); ringIndex >= 0; ringIndex = ringIndexes.nextSetBit(ringIndex + 1)) {
            if (ringBonds[ringIndex].get(connection)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rejects with UnsupportedOperationException any result that isFixPossible refuses.
     */
    public static <T extends BasicStructure & Structure2D & RingSearch & StructureWithDoubleBondStereo> Point2D[] calculateCorrectCoordinates(final RingChecker.Result<T> ringCheckerResult) {
        return new RingFixer<T>(ringCheckerResult).calculateCorrectCoordinates();
    }

    /**
     * Only rings with a bad bond are tested. A zero-length reference gives no direction to scale
     * along. With two or more fused bonds only one can be the fixed reference, so another shared
     * bond would move. A regular polygon puts the ring neighbours of a ring double bond on the
     * same side, which cannot keep a trans configuration.
     */
    public static <T extends BasicStructure & Structure2D & RingSearch & StructureWithDoubleBondStereo> boolean isFixPossible(final RingChecker.Result<T> ringCheckerResult) {
        final Map<Integer, Integer> ringIndexesAndReferenceConnections = ringCheckerResult.getReferenceBonds();
        for (Map.Entry<Integer, Integer> ringIndexAndReferenceConnection : ringIndexesAndReferenceConnections.entrySet()) {
            final int ringIndex = ringIndexAndReferenceConnection.getKey().intValue();
            final int referenceConnectionIndex = ringIndexAndReferenceConnection.getValue().intValue();
            if (ringCheckerResult.getZeroLengthBonds().get(referenceConnectionIndex)) {
                return false;
            }
            if (ringCheckerResult.getFusedBondCounts().get(ringIndex) > 1) {
                return false;
            }
            if (hasTransDoubleBonds(ringCheckerResult.getStructure(), ringIndex)) {
                return false;
            }
        }
        return true;
    }

    /**
     * For each ring double bond, takes as ligand at each end the ring atom joined to it through
     * another bond and asks the structure for the local stereo against those two; any TRANS answer
     * rejects the ring.
     */
    private static <T extends BasicStructure & Structure2D & RingSearch & StructureWithDoubleBondStereo> boolean hasTransDoubleBonds(final T result, final int ringIndex) {
        final int[] ring = result.getSSSRBonds()[ringIndex];
        for (int bond : ring) {
            if (result.getBondType(bond).equals(BondType.DOUBLE)) {
                final int ligand1Index = getConnectingAtomInRing(result, ringIndex, bond, result.getEndPoint1(bond));
                final int ligand2Index = getConnectingAtomInRing(result, ringIndex, bond, result.getEndPoint2(bond));
                if (result.getLocalDoubleBondStereo(bond, ligand1Index, ligand2Index).equals(BondPropertyType.DoubleBondStereo.TRANS)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Scans ring atoms in SSSR order and returns the first joined to atom by a bond other than
     * bond, or -1 when none is.
     */
    private static <T extends BasicStructure & Structure2D & RingSearch & StructureWithDoubleBondStereo> int getConnectingAtomInRing(final T result, final int ringIndex, final int bond, final int atom) {
        final int[] ring = result.getSSSR()[ringIndex];
        for (int ai : ring) {
            final int connectionBetween = result.getConnectionBetween(atom, ai);
            if ((connectionBetween > -1) && (connectionBetween != bond)) {
                return ai;
            }
        }
        return -1;
    }

    /**
     * The walk starts at the reference bond's first end and goes around the ring away from the
     * second end, placing one atom per step.
     */
    private Map<Integer, Point2D> calculateRingCoordinates(final Integer ringIndex, final Integer referenceConnection) {
        if (referenceConnection == -1) {
            throw new UnsupportedOperationException("Ring does not have a reference bond having correct length,fixer can not fix it.");
        }

        final HashMap<Integer, Point2D> ringCoordinates = new HashMap<Integer, Point2D>();
        final BitSet usedRingAtoms = new BitSet(structure.getNodeCount());
        final BitSet ringConnections = structure.getSSSRBondsAsBitSet()[ringIndex];
        // Atom count of the ring, which ends the walk below.
        final int ringLength = structure.getSSSR()[ringIndex].length;

        Integer startPoint1 = structure.getEndPoint1(referenceConnection);
        Integer startPoint2 = structure.getEndPoint2(referenceConnection);
        final double expectedAngle = calculateExpectedAngle(ringIndex, startPoint1, startPoint2);
        /** The first point is the reference point. */
        final Point2D startPoint1Coords = currentCoordinates[startPoint1];
        ringCoordinates.put(startPoint1, startPoint1Coords);
        /**
         * The second point is translated so the distance between the two
         * points will be equal to the expected standard.
         */
        Point2D startPoint2Coords = currentCoordinates[startPoint2];
        final Vector2D vector = new Vector2D(startPoint2Coords.getX() - startPoint1Coords.getX(), startPoint2Coords.getY() - startPoint1Coords.getY());
        // With ends at (0,0) and (3,0) and a length of 1.54, the second end goes to (1.54,0); a
        // zero-length reference would divide by zero here.
        double newXCoord = startPoint1Coords.getX() + (vector.getX() * this.expectedConnectionLength / vector.length());
        double newYCoord = startPoint1Coords.getY() + (vector.getY() * this.expectedConnectionLength / vector.length());
        startPoint2Coords = new Point2D.Double(newXCoord, newYCoord);
        ringCoordinates.put(startPoint2, startPoint2Coords);
        usedRingAtoms.set(startPoint1);
        usedRingAtoms.set(startPoint2);

        /***
         * The rotation center, the point to be rotated, the atom at the rotation center, and the ring bond
         * connecting the two atoms of the previously mentioned points.
         */
        Point2D toBeRotated = startPoint2Coords, rotationCenter = startPoint1Coords;
        Integer lastAtom = startPoint1, lastRingConnection = referenceConnection;
        // Each step rotates the previous point about the current one by the interior angle, so the
        // next atom lands one bond length from the current atom with the regular angle between its
        // two ring bonds, 120 degrees for six atoms; the loop stops once all ring atoms have
        // positions.
        while (usedRingAtoms.cardinality() < ringLength) {
            // Takes the ring bond at lastAtom other than the one just used, then its far atom.
            final Integer nextConnection = FixerUtil.getOtherRingBondOfAtom(structure, lastRingConnection, lastAtom, ringConnections);
            final Integer nextAtom = FixerUtil.getOtherAtom(structure, nextConnection, lastAtom);
            final AffineTransform transformation = AffineTransform.getRotateInstance(expectedAngle, rotationCenter.getX(), rotationCenter.getY());
            final Point2D newCoord = new Point2D.Double(toBeRotated.getX(), toBeRotated.getY());
            transformation.transform(newCoord, newCoord);
            ringCoordinates.put(nextAtom, newCoord);
            usedRingAtoms.set(nextAtom);
            // preparing for the next cycle
            toBeRotated = rotationCenter;
            rotationCenter = newCoord;
            lastAtom = nextAtom;
            lastRingConnection = nextConnection;
        }
        return ringCoordinates;
    }

    /**
     * Interior angle of a regular polygon with the ring's atom count, π(n−2)/n, so 2π/3 for six
     * atoms and 3π/5 for five. The sign is flipped when Vector2D.getAngle between the reference
     * bond and the direction to the current centroid exceeds π, tying the walk's turning direction
     * to the centroid's side of the bond.
     */
    private double calculateExpectedAngle(final Integer ringIndex, final Integer baseAtom1, final Integer baseAtom2) {
        final int ringLength = structure.getSSSR()[ringIndex].length;
        double expectedAngle = Math.PI * (ringLength - 2) / ringLength;
        final Point2D ringCenter = this.calculateRingCenter(ringIndex);
        final Point2D basePoint1 = currentCoordinates[baseAtom1];
        final Point2D basePoint2 = currentCoordinates[baseAtom2];
        final Vector2D baseVector = new Vector2D(basePoint2.getX() - basePoint1.getX(), basePoint2.getY() - basePoint1.getY());
        final Vector2D vectorToTheCenter = new Vector2D(ringCenter.getX() - basePoint1.getX(), ringCenter.getY() - basePoint1.getY());
        final double angle = Vector2D.getAngle(baseVector, vectorToTheCenter);
        if (angle > Math.PI) {
            expectedAngle *= -1;
        }
        return expectedAngle;
    }

    /**
     * Unweighted mean of the ring atoms' current coordinates, so it reflects moves already made
     * for earlier rings.
     */
    private Point2D calculateRingCenter(Integer ringIndex) {
        final int[] ringAtoms = structure.getSSSR()[ringIndex];
        double xSum = 0, ySum = 0;
        for (int atomIndex : ringAtoms) {
            final Point2D location = currentCoordinates[atomIndex];
            xSum += location.getX();
            ySum += location.getY();
        }
        return new Point2D.Double(xSum / ringAtoms.length, ySum / ringAtoms.length);
    }

}

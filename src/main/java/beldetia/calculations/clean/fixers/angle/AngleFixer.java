/*
 * Rotates parts of a structure until the bond angles listed in an AngleChecker result are reached,
 * and returns the adjusted 2D coordinates. calculateCorrectCoordinates first uses
 * canFixChangeParity and hasWedge to refuse the fix when it may not change parities and a flagged
 * ring atom carries one. It then walks the required angle for each atom and connection, takes the
 * fragment beyond the connection, cut at both ring bonds when getRingBondsOfAtom finds them, and
 * rotates it around the atom. Every rotation writes into the same coordinate array, so later steps
 * see earlier moves.
 */
package beldetia.calculations.clean.fixers.angle;

import beldetia.calculations.clean.fixers.util.FixerUtil;
import beldetia.struc.ParityValue;
import beldetia.struc.interfaces.chemicalgraph.BasicStructure;
import beldetia.struc.interfaces.chemicalgraph.RingSearch;
import beldetia.struc.interfaces.chemicalgraph.Structure2D;
import beldetia.struc.interfaces.chemicalgraph.StructureWithParity;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

/**
 * Calculates correct 2D coordinates for the given checker result.
 */
public final class AngleFixer {
    private AngleFixer() {
        throw new AssertionError();
    }
    
    /**
     * Calculates correct 2D coordinates for the given checker result.
     * 
     * @param checkerResult The result of the {@link AngleChecker} for a structure
     * @param canFixChangeParity whether the fix is allowed to change parities
     * @param <T> a type implementing the {@link BasicStructure}, {@link Structure2D} and {@link RingSearch}
     *          interfaces
     * @return the correct coordinates
     * 
     * @throws UnsupportedOperationException if the fix would change parities and that is not allowed
     */
    public static <T extends BasicStructure & Structure2D & RingSearch> Point2D[] calculateCorrectCoordinates(
            AngleChecker.Result<T> checkerResult,
            boolean canFixChangeParity) {
        // When parity changes are allowed the check is skipped; otherwise one flagged atom with a
        // parity other than NONE fails the whole call before any coordinate moves.
        if (!canFixChangeParity && !canFixChangeParity(checkerResult)) {
            throw new UnsupportedOperationException(
                    "AngleFixer can not perform structure fix on the given checker result");
        }
        T structure = checkerResult.getStructure();

        Point2D[] currentCoords = FixerUtil.getCoordinates(structure);

        // Outer key is the pivot atom; the inner map gives, per connection index, the angle to
        // turn the far side by, in radians as AffineTransform.setToRotation takes it.
        Map<Integer, List<int[]>> ringInformation = checkerResult.getRingInformation();
        Map<Integer, Map<Integer, Double>> connectionsAndAngleDifferences =
                checkerResult.getRequiredRotationAngles();
        for (Map.Entry<Integer, Map<Integer, Double>> atomAndBondAngles : connectionsAndAngleDifferences
                .entrySet()) {
            Integer currentAtom = atomAndBondAngles.getKey();
            Point2D locationCurrentAtom = currentCoords[currentAtom];

            Map<Integer, Double> bondAngleInformation = atomAndBondAngles.getValue();
            for (Map.Entry<Integer, Double> connectionAndAngle : bondAngleInformation.entrySet()) {
                Integer connectionIndex = connectionAndAngle.getKey();
                // The 0.01 threshold below is in radians, about 0.57 degrees.
                double rotationAngle = connectionAndAngle.getValue();
                // Negligible rotations are skipped
                if (Math.abs(rotationAngle) < 0.01) {
                    continue;
                }

                // Rotate the fragment on the other side of the connection around the current atom
                AffineTransform rotation = new AffineTransform();
                rotation.setToRotation(rotationAngle, locationCurrentAtom.getX(),
                        locationCurrentAtom.getY());
                
                // A non-null pair means this connection is one of the atom's recorded ring bonds,
                // and both ring bonds are then handed to getFragment in place of the single
                // connection.
                int[] ringBonds = getRingBondsOfAtom(ringInformation, currentAtom, connectionIndex);

                BitSet fragment;
                if (ringBonds == null) {
                    fragment = FixerUtil.getFragment(structure,
                            FixerUtil.getOtherAtom(structure, connectionIndex, currentAtom),
                            connectionIndex);
                } else { // ring bond exists
                    fragment = FixerUtil.getFragment(structure,
                            FixerUtil.getOtherAtom(structure, connectionIndex, currentAtom),
                            ringBonds);
                }

                // These are the very Point2D objects held in currentCoords; transform with the
                // same array as source and destination writes into each non-null point, which is
                // how the rotation reaches the returned array.
                Point2D[] toBeRotated = new Point2D[fragment.cardinality()];
                for (int i = 0, atom = fragment.nextSetBit(0); atom >= 0; atom =
                        fragment.nextSetBit(atom + 1)) {
                    toBeRotated[i++] = currentCoords[atom];
                }
                rotation.transform(toBeRotated, 0, toBeRotated, 0, toBeRotated.length);
            }
        }

        return currentCoords;
    }

    /**
     * Returns elements 1 and 2 of the first ring entry for the atom that contains the connection,
     * or null when there is none; e.g. entries [x,3,7] with connection 7 give {3,7}, and
     * connection 5 gives null.
     */
    private static int[] getRingBondsOfAtom(Map<Integer, List<int[]>> ringInformation,
            Integer referenceRingAtom, int referenceRingConnection) {
        int[] ringBonds = null;
        if (ringInformation.containsKey(referenceRingAtom)) {
            for (int[] ringInfo : ringInformation.get(referenceRingAtom)) {
                if (ringInfo[1] == referenceRingConnection
                        || ringInfo[2] == referenceRingConnection) {
                    ringBonds = new int[]{ringInfo[1], ringInfo[2]};
                    break;
                }
            }
        }
        return ringBonds;
    }

    /**
     * 
     * @return true, if the AngleCheckerResult can fix without changing parities
     */
    public static <T extends BasicStructure & Structure2D> boolean canFixChangeParity(
            AngleChecker.Result<T> angleCheckerResult) {
        T structure = angleCheckerResult.getStructure();
        // The answer is true when the fix keeps parities: false only if the structure supports
        // parities and a flagged atom has one, so structures without parity support always pass.
        return !(structure instanceof StructureWithParity && hasWedge(
                (StructureWithParity) structure, angleCheckerResult.getAtomsWithBondInsideOfRing()));
    }

    /**
     * Stops at the first set atom whose global parity is not NONE; an empty set yields false.
     */
    private static <T extends StructureWithParity> boolean hasWedge(T structure,
            BitSet atomsWithBondInsideOfRing) {
        for (int i = atomsWithBondInsideOfRing.nextSetBit(0); i > -1; i =
                atomsWithBondInsideOfRing.nextSetBit(i + 1)) {
            if (structure.getGlobalParity(i).value() != ParityValue.NONE) {
                return true;
            }
        }

        return false;
    }
}

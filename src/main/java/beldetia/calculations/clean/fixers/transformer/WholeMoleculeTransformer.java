package beldetia.calculations.clean.fixers.transformer;

import beldetia.calculations.clean.fixers.util.Vector2D;
import beldetia.struc.interfaces.chemicalgraph.BasicStructure;
import beldetia.struc.interfaces.chemicalgraph.Structure2D;

import com.google.common.primitives.Ints;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.Iterator;

/**
 * Applies transformation to the whole cleaned molecule so that it fits the original atom locations.
 * The algorithm selects the greatest nice part and picks a base of atoms from its biggest ring,
 * or from its bonds if it has no ring, then flips, rotates and translates the molecule to match this base.
 *
 * @param <T> The type of the molecule.
 */
public final class WholeMoleculeTransformer<T extends BasicStructure & Structure2D> {

    /**
     * Two vectors are considered parallel, if the absolute value of the dot product of their unit
     * vectors is at least PARALLEL_VECTOR_COSINE.
     */
    private static final double PARALLEL_VECTOR_COSINE = 0.99;

    private final Point2D[] originalAtomLocations;
    private T cleanedMolecule;

    /**
     * Atom indexes: [0] center, [1] second atom of the same bond, [2] third atom off their line or
     * -1.
     */
    int[] transformationBase = new int[3];
    WholeMoleculeTransformer<T>.TransformationResult result = new TransformationResult();

    private Collection<Fragment> niceParts; // parts of the cleaned molecule that can be used for finding a transformation back to the original

    public class TransformationResult {
        private boolean isFlipped = false;
        private Point2D[] transformedLocations;

        /**
         * @return The atom locations of the molecule after the necessary reflection, rotation and translation applied for the cleaned molecule.
         */
        public Point2D[] getTransformedAtomLocations() {
            return transformedLocations;
        }

        /**
         *
         * @return true, if the molecule was flipped before the transformation to comply with the atom locations in given original atom locations; otherwise returns false.
         */
        public boolean isFlipped() {
            return isFlipped;
        }
    }

    /**
     *
     * @param cleanedMolecule The clean molecule.
     * @param originalAtomLocations The original atom locations. The number of locations must match the number of atoms in the cleaned molecule.
     * @param niceParts The molecule parts, which remained the same. Should NOT BE EMPTY.
     */
    private WholeMoleculeTransformer(T cleanedMolecule, Point2D[] originalAtomLocations, Collection<Fragment> niceParts){
        this.cleanedMolecule = cleanedMolecule;
        this.originalAtomLocations = originalAtomLocations;
        // Starts from the cleaned coordinates; the flip and then the rotation and translation are
        // applied to these in place.
        result.transformedLocations = new Point2D[cleanedMolecule.getNodeCount()];
        this.niceParts = niceParts;

        for (int i = 0; i < cleanedMolecule.getNodeCount(); i++) {
            result.transformedLocations[i] = cleanedMolecule.getLocation(i);
        }
    }

    /**
     * Applies transformation to the whole molecule. Reflection is applied if the original position of the base part and the new position of the base part do not have
     * the same orientation; then the whole structure is mirrored in the x axis.
     * Then the molecule is rotated and translated, so the base part is moved to its original position.
     *
     * @param cleanedStructure The clean molecule.
     * @param originalAtomLocations The original atom locations. The number of locations must match the number of atoms in the cleaned molecule.
     * @param niceParts The molecule parts, which remained the same. Should NOT BE EMPTY.
     * @param <T> The type of the molecule.
     * @return The transformation result holding the transformed atom locations and whether the molecule was flipped.
     */
    public static <T extends BasicStructure & Structure2D> WholeMoleculeTransformer<T>.TransformationResult transformToFitOriginalPosition(T cleanedStructure, Point2D[] originalAtomLocations, Collection<Fragment> niceParts) {
        if (originalAtomLocations.length != cleanedStructure.getNodeCount()) {
            throw new IllegalArgumentException("Number of given atom locations does not match number of atoms in the molecule.");
        }
        if (niceParts.size() == 0) {
            throw new UnsupportedOperationException("There should be at least one part of the molecule" +
                "that remained the same (except for translation, rotation and flip)" +
                " to find a fit.");
        }

        return new WholeMoleculeTransformer<>(cleanedStructure, originalAtomLocations, niceParts).transformToFitOriginalPosition();
    }

    private WholeMoleculeTransformer<T>.TransformationResult transformToFitOriginalPosition() {
        // Needs a non-empty niceParts; findMax calls next() without a check.
        findAtomTripletForTransformationBase(findMax(niceParts));
        transformToFitNicePart();

        return result;
    }

    private Fragment findMax(Collection<Fragment> niceParts) {
        Iterator<Fragment> iterator = niceParts.iterator();
        Fragment max = iterator.next();
        while (iterator.hasNext()) {
            Fragment current = iterator.next();
            // Only a strictly greater part replaces the current max, so on ties the earliest part
            // is kept.
            if (current.compareTo(max) > 0) {
                max = current;
            }
        }
        return max;
    }

    private Point2D[] transformToFitNicePart() {
        // The flip is decided before rotating, since a rotation cannot undo a mirror image;
        // mirroring in the x axis alters the orientation sign the test compares.
        if (isBaseTripletFlipped()) {
            result.isFlipped = true;
            AffineTransform flip = AffineTransform.getScaleInstance(1.0, -1.0);
            flip.transform(result.transformedLocations, 0, result.transformedLocations, 0, result.transformedLocations.length);
        }

        AffineTransform rotationAndTranslation = new AffineTransform();
        // The rotation angle is read from the already flipped locations, and the translation is
        // concatenated after it, so in the combined transform the translation acts first and moves
        // the center onto its original place.
        setRotation(rotationAndTranslation);
        setTranslation(rotationAndTranslation);

        rotationAndTranslation.transform(result.transformedLocations, 0, result.transformedLocations, 0, result.transformedLocations.length);
        return result.transformedLocations;
    }

    private void setTranslation(AffineTransform transformation) {
        int centerIndex = transformationBase[0];
        Point2D translated = result.transformedLocations[centerIndex];
        Point2D translatedTo = originalAtomLocations[centerIndex];

        // Shifts the cleaned center atom onto its original location, e.g. from (1, 2) to (4, 6)
        // gives a shift of (3, 4).
        transformation.translate(translatedTo.getX() - translated.getX(), translatedTo.getY() - translated.getY());
    }

    private void setRotation(AffineTransform transformation) {
        int centerIndex = transformationBase[0];
        int p1Index = transformationBase[1];

        Point2D original1 = originalAtomLocations[centerIndex];
        Point2D original2 = originalAtomLocations[p1Index];
        Point2D cleaned1 = result.transformedLocations[centerIndex];
        Point2D cleaned2 = result.transformedLocations[p1Index];

        Vector2D v1 = new Vector2D(original2.getX() - original1.getX(),
            original2.getY() - original1.getY());

        Vector2D v2 = new Vector2D(cleaned2.getX() - cleaned1.getX(),
            cleaned2.getY() - cleaned1.getY());

        double rotationAngle = Vector2D.getAngle(v2, v1);
        // Rotating about the original center is right because the translation has already brought
        // the cleaned center there.
        transformation.rotate(rotationAngle, original1.getX(), original1.getY());
    }

    private void findAtomTripletForTransformationBase(Fragment nicePartToFit) {
        int[][] rings = nicePartToFit.getRings();
        if(rings.length > 0){
            findTripletInBiggestRing(rings);
        } else {
            findTripletInNotAlignedBonds(nicePartToFit.getBondReferences());
        }
    }

    private void findTripletInBiggestRing(int[][] rings) {
        int[] biggestRing = selectBiggestRing(rings);
        // The ring's bond indexes are searched like plain bonds; the first bond of the ring gives
        // the first two base atoms.
        findTripletInNotAlignedBonds(Ints.asList(biggestRing));
    }

    private int[] selectBiggestRing(int[][] rings) {
        int[] biggestRing = rings[0];
        for(int i = 1; i < rings.length; ++i){
            if(rings[i].length > biggestRing.length){
                biggestRing = rings[i];
            }
        }
        return biggestRing;
    }

    private void findTripletInNotAlignedBonds(Collection<Integer> bonds) {
        Iterator<Integer> iterator = bonds.iterator();

        // The bond collection must not be empty, or next() throws.
        int bond = iterator.next();
        transformationBase[0] = cleanedMolecule.getEndPoint1(bond);
        transformationBase[1] = cleanedMolecule.getEndPoint2(bond);
        transformationBase[2] = -1; //no base for 3. point
        // Stops at the first atom that is off the line of the first bond; if none is found the
        // base stays at two atoms and no flip is checked.
        while (iterator.hasNext() && transformationBase[2] < 0) {
            bond = iterator.next();
            int bondAtom1 = cleanedMolecule.getEndPoint1(bond);
            int bondAtom2 = cleanedMolecule.getEndPoint2(bond);
            if (isNotAligned(bondAtom1, transformationBase[0], transformationBase[1])) {
                transformationBase[2] = bondAtom1;
                // bondAtom1 is taken, so bondAtom2 is not looked at for this bond.
                continue;
            }
            if (isNotAligned(bondAtom2, transformationBase[0], transformationBase[1])) {
                transformationBase[2] = bondAtom2;
            }
        }
    }

    private boolean isNotAligned(int atom, int baseAtom1, int baseAtom2) {
        if(atom == baseAtom1 || atom == baseAtom2){
            return false;
        }

        Point2D atomLocation = cleanedMolecule.getLocation(atom);
        Point2D baseLocation1 = cleanedMolecule.getLocation(baseAtom1);
        Point2D baseLocation2 = cleanedMolecule.getLocation(baseAtom2);

        Vector2D v1 = new Vector2D(atomLocation.getX() - baseLocation1.getX(),
            atomLocation.getY() - baseLocation1.getY());
        Vector2D v2 = new Vector2D(atomLocation.getX() - baseLocation2.getX(),
            atomLocation.getY() - baseLocation2.getY());

        double v1Length = v1.length();
        double v2Length = v2.length();
        // An atom sitting exactly on a base atom is treated as aligned.
        if (v1Length == 0 || v2Length == 0) {
            return false;
        }

        //Normalizing vectors
        v1.multiply(1 / v1Length);
        v2.multiply(1 / v2Length);

        // |cos| below 0.99, about 8 degrees off straight, means the atom is off the base line and
        // gives a usable orientation.
        return Math.abs(Vector2D.dotProduct(v1, v2)) < PARALLEL_VECTOR_COSINE;
    }

    private boolean isBaseTripletFlipped() {
        // With only two base atoms the orientation cannot be told, so no flip is done.
        if (transformationBase[2] < 0) { //isFlipped remains the same, if there is no other point in the base
            return false;
        }

        int centerIndex = transformationBase[0];
        int p1Index = transformationBase[1];
        int p2Index = transformationBase[2];

        double cross1 = getCrossProductOrientation(originalAtomLocations[centerIndex], originalAtomLocations[p1Index], originalAtomLocations[p2Index]);
        double cross2 = getCrossProductOrientation(result.transformedLocations[centerIndex], result.transformedLocations[p1Index], result.transformedLocations[p2Index]);

        // A zero cross product on either side also counts as a sign change unless both are zero.
        return Math.signum(cross1) != Math.signum(cross2);
    }

    private double getCrossProductOrientation(Point2D center, Point2D p1, Point2D p2) {
        Vector2D v1 = new Vector2D(center.getX() - p1.getX(),
            center.getY() - p1.getY());
        Vector2D v2 = new Vector2D(center.getX() - p2.getX(),
            center.getY() - p2.getY());

        // The z part of the 2D cross product; its sign tells clockwise from counterclockwise order
        // of the three points.
        return v1.getX() * v2.getY() - v1.getY() * v2.getX();
    }
}

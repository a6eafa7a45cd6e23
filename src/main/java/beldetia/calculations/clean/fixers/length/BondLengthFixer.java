/*
 * Moves atoms so that each bond flagged by BondLengthChecker gets the expected length. For every
 * invalid bond it splits the atoms into the fragment FixerUtil.getFragment returns for atom1 and
 * that bond, and all remaining atoms. It then translates the smaller group along the bond by the
 * length difference. The translations are written into the Point2D objects of one coordinate
 * array, which is returned.
 */
package beldetia.calculations.clean.fixers.length;

import beldetia.calculations.clean.fixers.util.FixerUtil;
import beldetia.calculations.clean.fixers.util.Vector2D;
import beldetia.struc.interfaces.chemicalgraph.BasicStructure;
import beldetia.struc.interfaces.chemicalgraph.Structure2D;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.BitSet;

/**
 * Calculates coordinates that match the target bond length specified by the checker result.
 */
public final class BondLengthFixer {

    private BondLengthFixer() {
        throw new AssertionError();
    }

    public static <T extends BasicStructure & Structure2D> Point2D[] calculateCorrectCoordinates(
            BondLengthChecker.Result<T> result) {
        T structure = result.getStructure();
        Point2D[] coordinates = FixerUtil.getCoordinates(structure);
        
        // A near-zero bond would make getTranslationVector divide by a length close to or equal to
        // zero, so the whole fix is refused up front.
        if(! isFixPossible(result)){
            throw new UnsupportedOperationException("BondLengthFixer can not perform structure fix "
                    + "on the given checker result");

        }

        BitSet transformedAtoms = new BitSet(structure.getNodeCount());
        for (int bondIndex : result.getInvalidBonds()) {
            int atom1 = structure.getEndPoint1(bondIndex);
            int atom2 = structure.getEndPoint2(bondIndex);

            BitSet fragmentOfAtom1 = FixerUtil.getFragment(structure, atom1, bondIndex);
            // The second group is the complement of the first over all atoms, so it also holds
            // atoms linked to neither bond end.
            BitSet fragmentOfAtom2 = new BitSet(structure.getNodeCount());
            fragmentOfAtom2.set(0, structure.getNodeCount());
            fragmentOfAtom2.andNot(fragmentOfAtom1);

            Vector2D translationVector = getTranslationVector(structure, atom1, atom2,
                    result.getExpectedBondLength());
            AffineTransform transform = new AffineTransform();
            // Move the smaller side of the bond
            if (fragmentOfAtom1.cardinality() < fragmentOfAtom2.cardinality()) {
                transform.setToTranslation(translationVector.x, translationVector.y);
                translateFragmentPart(coordinates, fragmentOfAtom1, transform);
                transformedAtoms.or(fragmentOfAtom1);
            } else {
                // On equal sizes this branch moves atom2's group, with the vector negated so the
                // bond is shortened or stretched just as in the other branch.
                transform.setToTranslation(-translationVector.x, -translationVector.y);
                translateFragmentPart(coordinates, fragmentOfAtom2, transform);
                transformedAtoms.or(fragmentOfAtom2);
            }
        }
        return coordinates;
    }

    private static void translateFragmentPart(Point2D[] coordinates, BitSet fragment, 
            AffineTransform transformation) {
        for (int atom = fragment.nextSetBit(0); atom >= 0; atom = fragment.nextSetBit(atom + 1)) {
            // transform with a non-null destination writes into that point, so the array entry
            // itself moves.
            transformation.transform(coordinates[atom], coordinates[atom]);
        }
    }

    private static <T extends BasicStructure & Structure2D> Vector2D getTranslationVector(
            T structure, Integer atom1, Integer atom2, double expectedBondLength) {
        Vector2D vector1 = new Vector2D(structure.getLocation(atom1));
        Vector2D vector2 = new Vector2D(structure.getLocation(atom2));

        return getTranslationVector(vector1, vector2, expectedBondLength);
    }
    
    /**
     * The difference vector between the atoms is scaled by 1 - expected/current, giving a shift of
     * the length difference along the bond: a bond 2.0 long with expected 1.54 gives factor 0.23
     * and a 0.46 shift, while a bond 1.0 long gives factor -0.54, pushing the ends apart.
     */
    private static Vector2D getTranslationVector(Vector2D vector1, Vector2D vector2,
            double expectedBondLength) {
        Vector2D distanceVector = new Vector2D(vector1, vector2);

        double length = vector1.distance(vector2);
        distanceVector.x *= 1 - expectedBondLength / length;
        distanceVector.y *= 1 - expectedBondLength / length;
        return distanceVector;
    }

    public static <T extends BasicStructure & Structure2D> boolean isFixPossible(
            BondLengthChecker.Result<T> bondLengthCheckerResult) {
        return bondLengthCheckerResult.getZeroLengthBonds().isEmpty();
    }

}

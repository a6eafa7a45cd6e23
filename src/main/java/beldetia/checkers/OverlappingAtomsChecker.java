/*
 * Marks atoms of a drawing whose bounding circles intersect. check1 first builds a circle for
 * every atom, stored by atom in atomBoundMap, and then hands over to the AtomChecker base. The
 * per-atom check compares the given atom's circle against every other atom's circle. Each circle
 * starts at a fixed radius on the atom's location. It is cut to a third for carbons with more than
 * one bond, then grown by 1.2 and shifted toward the hydrogen label when the atom has implicit
 * hydrogens. expandMolecule reformats groups through SGroupUtil before checking.
 */
package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.util.SGroupUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.util.atomutil.AtomLabelDirection;

import com.beldetia.common.annotations.PublicAPI;

import java.util.HashMap;
import java.util.Map;

/**
 * Detects atoms that are overlapping with other atoms. Two atoms overlap when
 * their bounding circles intersect each other.
 * 
 */
@CheckerInfo(
    name = "Overlapping Atoms Checker",
    localMenuName = "Overlapping Atoms",
    description = "Detects atoms that are too close to each other",
    noErrorMessage = "No overlapping atom found",
    oneErrorMessage = { "overlapping atom found" },
    moreErrorMessage = { "overlapping atoms found" },
    actionStringToken = "overlappingatoms",
    helpText = "Checker detects overlapping atoms, i.e., atoms closer than the set percentage of default atom radius"
)
@PublicAPI
public class OverlappingAtomsChecker extends AtomChecker {

    private static final double IMPLICIT_H_SHIFT = 0.07700000000000001;

    // Reassigned by each check1 call that passes the dimension guard and read by check, so check
    // relies on check1 having filled it for the same molecule.
    private Map<MolAtom, BoundingCircle> atomBoundMap;

    public OverlappingAtomsChecker() {
        super(StructureCheckerErrorType.OVERLAPPING_ATOMS);
    }

    @Override
    protected StructureCheckerResult check1(Molecule queryMol) {
        // Molecules of dimension 0 or 3 are not checked.
        if (queryMol.getDim() == 0 || queryMol.getDim() == 3) {
            return null;
        }
        atomBoundMap = createAtomBoundsMap(queryMol);
        return super.check1(queryMol);
    }

    private Map<MolAtom, BoundingCircle> createAtomBoundsMap(Molecule queryMol) {
        Map<MolAtom, BoundingCircle> result = new HashMap<MolAtom, BoundingCircle>();
        for (MolAtom atom : queryMol.getAtomArray()) {
            result.put(atom, calculateBounds(atom));
        }
        return result;
    }

    // The order matters: the carbon shrink runs before the hydrogen growth, so a chain carbon with
    // implicit hydrogens ends at 0.308 / 3 × 1.2 ≈ 0.123.
    private BoundingCircle calculateBounds(MolAtom atom) {
        final BoundingCircle result = new BoundingCircle();
        result.center = atom.getLocation();
        handleCoalInChain(atom, result);
        handleImplicitHydrogen(atom, result);
        return result;
    }

    private void handleImplicitHydrogen(MolAtom atom, BoundingCircle result) {
        if (atom.getNonQueryImplicitHcount() == 0) {
            return;
        }
        int hydrogenDirection = calculateHydrogenDirection(atom);
        handleImplicitHydrogen(hydrogenDirection, result);
    }

    // Directions 0 to 3 shift the center by IMPLICIT_H_SHIFT along +x, −x, −y and +y respectively.
    // Any other value throws IllegalArgumentException and aborts the check.
    private void handleImplicitHydrogen(int hydrogenDirection, BoundingCircle result) {
        result.radius *= 1.2;
        // shift the circle towards the side where the hydrogen label is drawn
        switch (hydrogenDirection) {
            case 0:
                result.center.add(new DPoint3(IMPLICIT_H_SHIFT, 0.0, 0.0));
                break;
            case 1:
                result.center.add(new DPoint3(-IMPLICIT_H_SHIFT, 0.0, 0.0));
                break;
            case 2:
                result.center.add(new DPoint3(0.0, -IMPLICIT_H_SHIFT, 0.0));
                break;
            case 3:
                result.center.add(new DPoint3(0.0, IMPLICIT_H_SHIFT, 0.0));
                break;
            default:
                throw new IllegalArgumentException("Failed to handle implicit hydrogens for Overlapping Atoms Check");
        }
    }

    private int calculateHydrogenDirection(MolAtom atom) {
        // The direction is computed from implicit plus explicit hydrogens, while this path is only
        // reached when at least one implicit hydrogen is present.
        final int hydrogenCount = atom.getNonQueryImplicitHcount() + atom.getExplicitHcount();
        int hydrogenDirection = AtomLabelDirection.calculate(atom, null, hydrogenCount);
        // For a charged atom with more than one hydrogen, direction 2 is turned into 3, so the
        // circle shifts toward +y instead of −y.
        if (hydrogenDirection == 2 && atom.getCharge() != 0 && hydrogenCount > 1) {
            hydrogenDirection = 3;
        }
        return hydrogenDirection;
    }

    private void handleCoalInChain(MolAtom atom, BoundingCircle result) {
        if (isCoalInChain(atom)) {
            result.radius /= 3.0;
        }
    }

    private boolean isCoalInChain(MolAtom atom) {
        // A carbon counts as in-chain with two or more bonds; a terminal carbon with one bond
        // keeps the full radius.
        return 6 == atom.getAtno() && atom.getBondCount() > 1;
    }

    @Override
    protected boolean check(Molecule queryMol, MolAtom atom) {
        // Every other atom is compared, making the test O(n) per atom and O(n²) over the molecule.
        // The equals test skips the atom itself, so its own circle never counts against it.
        for (int j = 0; j < queryMol.getAtomCount(); j++) {
            MolAtom chemAtom2 = queryMol.getAtom(j);
            if (!atom.equals(chemAtom2) && atomBoundMap.get(chemAtom2).intersects(atomBoundMap.get(atom))) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Molecule expandMolecule(Molecule queryMol, Map<MolAtom, MolAtom> cleanedToOriginalAtoms, Map<MolBond, MolBond> cleanedToOriginalBonds) {
        return SGroupUtil.formatGroupsForModelViewChecking(queryMol, cleanedToOriginalAtoms, cleanedToOriginalBonds);
    }

    /**
     * Represents the bounding circle of an atom. Two atoms overlap when the
     * distance of their centers is less than the sum of their radii.
     * 
     */
    private static class BoundingCircle {

        DPoint3 center;
        double radius;

        BoundingCircle() {
            radius = 0.30800000000000005;
        }

        boolean intersects(BoundingCircle other) {
            // The comparison is strict, so circles that only touch do not overlap. For example,
            // two unchanged circles of radius 0.308 overlap only when their centers are closer
            // than 0.616.
            return StructureCheckerHelper.distance(center, other.center) < this.radius + other.radius;
        }
    }
}
